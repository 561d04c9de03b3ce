/*
 * Plays a main game saying "No deal" to all six offers, then keeps the own box at the final swap
 * offer. It checks that the kept prize reaches the balance and the no-deal statistics.
 * playNoDealToSwapOffer is also the route used by the swap test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: main game played to the end with "No deal" every round, keeping the own box at the final swap offer. */
public class MainGameNoDealKeepTest {

    @Test
    public void saysNoDealToTheEndAndKeepsTheBox() throws Exception {
        int own = playNoDealToSwapOffer();
        assertTrue("Keep is selected first", Phone.is("inputEnabled"));
        Phone.press(Phone.FIRE);
        assertEquals(9, MainGameDealTest.gs2());
        assertEquals("the own box is kept", own, Phone.getInt("ownPrizeIndex"));
        int prize = MainGameDealTest.pence(own);
        assertEquals(prize, Phone.getInt("pendingPrize"));
        assertFalse("no deal", Phone.is("dealTaken"));

        MainGameDealTest.endScreenToResults();
        assertEquals(prize / 100, Phone.getInt("balance"));
        // Only a prize under 100 pence leaves a pence remainder; larger prizes are whole pounds.
        assertEquals(prize < 100 ? prize : 0, Phone.getInt("centsRemainder"));
        assertEquals("best no-deal prize", prize, Phone.getInt("bestNoDealPrize"));
        assertEquals("worst no-deal prize", prize, Phone.getInt("worstNoDealPrize"));
        assertEquals("no deal taken yet", 0, Phone.getInt("bestDealPrize"));
        // The score history holds pounds for prizes of 100 pence or more and pence below that.
        assertEquals(prize >= 100 ? prize / 100 : prize, ((int[]) Phone.get("bestScores"))[9]);
    }

    /** From a fresh phone: own box 20, six rounds each answered "No deal", up to the swap offer; returns the own box's prize. */
    static int playNoDealToSwapOffer() throws Exception {
        MainGameDealTest.startGame();
        int own = MainGameDealTest.chooseOwnBox20();
        // Each round opens three boxes, so 19 - 3 * round stay closed: 16 after round 1 and 1
        // after round 6.
        for (int round = 1; round <= 6; round++) {
            assertEquals("round " + round, 3, MainGameDealTest.openBoxesUntilOffer());
            assertEquals(19 - 3 * round, MainGameDealTest.countClosed());
            assertTrue("No deal is selected", Phone.is("inputEnabled"));
            Phone.press(Phone.FIRE);
            // Fire on "No deal" starts a fade straight away.
            assertTrue("No deal", Phone.is("fading"));
        }
        // Plays on to the swap offer, dealPhase 10, waiting until input is taken.
        MainGameDealTest.play(() -> MainGameDealTest.gs2() == 4 && Phone.getInt("dealPhase") == 10 && Phone.getInt("inputDelay") == 0);
        assertEquals("six offers", 6, Phone.getInt("bankerOfferCount"));
        assertEquals("one box left besides the own", 1, MainGameDealTest.countClosed());
        assertFalse(Phone.is("dealTaken"));
        return own;
    }
}
