/*
 * Chooses each day's per-query bids, daily spend limits and ad targeting for an ad auction game.
 * On days 0 and 1 it bids from initialBidInfo lines or from flat starting bids. On later days,
 * initGreedy builds one GreedyDaily profit model per remaining day. runGreedy then hill-climbs a
 * planned conversion count for each of those days, summing the models' profits over a sliding
 * four-value window of sales. The first planned day's count is turned into per-query conversion
 * counts, which index the bid, cost and targeting tables. doBidding sets data, which every other
 * method reads, and initGreedy must run before runGreedy, which reads dailyProfitInfo and the all*
 * tables.
 */
import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.Query;

import filters.BidInfo;
import filters.Helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

public class GreedyBidder implements AdBidderInterface {
	/**
	 * One profit model per remaining planned day; index 0 is built from getTrueBidInfo, and
	 * indices 2 and up alias the object at index 1, so they share its cache.
	 */
	GreedyDaily dailyProfitInfo[];
    AgentData data = null;
    // Stores the bids and limits
    double bids[];
    double limits[];
    /**
     * Whether each query's ad names a product; on days 2 and later it is set from allTargeted.
     */
    boolean targeted[];
    /**
     * Per query, the rows of getAllInfo indexed by conversion count (row 0 bids, 1 costs, 2
     * revenues, 3 targeting value), read at index conversionsArray[i] in runGreedy.
     */
    double allBids[][];
    double allCosts[][];
    double allRevenues[][];
    double allTargeted[][];
    /**
     * adjustedConversions[0] from the last getProfit call made with print true; it feeds
     * nextProjectedConversions.
     */
    double lastFirstAdjusted;

    /**
     * Per-query rotating offset choosing which ranked bid to copy when a planned bid is below .02;
     * it is seeded randomly in 0..4 so queries start at different offsets.
     */
    int lastProbe[] = new int[AgentData.numQueries];

    public GreedyBidder() {
        Random r = new Random();

        for (int i = 0; i < AgentData.numQueries; i++) {
            lastProbe[i] = r.nextInt(5);
        }
    }

    /**
     * Reads both BidInfo maps from data.doran. The array length numDays-date-1 equals
     * conversions.length in runGreedy, so each planned day has a model.
     */
    void initGreedy() throws Exception {
        int i;

        dailyProfitInfo = new GreedyDaily[AgentData.numDays-data.date-1];
        
        HashMap<Query, BidInfo> allBidInfo = data.doran.getTodaysBidInfo();
        HashMap<Query, BidInfo> allTrueBidInfo = data.doran.getTrueBidInfo();

        allBids = new double[AgentData.numQueries][];
        allCosts = new double[AgentData.numQueries][];
        allRevenues = new double[AgentData.numQueries][];
        allTargeted = new double[AgentData.numQueries][];


        for (i = 0; i < AgentData.numQueries; ++i) {
            Query q = data.indexedQueries[i];
            BidInfo bidInfo = allTrueBidInfo.get(q);
			double allInfo[][] = bidInfo.getAllInfo();
            allBids[i] = allInfo[0];
            allCosts[i] = allInfo[1];
            allRevenues[i] = allInfo[2];
            allTargeted[i] = allInfo[3];
        }

        // Today's model runs exact, memoized greedy splits over the getTrueBidInfo costs and
        // revenues; stepSize is not read when isToday is true.
        dailyProfitInfo[0] = new GreedyDaily(data, true,0,allCosts,allRevenues);

        double[][] allFutureCosts = new double[AgentData.numQueries][];
        double[][] allFutureRevenues = new double[AgentData.numQueries][];
        for (i = 0; i < AgentData.numQueries; ++i) {
            Query q = data.indexedQueries[i];
            BidInfo bidInfo = allBidInfo.get(q);
			double allFutureInfo[][] = bidInfo.getAllInfo();
            allFutureCosts[i] = allFutureInfo[1];
            allFutureRevenues[i] = allFutureInfo[2];
        }
        // Days after the first share one interpolating model on a step-5 grid built from
        // getTodaysBidInfo; when only one day remains, this loop does nothing.
        for (i = 1; i  < AgentData.numDays-data.date-1; ++i) {
            if (i > 1) {
                // Aliasing rather than copying, so grid cells computed for one future day are
                // reused by all the others.
                dailyProfitInfo[i] = dailyProfitInfo[i-1];
            }
            else {
                dailyProfitInfo[i] = new GreedyDaily(data, false, 5, allFutureCosts, allFutureRevenues);
            }
        }
    }

