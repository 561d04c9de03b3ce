/*
 * Plays challenge mode through the keys, with helpers that QuizEndingTest and QuizRulesTest reuse.
 * enterGrid goes from the main menu through name entry and the optional intro to the grid.
 * playLevel and answerLevel read the right answer from the game's correctAnswers array and pick it
 * or a wrong one. playBoxGame steers the box game by reading the hidden prizes. The test chains
 * these helpers: a new name, the intro text, the locked rows, a lost level 1 and a won one.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: challenge mode from name entry and intro to the level grid, a level lost and a level won. */
public class QuizTest {

    /** Main menu -> challenge mode -> name entry (new name or the saved one) -> intro if shown -> grid. */
    static void enterGrid() throws Exception {
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(18, 5000);
        // A saved name is only confirmed. Without one, the keys 2, 3, 4 and 5 enter a new one.
        if (Phone.is("confirmingName")) {
            Phone.press(Phone.FIRE);
        } else {
            Phone.press(Phone.digit(2), Phone.digit(3), Phone.digit(4), Phone.digit(5), Phone.LEFT_SOFT);
        }
        Phone.waitForScreen(9, 5000);
        // Quiz state 2 is the intro, which FIRE dismisses. A second entry may skip it.
        if (Phone.getInt("quizState") == 2) {
            Phone.press(Phone.FIRE);
        }
        assertEquals("level grid", 1, Phone.getInt("quizState"));
    }

    /** Opens the level under the cursor and answers its questions right or wrong until it ends. */
    static void playLevel(boolean right) throws Exception {
        Phone.press(Phone.FIRE);
        assertEquals("level info", 3, Phone.getInt("quizState"));
        Phone.press(Phone.FIRE);
        answerLevel(right);
    }

    static void answerLevel(boolean right) throws Exception {
        // State 6 ends the level. Until then each pass waits for a question that is fully shown
        // and ready for an answer.
        while (Phone.getInt("quizState") != 6) {
            Phone.waitFor("a question", () -> Phone.getInt("quizState") == 6
                    || Phone.getInt("quizState") == 5 && !Phone.is("bannerOpening") && Phone.is("awaitingAnswer"), 10000);
            if (Phone.getInt("quizState") == 6) {
                break;
            }
            // A banner ahead of the question takes one FIRE before answers can be chosen.
            if (Phone.is("questionBannerShown")) {
                Phone.press(Phone.FIRE);
            }
            // completedCount indexes the current question.
            int answer = ((int[]) Phone.get("correctAnswers"))[Phone.getInt("completedCount")];
            // Taking the next option round gives a wrong answer that always stays within 1-4. For
            // example, 4 becomes 1 and 2 becomes 3.
            int pick = right ? answer : answer % 4 + 1;
            // The cursor is taken to start on option 1, so option n needs n - 1 presses of DOWN.
            for (int row = 1; row < pick; row++) {
                Phone.press(Phone.DOWN);
            }
            Phone.press(Phone.FIRE);
            Phone.waitFor("the answer flash", () -> Phone.is("awaitingAnswer"), 10000);
        }
        // The loop can end before the story text is set, so the helper waits for it before
        // returning.
        Phone.waitFor("the story text", () -> Phone.get("messageLines") != null, 5000);
    }

