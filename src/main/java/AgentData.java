/*
 * Keeps an advertiser agent's running record of a game and derives per-query daily statistics from
 * it. Every incoming message goes through messageReceived, which first hands it to the
 * PredictionStuffU helper, then stores reports and setup objects, builds the query list when the
 * catalog arrives, and on each daily status runs startDayUpdate to fill the per-day, per-query
 * arrays for the day just reported. recordBidsSent then books the bundle chosen for the day
 * through endDayUpdate. Capacity penalties come from the getConstraint overloads and
 * getAvgConstraint. initialize, run on day 0, precomputes the penalty tables and a
 * bid-versus-position fit read from a log file.
 */
import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.PublisherInfo;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;
import edu.umich.eecs.tac.props.RetailCatalog;
import edu.umich.eecs.tac.props.SalesReport;
import edu.umich.eecs.tac.props.SlotInfo;

import java.io.File;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Scanner;
import java.util.Set;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.aw.Message;
import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;

public class AgentData {

    final static int columnWidth = 7;

    final static int numDays = 60;
    final static int numQueries = 16;

    /**
     * Decay base for the powers table; the "lambda" agent parameter replaces it in initialize
     * before the table is built.
     */
    double lambda = .996;

    /**
     * maxTotal and maxDaily bound the adjustedConversions table: rows are starting sales counts,
     * columns are sales added within one day.
     */
    int maxDaily = 800;
    int maxTotal = 1500;
    int minCapacity = 300;

    /**
     * Holds lambda^k for k sales beyond capacity, 1200 entries with the defaults, so the
     * fractional getConstraint works up to capacity plus 1199 conversions.
     */
    double[] powers = new double[maxTotal-minCapacity];
    double[][] adjustedConversions = new double[maxTotal][maxDaily];

    StartInfo startInfo;
    SlotInfo slotInfo;
    RetailCatalog retailCatalog;
    AdvertiserInfo advertiserInfo;
    PublisherInfo publisherInfo;

    ArrayList<SalesReport> salesReports = new ArrayList<SalesReport>();

    ArrayList<QueryReport> queryReports = new ArrayList<QueryReport>();

    protected Set<Query> querySpace =  new LinkedHashSet<Query>();
    Query[] indexedQueries;

    ArrayList<BidBundle> bidsSent = new ArrayList<BidBundle>();

    HashMap<String, String> agentParameters = new HashMap<String, String>();

    int capacity;
    double discount;
    int window;
    double squash;

    String componentSpecialty;
    String manufacturerSpecialty;



    /**
     * Per-day arrays are indexed by day and by query position in indexedQueries. They have two
     * spare days because endDayUpdate writes at date+1 and startDayUpdate writes salesLast4Days at
     * d+1.
     */
    int[][] clicks = new int[numDays+2][numQueries];
    double[][] positions = new double[numDays+2][numQueries];
    double[][] bids = new double[numDays+2][numQueries];
    double[][] spendingLimits = new double[numDays+2][numQueries];
    int[][] impressions = new int[numDays+2][numQueries];
    int[][] conversions = new int[numDays+2][numQueries];
    double[][] costPerClick = new double[numDays+2][numQueries];
    double[][] conversionsPerClick = new double[numDays+2][numQueries];
    double[][] revenuePerClick = new double[numDays+2][numQueries];
    double[][] profitPerClick = new double[numDays+2][numQueries];
    double[][] profitPerConversion = new double[numDays+2][numQueries];
    int[] salesLast4Days = new int[numDays+2];
    double[] avgCostPerClick = new double[numDays+2];
    double[] avgRevenuePerClick = new double[numDays+2];
    double[] startConstraint = new double[numDays+2];
    double[] endConstraint = new double[numDays+2];
    double[] avgConstraint = new double[numDays+2];

    int[] totalClicks = new int[numDays+2];

    Ad[][] ads = new Ad[numDays+2][numQueries];

    int[] totalSales = new int[numDays+2];

