/*
 * Drives the emulated phone into exit from the main menu. It first declines, then confirms, and
 * checks that the MIDlet ends and its run loop stops.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 11: exit (menu item 8) asks first; no stays, yes ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitAsksNoStaysYesEndsTheMidlet() throws Exception {
        Phone.startToMenu(Phone.LEFT_SOFT);
        // UP from the first row wraps to the last item, row 7, and fire opens confirmation screen
        // 16.
        Phone.press(Phone.UP, Phone.FIRE);
        Phone.waitForScreen(16, 5000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
        assertEquals(7, Phone.getInt("cursorRow"));
        assertFalse(Phone.is("debugMode"));
        assertSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());

        // Fire is sent only once the menu panel has fully opened, to a half-height of 52.
        Phone.waitFor("the menu to open", () -> Phone.getInt("panelHalfH") == 52, 5000);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(16, 5000);
        Phone.press(Phone.LEFT_SOFT);
        // Yes sets debugMode at once; the MIDlet's context disappears only afterwards.
        assertTrue(Phone.is("debugMode"));
        Phone.waitFor("the emulator to destroy the MIDlet", () -> MIDletBridge.getMIDletContext(Phone.midlet) == null, 5000);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        // The run loop counts the input delay down on every pass; once stopped it leaves it be.
        Phone.set("inputDelay", 3);
        Thread.sleep(300);
        assertEquals("the run loop has stopped", 3, Phone.getInt("inputDelay"));
    }
}
