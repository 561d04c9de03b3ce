import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 13: a call hides the canvas during a main game, which pauses it and stops its music; showing it again resumes. */
public class PauseTest {

    /** Makes d current on the device's thread, as the phone does when a call comes in or ends. */
    private static void show(final Displayable d) {
        final Display display = Display.getDisplay(Phone.midlet);
        display.callSerially(() -> display.setCurrent(d));
    }

    @Test
    public void hidingPausesTheGameAndStopsTheMusicShowingResumes() throws Exception {
        Phone.startToMenu(Phone.LEFT_SOFT);
        InGameMenuTest.startMainGame();
        assertEquals(2, Phone.getInt("currentTrack"));
        assertNotNull(Phone.get("musicPlayer"));

        show(new Form("Incoming call"));
        Phone.waitFor("the canvas to be hidden", () -> Phone.is("pausedByHide"), 5000);
        assertEquals("paused into the in-game menu", 10, Phone.screen());
        assertEquals(5, Phone.getInt("gameState2"));
        assertEquals(15, Phone.getInt("cursorRow"));
        assertEquals("the music stopped", -1, Phone.getInt("currentTrack"));
        assertNull(Phone.get("musicPlayer"));

        show((Displayable) Phone.canvas);
        Phone.waitFor("the canvas to be shown", () -> !Phone.is("pausedByHide"), 5000);
        assertEquals(5, Phone.getInt("gameState2"));
        Phone.press(Phone.FIRE);
        assertEquals("continue resumes the board", 2, Phone.getInt("gameState2"));
        assertEquals(10, Phone.screen());
    }
}