    /**
     * Stays -1 until the first SimulationStatus arrives.
     */
    int date = -1;
    int todaysProjectedConversions = 0;
    int lastProjectedConversions = 0;
    int nextProjectedConversions = 0;

    /**
     * Fitted [day][focus] slope and intercept of bid against position, or null when the log is
     * missing or any fit fails the checks in getInitialBidInfo.
     */
    Point[][] initialBidInfo = new Point[2][3];

    PrintStream textLog;

    public PredictionStuffU doran = new PredictionStuffU();
    /**
     * The helper gets every message before this object updates its own state, with empty sender
     * and receiver strings.
     */
    public void messageReceived(Transportable content) {
        doran.messageReceived(new Message("", "", content));
        if (content instanceof QueryReport){
            queryReports.add((QueryReport)content);
        } else if (content instanceof SalesReport){
            salesReports.add((SalesReport)content);
        } else if (content instanceof SimulationStatus){
            // A status both advances the date and triggers the daily recomputation, so reports for
            // the day must already be in the lists.
            date = ((SimulationStatus)content).getCurrentDate();
            startDayUpdate();
        } else if(content instanceof PublisherInfo) {
            publisherInfo = (PublisherInfo)content;
        } else if(content instanceof SlotInfo) {
            slotInfo = (SlotInfo)content;
        } else if(content instanceof RetailCatalog) {
            retailCatalog = (RetailCatalog)content;
            initQuerySpace();
        } else if(content instanceof AdvertiserInfo) {
            advertiserInfo = (AdvertiserInfo)content;
        } else if(content instanceof StartInfo) {
            startInfo = (StartInfo)content;
        }
    }

    public void recordBidsSent(BidBundle bids){
        doran.recordBidsSent(bids);
        bidsSent.add(bids);
        endDayUpdate();
    }



    private void initialize(){
        if(agentParameters.containsKey("lambda"))
            lambda = Double.parseDouble(agentParameters.get("lambda"));
        doran.data = this;
        // Needs advertiserInfo to have arrived before the day-0 status; the powers table must be
        // filled before getAdjustedConversions, which reads it through getConstraint(double).
        capacity = advertiserInfo.getDistributionCapacity();
        window = advertiserInfo.getDistributionWindow();
        discount = advertiserInfo.getDistributionCapacityDiscounter();
        componentSpecialty = advertiserInfo.getComponentSpecialty();
        manufacturerSpecialty = advertiserInfo.getManufacturerSpecialty();

        for(int i=0; i<powers.length; i++){
            powers[i] = Math.pow(lambda, i);
        }

        getAdjustedConversions();
        getInitialBidInfo();

    }

    /**
     * Row i, column j holds the effective weight of j more sales starting from i. Each added sale
     * is weighted by the interpolated penalty at the running effective total i+sum rather than at
     * i+j. Filling stops once i+j reaches maxTotal, so later cells stay 0.
     */
    private void getAdjustedConversions(){
        for(int i=0; i<maxTotal; i++){
            adjustedConversions[i][0] = 0.0;
            double sum = 0.0;
            for(int j=1; j<maxDaily && (i+j < maxTotal); j++){
                // i+sum is a double, so this calls the interpolating overload, not the integer
                // one.
                sum += getConstraint(i+sum);
                adjustedConversions[i][j] = sum;
            }
        }
    }

    // Linearly interpolates between the lambda powers for a fractional conversion count
    double getConstraint(double conversions) {
		// Example with capacity 300: 302.25 gives floor 302, p 0.25, index 2, so 0.25·lambda^3 +
		// 0.75·lambda^2. At or below capacity the result is 1.0.
		double id = 1.0;
		if (conversions - capacity > 0) {
            int floor = (int)Math.floor(conversions);
            double p = conversions - floor;
            floor -= capacity;
			id = p*powers[floor+1] + (1-p)*powers[floor];
		}
		return id;
	}

