/*
 * Checks GreedyBidder's bids and GreedyDaily's allocation of conversions. On the first days, bids
 * come from lines fitted per focus level. Without those lines, a fixed fallback scaled by the
 * specialties is used, and from day 59 nothing is bid. GreedyDaily works over per-query cost and
 * revenue curves indexed by conversion count. It gives conversions to the most profitable queries
 * first and charges 1 for each it cannot place.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Query;

import java.util.Arrays;

import org.junit.Test;

public class GreedyBidderTest {

    /** AgentData with the 16 queries, capacity 500 and specialties pg and tv. */
    static AgentData data(int date) {
        // The catalog gives the queries, while date, capacity and specialties are set directly
        // instead of coming from setup and status messages.
        AgentData data = new AgentData();
        data.messageReceived(AgentDataTest.catalog());
        data.date = date;
        data.capacity = 500;
        data.manufacturerSpecialty = "pg";
        data.componentSpecialty = "tv";
        return data;
    }

    @Test
    public void firstDaysBidFromTheFittedLines() throws Exception {
        AgentData data = data(0);
        for (int f = 0; f < 3; f++) {
            // The focus-f line has slope -0.2 - 0.1f and intercept 1.5, and is evaluated at a goal
            // position worked out below.
            data.initialBidInfo[0][f] = new Point(-0.2 - 0.1 * f, 1.5);
        }
        BidBundle b = new GreedyBidder().doBidding(data);
        // goal 4.3, less 0.6 for capacity 500, 1.0 for the component and 1.8 for the manufacturer
        Query pgtv = new Query("pg", "tv");
        // pg:tv is focus 2 and matches both specialties: 4.3 - 0.6 - 1.0 - 1.8 = 0.9, so the bid
        // is -0.4 x 0.9 + 1.5 = 1.14.
        assertEquals(-0.4 * 0.9 + 1.5, b.getBid(pgtv), 1e-12);
        // On these days the daily limit is 100 times the bid.
        assertEquals(100 * b.getBid(pgtv), b.getDailyLimit(pgtv), 1e-9);
        // The component query is evaluated at 2.7, giving 0.69; the generic one at 3.7, giving
        // 0.76.
        assertEquals(-0.3 * 2.7 + 1.5, b.getBid(new Query(null, "tv")), 1e-12);
        assertEquals(-0.2 * 3.7 + 1.5, b.getBid(new Query(null, null)), 1e-12);
        // the open parts of a query are filled from the specialties
        assertEquals("pg", b.getAd(new Query(null, "dvd")).getProduct().getManufacturer());
        assertEquals("dvd", b.getAd(new Query(null, "dvd")).getProduct().getComponent());
    }

    @Test
    public void withoutFittedLinesTheFirstDaysUseTheFallbackBid() throws Exception {
        AgentData data = data(1);
        data.initialBidInfo = null;
        BidBundle b = new GreedyBidder().doBidding(data);
        // The fallback 0.29 is multiplied by 1.5 for each specialty the query matches: 2.25 for
        // both, 1.5 for the component alone, 1 for neither. The last case also gets no limit.
        assertEquals(0.29 * 2.25, b.getBid(new Query("pg", "tv")), 1e-12);
        assertEquals(0.29 * 1.5, b.getBid(new Query("flat", "tv")), 1e-12);
        assertEquals(0.29, b.getBid(new Query("flat", "audio")), 1e-12);
        assertEquals(Double.POSITIVE_INFINITY, b.getDailyLimit(new Query("flat", "audio")), 0);
    }

    @Test
    public void noBidsFromDay59() throws Exception {
        BidBundle b = new GreedyBidder().doBidding(data(59));
        // The bundle holds no query at all, rather than zero bids.
        assertFalse(b.iterator().hasNext());
    }

    /** A GreedyDaily for today, far below capacity, over the curves given for the first queries. */
    static GreedyDaily today(double[][] costs, double[][] revenues) {
        // Setting adjustedConversions[0][n] = n puts every conversion at factor 1, so profit comes
        // straight from the curves.
        AgentData data = new AgentData();
        for (int n = 0; n < 20; n++) {
            data.adjustedConversions[0][n] = n;
        }
        double[][] allCosts = new double[16][];
        double[][] allRevenues = new double[16][];
        // The other queries get a single zero entry, so they can take no conversion.
        Arrays.fill(allCosts, new double[] {0});
        Arrays.fill(allRevenues, new double[] {0});
        System.arraycopy(costs, 0, allCosts, 0, costs.length);
        System.arraycopy(revenues, 0, allRevenues, 0, revenues.length);
        return new GreedyDaily(data, true, 0, allCosts, allRevenues);
    }

    /**
     * An EIGHT conversion earns 10 for a cost of 2, a profit of 8, with at most 2 available. A
     * FIVE conversion earns a profit of 5, with at most 3 available.
     */
    static final double[] EIGHT_COSTS = {0, 2, 4};
    static final double[] EIGHT_REVENUES = {0, 10, 20};
    static final double[] FIVE_COSTS = {0, 1, 2, 3};
    static final double[] FIVE_REVENUES = {0, 6, 12, 18};

    @Test
    public void conversionsGoToTheMostProfitableQueriesFirst() throws Exception {
        GreedyDaily daily = today(new double[][] {FIVE_COSTS, EIGHT_COSTS},
                new double[][] {FIVE_REVENUES, EIGHT_REVENUES});
        // Three conversions go to both eights, then one five, for a profit of 21. That gives
        // results of 1 for query 0 and 2 for query 1.
        assertEquals(8 + 8 + 5, daily.getProfit(0, 3), 1e-12);
        int[] expected = new int[16];
        expected[0] = 1;
        expected[1] = 2;
        assertArrayEquals(expected, daily.getResults(3));
        // conversions no query can take cost 1 each
        assertEquals(16 + 15 - 5, daily.getProfit(0, 10), 1e-12);
        // A total far past the grid cannot be planned and yields negative infinity.
        assertEquals(Double.NEGATIVE_INFINITY, daily.getProfit(0, 800), 0);
    }

    @Test
    public void aJumpLargerThanWhatIsLeftIsRejected() throws Exception {
        // 1 conversion earns nothing, 2 earn 18: the best jump is 2 at 9 each
        GreedyDailyQuery jump = new GreedyDailyQuery(new double[] {0, 10, 12}, new double[] {0, 10, 30}, 1);
        assertEquals(2, jump.getNewConversions());
        assertTrue(jump.stillProfitable());
        GreedyDaily daily = today(new double[][] {new double[] {0, 10, 12}, FIVE_COSTS},
                new double[][] {new double[] {0, 10, 30}, FIVE_REVENUES});
        // With one conversion left the jump of 2 does not fit, so the conversion goes to the
        // five-profit query.
        assertEquals(5, daily.getProfit(0, 1), 1e-12);
        assertEquals(0, daily.getResults(1)[0]);
        assertEquals(1, daily.getResults(1)[1]);
    }

    @Test
    public void theStepGridReachesTheTopOfTheRangeWhateverTheStep() throws Exception {
        double[][] none = new double[16][];
        Arrays.fill(none, new double[] {0});
        // 799 lies past the last grid point of step 7, 798; no query converts, so each of the
        // 798 conversions the grid is clamped to costs 1
        GreedyDaily later = new GreedyDaily(new AgentData(), false, 7, none, none);
        assertEquals(-798, later.getProfit(0, 799), 1e-9);
    }
}
