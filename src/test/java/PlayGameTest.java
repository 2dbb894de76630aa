/*
 * Plays and replays the sample game file with BasicAgent through GameHost, and checks the bundles
 * bid each day. Days 0 and 1 use limits of 100 times the bid. From day 2, each bid must either
 * come from GreedyBidder's plan for that day or be a probe; the plan is read from allBids and
 * allCosts right after bidding. Standard output and error are caught around each run, so the daily
 * tables and any exception text can be checked. It also checks that a second game on the same
 * agent books the same sales, that PredictionStuffU runs alone over two games, and the line
 * reader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Query;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import se.sics.isl.transport.Transportable;

/** Jobs 1 and 2: the sample game played and replayed by BasicAgent through the GameHost stand-in. */
public class PlayGameTest {
    /**
     * The files are looked up under the basedir system property when it is set, otherwise under
     * the working directory.
     */
    static final File ROOT = new File(System.getProperty("basedir", "."));

    @BeforeClass
    public static void shipInitFile() throws Exception {
        // The agent reads ./initCumulativeInfo.log from its working directory, as run from the root.
        Files.copy(new File(ROOT, "initCumulativeInfo.log").toPath(), Paths.get("initCumulativeInfo.log"),
                StandardCopyOption.REPLACE_EXISTING);
    }

    static GameHost sampleGame() throws Exception {
        return new GameHost(new File(ROOT, "stubs/sample.game"));
    }

    static int size(BidBundle bundle) {
        int n = 0;
        // A BidBundle iterates over its queries, so this counts them.
        for (Query q : bundle) n++;
        return n;
    }