    // This is responsible for scaling the adjusted conversions appropriatley
    // for the number we might get
    double getAdjustedConversion(double start, int n) throws Exception {
        // Clamping keeps floor+1 at most maxTotal-1 and n at most maxDaily-2.
        if (start >= data.maxTotal) // For starts that play it close to the
            // largest capacity
        {
            start = data.maxTotal-2;
        }
        if (n >= data.maxDaily) // for high conversion counts
        {
            n = data.maxDaily-2;
        }

        // Linear interpolation between rows floor and floor+1 at column n; for example, start
        // 12.25 gives 0.25 times row 13 plus 0.75 times row 12.
        int floor = (int)Math.floor(start);
        double p = start-floor;
        return p*data.adjustedConversions[floor+1][n] + (1-p)*data.adjustedConversions[floor][n];
    }

    /**
     * Scores a plan holding conversions[i] for the i-th remaining day by summing each day's model
     * profit at the total of the four values before that day. With print true it also stores the
     * first day's adjusted conversions; the return value is the same either way.
     */
    double getProfit(int[] conversions, boolean print) throws Exception {
        int i;

        double adjustedConversions[] = new double[conversions.length];

        double todaysProjectedConversions = 0.0;
        double yesterdaysConversions  = 0.0;
        double twoDaysAgoConversions  = 0.0;
        double threeDaysAgoConversions  = 0.0;
        double totalExpectedConversions = 0;
        todaysProjectedConversions = data.todaysProjectedConversions;
        // Each look-back uses totalSales only when date is past that offset (date > 1, > 2, > 3);
        // otherwise capacity/5 is used instead.
        if (data.date > 1) {
            yesterdaysConversions = data.totalSales[data.date-1];
        }
        else {
            yesterdaysConversions = data.capacity/5.0;
        }
        if (data.date > 2) {
            twoDaysAgoConversions = data.totalSales[data.date-2];
        }
        else {
            twoDaysAgoConversions = data.capacity/5.0;
        }
        if (data.date > 3) {
            threeDaysAgoConversions = data.totalSales[data.date-3];
        }
        else {
            threeDaysAgoConversions = data.capacity/5.0;
        }

        totalExpectedConversions = todaysProjectedConversions+yesterdaysConversions+twoDaysAgoConversions+threeDaysAgoConversions;
        double profit = 0;
        for (i = 0; i < conversions.length; ++i) {
            adjustedConversions[i] = getAdjustedConversion(totalExpectedConversions, conversions[i]);
            // Day i's profit is read at the window total before its own conversions are added.
            profit += dailyProfitInfo[i].getProfit(totalExpectedConversions, conversions[i]);
            // Slide the window: drop the oldest value and add day i's adjusted conversions, so
            // {T,Y,Y2,Y3} becomes {adj0,T,Y,Y2} for the next day.
            totalExpectedConversions += -threeDaysAgoConversions+adjustedConversions[i];
            threeDaysAgoConversions = twoDaysAgoConversions;
            twoDaysAgoConversions = yesterdaysConversions;
            yesterdaysConversions = todaysProjectedConversions;
            todaysProjectedConversions = adjustedConversions[i];

        }

        if (print) {
            lastFirstAdjusted = adjustedConversions[0];
            return profit;
        }
        else
            return profit;
    }




