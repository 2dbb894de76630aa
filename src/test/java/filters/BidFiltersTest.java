/*
 * Exercises the estimators of rival bids: both AdvertiserParticleFilter variants, the joint
 * filter's store and restore, OtherAdvertiserInfo's trackers, and AdvertiserBids. Each test builds
 * its own objects. The last one writes logs under Data/AdvertiserLogs in the working directory and
 * counts open descriptors through /proc/self/fd, so it needs a /proc filesystem.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;

import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

/** The other advertisers' bid filters and trackers. Runs in the tests' scratch working directory. */
public class BidFiltersTest {

    @Test
    public void fiveDayMassAtTheBottomStaysThere() {
        // every agent believed at the lowest bid, yesterday and five days ago
        AdvertiserParticleFilter updated = new AdvertiserParticleFilter();
        AdvertiserParticleFilter blind = new AdvertiserParticleFilter();
        // Both filters get the same start, so the full update and the blind one can be compared.
        for (AdvertiserParticleFilter f : Arrays.asList(updated, blind)) {
            for (int a = 0; a < 7; a++) {
                Arrays.fill(f.beliefs[a], 0);
                f.beliefs[a][0] = 1;
                // The five-day store is filled at slot 7 % 5 = 2, the slot the day-7 updates below
                // use.
                f.fiveDayBeliefs[7 % 5][a] = f.beliefs[a].clone();
            }
        }
        updated.update(7, new int[7], 0.5, 0.5, false, 0);
        blind.blindUpdate(7);
        // Both medians must still equal the lowest bid on the grid, bids[0].
        assertEquals(AdvertiserParticleFilter.bids[0], updated.medians[0], 0);
        assertEquals(AdvertiserParticleFilter.bids[0], blind.medians[0], 0);
    }

    @Test
    public void aProbeRevealsTheBidBelowAtMyCPC() {
        // I rank first with a high bid; agent 0 ranks just below me, the others did not bid
        int[] rank = {1, 2, 2, 2, 2, 2, 2};
        AdvertiserParticleFilter f = new AdvertiserParticleFilter();
        // After the ranks come my bid of 2.0 and my CPC, bids[50]; the true flag marks a probe.
        f.update(2, rank, 2.0, AdvertiserParticleFilter.bids[50], true, 0);
        // Paying bids[50] per click places the bid below mine above bids[49] and at most bids[50].
        assertTrue("" + f.medians[0], f.medians[0] > AdvertiserParticleFilter.bids[49]
                && f.medians[0] <= AdvertiserParticleFilter.bids[50]);
        AdvertiserParticleFilter10 f10 = new AdvertiserParticleFilter10();
        // The ten variant takes one more trailing argument, given 0 here, and must reach the same
        // interval.
        f10.update(2, rank, 2.0, AdvertiserParticleFilter10.bids[50], true, 0, 0);
        assertTrue("" + f10.medians[0], f10.medians[0] > AdvertiserParticleFilter10.bids[49]
                && f10.medians[0] <= AdvertiserParticleFilter10.bids[50]);
    }

    @Test
    public void restoredParticlesAreTheStoredOnes() {
        String[] names = new String[7];
        Arrays.fill(names, "adv");
        AdvertiserParticleFilterJoint f = new AdvertiserParticleFilterJoint(names, 1);
        // A copy of every particle's per-agent values, 500 particles by 7 agents, taken before
        // anything moves them.
        double[][][] before = new double[500][7][];
        for (int p = 0; p < 500; p++) {
            for (int a = 0; a < 7; a++) {
                before[p][a] = f.particles[p][a].clone();
            }
        }
        double[][] ap5 = new double[7][6];
        f.storeParticles();
        f.blindUpdate(3, ap5);
        f.blindUpdate(4, ap5);
        // Restoring must bring back exactly what storeParticles saved, undoing both blind updates.
        f.restoreParticles();
        assertTrue(Arrays.deepEquals(before, f.particles));
    }

    static final Query FLATDVD = new Query("flat", "dvd");

    /** adv2's tracker over pg:tv and flat:dvd. */
    static OtherAdvertiserInfo tracker() {
        // The LinkedHashSet keeps pg:tv before flat:dvd, so the order the tracker sees its queries
        // in is fixed.
        return new OtherAdvertiserInfo(new LinkedHashSet<Query>(Arrays.asList(HelperTest.PGTV, FLATDVD)),
                HelperTest.MANUFACTURERS, HelperTest.COMPONENTS, "adv2");
    }

    @Test
    public void aTrackerSpecializesInItsBestScoredQuery() {
        // one of the two is not the last query looked at
        for (Query best : Arrays.asList(HelperTest.PGTV, FLATDVD)) {
            // Each pass uses a fresh tracker. The first report scores both queries and the second
            // only the chosen one, which must win.
            OtherAdvertiserInfo info = tracker();
            QueryReport report = new QueryReport();
            report.setAdvertiser(HelperTest.PGTV, "adv2", 1.0, new Ad());
            report.setAdvertiser(FLATDVD, "adv2", 1.0, new Ad());
            info.updateScore(report);
            report = new QueryReport();
            report.setAdvertiser(best, "adv2", 1.0, new Ad());
            info.updateScore(report);
            assertEquals(best.getManufacturer(), info.getManufacturerSpecialization());
        }
    }

    @Test
    public void targetedImpressionsArePredictedAndScoredPerQueryAndDay() {
        OtherAdvertiserInfo info = tracker();
        for (int d = 0; d < 3; d++) {
            // The same counts on three days give a prediction of 40 for pg:tv on day 3.
            info.setImpressionsTargetedForDay(d, HelperTest.PGTV, 40, 100);
            info.setImpressionsTargetedForDay(d, FLATDVD, 30, 100);
        }
        assertEquals(40, info.getPredictedImpressionsForDay(3, HelperTest.PGTV, 100));
        info.updateScores(3, HelperTest.PGTV, 50);
        // a day with no prediction stored is ignored
        info.updateScores(4, HelperTest.PGTV, 50);
        // flat:dvd, not scored yet, takes the first predictor
        assertEquals(30, info.getPredictedImpressionsForDay(3, FLATDVD, 100));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aFailedStepIsPassedOnToTheCaller() throws Exception {
        AdvertiserBids bids = new AdvertiserBids(HelperTest.PGTV, new TreeSet<String>(Arrays.asList("adv1", "adv2")), 0.5);
        // an empty ranking has no last-ranked advertiser
        bids.updateOneStep(new String[0], 0, 1.0, 0.5);
    }

    static int openFiles() {
        // Each entry is an open file descriptor of this process.
        return new File("/proc/self/fd").list().length;
    }

    @Test
    public void initClosesTheLogsItReads() throws Exception {
        new File("Data/AdvertiserLogs").mkdirs();
        for (int j = 0; j < 4; j++) {
            // Four one-line logs for adv5, in the folder init reads.
            PrintWriter pw = new PrintWriter("Data/AdvertiserLogs/adv5_" + j + ".log");
            pw.println("(Query (null,null)) 1 1 1 9 9 9");
            pw.close();
        }
        Set<String> ids = new TreeSet<String>(Arrays.asList("adv1", "adv2"));
        int before = openFiles();
        new AdvertiserBids(HelperTest.PGTV, ids, 0.5).init(ids);
        // An unchanged count means every log init opened was closed again.
        assertEquals(before, openFiles());
    }
}
