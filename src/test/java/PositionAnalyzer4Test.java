import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class PositionAnalyzer4Test {

    @Test
    public void findsWhenTheAdvertiserAboveDroppedOut() {
        // The agent, second at first, averages 1.5 over 100 impressions: the first advertiser
        // left after 50. This case has a single answer, however far the search gets.
        int[][] result = PositionAnalyzer4.analyze(new double[] {1.0, 1.5}, 100, 1.5, 100, false);
        assertArrayEquals(new int[][] {{0, 0, 50, 50}, {1, 0, 100, 100}}, result);
    }
}
