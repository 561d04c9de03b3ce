/*
 * From the final swap offer, chooses "Swap" and checks that the last closed box and its prize
 * become the player's. The new prize must then reach the balance and the no-deal statistics.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 4: main game played to the end with "No deal" every round, swapping the own box for the last one at the final offer. */
public class MainGameNoDealSwapTest {

    @Test
    public void saysNoDealToTheEndAndSwapsTheBox() throws Exception {
        int own = MainGameNoDealKeepTest.playNoDealToSwapOffer();
        boolean[] done = (boolean[]) Phone.get("cellDone");
        // The own box counts as done, so the first box not done is the single other closed box.
        int last = 0;
        while (done[last]) {
            last++;
        }
        int other = ((int[]) Phone.get("boxPrizeIndexes"))[last];
        // LEFT moves the choice from "Keep" to "Swap".
        Phone.press(Phone.LEFT); // select "Swap"
        assertFalse(Phone.is("inputEnabled"));
        Phone.press(Phone.FIRE);
        assertEquals(9, MainGameDealTest.gs2());
        assertNotEquals(own, other);
        assertEquals("the last box becomes the player's", other, Phone.getInt("ownPrizeIndex"));
        // Box numbers start at 1, one above the cell index.
        assertEquals(last + 1, Phone.getInt("ownBoxNumber"));
        int prize = MainGameDealTest.pence(other);
        assertEquals(prize, Phone.getInt("pendingPrize"));

        MainGameDealTest.endScreenToResults();
        assertEquals(prize / 100, Phone.getInt("balance"));
        assertEquals("best no-deal prize", prize, Phone.getInt("bestNoDealPrize"));
        assertEquals(prize >= 100 ? prize / 100 : prize, ((int[]) Phone.get("bestScores"))[9]);
        Phone.press(Phone.FIRE);
        Phone.waitForScreen(8, 10000);
    }
}
