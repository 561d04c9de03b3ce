/*
 * Checks the challenge-mode ending after level 20. It marks levels 1-19 as cleared by writing each
 * level's threshold straight into the slot array, then enters the grid through QuizTest's helpers.
 * It wins level 20 by quiz and box game, then follows quiz state 8 to screen 14 and, after the
 * right soft key, to screen 15.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the challenge-mode ending after the last level, leading to the other-games screen. */
public class QuizEndingTest {

    @Test
    public void lastLevelWonShowsTheEndingThenOtherGames() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
        // Levels 1-19 are set as cleared directly, to reach the last level quickly.
        int[] slots = (int[]) Phone.get("slotValues");
        int[] thresholds = (int[]) Phone.get("moneyThresholds");
        for (int i = 0; i < 19; i++) {
            slots[i] = thresholds[i];
        }
        QuizTest.enterGrid();
        assertEquals("all rows open", 3, Phone.getInt("completedRows"));
        assertEquals("cursor on level 20", 20, Phone.call("cellIndex", new Class[]{int.class, int.class},
                new Object[]{Phone.get("currentRow"), Phone.get("currentCol")}));

        QuizTest.playLevel(true);
        assertTrue("quiz passed", Phone.is("quizLevelPassed"));
        Phone.press(Phone.FIRE, Phone.FIRE);
        // The box game is played until an offer of at least 200000 is taken, the same figure the
        // slot check below needs.
        QuizTest.playBoxGame(200000);
        assertTrue("level 20 cleared", slots[19] >= 200000);
        Phone.waitFor("the ending", () -> Phone.getInt("quizState") == 8, 5000);
        // The flag is still false when the ending begins, so the true value checked later can only
        // come from the ending's own save.
        assertFalse(Phone.is("promoVisited"));

        // Five seconds later the ending saves and opens the other-games screen; leaving it shows the credits.
        long start = System.currentTimeMillis();
        Phone.waitForScreen(14, 10000);
        // The screen must not appear within the first 3 seconds, which shows the ending waits
        // before opening it.
        assertTrue(System.currentTimeMillis() - start > 3000);
        assertTrue("saved as visited", Phone.is("promoVisited"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(15, 5000);
    }
}