    private void startDayUpdate(){

        // Setup runs only on day 0. Before day 2 there is no completed day to report, so nothing
        // else happens.
        if(date == 0){
            initialize();

        }
        if(date <= 1)
            return;

        // d is the day the reports describe, one behind the current date; reports are taken from
        // position date in each list.
        int d = date - 1;

        QueryReport qr = queryReports.get(date);
        SalesReport sr = salesReports.get(date);
        double costSum = 0.0;
        double revenueSum = 0.0;
        int clickSum = 0;
        for(int i=0; i<indexedQueries.length; i++){
            Query query = indexedQueries[i];
            int qindex = qr.indexForEntry(query);
            int sindex = sr.indexForEntry(query);


            double revenue = 0.0;
            // Queries absent from the sales report keep zero conversions and no revenue.
            if(sindex != -1){
                conversions[d][i] = sr.getConversions(sindex);
                revenue = sr.getRevenue(sindex);
            }
            totalSales[d] += conversions[d][i];



            // Sums totalSales for days d down to d-window+2, skipping day 0. With window 5 and d
            // 10 that covers days 10, 9, 8 and 7. The sum is stored for the next day, and it is
            // recomputed identically for every query in this loop.
            int sum = 0;
            for(int k=d; k>0 && k>d-window+1; k--){
                sum += totalSales[k];
            }
            salesLast4Days[d+1] = sum;


            // Penalty at the start of day d, at its end after today's sales, and averaged over the
            // sales made in between.
            startConstraint[d] = getConstraint(salesLast4Days[d]);
            endConstraint[d] = getConstraint(salesLast4Days[d] + totalSales[d]);
            avgConstraint[d] = getAvgConstraint(salesLast4Days[d],salesLast4Days[d] + totalSales[d]);

            if(qindex != -1){
                positions[d][i] = qr.getPosition(qindex);
                clicks[d][i] = qr.getClicks(qindex);
                impressions[d][i] = qr.getImpressions(qindex);
                costPerClick[d][i] = qr.getCPC(qindex);
                // The casts make these floating-point divisions, so zero clicks give NaN or
                // Infinity instead of an exception.
                conversionsPerClick[d][i] = (double)conversions[d][i] / clicks[d][i];
                revenuePerClick[d][i] = revenue / clicks[d][i];
                profitPerClick[d][i] = revenuePerClick[d][i] - costPerClick[d][i];
                // Fewer than two conversions record zero profit per conversion.
                if(conversions[d][i] < 2)
                    profitPerConversion[d][i] = 0.0;
                else
                    profitPerConversion[d][i] = (revenue - costPerClick[d][i] * clicks[d][i]) / conversions[d][i];

                if(clicks[d][i] > 0){
                    costSum += clicks[d][i] * costPerClick[d][i];
                    revenueSum += clicks[d][i] * revenuePerClick[d][i];
                    clickSum += clicks[d][i];
                }
            }else{
                // NaN marks a query with no report entry and prints as such in the log table;
                // clicks are set to zero, so this branch adds nothing to the sums.
                positions[d][i] = Double.NaN;
                clicks[d][i] = 0;
                impressions[d][i] = 0;
                costPerClick[d][i] = Double.NaN;
                conversionsPerClick[d][i] = Double.NaN;
                revenuePerClick[d][i] = Double.NaN;
                profitPerClick[d][i] = Double.NaN;
                profitPerConversion[d][i] = Double.NaN;

                if(clicks[d][i] > 0){
                    costSum += clicks[d][i] * costPerClick[d][i];
                    revenueSum += clicks[d][i] * revenuePerClick[d][i];
                    clickSum += clicks[d][i];
                }
            }

        }

        totalClicks[d] = clickSum;
        // Click-weighted averages over all queries; a day with no clicks yields 0.0/0, which is
        // NaN.
        avgCostPerClick[d] = costSum / clickSum;
        avgRevenuePerClick[d] = revenueSum / clickSum;

        printLog();
    }

