package filters;

import static org.junit.Assert.assertEquals;

import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.RetailCatalog;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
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
        Set<Query> querySpace = new LinkedHashSet<Query>();
        querySpace.add(new Query(null, null));
        for (Product p : catalog) {
            querySpace.add(new Query(p.getManufacturer(), null));
            querySpace.add(new Query(null, p.getComponent()));
            querySpace.add(new Query(p.getManufacturer(), p.getComponent()));
        }

        Map<String, List<QueryPopulation>> particles = PopulationHelper.generateUserPopulationParticles(querySpace,
                catalog.getManufacturers(), catalog.getComponents());
        assertEquals(16, particles.size());
        assertEquals(1000, particles.get("null:null").size());
        assertEquals(1199, particles.get("null:null").get(999).getPopulationOfAParticularUserType("flat:dvd_IS"));

        Map<String, UserPopulation> avg = PopulationHelper.getAverageUserPopulation(particles,
                PopulationHelper.generateInitialUserPopulationBelief(querySpace), catalog.getManufacturers(),
                catalog.getComponents());
        assertEquals(9, avg.size());
        UserPopulation pgtv = avg.get("pg:tv");
        assertEquals(8800, pgtv.getNsUsers(), 1);
        assertEquals(699, pgtv.getIsUsers());
        assertEquals(500, pgtv.getF2Users());
        assertEquals(0, pgtv.getTUsers());
        // 0.23 x IS + F2 is least for the last sample
        assertEquals((int) (0.23 * 1199 + 1), PopulationHelper.getMinimumImpressions("pg:tv", particles.get("pg:tv")));
    }
}
