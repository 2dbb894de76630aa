/*
 * Checks BidInfo's piecewise-linear curve, built from samples of bid against conversions, cost and
 * revenue. It tests lookups by conversion count and by bid, and getAllInfo's table of one row per
 * whole conversion.
 */
package filters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BidInfoTest {

    static BidInfo curve() {
        BidInfo info = new BidInfo();
        // The samples are: bid 0.5 gives nothing; bid 1.0 gives 2 conversions costing 4 and
        // earning 20, marked targeted; bid 2.0 gives 6 conversions costing 12 and earning 60.
        info.addInfo(0.5, 0, 0, 0, false);
        info.addInfo(1.0, 2, 4, 20, true);
        info.addInfo(2.0, 6, 12, 60, false);
        return info;
    }

    @Test
    public void interpolatesBetweenTheSamples() {
        BidInfo info = curve();
        // 4 conversions lie halfway between 2 and 6, so bid, cost and revenue are halfway too:
        // 1.5, 8 and 40.
        assertArrayEquals(new double[] {1.5, 8, 40}, info.getInfo(4), 1e-12);
        assertArrayEquals(new double[] {0, 0, 0}, info.getInfo(0), 0);
        // beyond the last sample there is nothing to interpolate
        assertArrayEquals(new double[] {-1, Double.POSITIVE_INFINITY, 0}, info.getInfo(7), 0);
        assertEquals(4, info.getConversions(1.5), 1e-12);
        assertEquals(0, info.getConversions(0.4), 0);
        // Looking up by bid, any bid above the last sample gives that sample's 6.
        assertEquals(6, info.getConversions(3), 0);
    }

    @Test
    public void allInfoHasARowPerWholeConversion() {
        double[][] all = curve().getAllInfo();
        assertEquals(7, all[BidInfo.BIDPOS].length);
        // One conversion lies a quarter of the way from bid 0.5 to 1.0, giving 0.75.
        assertArrayEquals(new double[] {0, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0}, all[BidInfo.BIDPOS], 1e-12);
        assertArrayEquals(new double[] {0, 2, 4, 6, 8, 10, 12}, all[BidInfo.COSTPOS], 1e-12);
        assertArrayEquals(new double[] {0, 10, 20, 30, 40, 50, 60}, all[BidInfo.REVPOS], 1e-12);
        assertArrayEquals(new double[] {0, 1, 1, 0, 0, 0, 0}, all[BidInfo.TARGETEDPOS], 0);
    }
}
