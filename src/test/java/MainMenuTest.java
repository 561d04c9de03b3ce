/*
 * Drives the main menu by key presses only, then reads the game's cursorRow, menuItemIds and
 * nextScreen to check the result. One emulator run serves every test, so each test begins with
 * moveTo, which reaches a row by pressing down only and relies on the wrap-around to get there
 * from wherever the last test left the cursor. The promotion test changes promoAvailable and
 * restores it in a finally block, so later tests still see all eight items.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 2: the main menu (wrapping, each item's screen and back, item 3 only with the promotion) and the name-entry multi-tap. */
public class MainMenuTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startToMenu(Phone.LEFT_SOFT);
    }

    private static int row() throws Exception {
        return Phone.getInt("cursorRow");
    }

    /**
     * Screen 8 alone is not enough: keys are pressed only once panelHalfH has reached 52, the same
     * value startToMenu waits for.
     */
    private static void waitForMenu() throws Exception {
        Phone.waitForScreen(8, 5000);
        Phone.waitFor("the menu to open", () -> Phone.getInt("panelHalfH") == 52, 5000);
    }

    private static void moveTo(int target) throws Exception {
        int items = ((int[]) Phone.get("menuItemIds")).length;
        // Counts the down presses modulo the menu length: from row 6 to row 2 of eight items it is
        // (2 - 6 + 8) % 8 = 4.
        for (int i = (target - row() + items) % items; i > 0; i--) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(target, row());
    }

    @Test
    public void upAndDownWrapAround() throws Exception {
        moveTo(0);
        Phone.press(Phone.UP);
        assertEquals("up from the first item wraps to the last", 7, row());
        Phone.press(Phone.DOWN);
        assertEquals("down from the last item wraps to the first", 0, row());
        Phone.press(Phone.DOWN);
        assertEquals(1, row());
        Phone.press(Phone.UP);
        assertEquals(0, row());
    }

    @Test
    public void eachItemOpensItsScreenAndBackReturns() throws Exception {
        // The screen each row opens, in menu order. Rows 0 and 1 both open 18, which is why
        // quizMode is what tells them apart.
        int[] screens = {18, 18, 14, 12, 26, 23, 15, 16};
        for (int i = 0; i < screens.length; i++) {
            moveTo(i);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(screens[i], 5000);
            if (i < 2) {
                assertEquals("item 2 is the quiz, item 1 the main game", i == 1, Phone.is("quizMode"));
            }
            // Right soft goes back from every item's screen.
            Phone.press(Phone.RIGHT_SOFT);
            waitForMenu();
            assertEquals("back returns to the item it left", i, row());
        }
    }

    @Test
    public void itemThreeIsListedOnlyWhenThePromotionIsAvailable() throws Exception {
        assertTrue("the promotion module reported itself available", Phone.is("promoAvailable"));
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8}, (int[]) Phone.get("menuItemIds"));
        // The stand-in always reports the promotion as available; clearing the flag it set
        // stands for a phone without it.
        Phone.set("promoAvailable", false);
        try {
            // The game rebuilds the menu from the flag by itself, so the test polls for the
            // shorter list instead of calling anything.
            Phone.waitFor("the shorter menu", () -> ((int[]) Phone.get("menuItemIds")).length == 7, 5000);
            assertArrayEquals(new int[]{1, 2, 4, 5, 6, 7, 8}, (int[]) Phone.get("menuItemIds"));
            // Row 2 of the shorter menu is item 4, which opens the same screen 12 that row 3 opens
            // in the full menu.
            moveTo(2);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(12, 5000);
            Phone.press(Phone.RIGHT_SOFT);
            waitForMenu();
            // Row 6 is the last of the seven rows.
            moveTo(6);
            Phone.press(Phone.DOWN);
            assertEquals("the shorter menu wraps too", 0, row());
        } finally {
            Phone.set("promoAvailable", true);
            Phone.waitFor("the full menu", () -> ((int[]) Phone.get("menuItemIds")).length == 8, 5000);
        }
    }

    @Test
    public void nameEntryMultiTapThenQuiz() throws Exception {
        moveTo(1);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(18, 5000);
        assertFalse("typing, not confirming a saved name", Phone.is("confirmingName"));
        // digit() gives the key's character code; '#' acts as the clear key on this screen.
        int two = Phone.digit(2), three = Phone.digit(3), four = Phone.digit(4), clear = '#';

        // Repeated presses of one key cycle its letters, and wrap.
        String cycle = "";
        // Each press of the same key replaces currentChar, so the fifth press has gone round A, B,
        // C once and landed on B.
        for (int i = 0; i < 5; i++) {
            Phone.press(two);
            cycle += Phone.get("currentChar");
        }
        assertEquals("ABCAB", cycle);
        assertEquals("nothing committed while cycling", "", Phone.get("inputText"));

        // Another key commits the pending letter; a pause commits too.
        Phone.press(three);
        assertEquals("B", Phone.get("inputText"));
        assertEquals('D', Phone.get("currentChar"));
        Phone.waitFor("the pause to commit", () -> "BD".equals(Phone.get("inputText")), 3000);
        // Still -1, because typing has not started the quiz.
        assertEquals(-1, Phone.getInt("currentQuestion"));

        // Clear drops a pending letter only; with none pending it deletes the last one.
        Phone.press(four);
        Phone.press(clear);
        assertEquals("BD", Phone.get("inputText"));
        Phone.press(clear);
        assertEquals("B", Phone.get("inputText"));

        // A name shorter than three letters is not accepted.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(18, Phone.screen());

        // At nine letters the name is full and further keys do nothing.
        for (int i = 0; !Phone.is("nameFull"); i++) {
            assertTrue("the name fills up", i < 12);
            Phone.press(i % 2 == 0 ? three : four);
        }
        assertEquals("BDGDGDGDG", Phone.get("inputText"));
        Phone.press(two);
        assertEquals("BDGDGDGDG", Phone.get("inputText"));
        // Clear frees a place, so nameFull drops back to false.
        Phone.press(clear);
        assertFalse(Phone.is("nameFull"));
        assertEquals("BDGDGDGD", Phone.get("inputText"));

        // Accepting saves the name and, for item 2, starts the quiz.
        Phone.press(Phone.LEFT_SOFT);
        // Screen 9 appears only for a name of three letters or more, and defaultName then holds
        // the accepted text.
        Phone.waitForScreen(9, 5000);
        assertEquals("BDGDGDGD", Phone.get("defaultName"));
        Phone.press(Phone.RIGHT_SOFT);
        waitForMenu();
    }
}
