/*
 * Estimates one day's best profit for a given number of conversions by splitting those conversions
 * greedily among queries. The today variant runs the greedy split exactly, memoizes it per count
 * and keeps each query's share in results. The other variant lazily fills a grid spaced by
 * stepSize and bilinearly interpolates between its cells. getProfit returns negative infinity for
 * counts outside 0..maxDaily-1, or when the window total plus the count reaches maxTotal.
 */
import java.util.Arrays;
import java.util.PriorityQueue;

public class GreedyDaily {
    AgentData data;
    double[][] costs;
    double[][] revenues;
    double id;
    int stepSize=1;
    double[][] profits;
    double[] todayProfits;
    boolean isToday = false;
    int[][] results;

    public GreedyDaily(AgentData data,boolean isToday,int stepSize, double[][] costs, double[][] revenues) {
        this.data = data;
        this.costs = costs;
        this.isToday = isToday;
        this.revenues = revenues;
        this.stepSize = stepSize;
        if (isToday) {
            results = new int[data.maxDaily][AgentData.numQueries];
            todayProfits = new double[data.maxDaily];
            // NaN marks a count not yet computed, because a computed profit can take any value.
            Arrays.fill(todayProfits, Double.NaN);
        }
        else {
            // One cell past the last grid point, which interpolation reads at floor+1.
            profits = new double[data.maxTotal/stepSize+2][data.maxDaily/stepSize+2];
        }
    }

    public double getProfit(double totalExpectedConversions, int n) throws Exception {
        if (n < 0 || n >= data.maxDaily || totalExpectedConversions + n >= data.maxTotal) {
            return Double.NEGATIVE_INFINITY;
        }
        if (isToday) {
            if (Double.isNaN(todayProfits[n])) {
                todayProfits[n] = doGreedy((int)totalExpectedConversions, n);
            }
            return todayProfits[n];
        }
        else {
            // bilinear interpolation over the step grid
            double s = (totalExpectedConversions)/stepSize;
            double t = (double)n/stepSize;
            int sFloor = (int)Math.floor(s);
            double sP = s-sFloor;
            int tFloor = (int)Math.floor(t);
            double tP = t-tFloor;

            return (sP*tP*doProfit(sFloor+1,tFloor+1)+
                    sP*(1-tP)*doProfit(sFloor+1,tFloor)+
                    (1-sP)*tP*doProfit(sFloor,tFloor+1)+
                    (1-sP)*(1-tP)*doProfit(sFloor,tFloor));
        }
    }


    double doProfit(int a, int b) throws Exception {
        // 0 marks an uncomputed cell; column 0 is never computed and reads as 0.
        if (profits[a][b] == 0 && b != 0) {
            profits[a][b] = doGreedy(a*stepSize,b*stepSize);
        }
        return profits[a][b];
    }

    double doGreedy(int totalExpectedConversions, int n) throws Exception {
        if (totalExpectedConversions >= data.maxTotal) // like the largest poss capacity
        {
            totalExpectedConversions = data.maxTotal-2;
        }
        if (n >= data.maxDaily) // for high conversion counts
        {
            n = data.maxDaily-2;
        }
        // Ratio of adjusted to raw conversions at this window total, used to scale every query's
        // revenue.
        id = data.adjustedConversions[totalExpectedConversions][n]/n;

        GreedyDailyQuery[] queries = new GreedyDailyQuery[AgentData.numQueries];
        PriorityQueue<GreedyDailyQuery> pq = new PriorityQueue<GreedyDailyQuery>();

        for (int i = 0; i < AgentData.numQueries; ++i) {
            queries[i] = new GreedyDailyQuery(costs[i], revenues[i],id);
            pq.add(queries[i]);
        }
        // The queue head has the best profit per added conversion, so once it is not positive, no
        // query's is. Each polled query is re-added after its next step is recomputed, because
        // PriorityQueue does not reorder changed elements.
        int nleft = n;
        while (nleft > 0 && pq.peek().stillProfitable()) {
            GreedyDailyQuery gdq = pq.remove();
			int nn = gdq.getNewConversions();
            if (nn > nleft) {
                // A step larger than what is left is dropped, and a smaller one is sought within
                // nleft.
                gdq.reject(nleft);
            }
            else {
                nleft -= nn;
                gdq.accept(nleft);
            }
            pq.add(gdq);
        }

        double ret = 0;
        for (int i = 0; i < AgentData.numQueries; ++i) {
            ret += queries[i].getProfit();
            if (isToday) {
                results[n][i] = queries[i].getTotalConversions();
            }
        }
        // Each conversion left unallocated lowers the result by 1.
        ret -= nleft;
        return ret;
    }
    public int[] getResults(int n) throws Exception {
        return results[n];
    }

}