    /**
     * Plays the box game: claims a box with one of the two top prizes, opens only smaller ones and
     * takes the first offer worth the level's threshold, then leaves the results back to screen 9.
     * The hidden prizes are read by name (boxPrizeIndexes), as the quiz answers are.
     */
    static void playBoxGame(int pounds) throws Exception {
        Phone.waitForScreen(10, 20000);
        int[][] layout = (int[][]) Phone.get("cellLayout");
        int[] prizes = (int[]) Phone.get("boxPrizeIndexes");
        // The loop presses one key per pass until screen 12 shows. It fails after 1000 passes, so
        // a stuck game cannot hang the test.
        for (int i = 0; Phone.screen() != 12; i++) {
            assertTrue("box game ends", i < 1000);
            // Keys sent during the input delay or on another screen would be lost, so the loop
            // only sleeps.
            if (Phone.getInt("inputDelay") > 0 || Phone.screen() != 10) {
                Thread.sleep(20);
                continue;
            }
            int key = Phone.FIRE;
            if (Phone.getInt("playState") == 2 && Phone.getInt("boardPhase") > 1 && !Phone.is("boxOpening") && !Phone.is("roundBannerSliding")) {
                // Board cells are numbered from 1, hence the - 1 into the prize array.
                int prize = prizes[layout[Phone.getInt("pointerRow")][Phone.getInt("pointerCol")] - 1];
                // Before a box is claimed, the pointer moves past every box below index 18. After
                // the claim, it moves past the top ones. FIRE therefore claims a top prize and
                // then opens only smaller ones.
                if ((Phone.getInt("ownPrizeIndex") == -1) != (prize >= 18)) {
                    // Mostly RIGHT, with DOWN every sixth pass, so the pointer walks the whole
                    // board.
                    key = i % 6 == 0 ? Phone.DOWN : Phone.RIGHT;
                }
            } else if (Phone.getInt("playState") == 4 && Phone.getInt("dealPhase") == 8) {
                // coins count hundredths of a pound, so 5000 pounds means 500000.
                boolean deal = Phone.getInt("coins") >= pounds * 100;
                // FIRE is sent only once inputEnabled differs from deal. Until then LEFT is
                // pressed instead.
                if (deal == Phone.is("inputEnabled")) {
                    key = Phone.LEFT;
                }
            }
            Phone.press(key);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(9, 10000);
    }

    /** The screen as RGB. */
    static int[] screen() throws Exception {
        int[] screen = Phone.pixels();
        for (int i = 0; i < screen.length; i++) {
            // The alpha byte is cleared, so colours compare as plain 0xRRGGBB values.
            screen[i] &= 0xFFFFFF;
        }
        return screen;
    }

    static int color(int x, int y) throws Exception {
        // The screen is 128 pixels wide and stored row by row.
        return screen()[y * 128 + x];
    }

    @Test
    public void challengeModeNameIntroGridLevelLostAndWon() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(18, 5000);
        assertFalse("no saved name yet", Phone.is("confirmingName"));
        Phone.press(Phone.digit(2), Phone.digit(3), Phone.digit(4), Phone.digit(5), Phone.LEFT_SOFT);
        assertEquals("name saved", "ADGJ", Phone.get("defaultName"));

        // The intro shows the introminigame text, then the grid opens.
        Phone.waitForScreen(9, 5000);
        assertEquals("intro", 2, Phone.getInt("quizState"));
        String intro = ((String[]) Phone.get("dialogLines"))[0];
        assertEquals(intro.replace(" ", ""), String.join("", (String[]) Phone.get("messageLines")).replace(" ", ""));
        Phone.press(Phone.FIRE);
        assertEquals("grid", 1, Phone.getInt("quizState"));
        assertEquals("slot of level 1, counted from 1", 1, Phone.getInt("currentIndex"));

        // Only row 0 is open; rows 1-3 are locked bars with their label, and the cursor cannot go down.
        Thread.sleep(100);
        assertEquals("locked bar", 0x34134C, color(30, 50));
        int[] screen = screen();
        boolean label = false;
        for (int x = 40; x < 88; x++) {
            // Any pixel on row 52 between x 40 and 87 that differs from the bar colour shows that
            // the label was drawn.
            label |= screen[52 * 128 + x] != 0x34134C;
        }
        assertTrue("label " + ((String[]) Phone.get("strings"))[209] + " drawn", label);
        Phone.press(Phone.DOWN);
        assertEquals("row stays", 0, Phone.getInt("currentRow"));

        // Level 1 lost: every answer wrong shows the level's loss text and returns to the grid unscored.
        String[] texts = (String[]) Phone.call("readStringTable", new Class[]{String.class}, new Object[]{"/minigame_3.str"});
        playLevel(false);
        assertFalse("quiz failed", Phone.is("quizLevelPassed"));
        // Entry 1201 of the table holds level 1's loss text and entry 1200 its win text. Spaces
        // are removed before comparing, because the game breaks the text into lines.
        assertEquals("loss text of level 1", texts[1201].replace(" ", ""), String.join("", (String[]) Phone.get("messageLines")).replace(" ", ""));
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.getInt("quizState"));
        assertEquals(0, ((int[]) Phone.get("slotValues"))[0]);

        // Level 1 won: the box game follows, and its prize is stored in the slot, ticked on the grid.
        playLevel(true);
        assertTrue("quiz passed", Phone.is("quizLevelPassed"));
        assertEquals("win text", texts[1200].replace(" ", ""), String.join("", (String[]) Phone.get("messageLines")).replace(" ", ""));
        Phone.press(Phone.FIRE);
        assertEquals("score screen", 7, Phone.getInt("quizState"));
        Phone.press(Phone.FIRE);
        playBoxGame(5000);
        Phone.waitFor("grid", () -> Phone.getInt("quizState") == 1, 5000);
        int stored = ((int[]) Phone.get("slotValues"))[0];
        // The slot keeps the prize divided by 100. For example, a pendingPrize of 500000 is stored
        // as 5000.
        assertEquals("prize stored", Phone.getInt("pendingPrize") / 100, stored);
        assertTrue(stored >= 5000);
        assertEquals("cursor on the next level", 1, Phone.getInt("currentCol"));
        assertEquals("slot of level 2", 2, Phone.getInt("currentIndex"));
        Thread.sleep(100);
        assertEquals("tick on level 1", 0x20C020, color(21, 39));
        // Level 3 sits 46 pixels to the right, so the same point on it must keep the unticked
        // colour.
        assertEquals("no tick on level 3", 0x33134B, color(21 + 46, 39));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
    }
}
