import static org.junit.Assert.*;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Job 3: main game taking a deal (name entry, intro, own box, first round, offer, "Deal", end screen, statistics). */
public class MainGameDealTest {

    @Test
    public void takesTheFirstOfferAndTheResultReachesTheStatistics() throws Exception {
        startToMenu();
        press(Phone.FIRE); // menu item 1
        Phone.waitForScreen(18, 5000);
        assertFalse("no saved name yet: typing mode", Phone.is("flagK"));
        press(Phone.digit(2), Phone.digit(2)); // multi-tap: A, B
        assertEquals('B', Phone.get("currentChar"));
        press(Phone.digit(3)); // another key commits B, D pending
        assertEquals("B", Phone.get("inputText"));
        assertEquals('D', Phone.get("currentChar"));
        press('#', '#'); // clear drops the pending D, then deletes B
        assertEquals("", Phone.get("inputText"));
        press(Phone.LEFT_SOFT); // an empty name is refused
        assertEquals(18, Phone.screen());
        typeBobAndConfirm();
        assertEquals("BOB", Phone.get("defaultName"));
        assertTrue("name saved", Phone.is("flagN"));

        // the host's intro: fire moves the dialogue on, the right soft key skips it
        int line = Phone.getInt("dialogOpen");
        press(Phone.FIRE, Phone.FIRE);
        assertTrue("fire advances the intro", Phone.getInt("dialogOpen") >= line + 2);
        press(Phone.RIGHT_SOFT);
        assertEquals(67, Phone.getInt("dialogOpen"));
        assertEquals("the player's name is shown", 1, gs2());
        waitBoard();

        int own = chooseOwnBox20();
        assertEquals("first round", 3, openBoxesUntilOffer());
        assertEquals("own box and three opened", 16, countClosed());
        int offer = Phone.getInt("coins");
        long sum = 0; // pence in the closed boxes, own box included
        boolean[] marked = (boolean[]) Phone.get("cellMarked");
        for (int p = 0; p < 20; p++) {
            sum += marked[p] && p != own ? 0 : pence(p);
        }
        assertEquals("10% of the average closed box, in whole pounds", sum / 17 / 10, offer, 110);
        assertTrue("No deal is selected first", Phone.is("inputEnabled"));
        press(Phone.LEFT); // select "Deal"
        assertFalse(Phone.is("inputEnabled"));
        press(Phone.FIRE);
        assertEquals(9, Phone.getInt("byteFlagB"));
        assertTrue("deal taken", Phone.is("alternateTrack"));
        assertEquals(offer, Phone.getInt("pendingPrize"));

        endScreenToResults();
        assertEquals(offer / 100, Phone.getInt("balance"));
        assertEquals(0, Phone.getInt("centsRemainder"));
        assertEquals("best deal", offer, Phone.getInt("encounterTimer"));
        assertEquals("worst deal", offer, Phone.getInt("encounterFlag"));
        assertEquals("no no-deal game yet", 0, Phone.getInt("encounterCount"));
        assertEquals("history", offer / 100, ((int[]) Phone.get("bestScores"))[9]);
        RecordStore store = RecordStore.openRecordStore("DOND", false);
        byte[] saved = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        assertEquals("saved name", "BOB", new String(saved, 200, 3, "ISO-8859-1"));
        assertEquals("saved balance", "" + offer / 100, new String(saved, 209, saved.length - 209, "ISO-8859-1"));
        press(Phone.FIRE);
        Phone.waitForScreen(8, 10000);
    }

    // ---- helpers shared by the main-game tests ----

    static MethodHandle keyPressed;

