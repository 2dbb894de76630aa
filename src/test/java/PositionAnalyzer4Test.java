import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PositionAnalyzer4Test {

    @Test
    public void findsWhoDroppedOutFromTheAveragePositions() {
        // The second advertiser leaves after 50 of 100 impressions, so the agent, third at
        // first, averages 2.5.
        int[][] result = PositionAnalyzer4.analyze(new double[] {1.0, 2.0, 2.5}, 100, 2.5, 100, false);
        assertArrayEquals(new int[][] {{0, 0, 100, 100}, {1, 0, 50, 50}, {2, 0, 100, 100}}, result);
    }
}
