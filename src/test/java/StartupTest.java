/*
 * Walks start-up from the first screen to the main menu, answering the sound question with the
 * left soft key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: start-up through splash, loading, logos, text screens and the sound question to the menu. */
public class StartupTest {

    @Test
    public void startsToTheMainMenuWithSoundOn() throws Exception {
        Phone.start("memory");
        // Screens 3 and 4 come before screen 2, so the waits follow this order rather than the
        // numbers.
        int[] order = {0, 1, 3, 4, 2, 5, 6};
        for (int i = 0; i < order.length; i++) {
            Phone.waitForScreen(order[i], 20000);
        }
        assertNotNull("strings loaded", Phone.get("strings"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(7, 5000);
        assertTrue("sound on", Phone.is("soundEnabled"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8, 5000);
        // The screen is 128 by 128 pixels.
        assertEquals(128 * 128, Phone.pixels().length);
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, (int[]) Phone.get("menuItemIds"));
    }
}
