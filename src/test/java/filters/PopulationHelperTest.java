/*
 * Tests PopulationHelper and the user particle filter through what they expose. The first two
 * tests go through ./initpop.log, the file of 1000 samples that main writes and that
 * generateUserPopulationParticles reads back into per-query particles; the particles are then
 * averaged and their minimum impressions taken. The second test overwrites the file before reading
 * it, so the two tests pass in either order. The last three tests swap the static generator
 * Population.r for seeded or fixed ones and restore it in a finally block, so later tests do not
 * draw from them.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.RetailCatalog;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/** Runs in the tests' scratch working directory, where ./initpop.log is written and read. */
public class PopulationHelperTest {

    @Test
    public void mainWritesAThousandSamplesOfTenThousandUsers() throws Exception {
        PopulationHelper.main(new String[0]);
        List<String> lines = Files.readAllLines(new File("initpop.log").toPath());
        assertEquals(1000, lines.size());
        for (String line : lines) {
            // Trim keeps a leading space from making an empty first field, and split drops
            // trailing empty fields anyway, so each line must hold exactly five counts.
            String[] counts = line.trim().split(" ");
            assertEquals(5, counts.length);
            int sum = 0;
            for (String c : counts) {
                sum += Integer.parseInt(c);
            }
            assertEquals(10000, sum);
        }
    }

    @Test
    public void particlesReadBackAreAveragedPerProduct() throws Exception {
        // sample k: IS 200 + k and F2 1000 - k, the rest NS
        PrintWriter pw = new PrintWriter("initpop.log");
        // Each line sums to 10000, since (200 + k) + (1000 - k) = 1200 and 8800 + 1200 = 10000.
        // The first line is 8800 200 0 0 1000, the last 8800 1199 0 0 1, and columns three and
        // four stay zero.
        for (int k = 0; k < 1000; k++) {
            pw.println("8800 " + (200 + k) + " 0 0 " + (1000 - k) + " ");
        }
        pw.close();
        RetailCatalog catalog = new RetailCatalog();
        for (String m : HelperTest.MANUFACTURERS) {
            for (String c : HelperTest.COMPONENTS) {
                catalog.addProduct(new Product(m, c));
            }
        }
        // The asserted counts fix the sizes. There are 16 queries: 1 with both parts null, plus 3
        // manufacturers, 3 components and 9 products, the 9 matching the size of the average map.
        Set<Query> querySpace = new LinkedHashSet<Query>();
        querySpace.add(new Query(null, null));
        // The manufacturer-only and component-only queries are added once per product, and the set
        // keeps a single copy of each.
        for (Product p : catalog) {
            querySpace.add(new Query(p.getManufacturer(), null));
            querySpace.add(new Query(null, p.getComponent()));
            querySpace.add(new Query(p.getManufacturer(), p.getComponent()));
        }

        // Particles are keyed by manufacturer:component, with "null" for an absent part, as in
        // "null:null" and "pg:tv". Each query gets one particle per line of the file.
        Map<String, List<QueryPopulation>> particles = PopulationHelper.generateUserPopulationParticles(querySpace,
                catalog.getManufacturers(), catalog.getComponents());
        assertEquals(16, particles.size());
        assertEquals(1000, particles.get("null:null").size());
        // The last particle holds the IS count of the last line, 200 + 999 = 1199, under the type
        // "flat:dvd_IS".
        assertEquals(1199, particles.get("null:null").get(999).getPopulationOfAParticularUserType("flat:dvd_IS"));

        // Over the 1000 particles the mean of k is 499.5. IS therefore averages 699.5 and F2
        // averages 500.5, and these are checked as 699 and 500. The map holds only the nine
        // products.
        Map<String, UserPopulation> avg = PopulationHelper.getAverageUserPopulation(particles,
                PopulationHelper.generateInitialUserPopulationBelief(querySpace), catalog.getManufacturers(),
                catalog.getComponents());
        assertEquals(9, avg.size());
        UserPopulation pgtv = avg.get("pg:tv");
        assertEquals(8800, pgtv.getNsUsers(), 1);
        assertEquals(699, pgtv.getIsUsers());
        assertEquals(500, pgtv.getF2Users());
        // In the next check, 0.23 × (200 + k) + (1000 - k) = 1046 - 0.77k falls as k grows. It
        // reaches 276.77 at k = 999, and the cast makes that 276.
        assertEquals(0, pgtv.getTUsers());
        // 0.23 x IS + F2 is least for the last sample
        assertEquals((int) (0.23 * 1199 + 1), PopulationHelper.getMinimumImpressions("pg:tv", particles.get("pg:tv")));
    }

    @Test
    public void aDominantWeightIsCappedAtATenth() {
        double[] weights = new double[20];
        Arrays.fill(weights, 1);
        weights[0] = 100;
        // Left uncapped, the large weight would be 100 / 119 ≈ 0.84. Capped at 0.1, it leaves 0.9
        // to share equally among the other 19 weights, about 0.0474 each.
        new UserParticleFilter().normalize(weights);
        assertEquals(0.1, weights[0], 1e-12);
        assertEquals(0.9 / 19, weights[1], 1e-12);
    }

    @Test
    public void evidenceCarriesOverWhenResamplingIsSkipped() {
        Random shared = Population.r;
        try {
            double[] secondDay = new double[2];
            // Reseeding before construction and before each update gives both filters the same
            // particles and the same random moves. Their second-day results can then differ only
            // through the first day's input.
            for (int k = 0; k < 2; k++) {
                // the same particles and moves for both filters
                Population.r = new Random(1);
                UserParticleFilter f = new UserParticleFilter();
                Population.r = new Random(2);
                // a day limited by spend at 100 impressions, or one that tells nothing
                assertTrue(f.update(k == 0 ? 100 : 0, 0, 0, true) > 1800);
                Population.r = new Random(3);
                secondDay[k] = f.update(100, 0, 0, false);
            }
            // The filter that saw the 100-impression day must come out lower on the second day
            // than the one that saw nothing. The message prints both values when the check fails.
            assertTrue(secondDay[0] + " " + secondDay[1], secondDay[0] < secondDay[1]);
        } finally {
            Population.r = shared;
        }
    }

    /** A generator whose every draw is the given value. */
    static Random always(double draw) {
        // Only nextDouble is fixed. Methods that draw through next(bits), such as nextInt, still
        // come from an unseeded generator.
        return new Random() {
            @Override
            public double nextDouble() {
                return draw;
            }
        };
    }

    @Test
    public void aCopyMadeAfterABurstStepsLikeTheOriginal() {
        Random shared = Population.r;
        try {
            UserPopulation original = new UserPopulation(10000, 0, 0, 0, 0, 0, 0);
            Population.r = always(0.05);
            original.updatePopulationBy1Day(false);
            // The copy is made after the day drawn at 0.05. For the IS counts to match after the
            // 0.15 draw, the copy must keep whatever state that first day left.
            UserPopulation copy = new UserPopulation(original);
            // 0.15 bursts only within three days of a burst
            Population.r = always(0.15);
            original.updatePopulationBy1Day(false);
            copy.updatePopulationBy1Day(false);
            assertEquals(original.getIsUsers(), copy.getIsUsers());
        } finally {
            Population.r = shared;
        }
    }
}
