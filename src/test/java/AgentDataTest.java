/*
 * Checks AgentData, the per-day store behind BasicAgent. It tests the capacity discount factors
 * derived from capacity and discounter, and how it books the bids sent and each day's query and
 * sales reports. startedData feeds day 0's setup messages and ends with a SimulationStatus, so
 * every test starts from a set-up agent. Later days are driven by recordBidsSent followed by
 * report and status messages.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.PublisherInfo;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;
import edu.umich.eecs.tac.props.RetailCatalog;
import edu.umich.eecs.tac.props.SalesReport;
import edu.umich.eecs.tac.props.SlotInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;

public class AgentDataTest {

    /**
     * Nine products, one for every pairing of three manufacturers and three components.
     */
    static RetailCatalog catalog() {
        RetailCatalog catalog = new RetailCatalog();
        for (String m : new String[] {"pg", "flat", "lioneer"}) {
            for (String c : new String[] {"tv", "audio", "dvd"}) {
                catalog.addProduct(new Product(m, c));
            }
        }
        return catalog;
    }

    /** BasicAgent's AgentData after day 0's setup messages: capacity 300, discounter 0.9. */
    static AgentData startedData() {
        // data is read straight from the agent, so the messages below reach the same AgentData the
        // agent bids from.
        BasicAgent agent = new BasicAgent();
        agent.setName("adv1");
        AgentData data = agent.data;
        data.messageReceived(new StartInfo(1, 60));
        data.messageReceived(new SlotInfo(1));
        data.messageReceived(catalog());
        data.messageReceived(new AdvertiserInfo("adv1", "publisher", 300, 5, 0.9, "pg", "tv"));
        data.messageReceived(new PublisherInfo(0.5));
        data.messageReceived(new QueryReport());
        data.messageReceived(new SalesReport());
        data.messageReceived(new SimulationStatus(0));
        return data;
    }

    @Test
    public void capacityFactorsAreOneUpToCapacityThenDiscounted() {
        AgentData data = startedData();
        // Factors are per unit of sales: 1 up to the capacity of 300, then lambda to the power of
        // the units above it. So 302 gives 0.9 squared, 0.81.
        assertEquals(1.0, data.getConstraint(300), 0);
        assertEquals(0.81, data.getConstraint(302), 1e-12);
        // interpolated between the lambda powers
        double l = data.lambda;
        // 302.25 lies a quarter of the way from 302 to 303, so the factor is 0.75 of lambda
        // squared plus 0.25 of lambda cubed.
        assertEquals(0.25 * l * l * l + 0.75 * l * l, data.getConstraint(302.25), 1e-12);
        // Below capacity a fractional position stays exactly 1.
        assertEquals(1.0, data.getConstraint(299.5), 0);
    }

    @Test
    public void averageCapacityFactorOverASale() {
        AgentData data = startedData();
        // The average takes the factors of the units from the first argument up to, not including,
        // the second. So 298 to 302 gives (1 + 1 + 1 + 0.9) / 4 = 0.975, and 302 to 304 averages
        // lambda squared and cubed.
        assertEquals(1.0, data.getAvgConstraint(200, 300), 0);
        assertEquals(0.975, data.getAvgConstraint(298, 302), 1e-12);
        assertEquals((0.81 + 0.729) / 2, data.getAvgConstraint(302, 304), 1e-12);
        // An empty range returns the factor at its start instead of dividing by zero.
        assertEquals(0.81, data.getAvgConstraint(302, 302), 1e-12);
    }

    @Test
    public void adjustedConversionsSumTheFactorsFromTheStart() {
        AgentData data = startedData();
        // adjustedConversions[start][n] sums the factors of n conversions made from sales level
        // start. So 10 from 0 stay 10, and 2 from 300 give 1 + lambda.
        assertEquals(10.0, data.adjustedConversions[0][10], 1e-12);
        assertEquals(1 + data.lambda, data.adjustedConversions[300][2], 1e-12);
    }

    @Test
    public void booksYesterdaysReportsAndTheBidsSent() {
        AgentData data = startedData();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        data.setTextLog(new PrintStream(log));
        // The generic query is indexed at 0 and pg:tv at 7, as checked below.
        Query generic = new Query(null, null);
        Query pgtv = new Query("pg", "tv");

        BidBundle day0 = new BidBundle();
        day0.addQuery(generic, 0.3, new Ad());
        day0.addQuery(pgtv, 0.5, new Ad());
        // Day 0's bids are recorded before the day 1 status arrives. Day 1's bundle names only
        // pg:tv, with a new ad and a limit of 7.
        data.recordBidsSent(day0);
        data.messageReceived(new QueryReport());
        data.messageReceived(new SalesReport());
        data.messageReceived(new SimulationStatus(1));
        BidBundle day1 = new BidBundle();
        day1.addQuery(pgtv, 0.7, new Ad(new Product("pg", "tv")));
        day1.setDailyLimit(pgtv, 7);
        data.recordBidsSent(day1);

        QueryReport qr = new QueryReport();
        qr.addQuery(pgtv, 100, 40, 10, 5.0, 2.0);
        qr.setAdvertiser(pgtv, "adv1", 2.0, new Ad(new Product("pg", "tv")));
        SalesReport sr = new SalesReport();
        sr.addQuery(pgtv, 3, 30.0);
        // Yesterday's figures for pg:tv are 100 impressions, 10 clicks costing 5.0 at position
        // 2.0, then 3 conversions worth 30.0. The status for day 2 closes the day.
        data.messageReceived(qr);
        data.messageReceived(sr);
        data.messageReceived(new SimulationStatus(2));

        int g = 0;
        int i = 7;
        assertEquals(generic, data.indexedQueries[g]);
        assertEquals(pgtv, data.indexedQueries[i]);
        // bids sent on day 1 apply to day 2; a query left out keeps the day before's bid
        assertEquals(0.7, data.bids[2][i], 0);
        assertEquals(7.0, data.spendingLimits[2][i], 0);
        assertEquals(0.3, data.bids[2][g], 0);
        // the reports read on day 2 are booked as day 1
        assertEquals(2.0, data.positions[1][i], 0);
        assertEquals(10, data.clicks[1][i]);
        assertEquals(100, data.impressions[1][i]);
        assertEquals(3, data.conversions[1][i]);
        // Per-click figures are cost 5.0 / 10 = 0.5, conversions 3 / 10 = 0.3 and profit (30 - 5)
        // / 10 = 2.5. Per conversion the profit is 25 / 3.
        assertEquals(0.5, data.costPerClick[1][i], 1e-12);
        assertEquals(0.3, data.conversionsPerClick[1][i], 1e-12);
        assertEquals(2.5, data.profitPerClick[1][i], 1e-12);
        assertEquals(25.0 / 3, data.profitPerConversion[1][i], 1e-12);
        assertEquals(3, data.totalSales[1]);
        // Day 2's four-day window already holds day 1's 3 sales.
        assertEquals(3, data.salesLast4Days[2]);
        assertEquals(0.5, data.avgCostPerClick[1], 1e-12);
        // A query with no report gets NaN for position and zero counts, not the day before's
        // values.
        assertTrue(Double.isNaN(data.positions[1][g]));
        assertEquals(0, data.clicks[1][g]);
        // and the day's table goes to the text log
        assertTrue(log.toString(), log.toString().contains("pg,tv          2.000  0.500  NaN    gen    0.500  100    10     3"));
    }
}