    private void endDayUpdate(){
        // Uses the bundle just appended by recordBidsSent.
        BidBundle bb = bidsSent.get(bidsSent.size()-1);
        for(int i=0; i<indexedQueries.length; i++){
            Query query = indexedQueries[i];
            double bid = bb.getBid(query);
            // A missing bid falls back to the bid already stored for today, or 0 on day 0.
            if(Double.isNaN(bid)){
                if(date > 0)
                    bid = bids[date][i];
                else
                    bid = 0;
            }

            // Bids, ads and limits are filed under the following day.
            bids[date+1][i] = bid;
            ads[date+1][i] = bb.getAd(query);
            spendingLimits[date+1][i] = bb.getDailyLimit(query);
        }

        // From day 3 the projections shift one day along; before that today's projection is fixed
        // at 100.
        if(date >= 3){
            lastProjectedConversions = todaysProjectedConversions;
            todaysProjectedConversions = nextProjectedConversions;
        }else{
            todaysProjectedConversions = 100;
        }

    }



    private void initQuerySpace() {

		// Builds queries in a fixed order: the empty query, then manufacturer-only, component-only
		// and both. The LinkedHashSet drops duplicates and keeps that order. Three manufacturers
		// and three components give 1+3+3+9 = 16 queries, the width of the per-day arrays.
		if (retailCatalog.size() >0) {
		//add null product
		querySpace.add(new Query(null, null));
		}
		for(Product product: retailCatalog) {
			querySpace.add(new Query(product.getManufacturer(), null));
		}
		for(Product product: retailCatalog) {
			querySpace.add(new Query(null, product.getComponent()));
		}
		for(Product product: retailCatalog) {
			querySpace.add(new Query(product.getManufacturer(), product.getComponent()));
		}

        // The array fixes each query's column index in every per-day table.
        indexedQueries = new Query[querySpace.size()];
        int i = 0;
        for(Query query: querySpace){
            indexedQueries[i++] = query;
        }
	}

    /**
     * Integer overload: discount raised to the sales over capacity. Example: capacity 300, 302
     * sales, discount 0.9 gives 0.81.
     */
    double getConstraint(int sales) {
		double id = 1.0;
		if (sales - capacity > 0) {
			id = Math.pow(discount, (sales - capacity));
		}
		return id;
	}

    /**
     * Averages the per-sale penalty over sales start+1 to end. Example: capacity 300, discount
     * 0.9, start 298, end 302: sum starts at 2, sales 301 and 302 add 1 and 0.9, giving 3.9/4 =
     * 0.975.
     */
    double getAvgConstraint(int start, int end){
        if(end <= capacity)
            return 1.0;

        if(start == end)
            return getConstraint(start);

        double id;
        double sum;
        int begin;
        if(start <= capacity){
            id = 1.0;
            sum = capacity-start;
            begin = capacity+1;
        }else{
            id = getConstraint(start);
            sum = 0.0;
            begin = start+1;
        }
        for(int i=begin; i<= end; i++){
            sum += id;
            id = id * discount;

        }
        return sum / (end - start);
    }

    void printLog(){

        // Prints the day just recomputed, d = date-1, matching startDayUpdate.
        int d = date-1;

        DecimalFormat df = new DecimalFormat("#0.000");
        DecimalFormat df2 = new DecimalFormat("#0.00");

        StringBuffer table = new StringBuffer();
        table.append(pad("Query",15));
        table.append(pad("pos"));
        table.append(pad("bid"));
        table.append(pad("SL"));
        table.append(pad("ad"));
        table.append(pad("cstPC"));
        table.append(pad("imps"));
        table.append(pad("clks"));
        table.append(pad("cnvs"));
        table.append(pad("cnvPC"));
        table.append(pad("revPC"));
        table.append(pad("proPCl"));
        table.append(pad("proPCo"));
        for(int i=0; i<indexedQueries.length; i++){
            table.append("\n");
            table.append(pad(indexedQueries[i].getManufacturer() + "," + indexedQueries[i].getComponent(),15));
            table.append(pad((df.format(positions[d][i]))));
            table.append(pad((df.format(bids[d][i]))));
            table.append(pad(df2.format(spendingLimits[d][i])));
            table.append(pad(formatAd(ads[d][i])));
            table.append(pad((df.format(costPerClick[d][i]))));
            table.append(pad(impressions[d][i]));
            table.append(pad(clicks[d][i]));
            table.append(pad(conversions[d][i]));
            table.append(pad(df.format(conversionsPerClick[d][i])));
            table.append(pad(df.format(revenuePerClick[d][i])));
            table.append(pad(df.format(profitPerClick[d][i])));
            table.append(pad(df.format(profitPerConversion[d][i])));
        }

        table.append("\n\nCapacity: " + capacity);
        table.append("  last4: " + salesLast4Days[d]);
        table.append("  starting I_d: " + df.format(startConstraint[d]));
        table.append("  sales: " + totalSales[d]);
        table.append("  exp sales: " + lastProjectedConversions);
        table.append("  final I_d: " + df.format(endConstraint[d]));
        if(textLog != null)
            textLog.println(table);
    }
    private String pad(int i){
        return pad(String.valueOf(i));
    }

