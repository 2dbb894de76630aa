import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PositionAnalyzer4Test {

    @Test
    public void findsWhenTheAdvertiserAboveDroppedOut() {
        // The agent, second at first, averages 1.5 over 100 impressions: the first advertiser
        // left after 50. This case has a single answer, however far the search gets.
        int[][] result = PositionAnalyzer4.analyze(new double[] {1.0, 1.5}, 100, 1.5, 100, false);
        assertArrayEquals(new int[][] {{0, 0, 50, 50}, {1, 0, 100, 100}}, result);
    }

    @Test
    public void anUnknownEndIsBoundedByTheNextDropout() {
        // The agent, second, has all 160 impressions and the first advertiser leaves after 118.
        // The fourth, always fourth, leaves before that: its end is guessed halfway between 1
        // and 118, not at the day's end.
        int[][] result = PositionAnalyzer4.analyze(new double[] {1.0, 1.7375, 2.7375, 4.0}, 160, 1.7375, 160, false);
        // Halfway between 1 and 118 is 59.5, which lands at 59.
        assertArrayEquals(new int[] {3, 0, 59, 59}, result[3]);
    }

    @Test
    public void aFirstRatioOfMinusOneIsNoMultiple() {
        Poly of = new Poly(0, new int[] {1, 2, 0, 0, 0, 0, 0, 0});
        // -1/1 and 4/2 differ, so there is no common multiple. The -1 returned must not be read as
        // the ratio.
        assertEquals(-1, new Poly(0, new int[] {-1, 4, 0, 0, 0, 0, 0, 0}).multipleOfUnknowns(of));
        assertEquals(2, new Poly(0, new int[] {2, 4, 0, 0, 0, 0, 0, 0}).multipleOfUnknowns(of));
    }
}
