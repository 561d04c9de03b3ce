/*
 * Checks the main game's rules by writing the game's fields and calling its private methods
 * directly, with the game left on its pause menu so that nothing reads the board while the tests
 * rewrite it. The class setup starts one game and keeps the game's own cellDone and cellMarked
 * arrays, so closed() and the tests write straight into them; cellDone is indexed by box and
 * cellMarked by prize. Every method call goes through call or text, which run it on the device's
 * thread. ladder paints the prize ladder into an offscreen image, and sameEntry compares one
 * entry's pixels between two such pictures.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the main game: the bank offer, box shuffling and board layout, the prize ladder, score and currency formatting. */
public class MainGameRulesTest {

    /**
     * These are the game's own arrays, not copies, so writing to them changes what the game's
     * methods see.
     */
    static boolean[] done, marked;

    @BeforeClass
    public static void pausedGame() throws Exception {
        MainGameDealTest.startGame(); // loads the board and ladder sprites
        Phone.press(Phone.LEFT_SOFT); // pause menu: nothing below reads the board while it shows
        assertEquals(5, MainGameDealTest.gs2());
        done = (boolean[]) Phone.get("cellDone");
        marked = (boolean[]) Phone.get("cellMarked");
    }

    /**
     * A null type calls the method with no arguments; any other type calls it with the single
     * argument of that type.
     */
    static Object call(String name, Class type, Object arg) throws Exception {
        return type == null ? Phone.call(name, new Class[0], new Object[0]) : Phone.call(name, new Class[]{type}, new Object[]{arg});
    }

    /** Closes the boxes holding the given prizes (the first is the player's own, marked as selectCell does) and opens all others. */
    static void closed(int own, int... others) throws Exception {
        // Every box starts done and every prize marked; then only the first others.length boxes
        // are reopened and each listed prize is unmarked, so the number of closed boxes equals the
        // number of unmarked prizes. The own prize stays marked, so the offer has to add it
        // separately.
        Arrays.fill(done, true);
        Arrays.fill(marked, true);
        for (int i = 0; i < others.length; i++) {
            done[i] = false;
            marked[others[i]] = false;
        }
        Phone.set("ownPrizeIndex", own);
    }

    static int offer(int round) throws Exception {
        // The round is set first because bankerOfferCount picks the percentage: offer(2) uses 40%
        // and offer(5) uses 90%.
        Phone.set("bankerOfferCount", round);
        return ((Integer) call("computeBankerOffer", null, null)).intValue();
    }

    @Test
    public void bankOfferIsAShareOfTheAverageClosedPrizeRoundedToWholePounds() throws Exception {
        // own 10P, others £10,000 and £500,000: (3 + 333333 + 16666666) pence per box
        closed(0, 10, 19);
        int[] percent = {10, 30, 40, 50, 70, 90};
        // Starts at the first round, so the loop walks the six percentages in order without
        // setting the round again.
        Phone.set("bankerOfferCount", 0);
        for (int round = 0; round < 6; round++) {
            // Integer division truncates twice. Round 1 gives 17000002 * 10 / 100 = 1700000, and /
            // 100 * 100 keeps 1700000. Round 6 gives 15300001 and then 15300000, so any pence
            // below a whole pound are dropped, not rounded up.
            long expected = 17000002L * percent[round] / 100 / 100 * 100;
            assertEquals("round " + (round + 1), expected, ((Integer) call("computeBankerOffer", null, null)).intValue());
        }
        assertEquals("each offer moves to the next round", 6, Phone.getInt("bankerOfferCount"));
        // own £500, others £250 and £100 at 40%: (16666 + 8333 + 3333) * 0.4 = 11332 -> 11300
        closed(9, 8, 7);
        assertEquals(11300, offer(2));
        // own 50P and £1 at 90%: (25 + 50) * 0.9 = 67 pence, offers up to 100 stay exact
        closed(2, 3);
        assertEquals(67, offer(5));
    }

    @Test
    public void boxesAreShuffledAndLaidOutInCentredRows() throws Exception {
        // cellLayout holds box numbers from 1, row by row; the set gathers them to show that each
        // of 1..20 appears exactly once across the rows.
        int[][] layout = (int[][]) Phone.get("cellLayout");
        Set<Integer> numbers = new HashSet<>();
        int[] rowLengths = new int[layout.length];
        for (int row = 0; row < layout.length; row++) {
            rowLengths[row] = layout[row].length;
            for (int cell : layout[row]) {
                numbers.add(cell);
            }
        }
        assertArrayEquals(new int[]{1, 4, 5, 5, 5}, rowLengths);
        assertEquals("boxes 1..20 once each", 20, numbers.size());
        assertTrue(numbers.contains(1) && numbers.contains(20));

        Set<String> deals = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            // Setting every box to done beforehand shows that initBoard itself clears the flags
            // checked below.
            Arrays.fill(done, true);
            call("initBoard", null, null);
            // Cloned because sorting in place would reorder the game's own prize array.
            int[] prizes = ((int[]) Phone.get("boxPrizeIndexes")).clone();
            deals.add(Arrays.toString(prizes));
            Arrays.sort(prizes);
            for (int p = 0; p < 20; p++) {
                assertEquals("a permutation of 0..19", p, prizes[p]);
                assertFalse(done[p] || marked[p]);
            }
        }
        // A single deal that differs from the others is enough; five identical deals would mean
        // the shuffle repeats.
        assertTrue("shuffled anew each game", deals.size() > 1);

