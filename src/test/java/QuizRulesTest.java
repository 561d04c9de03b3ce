/*
 * Checks the quiz's question rules through the game's own methods. The draw helper sorts the drawn
 * entries so sets can be compared whatever their order. poolValues maps each loaded question code
 * back to a position in its type's pool, and those positions are matched against the game's
 * recent-code arrays and against a second opening of the same level.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules under job 6: the question draw without repeats, and how a level takes its questions from the type pools. */
public class QuizRulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
    }

    /**
     * getRandomEntries takes excludedCount apart from the array, so only the array's first
     * excludedCount entries are excluded.
     */
    static int[] draw(int count, int range, int[] excluded, int excludedCount) throws Exception {
        int[] drawn = (int[]) Phone.call("getRandomEntries", new Class[]{int.class, int.class, int[].class, int.class},
                new Object[]{count, range, excluded, excludedCount});
        Arrays.sort(drawn);
        return drawn;
    }

    @Test
    public void drawGivesDistinctEntriesAndNeverExcludedOnes() throws Exception {
        // The draws are random, so each case is run five times.
        for (int i = 0; i < 5; i++) {
            // Only the first 4 entries are excluded, so 5 and 6 stay drawable.
            assertArrayEquals(new int[]{4, 5, 6, 7}, draw(4, 8, new int[]{0, 1, 2, 3, 5, 6}, 4));
            // With count equal to range and nothing excluded, every value must appear exactly
            // once, so any repeat would break the sorted match.
            assertArrayEquals(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, draw(10, 10, new int[0], 0));
        }
    }

    /** The pool value drawn for each question of the loaded level, from its cell code. */
    static int[] poolValues(int[] types) throws Exception {
        int[] codes = (int[]) Phone.get("questionCodes");
        int[] values = new int[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // A code packs a group of 150 columns. For example, code 311 gives group 2 and column
            // 11.
            int group = codes[i] / 150, column = codes[i] % 150;
            assertTrue(group < 8);
            // Type 1 uses columns 0-9, type 2 columns 10-17, and any other type columns 18-24.
            int first = types[i] == 1 ? 0 : types[i] == 2 ? 10 : 18, size = types[i] == 1 ? 10 : types[i] == 2 ? 8 : 7;
            assertTrue("column " + column + " in the pool of type " + types[i], column >= first && column < first + size);
            // Positions run across the groups. Code 311 of type 2 gives 2 * 8 + 11 - 10 = 17.
            values[i] = group * size + column - first;
        }
        return values;
    }

    static void openLevel() throws Exception {
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the questions", () -> Phone.getInt("quizState") == 5, 10000);
    }

    @Test
    public void levelQuestionsComeFromTheirTypePoolsWithoutRepeats() throws Exception {
        QuizTest.enterGrid();
        // Code B opens all rows; level 9 has one question of each type.
        Phone.press(Phone.digit(1), Phone.digit(9), Phone.digit(7), Phone.digit(3), '#', Phone.digit(3));
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        // Row 1, column 3 is level 9, whose layout lists types 3, 2 and 1 in question order.
        int[] types = ((int[][]) Phone.get("levelLayouts"))[8];
        assertArrayEquals(new int[]{3, 2, 1}, types);
        openLevel();

        int[] values = poolValues(types);
        // Each recent array's last used entry must hold the value just drawn for that type.
        assertEquals("type 3 kept", values[0], ((int[]) Phone.get("recentType3Codes"))[Phone.getInt("recentType3Count") - 1]);
        assertEquals("type 2 kept", values[1], ((int[]) Phone.get("recentType2Codes"))[Phone.getInt("recentType2Count") - 1]);
        assertEquals("type 1 kept", values[2], ((int[]) Phone.get("recentType1Codes"))[Phone.getInt("recentType1Count") - 1]);

        // Each question shows its column's text, four answers and the right answer's number.
        String[] texts = (String[]) Phone.call("readStringTable", new Class[]{String.class}, new Object[]{"/minigame_3.str"});
        int[] codes = (int[]) Phone.get("questionCodes");
        for (int i = 0; i < codes.length; i++) {
            // Each group holds 25 question texts followed by five lines per column. Code 311 gives
            // block 300 + 25 + 55 = 380: answers at 380-383 and the right answer's number at 384.
            int block = codes[i] / 150 * 150 + 25 + codes[i] % 150 * 5;
            assertEquals(texts[codes[i]].replace(" ", ""), String.join("", ((String[][]) Phone.get("questionLines"))[i]).replace(" ", ""));
            assertArrayEquals(Arrays.copyOfRange(texts, block, block + 4), ((String[][]) Phone.get("answerOptions"))[i]);
            assertEquals(Integer.parseInt(texts[block + 4].trim()), ((int[]) Phone.get("correctAnswers"))[i]);
        }

        // The same level again draws none of the questions just asked.
        QuizTest.answerLevel(false);
        Phone.press(Phone.FIRE);
        openLevel();
        // The level is lost and then reopened, so the second draw must avoid the values the recent
        // arrays now hold.
        int[] again = poolValues(types);
        for (int i = 0; i < types.length; i++) {
            assertNotEquals("type " + types[i] + " repeated", values[i], again[i]);
        }
    }
}
