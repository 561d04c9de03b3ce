/*
 * Helpers shared across tests: opening a menu item by its id, playing a whole main game by keys,
 * reading the first record of a record store, and comparing pixel rectangles. playGame builds on
 * openMenuItem and must start on the main menu. record opens stores without creating them, so the
 * store must already exist.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Assert;

/** Steps shared by the tests of jobs 7-10 and 12. */
public class Play {

    /** From the main menu, moves to the item (1..8) and selects it. */
    public static void openMenuItem(int item) throws Exception {
        Phone.waitForScreen(8, 10000);
        Phone.waitFor("the menu to open", () -> Phone.getInt("panelHalfH") == 52, 5000);
        // Looks up the item id under the cursor instead of counting rows, so the same call works
        // when item 3 is missing from the menu.
        while (((int[]) Phone.get("menuItemIds"))[Phone.getInt("cursorRow")] != item) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    /**
     * From the main menu, plays a main game to the results screen (12) by keys: a new or the saved
     * name, then key 5 everywhere (refusing offers) or the first offer taken. Returns pendingPrize.
     */
    public static int playGame(boolean takeFirstOffer) throws Exception {
        openMenuItem(1);
        Phone.waitForScreen(18, 5000);
        if (!Phone.is("confirmingName")) {
            // Four different keys, each committing the letter before it, type enough for the
            // three-letter minimum.
            Phone.press(Phone.digit(2), Phone.digit(3), Phone.digit(4), Phone.digit(5));
        }
        Phone.press(Phone.LEFT_SOFT);
        // Gives up after 60 seconds, so a game that never reaches screen 12 fails instead of
        // hanging.
        for (long end = System.currentTimeMillis() + 60000; Phone.screen() != 12; ) {
            Assert.assertTrue("the game ends", System.currentTimeMillis() < end);
            // An offer is waiting when the game screen is in playState 4 with dealPhase 8. It is
            // taken with the left key only once inputEnabled is set; otherwise key 5 moves the
            // game on.
            boolean offer = Phone.screen() == 10 && Phone.getInt("playState") == 4 && Phone.getInt("dealPhase") == 8;
            Phone.press(offer && takeFirstOffer && Phone.is("inputEnabled") ? Phone.LEFT : Phone.digit(5));
        }
        return Phone.getInt("pendingPrize");
    }

    /** The first record of a record store. */
    public static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            // Uses the first id of an enumeration with no filter or order, which is the record
            // itself in a store holding one record.
            return rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
        } finally {
            rs.closeRecordStore();
        }
    }

    public static int[] screenAfterPaint() throws Exception {
        // Waits 100 ms so that a paint after the last change has reached the display.
        Thread.sleep(100);
        return Phone.pixels();
    }

    /** Whether a and b differ in rows y0..y1-1, columns x0..x1-1. */
    public static boolean differ(int[] a, int[] b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                // Pixels are indexed with a fixed row width of 128.
                if (a[y * 128 + x] != b[y * 128 + x]) {
                    return true;
                }
            }
        }
        return false;
    }
}
