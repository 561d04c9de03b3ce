/*
 * Calls pauseApp and startApp through MicroEmulator's MIDletAccess from the test thread and waits
 * on pausedByHide, first on the main menu and then in a main game. On the menu, a pause and a
 * start must leave the menu working. In a game, the pause must switch to the in-game menu on
 * CONTINUE and drop the music player. The start must then keep that menu open until the player
 * presses fire, which returns playState to 2.
 */
import static org.junit.Assert.*;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * Job 13: the phone pauses the MIDlet (MicroEmulator does on minimising its window) and starts it
 * again. The pause stops the music and, in a main game, opens the in-game menu; the start shows
 * the game again.
 */
public class PauseTest {

    /** Pauses and starts the MIDlet as MicroEmulator's window does, from outside the device's thread. */
    @Test
    public void pausingStopsTheGameStartingShowsItAgain() throws Exception {
        Phone.startToMenu(Phone.LEFT_SOFT);
        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
        phone.pauseApp();
        Phone.waitFor("the game to pause", () -> Phone.is("pausedByHide"), 5000);
        phone.startApp();
        Phone.waitFor("the game to be shown", () -> !Phone.is("pausedByHide"), 5000);
        // A key that moves the cursor shows the canvas takes input again after the start.
        Phone.press(Phone.DOWN);
        assertEquals("the menu moves", 1, Phone.getInt("cursorRow"));
        assertFalse("and is drawn", Phone.is("pausedByHide"));
        // Returns the cursor to row 0 before the main game is started from the menu.
        Phone.press(Phone.UP);

        InGameMenuTest.startMainGame();
        // A track and a player must be present first, or the -1 and null checks after the pause
        // would prove nothing.
        assertEquals(2, Phone.getInt("currentTrack"));
        assertNotNull(Phone.get("musicPlayer"));
        phone.pauseApp();
        Phone.waitFor("the game to pause", () -> Phone.is("pausedByHide"), 5000);
        assertEquals("paused into the in-game menu", 10, Phone.screen());
        assertEquals(5, Phone.getInt("playState"));
        assertEquals("on CONTINUE", 15, Phone.getInt("cursorRow"));
        assertEquals("the music stopped", -1, Phone.getInt("currentTrack"));
        assertNull(Phone.get("musicPlayer"));

        phone.startApp();
        Phone.waitFor("the game to be shown", () -> !Phone.is("pausedByHide"), 5000);
        // Starting again does not resume the board by itself: playState stays at 5.
        assertEquals(5, Phone.getInt("playState"));
        Phone.press(Phone.FIRE);
        assertEquals("continue resumes the board", 2, Phone.getInt("playState"));
        assertEquals(10, Phone.screen());
        assertFalse(Phone.is("pausedByHide"));
    }
}