    /**
     * Plans conversions for every remaining day in two phases, then turns the first day's count
     * into bids, limits and targeting for each query.
     */
    void runGreedy() throws Exception {
        int[] conversions = new int[AgentData.numDays-data.date-1];
        Arrays.fill(conversions,data.capacity/5);
        double bestProfit;

        bestProfit = getProfit(conversions, false);
        // Coordinate hill climbing: each pass tries adding dir to each single day and applies the
        // one best improvement. When nothing improves, dir first flips sign, then halves with a
        // sign flip; int compound assignment truncates, so repeated failures run dir through 4,
        // -4, 2, -2, 1, -1 before the loop ends.
        int dir=4;
        boolean flipped = false;
        while (true) {
            int bestPos = -1;
            double newProfit;
            for (int i = 0; i < conversions.length; ++i) {
                conversions[i] += dir;
                // Days stay within 0..maxDaily-1; a step leaving that range is undone and skipped.
                if (conversions[i] < 0 || conversions[i] >= data.maxDaily) {
                    conversions[i] -= dir;
                    continue;
                }
                newProfit = getProfit(conversions, false);
                // Undone after scoring so each trial starts from the same plan.
                conversions[i] -= dir;
                if (newProfit > bestProfit) {
                    bestProfit = newProfit;
                    bestPos = i;
                }
            }

            if (bestPos == -1) {
                if (flipped == false) {
                    dir *= -1;
                    flipped = true;
                    continue;
                }
                if (Math.abs(dir) > 1) {
                    flipped = false;
                    dir *= -0.5;
                    continue;
                }
                break;
            }
            else {
                conversions[bestPos] += dir;
                flipped=false;
            }
        }

        // move single conversions between nearby days while that improves profit
        int a,b;
        while (true) {
            a = -1;
            b = -1;
            for (int i = 0; i < AgentData.numDays-1; ++i) {
                // Only moves from day i to a later day at most four days ahead are tried; a source
                // at 0, or a target at maxDaily-1 or above, is skipped. The j < conversions.length
                // test stops the inner loop once i reaches the last planned day.
                for (int j = i+1; j-i < 5 && j < conversions.length; ++j) {
                    if (conversions[i] <= 0 || conversions[j] >= data.maxDaily-1) continue;

                    conversions[i]--;
                    conversions[j]++;
                    double newProfit = getProfit(conversions, false);
                    conversions[i]++;
                    conversions[j]--;

                    if (newProfit > bestProfit) {
                        bestProfit = newProfit;
                        // a is the receiving later day and b the giving earlier day; only the best
                        // move of each pass is applied.
                        a = j;
                        b = i;
                    }
                }
            }
            if (a == -1) {
                break;
            }
            conversions[a]++;
            conversions[b]--;
        }
        // Rescoring the final plan with print true sets lastFirstAdjusted and makes today's model
        // compute the results row for conversions[0], which getResults reads below.
        getProfit(conversions, true);
        data.nextProjectedConversions = (int)Math.round(lastFirstAdjusted);
        int convs = conversions[0];
        
        // overbid!
        // if we are set to overbid and we have lots of capacity
        // we are probably not going to sell that many
        // instead of making day1 look worse and missing a sales opportunity
        // cut it down a bit to let the later days get these bids
        if (data != null && "true".equals(data.agentParameters.get("overBid"))) {
        	// With fewer than capacity/4 planned, today's count is cut to 90% and truncated; for
        	// example, 40 becomes 36, and with capacity 500 the cut applies below 125.
        	if (convs < data.capacity/4) {
        		// cut by 10%
        		convs = (int)(convs*.9);
                // Rebuilds the same four-value window total as getProfit, so the call below
                // matches the day-0 lookup there.
                double todaysProjectedConversions = 0.0;
                double yesterdaysConversions  = 0.0;
                double twoDaysAgoConversions  = 0.0;
                double threeDaysAgoConversions  = 0.0;
                double totalExpectedConversions = 0;
                todaysProjectedConversions = data.todaysProjectedConversions;
                if (data.date > 1) {
                    yesterdaysConversions = data.totalSales[data.date-1];
                }
                else {
                    yesterdaysConversions = data.capacity/5.0;
                }
                if (data.date > 2) {
                    twoDaysAgoConversions = data.totalSales[data.date-2];
                }
                else {
                    twoDaysAgoConversions = data.capacity/5.0;
                }
                if (data.date > 3) {
                    threeDaysAgoConversions = data.totalSales[data.date-3];
                }
                else {
                    threeDaysAgoConversions = data.capacity/5.0;
                }

                totalExpectedConversions = todaysProjectedConversions+yesterdaysConversions+twoDaysAgoConversions+threeDaysAgoConversions;
                dailyProfitInfo[0].getProfit(totalExpectedConversions, convs); // fills in the results for convs
        	}
        }
        
        // Per-query conversion counts the greedy split chose for convs; each count indexes that
        // query's bid, cost and targeting rows.
        int[] conversionsArray = dailyProfitInfo[0].getResults(convs);
        for (int i = 0; i < AgentData.numQueries; ++i) {
            bids[i] = allBids[i][conversionsArray[i]];
            double expectedCost = allCosts[i][conversionsArray[i]];
            // The default spend limit is twice the expected cost. The sl parameter replaces the
            // multiplier; topsl applies only when the count exceeds 1, otherwise the default
            // remains.
            limits[i] = 2*expectedCost;
            if (data.agentParameters.containsKey("sl")) {
                double mult = Double.parseDouble(data.agentParameters.get("sl"));
                limits[i] = mult*expectedCost;
            }
            else if (data.agentParameters.containsKey("topsl")){
                if (conversionsArray[i] > 1) {
                    double mult = Double.parseDouble(data.agentParameters.get("topsl"));
                    // topMult grows as the chosen count falls below the table's top index: with 21
                    // entries and count 5, topMult is 4, so topsl 1.5 gives a limit of 6 times the
                    // cost.
                    double topMult = (allCosts[i].length-1)/(double)conversionsArray[i];
                    limits[i] = mult*topMult*expectedCost;
                }
            }
            // A targeting value above 0.5 means the ad names a product.
            targeted[i] = allTargeted[i][conversionsArray[i]] > 0.5;
        }
    }



