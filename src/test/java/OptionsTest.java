/*
 * Plays one main game so that saved data exists, then works the options screen: fire on row 9
 * toggles the sound and the picture of its label, and row 10 asks before resetting. The first
 * "DOND" record is read before and after each choice. Refusing must leave every byte as it was.
 * Accepting must zero the name flag, grid, prizes, pence and name length while keeping byte 1, and
 * must also zero the "AMT" store.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: options (menu item 5, screen 26): the sound switch; resetting the saved data, asked first (28, 27). */
public class OptionsTest {

    @Test
    public void soundSwitchAndResetOfSavedData() throws Exception {
        Phone.startToMenu(Phone.LEFT_SOFT);
        Play.playGame(true); // saves a name, a balance, the deal taken and the chart's history
        // Leaves the results screen so the menu can be reached.
        Phone.press(Phone.FIRE);
        Object balance = Phone.get("balance");
        byte[] saved = Play.record("DOND");
        assertEquals("name saved", 1, saved[0]);

        Play.openMenuItem(5);
        Phone.waitForScreen(26, 5000);
        assertEquals(9, Phone.getInt("cursorRow"));
        assertTrue(Phone.is("soundEnabled"));
        int[] soundOn = Play.screenAfterPaint();
        Phone.press(Phone.FIRE);
        assertFalse("sound off", Phone.is("soundEnabled"));
        // The region x 40..89, y 57..64 holds the sound label; toggling twice must restore the
        // original pixels exactly.
        assertTrue("label changed", Play.differ(soundOn, Play.screenAfterPaint(), 40, 57, 90, 65));
        Phone.press(Phone.FIRE);
        assertTrue("sound on again", Phone.is("soundEnabled"));
        assertFalse(Play.differ(soundOn, Play.screenAfterPaint(), 40, 57, 90, 65));

        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals("are you sure?", 28, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(26, Phone.screen());
        assertEquals(10, Phone.getInt("cursorRow"));
        // Compared byte for byte with the record read before the options screen opened.
        assertArrayEquals("no keeps the record", saved, Play.record("DOND"));
        assertEquals(balance, Phone.get("balance"));

        Phone.press(Phone.FIRE, Phone.LEFT_SOFT); // yes: "please wait" (27) clears and saves, then 26
        Phone.waitForScreen(26, 5000);
        assertEquals(10, Phone.getInt("cursorRow"));
        assertEquals(0L, Phone.get("balance"));
        assertFalse(Phone.is("nameSaved"));
        byte[] cleared = Play.record("DOND");
        assertEquals("209 bytes and the balance 0", 210, cleared.length);
        for (int i = 0; i < 198; i++) {
            // Byte 1 is carried over from the saved record instead of being cleared;
            // OtherGamesTest shows it holds the visited flag of the other-games screen.
            assertEquals("name flag, grid, prizes, pence, name length are 0: " + i, i == 1 ? saved[1] : 0, cleared[i]);
        }
        // The last byte is the balance written as the character 0, matching the balance field of
        // 0.
        assertEquals('0', cleared[209]);
        assertArrayEquals("offer history cleared", new byte[80], Play.record("AMT"));

        Phone.press(Phone.RIGHT_SOFT);
        Play.openMenuItem(1);
        Phone.waitForScreen(18, 5000);
        // With nameSaved false, item 1 starts in typing mode instead of confirming a saved name.
        assertFalse("a new name is asked for", Phone.is("confirmingName"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
    }
}
