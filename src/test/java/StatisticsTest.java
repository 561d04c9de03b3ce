/*
 * Checks the statistics screen before and after two games, one played to the end and one ended by
 * a deal. Phone.screenAfterPaint captures the screen after it is drawn. The expected balance is
 * worked out from both prizes, and the screen is compared against what it showed with no games.
 * Reopening the menu item must show the same figures, read back from the saved record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the results screen and the history chart (menu item 4, screen 12) show the games played. */
public class StatisticsTest {

    @Test
    public void resultsAndChartShowTheGamesPlayed() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
        Play.openMenuItem(4);
        Phone.waitForScreen(12, 5000);
        int[] noGames = Play.screenAfterPaint();
        Phone.press(Phone.RIGHT);
        assertEquals("right key: chart", 1, Phone.getInt("displayValue"));
        int[] noGamesChart = Play.screenAfterPaint();
        // The chart frame colour appears at this point only in chart mode, which shows the key
        // switched the view.
        assertEquals("chart frame", 0xFFEDDEBF, noGamesChart[26 * 128 + 33]);
        assertNotEquals(0xFFEDDEBF, noGames[26 * 128 + 33]);
        assertNotEquals("no bar yet", 0xFFCC7A00, noGamesChart[105 * 128 + 40]);
        Phone.press(Phone.RIGHT_SOFT);

        int played = Play.playGame(false);
        Phone.press(Phone.FIRE);
        int dealt = Play.playGame(true);

        // For example, prizes 60 and 70 give 1 pound and 30 pence, while 250 and 30 give 2 pounds
        // and 30 pence.
        long pounds = 0; // prizes of 100p and more add whole pounds, smaller ones pence
        int pence = 0;
        for (int prize : new int[]{played, dealt}) {
            if (prize >= 100) {
                pounds += prize / 100;
            } else if ((pence += prize) >= 100) {
                pence -= 100;
                pounds++;
            }
        }
        assertEquals(pounds, Phone.get("balance"));
        assertEquals(pence, Phone.getInt("centsRemainder"));
        assertEquals("best, played to the end", played, Phone.getInt("bestNoDealPrize"));
        assertEquals("worst, played to the end", played, Phone.getInt("worstNoDealPrize"));
        assertEquals("best, deal taken", dealt, Phone.getInt("bestDealPrize"));
        assertEquals("worst, deal taken", dealt, Phone.getInt("worstDealPrize"));
        int[] history = (int[]) Phone.get("bestScores");
        // The last three history entries hold the newest games. A prize below 100 is kept as it
        // is, while a prize of 100 or more is kept in pounds.
        assertArrayEquals(new int[]{0, played >= 100 ? played / 100 : played, dealt / 100}, new int[]{history[7], history[8], history[9]});

        assertEquals(0, Phone.getInt("displayValue"));
        int[] results = Play.screenAfterPaint();
        for (int y : new int[]{26, 46, 66, 87, 108}) {
            // Each results row at these heights must differ from the screen with no games.
            assertTrue("value at y " + y + " changed", Play.differ(noGames, results, 0, y, 128, y + 8));
        }
        Phone.press(Phone.RIGHT);
        int[] chart = Play.screenAfterPaint();
        assertEquals("bar of the game before", 0xFFCC7A00, chart[105 * 128 + 40]);
        assertEquals("bar of the latest game", 0xFFCC1400, chart[105 * 128 + 47]);
        Phone.press(Phone.LEFT);
        assertEquals("left key: results", 0, Phone.getInt("displayValue"));
        Phone.press(Phone.FIRE);

        Play.openMenuItem(4); // reads the saved record again
        Phone.waitForScreen(12, 5000);
        assertEquals(pounds, Phone.get("balance"));
        assertEquals(dealt, Phone.getInt("bestDealPrize"));
        // The results screen rebuilt from the reread record must match the earlier one pixel for
        // pixel.
        assertFalse(Play.differ(results, Play.screenAfterPaint(), 0, 26, 128, 116));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
    }
}
