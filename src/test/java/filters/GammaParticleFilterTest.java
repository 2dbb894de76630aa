package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.umich.eecs.tac.props.Ad;

import java.util.HashMap;

import org.junit.Test;

public class GammaParticleFilterTest {

    @Test
    public void updateMovesTheQualityTowardTheClicksSeen() {
        GammaParticleFilter pf = new GammaParticleFilter(HelperTest.PGTV);
        // The filter starts from a mean quality of 0.45.
        assertEquals(0.45, pf.avgE, 1e-12);
        HashMap<String, UserParticle> pops = new HashMap<String, UserParticle>();
        pops.put("pg:tv", new UserParticle(9000, 300, 200, 100, 100, 300, 999));
        // Alone on the query with a generic ad, half the impressions clicked: quality 0.5, the
        // top of the grid for focus 2.
        pf.update(pops, 200, 100, HelperTest.MANUFACTURERS, HelperTest.COMPONENTS, new String[] {"adv1"},
                new Ad[] {new Ad()}, new int[][] {{0, 0, 200, 200}}, 0, new Ad(), HelperTest.ME,
                HelperTest.others(), false);
        // The mean need only rise above 0.455, not reach 0.5.
        assertTrue("" + pf.avgE, pf.avgE > 0.455);
    }
}