    /** Runs the job with standard output and error caught; returns {out, err}. */
    static String[] captured(Runnable job) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        // The streams are swapped for the whole job and restored in finally, so a failing job does
        // not leave System.out redirected for later tests.
        System.setOut(new PrintStream(out));
        System.setErr(new PrintStream(err));
        try {
            job.run();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
        }
        return new String[] {out.toString(), err.toString()};
    }

    /** A bid from the day's plan, its limit 1.45 x the planned cost, or a probe with limit 1.1 x bid. */
    static void assertGreedy(double[][][] curves, int i, double bid, double limit) {
        // curves[0][i] and curves[1][i] are query i's planned bids and costs, one per conversion
        // count k. A match needs the exact bid and a limit of 1.45 times that cost.
        boolean planned = false;
        for (int k = 0; k < curves[0][i].length; k++) {
            planned |= curves[0][i][k] == bid && Math.abs(1.45 * curves[1][i][k] - limit) < 1e-9;
        }
        // Otherwise the bid must be a probe of at most 2 with a limit of 1.1 times the bid, e.g.
        // bid 0.5 with limit 0.55.
        assertTrue(bid + " " + limit, planned || (Math.abs(limit - 1.1 * bid) < 1e-9 && bid <= 2));
    }

    @Test
    public void playsTheSampleGame() throws Exception {
        GameHost host = sampleGame();
        BasicAgent agent = new BasicAgent();
        List<Integer> days = new ArrayList<>();
        List<BidBundle> bundles = new ArrayList<>();
        List<double[][][]> curves = new ArrayList<>();
        // The callback runs for each message the agent sends, while the bidder still holds that
        // day's curves. So day, bundle and curves are captured together.
        String[] output = captured(() -> host.play(agent, m -> {
            assertEquals("publisher", m.getReceiver());
            GreedyBidder bidder = (GreedyBidder) agent.adBidder;
            days.add(host.day);
            bundles.add((BidBundle) m.getContent());
            curves.add(new double[][][] {bidder.allBids, bidder.allCosts});
        }));

        assertFalse(output[1], output[1].contains("Exception"));
        // One bundle a day for the game's 10 days.
        assertEquals(10, bundles.size());
        // one table a day from day 2, on the stream the agent set up
        assertEquals(8, output[0].split("Capacity: 500").length - 1);
        for (int d = 0; d < 10; d++) {
            assertEquals(d, (int) days.get(d));
            BidBundle b = bundles.get(d);
            assertEquals(16, size(b));
            for (int i = 0; i < 16; i++) {
                Query q = agent.data.indexedQueries[i];
                double bid = b.getBid(q);
                double limit = b.getDailyLimit(q);
                // Days 0 and 1 have no greedy plan, so only the limit rule is checked.
                if (d <= 1) {
                    assertEquals(100 * bid, limit, 1e-9);
                    continue;
                }
                assertGreedy(curves.get(d), i, bid, limit);
            }
        }
        // day 0 bid from the line fitted to focus 0 (slope -0.15, intercept 1.05) at goal 4.3 - 0.6
        assertEquals(0.495, bundles.get(0).getBid(new Query(null, null)), 1e-9);
    }

    @Test
    public void replaysTheSampleGameWithoutSending() throws Exception {
        List<Transportable> sent = new ArrayList<>();
        List<double[][][]> curves = new ArrayList<>();
        // The override keeps messages from leaving. The curves are read after super.doBidding, so
        // they belong to that day.
        BasicAgent agent = new BasicAgent() {
            @Override
            protected void sendMessage(String receiver, Transportable content) {
                sent.add(content);
            }

            @Override
            public void doBidding() {
                super.doBidding();
                GreedyBidder bidder = (GreedyBidder) adBidder;
                curves.add(new double[][][] {bidder.allBids, bidder.allCosts});
            }
        };
        GameHost host = sampleGame();
        String[] output = captured(() -> host.replay(agent));

        assertFalse(output[1], output[1].contains("Exception"));
        assertTrue(sent.isEmpty());
        // no table either: setTextLog is never called when replaying
        assertFalse(output[0].contains("Capacity:"));
        // Bundles are still booked in bidsSent although none is sent; days 0 and 1 are skipped as
        // in the played game.
        assertEquals(10, agent.data.bidsSent.size());
        for (int d = 2; d < 10; d++) {
            BidBundle b = agent.data.bidsSent.get(d);
            assertEquals(16, size(b));
            for (int i = 0; i < 16; i++) {
                Query q = agent.data.indexedQueries[i];
                assertGreedy(curves.get(d), i, b.getBid(q), b.getDailyLimit(q));
            }
        }
    }

    @Test
    public void aSecondGameBooksOnlyItsOwnReports() throws Exception {
        BasicAgent agent = new BasicAgent();
        List<String> sales = new ArrayList<>();
        // The same agent plays the game twice, and each game's booked sales lines are collected
        // from its output.
        for (int game = 0; game < 2; game++) {
            GameHost host = sampleGame();
            Matcher m = Pattern.compile("last4: \\d+  starting I_d: \\S+  sales: \\d+")
                    .matcher(captured(() -> host.play(agent, message -> { }))[0]);
            StringBuilder days = new StringBuilder();
            while (m.find()) days.append(m.group()).append('\n');
            sales.add(days.toString());
        }
        assertEquals(8, sales.get(0).split("\n").length);
        // Equal lines mean nothing booked in the first game leaks into the second.
        assertEquals(sales.get(0), sales.get(1));
    }

    /** PredictionStuffU driven alone, without the AgentData that sets its options. */
    @Test
    public void predictionStuffAloneEstimatesEveryDayOfEachGame() throws Exception {
        // Driven directly rather than through BasicAgent, so it runs on its own defaults.
        PredictionStuffU agent = new PredictionStuffU();
        GameHost first = sampleGame();
        String[] output = captured(() -> first.replay(agent));
        assertFalse(output[1], output[1].contains("Exception"));
        assertEquals(16, agent.getTodaysBidInfo().size());
        // simulationFinished ends the first game before the second starts on the same object.
        agent.simulationFinished();
        // the next game, played as adv5
        File next = new File("adv5.game");
        // The copy, written to the working directory, gives the agent a new name in the sample
        // file.
        Files.write(next.toPath(), new String(Files.readAllBytes(new File(ROOT, "stubs/sample.game").toPath()))
                .replace("advertiser adv3", "advertiser adv5").getBytes());
        GameHost second = new GameHost(next);
        output = captured(() -> second.replay(agent));
        assertFalse(output[1], output[1].contains("Exception"));
        // bidsSent holds only the second game's 10 days.
        assertEquals(10, agent.bidsSent.size());
        // adv3, the agent's own name in the first game, now counts as a rival, while its new name
        // adv5 does not.
        assertTrue(agent.otherAdvertiserIds.contains("adv3"));
        assertFalse(agent.otherAdvertiserIds.contains("adv5"));
    }

    @Test
    public void nextLineSkipsCommentsAndKeepsEmptyLines() throws Exception {
        BufferedReader reader = new BufferedReader(new StringReader("# a comment\n\nbid\n"));
        BasicAgent agent = new BasicAgent();
        // The comment line is skipped but the blank line comes back as an empty string, and null
        // marks the end.
        assertEquals("", agent.getNextLine(reader));
        assertEquals("bid", agent.getNextLine(reader));
        assertNull(agent.getNextLine(reader));
    }
}