    /** Phone.startToMenu(RIGHT_SOFT), but waiting for GloftDOND (not the launcher) without calling Display.getDisplay, which can race startApp's. */
    static void startToMenu() throws Exception {
        Thread emulator = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--resizableDevice", "128", "128", "--rms", "memory",
                "--appclasspath", "target/classes", "GloftDOND", "--propertiesjad", "src/main/jad/GloftDOND.jad"}));
        emulator.setDaemon(true);
        emulator.start();
        Phone.waitFor("the canvas to become current", () -> {
            Phone.midlet = MIDletBridge.getCurrentMIDlet();
            DisplayAccess display = Phone.midlet == null || !Phone.midlet.getClass().getName().equals("GloftDOND") ? null
                    : MIDletBridge.getMIDletAccess(Phone.midlet).getDisplayAccess();
            return display != null && display.getCurrent() != null;
        }, 20000);
        Phone.canvas = Display.getDisplay(Phone.midlet).getCurrent();
        Phone.game = Phone.canvas.getClass();
        Phone.waitForScreen(6, 30000);
        press(Phone.RIGHT_SOFT); // sound off
        Phone.waitForScreen(7, 5000);
        press(Phone.FIRE);
        Phone.waitForScreen(8, 5000);
        Phone.waitFor("the menu to open", () -> Phone.getInt("panelHalfH") == 52, 5000);
    }

    /**
     * Phone.press through a MethodHandle (from the 16th Method.invoke on, the JDK's generated accessor kills the
     * emulator's event thread), and tried again if an input delay began before the key arrived.
     */
    static void press(int... keys) throws Exception {
        if (keyPressed == null) {
            keyPressed = MethodHandles.lookup().unreflect(Phone.game.getMethod("keyPressed", int.class));
        }
        for (final int key : keys) {
            final int[] taken = new int[1];
            while (taken[0] != 1) {
                Phone.waitFor("input to open", () -> Phone.getInt("inputDelay") == 0 && Phone.getInt("keyCode") == -1, 5000);
                taken[0] = 0;
                Display.getDisplay(Phone.midlet).callSerially(() -> {
                    try {
                        boolean open = Phone.getInt("inputDelay") == 0;
                        if (open) {
                            keyPressed.invoke(Phone.canvas, key);
                        }
                        taken[0] = open ? 1 : 2;
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                });
                Phone.waitFor("key " + key + " to be painted", () -> taken[0] != 0 && Phone.getInt("keyCode") == -1, 5000);
            }
            Thread.sleep(30);
        }
    }

    static int gs2() throws Exception {
        return Phone.getInt("gameState2");
    }

    /** A prize in pence: the first three are pence, the others pounds. */
    static int pence(int prize) throws Exception {
        int points = ((int[]) Phone.get("cellPoints"))[prize];
        return prize < 3 ? points : points * 100;
    }

    static void typeBobAndConfirm() throws Exception {
        press(Phone.digit(2), Phone.digit(2), Phone.digit(6), Phone.digit(6), Phone.digit(6), Phone.digit(2), Phone.digit(2));
        Phone.waitFor("the last letter to commit", () -> "BOB".equals(Phone.get("inputText")), 3000);
        press(Phone.LEFT_SOFT);
        Phone.waitForScreen(10, 5000);
    }

    /** From the menu: name BOB, skip the intro, wait for the board. */
    static void startGame() throws Exception {
        startToMenu();
        press(Phone.FIRE);
        Phone.waitForScreen(18, 5000);
        typeBobAndConfirm();
        press(Phone.RIGHT_SOFT);
        waitBoard();
    }

    static boolean boardReady() throws Exception {
        return gs2() == 2 && Phone.getInt("boardPhase") == 2 && !Phone.is("exiting") && !Phone.is("flagAF")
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
        for (int i = 0; i < 5 && Phone.getInt("randRow") != 0; i++) {
            press(Phone.UP);
        }
        assertEquals(0, Phone.getInt("randRow"));
        press(Phone.FIRE);
        assertEquals("the box speech", 4, gs2());
        assertEquals(20, Phone.getInt("avatarIndex"));
        assertTrue(((boolean[]) Phone.get("cellDone"))[19]);
        assertTrue(String.join(" ", (String[]) Phone.get("messageLines")).contains("20"));
        int own = Phone.getInt("comboB");
        assertEquals(((int[]) Phone.get("bonusValues"))[19], own);
        waitBoard();
        return own;
    }

    static boolean offerWaits() throws Exception {
        return gs2() == 4 && Phone.getInt("byteFlagB") == 8 && !Phone.is("fading") && !Phone.is("dirty");
    }

    static int openBoxesUntilOffer() throws Exception {
        return play(MainGameDealTest::offerWaits);
    }

    /** Opens boxes with fire, hurrying what follows, until stop holds; returns how many were opened. */
    static int play(Phone.Condition stop) throws Exception {
        int opened = 0;
        long end = System.currentTimeMillis() + 60000;
        while (!stop.holds()) {
            assertTrue("timed out in gameState2 " + gs2(), System.currentTimeMillis() < end);
            int b = Phone.getInt("byteFlagB");
            boolean idle = Phone.getInt("inputDelay") == 0 && Phone.getInt("keyCode") == -1;
            if (boardReady()) {
                int cell = ((int[][]) Phone.get("cellLayout"))[Phone.getInt("randRow")][Phone.getInt("randCol")];
                int prize = ((int[]) Phone.get("bonusValues"))[cell - 1];
                press(Phone.FIRE);
                assertTrue("the box opens", Phone.is("exiting"));
                Phone.waitFor("box " + cell + " to open", () -> gs2() != 2, 10000);
                assertTrue(((boolean[]) Phone.get("cellDone"))[cell - 1]);
                assertTrue("prize " + prize + " leaves the ladder", ((boolean[]) Phone.get("cellMarked"))[prize]);
                opened++;
            } else if (idle && (gs2() == 3 && Phone.getInt("byteFlagA") == 2 || gs2() == 7
                    || gs2() == 4 && (b == 2 || b == 9 || b == 5 && Phone.is("confirmReady")))) {
                press(Phone.FIRE);
            } else if (idle && gs2() == 4 && (b == 3 || b == 4)) {
                press(Phone.digit(5)); // the banker's call answers only to key 5
            } else {
                Thread.sleep(20);
            }
        }
        return opened;
    }

    /** Waits for the end screen to reveal the player's box, then goes to the results screen. */
    static void endScreenToResults() throws Exception {
        Phone.waitFor("the end screen", () -> gs2() == 9, 20000);
        Phone.waitFor("the result to be recorded", () -> !Phone.is("finished"), 10000);
        Phone.waitFor("the box to be revealed", () -> Phone.getInt("answerCount") >= 11 && !Phone.is("exiting"), 10000);
        press(Phone.FIRE); // a winning end shows the host's words first
        if (Phone.screen() == 10) {
            Phone.waitFor("the words to slide in", () -> !Phone.is("dirty"), 10000);
            press(Phone.FIRE);
        }
        Phone.waitForScreen(12, 5000);
    }
}
