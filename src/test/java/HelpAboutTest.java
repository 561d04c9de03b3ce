/*
 * Walks the help screens and the about screen, checking page text, page wrap-around, which screen
 * each back key reaches and which row it restores. The version shown on the about screen is
 * compared with the MIDlet-Version line of the JAD. Its position is measured from the painted
 * pixels, so a wrong width shows up as a shifted first column.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: help (menu item 6: screens 23, 24, 25); job 10: about (menu item 7, screen 15) with the version. */
public class HelpAboutTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
    }

    @After
    public void backToMenu() throws Exception {
        // At most three backs are needed, since the deepest help page, 25, goes back to 23 and
        // then to the menu.
        for (int i = 0; i < 3 && Phone.screen() != 8; i++) {
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    @Test
    public void helpPagesScrollBothWaysAndShowTheControls() throws Exception {
        Play.openMenuItem(6);
        Phone.waitForScreen(23, 5000);
        // The menu row is kept so that leaving help can be checked to restore it.
        int menuRow = Phone.getInt("savedMenuRow");
        Phone.press(Phone.FIRE);
        assertEquals("how to play", 24, Phone.screen());
        String[] strings = (String[]) Phone.get("strings");
        int[] shown = null;
        for (int page = 0; page < 5; page++) {
            assertEquals(page, Phone.getInt("cursorRow"));
            // Page n shows string 189 + n, compared with the page's wrapped lines joined by single
            // spaces.
            assertEquals(strings[189 + page], String.join(" ", (String[]) Phone.get("rulesPageLines")));
            int[] before = shown;
            shown = Play.screenAfterPaint();
            // Only the region below the title, rows 20 to 110, is compared, to see that a new page
            // was actually painted.
            assertTrue("page " + page + " drawn", before == null || Play.differ(before, shown, 0, 20, 128, 110));
            Phone.press(Phone.RIGHT);
        }
        // Five RIGHT presses on pages 0 to 4 wrap back to page 0.
        assertEquals("the first page follows the last", 0, Phone.getInt("cursorRow"));
        Phone.press(Phone.LEFT);
        assertEquals("and the last comes before the first", 4, Phone.getInt("cursorRow"));
        Phone.press(Phone.LEFT);
        // LEFT from 0 gives 4, and LEFT again gives 3, whose text is string 192.
        assertEquals(strings[192], String.join(" ", (String[]) Phone.get("rulesPageLines")));
        // The grey 0xFFCCCCCC belongs to the controls page's key boxes, so a rules page must not
        // contain it.
        assertFalse(Arrays.stream(Play.screenAfterPaint()).anyMatch(p -> p == 0xFFCCCCCC));

        // Back to the help list, down to its second row and into the controls page.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals("controls page", 25, Phone.screen());
        assertTrue("key boxes", Arrays.stream(Play.screenAfterPaint()).filter(p -> p == 0xFFCCCCCC).count() > 100);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(23, Phone.screen());
        assertEquals(1, Phone.getInt("cursorRow"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, Phone.screen());
        assertEquals(menuRow, Phone.getInt("cursorRow"));
    }

    @Test
    public void aboutPagesScrollAndShowTheVersionFromTheDescriptor() throws Exception {
        Play.openMenuItem(7);
        Phone.waitForScreen(15, 5000);
        String version = Files.readAllLines(Paths.get("src/main/jad/GloftDOND.jad")).stream()
                .filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
        assertEquals(version, Phone.get("appVersion"));
        String[] lines = (String[]) Phone.get("aboutLines");
        Object font = Phone.get("font");
        // The font is only reachable as an Object, so its stringWidth is called through
        // reflection.
        int width = (Integer) font.getClass().getMethod("stringWidth", String.class).invoke(font, lines[1] + version);
        // line 1 (y 28..33) is centred: its first ink shows the width of the text with the version
        int[] shown = Play.screenAfterPaint();
        // An all-black reference frame; the scan moves right one column at a time until a column
        // of rows 28 to 33 differs from it.
        int[] black = new int[128 * 128];
        Arrays.fill(black, 0xFF000000);
        int left = 0;
        while (!Play.differ(shown, black, left, 28, left + 1, 34)) {
            left++;
        }
        // Centring halves the spare width with integer division, so the first ink column is (128 -
        // width) / 2.
        assertEquals((128 - width) / 2, left);

        assertFalse(Phone.is("canScrollUp"));
        Phone.press(Phone.LEFT);
        assertEquals("no page before the first", 0, Phone.getInt("aboutTopLine"));
        int pages = 1;
        for (; Phone.is("canScrollDown"); pages++) {
            Phone.press(Phone.RIGHT);
            // Each RIGHT moves the top line down by a full page of 11 lines.
            assertEquals(11 * pages, Phone.getInt("aboutTopLine"));
            assertTrue("up arrow", Phone.is("canScrollUp"));
            int[] before = shown;
            shown = Play.screenAfterPaint();
            assertTrue("page " + pages + " drawn", Play.differ(before, shown, 0, 20, 128, 110));
        }
        // Pages round up: for example, 25 lines give (25 + 10) / 11 = 3 pages.
        assertEquals("11 lines a page", (lines.length + 10) / 11, pages);
        Phone.press(Phone.RIGHT);
        assertEquals("no page after the last", 11 * (pages - 1), Phone.getInt("aboutTopLine"));
        Phone.press(Phone.LEFT);
        assertEquals(11 * (pages - 2), Phone.getInt("aboutTopLine"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(8, Phone.screen());
        // Leaving the about screen resets its scroll to the top.
        assertEquals(0, Phone.getInt("aboutTopLine"));
    }
}
