/*
 * Tracks what is seen of one other advertiser. It keeps a running sum of its positions on
 * manufacturer-component queries to guess its specialization, counts of the ads it shows per
 * query, and a day-indexed history of its targeted and total impressions. From that history, six
 * window-matching predictors each forecast a day's targeted impressions by finding the past
 * stretch most like the latest days. The caller reports the true value through updateScores so
 * each predictor's error builds up, and later forecasts use the predictor with the lowest error
 * for that query. The static helpers find infos in a list by advertiser id, ignoring case.
 */
package filters;

import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class OtherAdvertiserInfo {

    private String advertiserId;
    /**
     * Sum of the advertiser's non-negative positions on each manufacturer-component query; the
     * largest sum picks the specialization.
     */
    private Map<Query, Double> f2Scores;
    private Set<Query> querySpace;
    private Set<Query> f2QuerySpace = null;
    /**
     * Per query, how many reports showed each ad, keyed "generic" or "manufacturer:component".
     */
    private Map<Query, Map<String, Integer>> mapAds;
    private int distributionCapacity;
    private Query bestF2Query = null;
    /**
     * Both maps are indexed by day from 0 to 59; -1 marks an unknown value, and slots never set
     * stay null.
     */
    private Map<Query, Integer[]> targetedImpressionsMap = null;
    private Map<Query, Integer[]> totalImpressionsMap = null;

    Predictor[] predictors = null;
    /**
     * Per query and day, the value each predictor forecast, kept so updateScores can grade them
     * once the truth is known.
     */
    Map<Query, Map<Integer,Integer[]>> predictions = null;
    /**
     * Per query, the summed absolute error of each predictor, in the same order as the predictors
     * array.
     */
    Map<Query, Double[]> predictorScores = null;

    /**
     * alwaysHigh counts known days where more than 85% of impressions were targeted; totalHigh
     * counts every known day.
     */
    double alwaysHigh = 0.0;
    double totalHigh = 0.0;

    public OtherAdvertiserInfo(Set<Query> querySpace, Set<String> manufacturers, Set<String> components, String advertiserId)
    {
        this.advertiserId = advertiserId;
        this.querySpace = querySpace;

        f2Scores = new HashMap<Query, Double>();
        mapAds = new HashMap<Query, Map<String, Integer>>();
        f2QuerySpace = new HashSet<Query>();

        targetedImpressionsMap = new HashMap<Query, Integer[]>();
        totalImpressionsMap = new HashMap<Query, Integer[]>();

        for (Query query : querySpace) {
            // Sixty slots bound the day index that setImpressionsTargetedForDay can accept.
            targetedImpressionsMap.put(query, new Integer[60]);
            totalImpressionsMap.put(query, new Integer[60]);
        }

        for (String manufacturer: manufacturers)
        {
            for (String component: components)
            {
                Query query = new Query(manufacturer, component);
                // Pairs with a null part are left out of the specialization scores.
                if (manufacturer == null || component == null)
                    continue;
                f2Scores.put(query, 0.0);
                f2QuerySpace.add(query);
            }
        }

        // The order of these six window and lookback combinations is the index used in predictions
        // and predictorScores.
        predictors = new Predictor[6];
        predictors[0] = new Predictor(3,10);
        predictors[1] = new Predictor(4,10);
        predictors[2] = new Predictor(5,10);
        predictors[3] = new Predictor(3,25);
        predictors[4] = new Predictor(4,25);
        predictors[5] = new Predictor(5,25);

        predictions = new HashMap<Query, Map<Integer,Integer[]>>();
        predictorScores = new HashMap<Query, Double[]>();
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    /**
     * Adds each report's position to the running scores, then rescans for the highest sum, so a
     * tie keeps whichever query is iterated first. Every score is at least 0 and so beats the -100
     * start, leaving bestF2Query null only when there are no manufacturer-component queries.
     */
    public void updateScore(QueryReport queryReport)
    {
        for (Query f2Query : f2QuerySpace)
        {
            double prevScore = f2Scores.get(f2Query);
            // Negative positions add nothing to the score.
            if (queryReport.getPosition(f2Query, advertiserId) >= 0)
                f2Scores.put(f2Query, prevScore + queryReport.getPosition(f2Query, advertiserId));
        }

        double bestScore = -100.0;
        bestF2Query = null;

        for (Query f2Query : f2QuerySpace)
        {
            if (f2Scores.get(f2Query) > bestScore) {
                bestF2Query = f2Query;
                bestScore = f2Scores.get(f2Query);
            }
        }

        for (Query query: querySpace)
        {
            Ad ad = queryReport.getAd(query, advertiserId);
            if (ad != null) {
                String adString = ad.isGeneric()? "generic": (ad.getProduct().getManufacturer() + ":" + ad.getProduct().getComponent());

                Map<String, Integer> ads = mapAds.get(query);

                if (ads == null) {
                    ads = new HashMap<String, Integer>();
                    ads.put(adString, 1);
                }
                else {
                    int score = 0;
                    if (ads.containsKey(adString))
                        score = ads.get(adString);
                    ads.put(adString, score + 1);
                }
                mapAds.put(query, ads);
            }
        }
    }

    /**
     * Valid only after updateScore has set bestF2Query.
     */
    public String getManufacturerSpecialization() {
        return bestF2Query.getManufacturer();
    }

    public String getComponentSpecialization()   {
        return bestF2Query.getComponent();
    }

    /**
     * Returns the ad key seen most often for the query, or "generic" when none was recorded; among
     * equal counts the first in HashMap iteration order wins.
     */
    public String getAd(Query query)
    {
        Map<String, Integer> ads = mapAds.get(query);
        String bestAd = "generic";
        int bestScore = -10000;

        if (ads != null && ads.keySet().size() > 0) {

            for (String ad : ads.keySet()) {
                if (ads.get(ad) > bestScore) {
                    bestAd = ad;
                    bestScore = ads.get(ad);
                }
            }

            return bestAd;
        }
        else
            return bestAd;
    }

    public int getDistributionCapacity() {
        return distributionCapacity;
    }

    public void setDistributionCapacity(int budgetConstraint) {
        this.distributionCapacity = budgetConstraint;
    }

    /**
     * date must lie from 0 to 59. A targeted value of -1 records an unknown day that neither
     * counter sees; any other value adds to totalHigh and, when the targeted share exceeds 0.85
     * (for example 900 of 1000), to alwaysHigh.
     */
    public void setImpressionsTargetedForDay(int date, Query query,
                                             int targetedImpressions, int impressions) {
        Integer[] impressionsTargeted = targetedImpressionsMap.get(query);
        Integer[] totalImpressions = totalImpressionsMap.get(query);

        impressionsTargeted[date] = targetedImpressions;
        totalImpressions[date] = impressions;

        if (targetedImpressions != -1) {
            if (targetedImpressions / (double) impressions > 0.85)
                alwaysHigh++;
            totalHigh++;
        }
    }

    /**
     * Runs every predictor and stores their forecasts for this day so updateScores can grade them
     * later, then returns the forecast of the predictor with the lowest summed error.
     */
    public int getPredictedImpressionsForDay(int day, Query query, int expectedImpressions) {

        Integer preds[] = new Integer[predictors.length];
        for (int i = 0; i < predictors.length;i++)
        {
            preds[i] = getTargetedImpressionsForDay(day, query, expectedImpressions, predictors[i].window, predictors[i].lookback);
        }

        if (predictions.keySet().size() == 0 || !predictions.keySet().contains(query)) {
            Map<Integer, Integer[]> entry = new HashMap<Integer, Integer[]>();
            entry.put(day, preds);
            predictions.put(query, entry);
        } else {
            Map<Integer, Integer[]> entry = predictions.get(query);
            entry.put(day, preds);
        }

        int bestPredictionIndex = -1;
        // Until this query has been scored, the first predictor is used.
        if (!predictorScores.containsKey(query)) {
            bestPredictionIndex = 0;
        } else {
            Double bestPredictionScore = 1E25;
            Double[] predScores = predictorScores.get(query);
            // Strict less-than means the lower index wins a tie.
            for (int i = 0; i < predScores.length; i++) {
                if (predScores[i] < bestPredictionScore) {
                    bestPredictionIndex = i;
                    bestPredictionScore = predScores[i];
                }
            }
        }

        // an advertiser that nearly always targets most impressions is treated as unbounded
        if (alwaysHigh/totalHigh >= 0.85)
        {
            return 999999999;
        }
        return preds[bestPredictionIndex];

    }


    /**
     * Call once the true targeted impressions for the day are known; it adds the absolute gap to
     * each predictor's score, so forecasts of 100 and 140 against 120 each add 20. Nothing changes
     * if no forecast was stored for that query and day.
     */
    public void updateScores(int day, Query query, Integer truePrediction) {

        Map<Integer, Integer[]> entry = predictions.get(query);
        if (entry == null)
            return;
        Integer[] preds = entry.get(day);
        if (preds == null)
            return;
        Double[] predScores = predictorScores.get(query);

        if (predScores == null) {
            predScores = new Double[preds.length];
            for (int i = 0; i < predScores.length; i++)
                predScores[i] = 0.0;
        }

        for (int i = 0; i < predScores.length; i++) {
            predScores[i] += Math.abs(preds[i] - truePrediction);
        }

        predictorScores.put(query, predScores);
    }



    // finds the past window that best matches the most recent days and returns the targeted impressions that followed it
    private int getTargetedImpressionsForDay(int day, Query query,
                                             int expectedImpressions, int WINDOW, int LOOKBACK) {
        try
        {
            Integer[] impressionsTargeted = targetedImpressionsMap.get(query);
            Integer[] totalImpressions = totalImpressionsMap.get(query);

            boolean _PRINT = false;

            // Days 2 and 3 return the value recorded two days earlier; a smaller day gives a
            // negative index and reaches the outer catch.
            if (day < 4)
                return impressionsTargeted[day-2];

            // Shrinks the window so one earlier candidate still fits: for day 5 and window 3 it
            // becomes 2.
            WINDOW = day < 4+WINDOW?  day-3: WINDOW;

            int[] currTargetdImpressions = new int[WINDOW];
            int[] currImpressions = new int[WINDOW];

            if (advertiserId.equals("adv4") && query.toString().equals("(Query (lioneer,tv))") && _PRINT) {
                System.out.println("currTargetedImpressions (currImpressions) ");
                System.out.print("     ");
            }

            // The current window is the WINDOW days ending at day-2, the latest day with data; for
            // day 10 and window 3 that is days 6 to 8.
            for (int i = day-1-WINDOW; i <= day-2; i++)
            {
                try {
                    currTargetdImpressions[i - (day - 1 - WINDOW)] = impressionsTargeted[i];
                }
                catch (Exception ex)
                {
                    System.out.println(impressionsTargeted + " " + i + " " + WINDOW + " " + LOOKBACK);
                    // Rethrown so the outer catch returns -1.
                    throw ex;
                }
                currImpressions[i - (day - 1 - WINDOW)] = totalImpressions[i];

                if (advertiserId.equals("adv4") && query.toString().equals("(Query (lioneer,tv))") && _PRINT) {
                    System.out.print(currTargetdImpressions[i-(day-1-WINDOW)]+"("+ currImpressions[i-(day-1-WINDOW)] + "), ");
                }
            }

            if (advertiserId.equals("adv4") && query.toString().equals("(Query (lioneer,tv))") && _PRINT)
                System.out.println();

            double HI_VAL = 1e25;

            // One slot per possible start; only starts from startIndexPosn onward are filled and
            // read.
            double[] matchValues = new double[day-2-WINDOW];

            // Candidate starts run from day-3-LOOKBACK (at least 0) to day-3-WINDOW, so each
            // candidate's follow-up day, two after its end, is at most day-2: with day 10, window
            // 3 and lookback 10, starts run 0 to 4 and follow-up days 4 to 8.
            int startIndexPosn = day-3-LOOKBACK < 0? 0: day-3-LOOKBACK;
            for (int startIndex = startIndexPosn; startIndex <= day-3-WINDOW; startIndex++)
            {
                int endIndex = startIndex+WINDOW-1;
                //compare with testing window

                if (impressionsTargeted[endIndex+2] == -1 || totalImpressions[endIndex+2] == -1)
                {
                    matchValues[startIndex] = HI_VAL;
                    continue;
                }

                if (advertiserId.equals("adv4") && query.toString().equals("(Query (lioneer,tv))") && _PRINT) {
                    System.out.println("startIndex = " + startIndex + ", endIndex = " + endIndex);
                    System.out.print("     ");
                }

                double totalWeight = 0;
                //diff this days current impressions with this current set readily promised impressions
                matchValues[startIndex] = Math.abs(totalImpressions[endIndex+2] - expectedImpressions)*(endIndex-startIndex+2);
                for (int index = startIndex; index <= endIndex; index++)
                {
                    if (advertiserId.equals("adv4") && query.toString().equals("(Query (lioneer,tv))") && _PRINT)
                        System.out.print("day = " + index + "  " +impressionsTargeted[index]+"("+ totalImpressions[index] + "), ");

                    if (currTargetdImpressions[index-startIndex] != -1 && impressionsTargeted[index] != -1) {
                        // Later days in the window weigh more: weights run from 1 to WINDOW.
                        double weight = (index - startIndex + 1) * 1;
                        matchValues[startIndex] += Math.abs(currTargetdImpressions[index - startIndex] - impressionsTargeted[index]) * (weight);
                        totalWeight += weight;
                    }
                    if (currImpressions[index-startIndex] != -1 && totalImpressions[index] != -1) {
                        double weight = (index - startIndex + 1) * 1;
                        matchValues[startIndex] += Math.abs(currImpressions[index - startIndex] - totalImpressions[index]) * (weight);
                        totalWeight += weight;
                    }
                }

                // If no day could be compared, totalWeight is 0 and the result is Infinity or NaN,
                // so this candidate never wins below.
                matchValues[startIndex] /= totalWeight;
                if (advertiserId.equals("adv4") && query.toString().equals("(Query (lioneer,tv))") && _PRINT)
                    System.out.println("matchValues[startIndex] = " + matchValues[startIndex]);
            }

            double min = HI_VAL;
            int bestIndex = -1;

            // Ties keep the earliest start.
            for (int startIndex = startIndexPosn; startIndex <= day-3-WINDOW; startIndex++)
            {
                if (matchValues[startIndex] < min) {
                    min = matchValues[startIndex];
                    bestIndex = startIndex;
                }
            }

            // No window with a known follow-up day leaves the prediction unknown.
            if (bestIndex == -1)
                return -1;
            // bestIndex+WINDOW+1 is the candidate's end plus two, standing to it as day stands to
            // the current window's end.
            return(impressionsTargeted[bestIndex + WINDOW + 1]);
        }
        catch (Exception ex) {
            // Any failure, such as a null slot or an index out of range, yields -1.
            ex.printStackTrace();
            return -1;
        }
    }

    /**
     * Matches ids ignoring case and stops at the first hit.
     */
    public static boolean contains(String advertiserId, List<OtherAdvertiserInfo> otherAdvertiserInfos)
    {
        for (int i = 0; i < otherAdvertiserInfos.size();i++)
        {
            if (otherAdvertiserInfos.get(i).getAdvertiserId().equalsIgnoreCase(advertiserId))
                return true;
        }

        return false;
    }

    /**
     * Returns the first info whose id matches ignoring case, or null when none does.
     */
    public static OtherAdvertiserInfo getOtherAdvertiserInfo(String advertiserId, List<OtherAdvertiserInfo> otherAdvertiserInfos)
    {
        for (int i = 0; i < otherAdvertiserInfos.size();i++)
        {
            if (otherAdvertiserInfos.get(i).getAdvertiserId().equalsIgnoreCase(advertiserId))
                return otherAdvertiserInfos.get(i);
        }

        return null;

    }

    /**
     * The TreeSet sorts the ids and drops exact duplicates, keeping their case.
     */
    public static Set<String> getAllOtherAdvertiserIds(List<OtherAdvertiserInfo> otherAdvertiserInfos)
    {
        Set<String> otherAdvertiserIds = new TreeSet<String>();

        for (int i = 0; i < otherAdvertiserInfos.size();i++)
        {
            otherAdvertiserIds.add(otherAdvertiserInfos.get(i).getAdvertiserId());
        }

        return otherAdvertiserIds;
    }

}
