/*
 * Plays a main game through one offer: name BOB, intro, own box 20, three boxes opened, then
 * "Deal". It checks the offer against the closed prizes and follows the result into the balance,
 * the statistics and the saved record. The static helpers are shared by the other main-game tests.
 * Their core is play(), which polls game state and presses fire or key 5 until a caller's
 * condition holds.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 3: main game taking a deal (name entry, intro, own box, first round, offer, "Deal", end screen, statistics). */
public class MainGameDealTest {

    @Test
    public void takesTheFirstOfferAndTheResultReachesTheStatistics() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE); // menu item 1
        Phone.waitForScreen(18, 5000);
        typeBobAndConfirm(); // multi-tap B-O-B (its rules: MainMenuTest), select, loading, game screen
        assertEquals("BOB", Phone.get("defaultName"));
        assertTrue("name saved", Phone.is("nameSaved"));

        // the host's intro: fire moves the dialogue on, the right soft key skips it
        int line = Phone.getInt("introMessageId");
        // Two fire presses move the intro on by at least two messages, since a message may span
        // more than one press.
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertTrue("fire advances the intro", Phone.getInt("introMessageId") >= line + 2);
        Phone.press(Phone.RIGHT_SOFT);
        // Skipping jumps straight to intro message 67.
        assertEquals(67, Phone.getInt("introMessageId"));
        assertEquals("the player's name is shown", 1, gs2());
        waitBoard();

        int own = chooseOwnBox20();
        assertEquals("first round", 3, openBoxesUntilOffer());
        assertEquals("own box and three opened", 16, countClosed());
        int offer = Phone.getInt("coins");
        // Prizes of opened boxes are marked and skipped, but the own box's prize is always
        // counted; with three boxes opened, 17 prizes remain.
        long sum = 0; // pence in the closed boxes, own box included
        boolean[] marked = (boolean[]) Phone.get("cellMarked");
        for (int p = 0; p < 20; p++) {
            sum += marked[p] && p != own ? 0 : pence(p);
        }
        // The expected value is the 17-prize sum divided by 17 and then by 10, with up to 110 of
        // slack; for example, a sum of 1,700,000 expects 10,000.
        assertEquals("10% of the average closed box, in whole pounds", sum / 17 / 10, offer, 110);
        assertTrue("No deal is selected first", Phone.is("inputEnabled"));
        // inputEnabled true means "No deal" is highlighted, and LEFT moves the choice to "Deal".
        Phone.press(Phone.LEFT); // select "Deal"
        assertFalse(Phone.is("inputEnabled"));
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.getInt("dealPhase"));
        assertTrue("deal taken", Phone.is("dealTaken"));
        assertEquals(offer, Phone.getInt("pendingPrize"));

        endScreenToResults();
        // offer is in pence, so the balance holds offer / 100 pounds with nothing left over.
        assertEquals(offer / 100, Phone.getInt("balance"));
        assertEquals(0, Phone.getInt("centsRemainder"));
        assertEquals("best deal", offer, Phone.getInt("bestDealPrize"));
        assertEquals("worst deal", offer, Phone.getInt("worstDealPrize"));
        assertEquals("no no-deal game yet", 0, Phone.getInt("bestNoDealPrize"));
        assertEquals("history", offer / 100, ((int[]) Phone.get("bestScores"))[9]);
        byte[] saved = Play.record("DOND");
        // The record keeps the name at byte 200 and the balance as decimal text from byte 209 to
        // its end.
        assertEquals("saved name", "BOB", new String(saved, 200, 3, "ISO-8859-1"));
        assertEquals("saved balance", "" + offer / 100, new String(saved, 209, saved.length - 209, "ISO-8859-1"));
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8, 10000);
    }

    // ---- helpers shared by the main-game tests ----

    static int gs2() throws Exception {
        return Phone.getInt("playState");
    }

    /** A prize in pence: the first three are pence, the others pounds. */
    static int pence(int prize) throws Exception {
        // Prizes 0 to 2 are stored in pence and the rest in pounds; for example, 50 points on
        // prize 5 gives 5000 pence.
        int points = ((int[]) Phone.get("cellPoints"))[prize];
        return prize < 3 ? points : points * 100;
    }

    static void typeBobAndConfirm() throws Exception {
        // Multi-tap: 2, 2 gives B; 6, 6, 6 gives O; 2, 2 gives B; the last letter commits only
        // after a pause, hence the wait.
        Phone.press(Phone.digit(2), Phone.digit(2), Phone.digit(6), Phone.digit(6), Phone.digit(6), Phone.digit(2), Phone.digit(2));
        Phone.waitFor("the last letter to commit", () -> "BOB".equals(Phone.get("inputText")), 3000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(10, 5000);
    }

    /** From the menu: name BOB, skip the intro, wait for the board. */
    static void startGame() throws Exception {
        Phone.startToMenu(Phone.RIGHT_SOFT);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(18, 5000);
        typeBobAndConfirm();
        Phone.press(Phone.RIGHT_SOFT);
        waitBoard();
    }

    static boolean boardReady() throws Exception {
        // The board accepts a box only in playState 2 and boardPhase 2, with no box opening, no
        // round banner sliding and no input delay left.
        return gs2() == 2 && Phone.getInt("boardPhase") == 2 && !Phone.is("boxOpening") && !Phone.is("roundBannerSliding")
                && Phone.getInt("inputDelay") == 0;
    }

    static void waitBoard() throws Exception {
        Phone.waitFor("the board", MainGameDealTest::boardReady, 20000);
    }

    static int countClosed() throws Exception {
        int n = 0;
        for (boolean done : (boolean[]) Phone.get("cellDone")) {
            n += done ? 0 : 1;
        }
        return n;
    }

    /** Moves the pointer up to the single box of the top row (box 20) and claims it; returns its prize. */
    static int chooseOwnBox20() throws Exception {
        // At most five UP presses reach the top row, which holds box 20 alone.
        for (int i = 0; i < 5 && Phone.getInt("pointerRow") != 0; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(0, Phone.getInt("pointerRow"));
        Phone.press(Phone.FIRE);
        assertEquals("the box speech", 4, gs2());
        assertEquals(20, Phone.getInt("ownBoxNumber"));
        // Box numbers start at 1, so box 20 is cell index 19.
        assertTrue(((boolean[]) Phone.get("cellDone"))[19]);
        assertTrue(String.join(" ", (String[]) Phone.get("messageLines")).contains("20"));
        int own = Phone.getInt("ownPrizeIndex");
        assertEquals(((int[]) Phone.get("boxPrizeIndexes"))[19], own);
        waitBoard();
        return own;
    }

    static boolean offerWaits() throws Exception {
        // Offer screen (playState 4, dealPhase 8) with no fade running and no repaint pending, so
        // a key press is taken.
        return gs2() == 4 && Phone.getInt("dealPhase") == 8 && !Phone.is("fading") && !Phone.is("dirty");
    }

    static int openBoxesUntilOffer() throws Exception {
        return play(MainGameDealTest::offerWaits);
    }

    /** Opens boxes with fire, hurrying what follows, until stop holds; returns how many were opened. */
    static int play(Phone.Condition stop) throws Exception {
        int opened = 0;
        // One minute in all for the whole loop, not for each box.
        long end = System.currentTimeMillis() + 60000;
        while (!stop.holds()) {
            assertTrue("timed out in playState " + gs2(), System.currentTimeMillis() < end);
            int b = Phone.getInt("dealPhase");
            // Idle means no input delay and no key held, so a press now will be read.
            boolean idle = Phone.getInt("inputDelay") == 0 && Phone.getInt("keyCode") == -1;
            if (boardReady()) {
                // cellLayout maps the pointer's row and column to a 1-based box number.
                int cell = ((int[][]) Phone.get("cellLayout"))[Phone.getInt("pointerRow")][Phone.getInt("pointerCol")];
                int prize = ((int[]) Phone.get("boxPrizeIndexes"))[cell - 1];
                Phone.press(Phone.FIRE);
                assertTrue("the box opens", Phone.is("boxOpening"));
                Phone.waitFor("box " + cell + " to open", () -> gs2() != 2, 10000);
                assertTrue(((boolean[]) Phone.get("cellDone"))[cell - 1]);
                // cellMarked is indexed by prize, so an opened box strikes its prize off the
                // ladder.
                assertTrue("prize " + prize + " leaves the ladder", ((boolean[]) Phone.get("cellMarked"))[prize]);
                opened++;
            } else if (idle && (gs2() == 3 && Phone.getInt("ladderMode") == 2 || gs2() == 7
                    || gs2() == 4 && (b == 2 || b == 9 || b == 5 && Phone.is("confirmReady")))) {
                // Fire moves on the ladder in mode 2, playState 7, and deal phases 2, 9 and, once
                // confirmReady is set, 5.
                Phone.press(Phone.FIRE);
            } else if (idle && gs2() == 4 && (b == 3 || b == 4)) {
                Phone.press(Phone.digit(5)); // the banker's call answers only to key 5
            } else {
                Thread.sleep(20);
            }
        }
        return opened;
    }

    /** Waits for the end screen to reveal the player's box, then goes to the results screen. */
    static void endScreenToResults() throws Exception {
        Phone.waitFor("the end screen", () -> gs2() == 9, 20000);
        // finished clears once the result has been recorded.
        Phone.waitFor("the result to be recorded", () -> !Phone.is("finished"), 10000);
        Phone.waitFor("the box to be revealed", () -> Phone.getInt("boxOpenFrame") >= 11 && !Phone.is("boxOpening"), 10000);
        Phone.press(Phone.FIRE); // a winning end shows the host's words first
        // Screen 10 after the first fire means the host's words are showing, and they need their
        // own fire once they have slid in.
        if (Phone.screen() == 10) {
            Phone.waitFor("the words to slide in", () -> !Phone.is("dirty"), 10000);
            Phone.press(Phone.FIRE);
        }
        Phone.waitForScreen(12, 5000);
    }
}
