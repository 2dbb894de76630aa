/**
 * Tracks one query's greedy allocation. costs and revenues are indexed by conversion count, and
 * profit at count i is revenues[i]*id-costs[i]. getNext picks the jump from the current count with
 * the best average profit per added conversion. accept commits that jump, reject only rescans
 * under a new cap, and compareTo orders higher rates first.
 */
public class GreedyDailyQuery implements Comparable<GreedyDailyQuery> {
	double[] costs;
	double[] revenues;
	double id;
	double nextProfitPerConversion;
	double nextProfit;
	int nextNewConversions;
	int currentConversions=0;
	double currentProfit=0;

	public GreedyDailyQuery(double[] costs, double[] revenues, double id) throws Exception {
		this.costs = costs;
		this.revenues = revenues;
		this.id = id;
		getNext(costs.length);
	}
	public int compareTo(GreedyDailyQuery q) {
		if (nextProfitPerConversion > q.nextProfitPerConversion) {
			return -1;
		}
		return 1;
	}
	void getNext(int maxNewConversions) throws Exception {
		nextProfitPerConversion = 0;
		nextNewConversions = -1;
		int end = currentConversions + maxNewConversions;
		if (end > costs.length) {
			end = costs.length;
		}
		// Candidates stop before currentConversions+maxNewConversions. For example, from 0 with
		// profits .5, 1.6 and 1.8 at counts 1 to 3, the rates are .5, .8 and .6, so 2 conversions
		// are chosen.
		for (int i = currentConversions + 1; i < end; ++i) {
			double p = revenues[i]*id-costs[i];
			double r = (p-currentProfit)/(i-currentConversions);    
			if (r > nextProfitPerConversion) {
				nextProfitPerConversion = r;    
				nextNewConversions = i-currentConversions;
				nextProfit = p;
			}
		}
	}
	public void accept(int maxNewConversions) throws Exception {
		currentConversions += nextNewConversions;
		currentProfit = nextProfit;
		getNext(maxNewConversions);
	}
	public void reject(int maxNewConversions) throws Exception {
		getNext(maxNewConversions);
	}
	public int getNewConversions() {
		return nextNewConversions;
	}
	public int getTotalConversions() {
		return currentConversions;
	}
	public boolean stillProfitable() {
		if (nextProfitPerConversion > 0) {
			return true;
		}
		else {
			return false;
		}
	}
	public double getProfit() {
		return currentProfit;
	}
}
