/*
 * Enters the two key codes on the quiz grid and checks their effects through pixels and fields.
 * Code A is entered after a first question has been answered. It is proved by the top-left corner
 * of the question, which has no white before the code and some white after. Code B is entered on
 * the grid after the box game. It is proved by the locked row's colour changing, completedRows
 * reaching 3 and the cursor being able to move down to row 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 15: the two key codes on the quiz grid: A shows the right answers and box values, B unlocks the rows. */
public class QuizCodesTest {

    /**
     * Counts pure white pixels in the rectangle x0..x1-1, y0..y1-1 of a 128-wide screen.
     */
    static int white(int x0, int y0, int x1, int y1) throws Exception {
        int[] screen = QuizTest.screen();
        int n = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                n += screen[y * 128 + x] == 0xFFFFFF ? 1 : 0;
            }
        }
        return n;
    }

    static void openFirstQuestion() throws Exception {
        Phone.press(Phone.FIRE, Phone.FIRE);
        // The question is opened with fire only after quizState reaches 5 and the banner has
        // stopped opening.
        Phone.waitFor("the question", () -> Phone.getInt("quizState") == 5 && !Phone.is("bannerOpening"), 10000);
        Phone.press(Phone.FIRE);
        // Lets a paint show the question before its pixels are read.
        Thread.sleep(100);
    }

    @Test
    public void codeAShowsAnswersAndValuesCodeBUnlocksRows() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
        QuizTest.enterGrid();
        openFirstQuestion();
        assertEquals("no figure before code A", 0, white(0, 0, 12, 14));
        QuizTest.answerLevel(false);
        Phone.press(Phone.FIRE);

        // Code A: 1 1 9 7 3 #.
        Phone.press(Phone.digit(1), Phone.digit(1), Phone.digit(9), Phone.digit(7), Phone.digit(3));
        // The digits alone do not set the flag; only the closing # completes the code.
        assertFalse(Phone.is("revealCheatEntered"));
        Phone.press('#');
        assertTrue(Phone.is("revealCheatEntered"));
        // Code A leaves code B unset.
        assertFalse(Phone.is("unlockCheatEntered"));
        openFirstQuestion();
        assertTrue("right answer shown top left", white(0, 0, 12, 14) > 0);
        QuizTest.answerLevel(true);
        Phone.press(Phone.FIRE, Phone.FIRE);
        // The board counts as reached when screen 10 is in playState 2 with boardPhase past 1.
        Phone.waitFor("the board", () -> Phone.screen() == 10 && Phone.getInt("playState") == 2 && Phone.getInt("boardPhase") > 1, 20000);
        Thread.sleep(100);
        assertEquals("black value box", 0, QuizTest.color(47, 2));
        // The value is drawn in the system font, whose smoothed strokes need not reach pure white.
        int[] board = QuizTest.screen();
        int lit = 0;
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 50; x++) {
                // Counts every non-black pixel in the top-left 50 x 10 area, not only pure white
                // ones.
                lit += board[y * 128 + x] != 0 ? 1 : 0;
            }
        }
        assertTrue("box value shown", lit > 0);
        QuizTest.playBoxGame(5000);

        // Code B: 1 9 7 3 # 3.
        assertEquals("row 1 locked", 0x34134C, QuizTest.color(30, 50));
        Phone.press(Phone.digit(1), Phone.digit(9), Phone.digit(7), Phone.digit(3), '#');
        assertFalse(Phone.is("unlockCheatEntered"));
        // The trailing 3 completes code B; the # alone does not.
        Phone.press(Phone.digit(3));
        assertTrue(Phone.is("unlockCheatEntered"));
        assertEquals(3, Phone.getInt("completedRows"));
        Thread.sleep(100);
        assertNotEquals("row 1 open", 0x34134C, QuizTest.color(30, 50));
        Phone.press(Phone.DOWN);
        // With row 1 unlocked, the down key now moves currentRow to it.
        assertEquals(1, Phone.getInt("currentRow"));
    }
}