    /**
     * Builds the bundle for one day and returns it empty once date reaches numDays-1. Fresh bids,
     * limits and targeted arrays are allocated on each call.
     */
    public BidBundle doBidding(AgentData data) throws Exception {
        this.data = data;
        BidBundle bidBundle = new BidBundle();

        if (data.date >= AgentData.numDays-1) {
            return bidBundle;
        }

        bids = new double[AgentData.numQueries];
        limits = new double[AgentData.numQueries];
        targeted = new boolean[AgentData.numQueries];

        // Days 0 and 1 skip the greedy planner.
        if (data.date <= 1) {
            if (data.initialBidInfo != null) {
                for (int i = 0; i < AgentData.numQueries; i++) {
                    Query q = data.indexedQueries[i];
                    int focus = Helper.getFocus(q);
                    // Line from the initial bid table for this day and the query's focus; the bid
                    // is p.x*goal+p.y.
                    Point p = data.initialBidInfo[data.date][focus];
                    // goal drops for capacity 500 and for each matching specialty; with all three
                    // it is 4.3-0.6-1.0-1.8 = 0.9.
                    double goal = 4.3;
                    if (data.capacity==500) {
                        goal -= .6;
                    }
                    if (data.componentSpecialty.equals(q.getComponent())) {
                        goal -= 1.0;
                    }
                    if (data.manufacturerSpecialty.equals(q.getManufacturer())) {
                        goal -= 1.8;
                    }
                    bids[i] = p.x*goal+p.y;
                    limits[i] = bids[i]*100;
                }
            }
            else {

                for (int i = 0; i < AgentData.numQueries; i++) {
                    Query q = data.indexedQueries[i];
                    // Flat fallback bid: .28 on day 0 and .29 on day 1, times 1.5 per matching
                    // specialty, so .29 becomes .6525 with both; limits are unbounded.
                    double bid = .28+.01*data.date;
                    if (data.componentSpecialty.equals(q.getComponent()))
                        bid *=1.5;
                    if (data.manufacturerSpecialty.equals(q.getManufacturer()))
                        bid *= 1.5;
                    bids[i] = bid;
                    limits[i] = Double.POSITIVE_INFINITY;
                }
            }
        }
        else {
            initGreedy();
            runGreedy();
        }
        for (int ca=0;ca<AgentData.numQueries;ca++) {
            Query q = data.indexedQueries[ca];
            Ad ad = new Ad();
            // Early days always target, while later days target only the queries runGreedy marked.
            // A query missing a component or manufacturer takes the agent's specialty for that
            // field; untargeted queries send a plain Ad.
            if (data.date < 2 || targeted[ca]) {
                String comp;
                if (q.getComponent() != null) {
                    comp = q.getComponent();
                }
                else {
                    comp = data.componentSpecialty;
                }

                String man;
                if (q.getManufacturer() != null) {
                    man = q.getManufacturer();
                }
                else {
                    man = data.manufacturerSpecialty;
                }

                ad = new Ad(new Product(man, comp));
            }

            if (data.date >= 2) {
                BidInfo bidInfo = data.doran.getTodaysBidInfo().get(q);
                // A planned bid under .02 is replaced by a probe bid copied from the ranked bids
                // in BidInfo.
                if (bids[ca] < .02) {
                    int pos = -1;
                    if (bids[ca] < .02) {
                        // Offset 1..5 below numBids comes from lastProbe mod 5, and adding 2
                        // cycles it through all five values. For example, lastProbe 3 with 10 bids
                        // gives position 6, and the next value, 5, gives 9. The position is
                        // floored at 1.
                        pos = bidInfo.numBids-(1+lastProbe[ca] % 5);
                        lastProbe[ca] += 2;
                        if (pos < 1) {
                            pos = 1;
                        }
                        bids[ca] = bidInfo.bids[pos];
                        // Probe bids within 1% of the reserve are raised to 5% over it and capped
                        // at 2; their limit is 1.1 times the bid.
                        if (bids[ca] < 1.01*bidInfo.reserve) {
                            bids[ca] = bidInfo.reserve*1.05;
                        }
                        if (bids[ca] > 2) 
                        	bids[ca] = 2;
                    }
                    limits[ca] = bids[ca]*1.1;
                }
            }
            bidBundle.addQuery(q, bids[ca], ad); //adds individual query to outgoing bid bundle (created above)
            bidBundle.setDailyLimit(q, limits[ca]);
        }
        // No campaign-wide cap is set; only the per-query limits bound spending.
        double campaignSpendLimit = Double.POSITIVE_INFINITY;
        bidBundle.setCampaignDailySpendLimit(campaignSpendLimit);
        return bidBundle;
    }
}
