/*
 * Opens menu item 3 and checks three effects. promoVisited becomes true and byte 1 of the first
 * "DOND" record becomes 1 at once; a message lights pure white pixels in the middle band of the
 * screen; and only the right soft key leaves, returning to the menu with the cursor still on row
 * 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 14: main-menu item 3 opens the other-games screen with its message; its back key returns to the menu. */
public class OtherGamesTest {

    @Test
    public void otherGamesOpensWithItsMessageAndBackReturnsToTheMenu() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
        assertFalse(Phone.is("promoVisited"));
        // Two downs from row 0 reach row 2, which is item 3 of the full menu.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForScreen(14, 5000);
        assertTrue("visited flag set", Phone.is("promoVisited"));
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("DOND", false);
        assertEquals("and saved", 1, store.enumerateRecords(null, null, false).nextRecord()[1]);
        store.closeRecordStore();

        // The message is painted in the middle of the screen.
        Thread.sleep(100);
        int[] screen = QuizTest.screen();
        int lit = 0;
        // Rows 56 to 75 across all 128 columns; more than 20 white pixels there count as text
        // shown.
        for (int i = 56 * 128; i < 76 * 128; i++) {
            lit += screen[i] == 0xFFFFFF ? 1 : 0;
        }
        assertTrue("message shown", lit > 20);

        // Down (action 2) stays; the right soft key (action 6) goes back to the menu on item 3.
        Phone.press(Phone.DOWN);
        assertEquals(14, Phone.screen());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(8, 5000);
        // keyAction back at 0 shows the key was consumed on leaving.
        assertEquals(0, Phone.getInt("keyAction"));
        assertEquals("menu row kept", 2, Phone.getInt("cursorRow"));
    }
}