    private String pad(String s){
        // Appending fifteen spaces lets short strings pad out, while longer ones are cut to the
        // column width.
        s += "               ";
        return s.substring(0,columnWidth);
    }

    private String pad(String s, int len){
        s += "               ";
        return s.substring(0,len);
    }

    private String formatAd(Ad ad){
        // Shows "gen" for generic or missing ads; a targeted ad shows the first two letters of its
        // manufacturer and component.
        if(ad == null || ad.isGeneric())
            return "gen";

        Product p = ad.getProduct();
        return (p.getManufacturer().substring(0,2) + ":" + p.getComponent().substring(0,2));
    }

    void setTextLog(PrintStream ps){
        textLog = ps;
    }

    void getInitialBidInfo(){
        // Each record is day (0 or 1), focus (0 to 2), bid and position, and it is filed under its
        // day and focus. Any read or index error drops the whole table to null.
        try(Scanner sc1 = new Scanner(new File("./initCumulativeInfo.log"))){

            ArrayList[][] data = new ArrayList[2][3];
            data[0][0] = new ArrayList();
            data[0][1] = new ArrayList();
            data[0][2] = new ArrayList();
            data[1][0] = new ArrayList();
            data[1][1] = new ArrayList();
            data[1][2] = new ArrayList();


            while(sc1.hasNext()){
                int day = sc1.nextInt();
                int focus = sc1.nextInt();
                double bid = sc1.nextDouble();
                double position = sc1.nextDouble();

                data[day][focus].add(new Point(position,bid));
            }

            boolean ok = true;
            for(int day=0; day<2; day++){
                for(int f=0; f<3; f++){
                    initialBidInfo[day][f] = leastSquares2(data[day][f]);
                    // A cell fails when the slope is not clearly negative or the intercept exceeds
                    // 3.0, and one failing cell rejects the whole table.
                    if(initialBidInfo[day][f].x > -0.00001 || initialBidInfo[day][f].y > 3.0)
                        ok = false;
                }
            }

            if(!ok)
                initialBidInfo = null;


        }catch(Exception e){
            e.printStackTrace();
            initialBidInfo = null;
        }



    }

    /**
     * Ordinary least squares fit of y = m·x + b, returned as (m, b). Example: (1,2), (2,1.5),
     * (3,1) give den 2, m -0.5, b 2.5.
     */
    private Point leastSquares2(ArrayList data){
        double sumx = 0;
        double sumxx = 0;
        double sumy = 0;
        double sumxy = 0;

        for(int i=0; i<data.size(); i++){
            Point p = (Point)data.get(i);
            sumx += p.x;
            sumy += p.y;
            sumxx += p.x*p.x;
            sumxy += p.x*p.y;
        }

        int n = data.size();
        double den = (sumxx - sumx * sumx /n);
        double m = (sumxy - sumx*sumy/n) / den;
        double b = (sumy - m*sumx) / n;

        return new Point(m,b);
    }



}
