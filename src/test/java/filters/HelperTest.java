/*
 * Checks Helper's click and conversion probabilities, and getBidInfo, which builds a BidInfo over
 * the bids that win each place against seven fixed rivals. The shared constants and the others and
 * bidInfo builders are also used by the other filters tests.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class HelperTest {
    static final Set<String> MANUFACTURERS = new LinkedHashSet<String>(Arrays.asList("pg", "flat", "lioneer"));
    static final Set<String> COMPONENTS = new LinkedHashSet<String>(Arrays.asList("tv", "audio", "dvd"));
    static final Query PGTV = new Query("pg", "tv");
    static final AdvertiserInfo ME = new AdvertiserInfo("adv1", "publisher", 500, 5, 0.995, "pg", "tv");

    @Test
    public void clickProbabilityScalesTheOddsByFocusAndPromotion() {
        Ad pgtv = new Ad(new Product("pg", "tv"));
        // Each case scales the odds of 0.45. A matching ad on its own query multiplies 0.45 by
        // 1.5, giving 0.675 / (0.675 + 0.55), while a wrong manufacturer divides by 1.5.
        assertEquals(0.675 / (0.675 + 0.55), Helper.computeSingleClickProbability(pgtv, "pg", "tv", 0.45, false), 1e-12);
        assertEquals(0.3 / (0.3 + 0.55), Helper.computeSingleClickProbability(pgtv, "flat", "tv", 0.45, false), 1e-12);
        // Promotion gives a generic ad the same 1.5 factor, and a generic, unpromoted ad keeps
        // 0.45.
        assertEquals(0.675 / (0.675 + 0.55), Helper.computeSingleClickProbability(new Ad(), "pg", "tv", 0.45, true), 1e-12);
        assertEquals(0.45, Helper.computeSingleClickProbability(new Ad(), "pg", "tv", 0.45, false), 1e-12);
    }

    @Test
    public void conversionProbabilityIsHigherForTheSpecialty() {
        // On the specialty component 0.3 becomes 0.48 against 0.7, so 0.48 / 1.18; elsewhere it
        // stays 0.3.
        assertEquals(0.48 / 1.18, Helper.computeSingleConversionProbability("tv", "tv", 0.3), 1e-12);
        assertEquals(0.3, Helper.computeSingleConversionProbability("audio", "tv", 0.3), 0);
    }

    static List<OtherAdvertiserInfo> others() {
        List<OtherAdvertiserInfo> others = new ArrayList<OtherAdvertiserInfo>();
        // Seven trackers, adv2 to adv8, each over pg:tv and scored once with an empty report.
        for (int i = 2; i <= 8; i++) {
            OtherAdvertiserInfo info = new OtherAdvertiserInfo(new LinkedHashSet<Query>(Arrays.asList(PGTV)),
                    MANUFACTURERS, COMPONENTS, "adv" + i);
            info.updateScore(new QueryReport());
            others.add(info);
        }
        return others;
    }

    /** The other seven advertisers bid 1.0 down to 0.4 squashed, generic, without limits. */
    static BidInfo bidInfo(double reserve) {
        AdvertiserActions[] actions = new AdvertiserActions[7];
        for (int i = 0; i < 7; i++) {
            actions[i] = new AdvertiserActions();
            actions[i].name = "adv" + (i + 2);
            actions[i].ad = new Ad();
            actions[i].maxImpressions = Integer.MAX_VALUE;
            // The squashed bids run 1.0, 0.9, ..., 0.4 for i from 0 to 6.
            actions[i].squashedBid = 1.0 - 0.1 * i;
        }
        HashMap<String, UserParticle> pops = new HashMap<String, UserParticle>();
        pops.put("pg:tv", new UserParticle(9000, 300, 200, 100, 100, 300, 999));
        return Helper.getBidInfo(actions, pops, MANUFACTURERS, COMPONENTS, PGTV, 0.5, 0.9, 0.45, ME, others(),
                1, 0.5, reserve, 0.5, 0.45);
    }

    @Test
    public void bidInfoRunsFromTheReserveToTheTopSlot() {
        BidInfo info = bidInfo(0.3);
        // Nine bids: the reserve followed by eight more.
        assertEquals(9, info.numBids);
        assertEquals(0.3, info.bids[0], 0);
        // below the five slots no impression is left: no conversions
        for (int i = 0; i <= 3; i++) {
            assertEquals(0, info.conversions[i], 0);
        }
        // each slot higher converts more and costs a higher bid
        for (int i = 4; i < 9; i++) {
            assertTrue(info.conversions[i] > info.conversions[i - 1]);
            assertTrue(info.bids[i] > info.bids[i - 1]);
        }
        // the top bid is 10% over the leader's, unsquashed
        assertEquals(1.1 / Math.sqrt(0.45), info.bids[8], 1e-12);
    }

    @Test
    public void bidsUnderTheReserveAreLeftOut() {
        // the bid for the last place, 0.8 x 0.4 unsquashed, is about 0.48
        BidInfo info = bidInfo(0.6);
        // The last-place bid of about 0.48 now falls under 0.6 and is dropped, leaving the reserve
        // plus seven.
        assertEquals(8, info.numBids);
        assertEquals(0.6, info.bids[0], 0);
        // The lowest bid kept above the reserve is 0.45 before unsquashing.
        assertEquals(0.45 / Math.sqrt(0.45), info.bids[1], 1e-12);
    }
}