        int[] x = (int[]) Phone.get("cellPixelX");
        int[] y = (int[]) Phone.get("cellPixelY");
        // Cells sit 24 pixels apart and rows 19 apart; cellPixelX and cellPixelY are indexed by
        // box number minus one.
        int[] firstX = {54, 17, 6, 6, 6};
        for (int row = 0; row < layout.length; row++) {
            for (int col = 0; col < layout[row].length; col++) {
                assertEquals(firstX[row] + 24 * col, x[layout[row][col] - 1]);
                assertEquals(4 + 19 * row, y[layout[row][col] - 1]);
            }
            // A row's centre is the midpoint of its first and last cell's x. Row 1 gives (17 + 89)
            // / 2 = 53 and the five-cell rows give (6 + 102) / 2 = 54, hence the tolerance of 1.
            int middle = (firstX[row] + x[layout[row][layout[row].length - 1] - 1]) / 2;
            assertEquals("row " + row + " centred", 54, middle, 1);
        }
    }

    static int[] ladder() throws Exception {
        // Painting into an offscreen 128 x 128 image, on the device's thread, captures the ladder
        // alone without the rest of the screen.
        Image image = Image.createImage(128, 128);
        call("paintPrizeLadder", Graphics.class, image.getGraphics());
        int[] rgb = new int[128 * 128];
        image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        return rgb;
    }

    /** Whether the ladder entry of the prize looks the same in both pictures. */
    static boolean sameEntry(int[] a, int[] b, int prize) {
        // Prizes 0..9 sit in the left column and 10..19 in a column starting at x 75. Each entry
        // is 53 wide and 9 high on an 11-pixel pitch, so prize 15 covers x 75..127, y 58..66.
        int left = prize < 10 ? 0 : 75, top = 3 + 11 * (prize % 10);
        for (int yy = top; yy < top + 9; yy++) {
            for (int xx = left; xx < left + 53; xx++) {
                if (a[yy * 128 + xx] != b[yy * 128 + xx]) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void ladderShowsTheRemainingPrizesAndTheOwnBox() throws Exception {
        String[] strings = (String[]) Phone.get("strings");
        int[] labels = (int[]) Phone.get("prizeLabelStringIds");
        int[] points = (int[]) Phone.get("cellPoints");
        for (int p = 0; p < 20; p++) {
            // Entries whose label id is -1 have no string and are skipped. The first three prizes
            // are pence, written as the number followed by P; the rest are pounds, written after
            // the pound sign.
            if (labels[p] != -1) {
                assertEquals("entry " + p, p < 3 ? points[p] + "P" : "\u00a3" + points[p], strings[labels[p]]);
            }
        }
        // Both pictures are painted with the same pendingIndex and own prize, so the marks are the
        // only difference between them.
        Phone.set("pendingIndex", -1);
        Phone.set("ownPrizeIndex", 8);
        Arrays.fill(marked, false);
        int[] full = ladder();
        marked[5] = true;
        marked[15] = true;
        marked[8] = true; // the player's own box
        int[] later = ladder();
        assertFalse("opened £10 leaves", sameEntry(full, later, 5));
        assertFalse("opened £50,000 leaves", sameEntry(full, later, 15));
        assertTrue("the own box's prize stays", sameEntry(full, later, 8));
        // An unmarked prize serves as the control: it must be drawn the same in both pictures.
        assertTrue(sameEntry(full, later, 19));
    }

    static String text(String method, Object arg) throws Exception {
        // An Integer argument selects the int overload; anything else selects the String one.
        return (String) call(method, arg instanceof Integer ? int.class : String.class, arg);
    }

    @Test
    public void scoresAndCurrencyAreFormatted() throws Exception {
        // formatScore takes pence. Below 100 it prints the pence followed by P; from 100 it prints
        // whole pounds with the pence dropped, so 250 gives two pounds.
        assertEquals("0P", text("formatScore", 0));
        assertEquals("99P", text("formatScore", 99));
        assertEquals("\u00a31", text("formatScore", 100));
        assertEquals("\u00a32", text("formatScore", 250));
        assertEquals("\u00a317000", text("formatScore", 1700000));
        // formatCurrency turns a pence string into pounds, with a comma before two pence digits,
        // and leaves pound strings and a bare P unchanged. formatNumber groups pounds in threes
        // with dots and passes pence strings through.
        assertEquals("\u00a30,05", text("formatCurrency", "5P"));
        assertEquals("\u00a30,67", text("formatCurrency", "67P"));
        assertEquals("\u00a317.000", text("formatCurrency", "\u00a317.000"));
        assertEquals("P", text("formatCurrency", "P"));
        assertEquals("\u00a3500", text("formatNumber", "\u00a3500"));
        assertEquals("\u00a31.000", text("formatNumber", "\u00a31000"));
        assertEquals("\u00a3500.000", text("formatNumber", "\u00a3500000"));
        assertEquals("\u00a31.000.000", text("formatNumber", "\u00a31000000"));
        assertEquals("50P", text("formatNumber", "50P"));
    }
}
