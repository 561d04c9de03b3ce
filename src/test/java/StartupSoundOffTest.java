/*
 * Starts up, answers the sound question with the right soft key and checks that the main menu
 * opens with music off.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1b: start-up with the sound question answered NO reaches the main menu with sound off. */
public class StartupSoundOffTest {

    @Test
    public void startsToTheMainMenuWithSoundOff() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
        // Screen 8 is the main menu. It lists the same eight items as with sound on.
        assertEquals(8, Phone.screen());
        assertFalse("sound off", Phone.is("soundEnabled"));
        // With sound on the menu starts track 3; with sound off no player is made.
        assertEquals(-1, Phone.getInt("currentTrack"));
        assertNull(Phone.get("musicPlayer"));
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, (int[]) Phone.get("menuItemIds"));
    }
}
