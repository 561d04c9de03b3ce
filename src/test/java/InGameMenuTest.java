/*
 * Starts a main game and works through every in-game menu row, from continue on row 15 to exit on
 * row 19, checking the music, the sound flag and the quit and exit confirmations. After each
 * sub-screen, the test checks that the cursor comes back to the row that opened it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: the in-game menu (left soft key in a main game): resume, sound, help, quit and exit with their confirmations. */
public class InGameMenuTest {

    /** From the main menu: item 1, a three-letter name, and on to the board of a main game. */
    static void startMainGame() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(18, 5000);
        // One tap each on keys 2, 3 and 4 gives each key's first letter, A, D and G.
        Phone.press(Phone.digit(2), Phone.digit(3), Phone.digit(4));
        Phone.waitFor("the name to be typed", () -> "ADG".equals(Phone.get("inputText")), 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(10, 5000);
        // playState 2 with boardPhase 2 is the board ready for play.
        Phone.waitFor("the board", () -> Phone.getInt("playState") == 2 && Phone.getInt("boardPhase") == 2, 10000);
    }

    private static void assertInGameMenu(int row) throws Exception {
        assertEquals(10, Phone.screen());
        assertEquals(5, Phone.getInt("playState"));
        assertEquals(row, Phone.getInt("cursorRow"));
    }

    @Test
    public void inGameMenuResumesTogglesSoundShowsHelpAndConfirmsQuitAndExit() throws Exception {
        Phone.startToMenu(Phone.LEFT_SOFT);
        startMainGame();
        assertEquals("the board's music", 2, Phone.getInt("currentTrack"));

        Phone.press(Phone.LEFT_SOFT);
        assertInGameMenu(15);
        assertEquals("the menu stops the music", -1, Phone.getInt("currentTrack"));
        Phone.press(Phone.FIRE);
        assertEquals("continue resumes the board", 2, Phone.getInt("playState"));

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse("sound off", Phone.is("soundEnabled"));
        // The cursor stays on the sound row, so a second fire turns sound back on.
        Phone.press(Phone.FIRE);
        assertTrue("sound on", Phone.is("soundEnabled"));

        // From the sound row, DOWN reaches help (row 17); help screen 23 returns to the same row.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(23, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(10, 5000);
        assertInGameMenu(17);

        // Quit (row 18) asks in playState 6, and the right soft key answers no.
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("are you sure?", 6, Phone.getInt("playState"));
        assertEquals("ARE YOU SURE?", ((String[]) Phone.get("strings"))[21]);
        Phone.press(Phone.RIGHT_SOFT);
        assertInGameMenu(18);

        // Exit (row 19) uses confirmation screen 16, and the right soft key answers no.
        Phone.press(Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(16, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(10, 5000);
        assertInGameMenu(19);
        assertFalse("still running", Phone.is("debugMode"));

        // Back up to quit; the left soft key answers yes and returns to the main menu.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(6, Phone.getInt("playState"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(8, 10000);
        assertEquals("the game is left", 0, Phone.getInt("playState"));
        assertEquals("on the item that started it", 0, Phone.getInt("cursorRow"));
    }
}
