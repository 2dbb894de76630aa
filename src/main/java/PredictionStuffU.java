/*
 * Follows one ad-auction game day by day and builds estimates about the other advertisers and the
 * user population. messageReceived routes each server message to a handler, and the handler stores
 * it. handleRetailCatalog builds the ordered query space and the starting reserve values.
 * handleQueryReport creates the per-product user filters and, from the first report with a
 * positive date, the records and bid particles for the other advertisers. On each day from 2 to
 * 59, handleSimulationStatus runs doUserPopulationStuff and then computeAllInfo, which combines
 * the estimates into one BidInfo per query for getTodaysBidInfo and getTrueBidInfo. Many steps
 * read bidsSent at index date-2 and switch behaviour on string flags in data.agentParameters.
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

import filters.AdvertiserActions;
import filters.AdvertiserBids;
import filters.AdvertiserParticleFilter;
import filters.AdvertiserParticleFilter10;
import filters.AdvertiserParticleFilterJoint;
import filters.BidInfo;
import filters.GammaParticleFilter;
import filters.Helper;
import filters.OtherAdvertiserInfo;
import filters.UserParticle;
import filters.UserParticleFilter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.Set;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.aw.Agent;
import se.sics.tasim.aw.Message;
import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;

public class PredictionStuffU
        extends Agent implements LogAgentInterface
{

    /**
     * getPositions writes this as [other advertiser, in report order][date][query index], so the
     * 60 day slots and 16 query slots limit the dates and query counts it can hold.
     */
    double[][][] averagePositions = new double[7][60][16];
    Random random = new Random(0);

    /**
     * Chooses how handleQueryReport sets up the other advertisers: true takes the ids adv1 to adv8
     * minus this agent's own id, false takes the ids seen in the first usable report and then pads
     * them with default ids.
     */
    boolean REAL_GAME_MODE = true;

    /**
     * Ignores the name it is given.
     */
    public void setName(String name) {

    }

    private StartInfo startInfo;
    protected SlotInfo slotInfo;
    protected RetailCatalog retailCatalog;
    protected AdvertiserInfo advertiserInfo;
    protected PublisherInfo publisherInfo;
    protected List<SalesReport> salesReports;
    protected List<QueryReport> queryReports;
    protected Set<Query> querySpace;
    protected List<OtherAdvertiserInfo> otherAdvertiserInfos;

    /**
     * Keyed by query.toString(). Built once in handleQueryReport and read together with
     * mapAdvertiserBidBeliefs under the same key in printBids and computeAllInfo.
     */
    Map<String, List<AdvertiserBids>> mapAdvertiserBidParticles = null;

    /**
     * Keyed "manufacturer:component" and filled only for queries with focus 2 on the first query
     * report. computeUserPopulation and computeAllInfo look entries up under that same key.
     */
    Map<String, UserParticleFilter> mapUserPF = null;
    Map<String, Double[]> mapAdvertiserBidBeliefs = null;

    static Random r = new Random();

    Map<String, Map<String, Double>> impressPerQueryPerPop = null;

    /**
     * date holds the current day from the latest SimulationStatus and stays -1 until the first one
     * arrives. The day-gated steps in handleQueryReport and handleSimulationStatus test it.
     */
    int simId = -1;
    int date = -1;
    /**
     * When true, doBidding still records each bundle but does not send it to the publisher.
     */
    boolean readingFromLog = false;
    protected ArrayList<BidBundle> bidsSent;
    boolean _PRINT = false;

    /**
     * Replaced by an array sized to the game length when StartInfo arrives.
     */
    private int[] noOfGoodsSold = new int[60];
    public double squashingParameter;

    /**
     * Total conversions over all queries in the latest sales report, recomputed from zero on each
     * report.
     */
    private int goodsSold = 0;

    Set<String> advertiserIds = null;
    Set<String> otherAdvertiserIds = null;

    Set<String> components = null;
    Set<String> manufacturers = null;

    private SalesReport currSalesReport = null;
    private QueryReport currQueryReport = null;

    static PrintWriter pw = null;

    static final boolean GENERATE_FILES = false;
    Map<String, PrintWriter> mapPwQueries = new HashMap<String, PrintWriter>();
    Map<String, PrintWriter> mapPredImprssQueries = new HashMap<String, PrintWriter>();
    Map<String, PrintWriter> mapTrueImprssQueries = new HashMap<String, PrintWriter>();

    /**
     * Query string, then advertiser id, then targeted impressions. computeAllInfo reads it when
     * the useTrackedTI flag is off.
     */
    Map<String, Map<String, Integer>> targetedImpressionsMap = new HashMap<String, Map<String, Integer>>();

    /**
     * Per-query estimates produced by computeAllInfo. When useTrueValues is "now", trueBidInfo is
     * built separately from the per-advertiser bid files.
     */
    HashMap<Query, BidInfo> todaysBidInfo;
    HashMap<Query, BidInfo> trueBidInfo;
    /**
     * When data is null, every flag test below fails and the default branch runs.
     */
    public AgentData data = null;


    /**
     * querySpace is a LinkedHashSet, so iteration follows insertion order. That keeps each qIndex,
     * the position of a query in that iteration and the index used by averagePositions and
     * avgPositions, stable from day to day.
     */
    public PredictionStuffU() {
        readingFromLog = false;
        this.salesReports = new ArrayList<SalesReport>();
        this.queryReports = new ArrayList<QueryReport>();
        this.querySpace = new LinkedHashSet<Query>();
        this.bidsSent = new ArrayList();
    }

    public void setLogReading() {
        readingFromLog = true;
    }

    /**
     * Message types other than the eight listed fall through and are ignored.
     */
    public void messageReceived(Message message) {
        Transportable content = message.getContent();
        if (content instanceof QueryReport) {
            handleQueryReport((QueryReport) content);
        } else if (content instanceof SalesReport) {
            handleSalesReport((SalesReport) content);
        } else if (content instanceof SimulationStatus) {
            handleSimulationStatus((SimulationStatus) content);
        } else if (content instanceof PublisherInfo) {
            handlePublisherInfo((PublisherInfo) content);
        } else if (content instanceof SlotInfo) {
            handleSlotInfo((SlotInfo) content);
        } else if (content instanceof RetailCatalog) {
            handleRetailCatalog((RetailCatalog) content);
        } else if (content instanceof AdvertiserInfo) {
            handleAdvertiserInfo((AdvertiserInfo) content);
        } else if (content instanceof StartInfo) {
            handleStartInfo((StartInfo) content);
        }
    }

    /**
     * List positions follow the order of calls. The daily estimators read the bundle at index
     * date-2, so one bundle has to be recorded for each day from the first day on.
     */
    public void recordBidsSent(BidBundle bids) {
        bidsSent.add(bids);
    }


    /**
     * Bids a random amount on every query. Queries with both a manufacturer and a component get a
     * product ad and the rest get a generic ad, and the daily and campaign limits are set to NaN.
     */
    public void doBidding() {
        BidBundle bidBundle = new BidBundle();
        String publisherAddress = advertiserInfo.getPublisherId();

        for (Query query : querySpace) {
            // Uniform over [0.1, 2.5): a random draw of 0.5 gives 0.5 * 2.4 + 0.1 = 1.3.
            double bid = Math.random() * 2.4 + 0.1;
            Ad ad;
            if (query.getManufacturer() != null &&
                    query.getComponent() != null) {
                ad = new Ad(new Product(query.getManufacturer(),
                        query.getComponent()));
            } else {
                ad = new Ad();
            }

            double spendLimit = Double.NaN;

            bidBundle.addQuery(query, bid, ad);
            bidBundle.setDailyLimit(query, spendLimit);
        }

        // construct the bid bundle to be sent to the server
        double campaignSpendLimit = Double.NaN;
        bidBundle.setCampaignDailySpendLimit(campaignSpendLimit);

        // The bundle is recorded before the send check, so bidsSent keeps its day indexing even
        // when messages come from a log.
        recordBidsSent(bidBundle);

        if (publisherAddress != null && !readingFromLog) {
            sendMessage(publisherAddress, bidBundle);
        }

    }

    // ------------------------------------------------------------------------
    // -- Handles a query report ------------------------------------
    // ------------------------------------------------------------------------
    protected void handleQueryReport(QueryReport queryReport) {
        // The report is stored before the try block, so the daily estimators still see it if the
        // setup below throws.
        currQueryReport = queryReport;
        queryReports.add(queryReport);
        try {

            if (mapUserPF == null) {
                mapUserPF = new HashMap<String, UserParticleFilter>();
                for (Query query : querySpace) {
                    if (Helper.getFocus(query) != 2) continue;
                    String s = query.getManufacturer() + ":" + query.getComponent();
                    mapUserPF.put(s, new UserParticleFilter());
                }
            }

            // The other-advertiser setup runs once per game, on the first report after day 0. It
            // needs advertiserInfo, manufacturers and components to be set already.
            if (date > 0 && otherAdvertiserInfos == null) {
                otherAdvertiserInfos = new ArrayList();

                if (REAL_GAME_MODE) {
                    //Real games
                    for (int i = 1; i <= 8; i++) {
                        // Skipping the own id leaves seven others when the own id is one of adv1
                        // to adv8. For example, adv3 gives adv1, adv2 and adv4 to adv8.
                        if (advertiserInfo.getAdvertiserId().equals("adv" + i)) continue;
                        OtherAdvertiserInfo newAdvertiserInfo =
                                new OtherAdvertiserInfo(querySpace, manufacturers, components,
                                        "adv" + i);
                        otherAdvertiserInfos.add(newAdvertiserInfo);
                        newAdvertiserInfo.updateScore(queryReport);

                    }
                } else {

                    // Collects every advertiser the report lists for any query, except this agent
                    // and ids already added, then scores each one against the report.
                    for (Query query : querySpace) {
                        Set<String> advertisers = queryReport.advertisers(query);

                        for (String advertiser : advertisers) {
                            if (advertiserInfo.getAdvertiserId().equals(advertiser)) continue;
                            if (OtherAdvertiserInfo.contains(advertiser, otherAdvertiserInfos)) {
                                continue;
                            }

                            OtherAdvertiserInfo newAdvertiserInfo =
                                    new OtherAdvertiserInfo(querySpace, manufacturers, components,
                                            advertiser);
                            otherAdvertiserInfos.add(newAdvertiserInfo);
                            newAdvertiserInfo.updateScore(queryReport);
                        }
                    }
                    // fill up to seven other advertisers with unseen default ids
                    int q = 7 - otherAdvertiserInfos.size();

                    // i keeps increasing while q falls only when an id is added. For example, with
                    // own id adv1 and adv2 and adv5 already seen, q starts at 5 and the loop adds
                    // adv3, adv4, adv6, adv7 and adv8.
                    for (int i = 1; q > 0; i++) {

                        String advertiser = "adv" + i;
                        if (advertiserInfo.getAdvertiserId().equals(advertiser)) continue;
                        if (OtherAdvertiserInfo.contains(advertiser, otherAdvertiserInfos)) {
                            continue;
                        }

                        q--;
                        OtherAdvertiserInfo newAdvertiserInfo =
                                new OtherAdvertiserInfo(querySpace, manufacturers, components,
                                        advertiser);
                        otherAdvertiserInfos.add(newAdvertiserInfo);
                        newAdvertiserInfo.updateScore(queryReport);

                    }
                }
                // advertiserIds also gets the own id, for the table printers. otherAdvertiserIds
                // is the set that the bid and position loops iterate, and its iteration order sets
                // the pos index used with the filter medians and agentIDs.
                advertiserIds = OtherAdvertiserInfo.getAllOtherAdvertiserIds(otherAdvertiserInfos);
                otherAdvertiserIds = OtherAdvertiserInfo.getAllOtherAdvertiserIds(otherAdvertiserInfos);
                advertiserIds.add(advertiserInfo.getAdvertiserId());
                if (mapAdvertiserBidParticles == null) {
                    try {
                        // The bid particles depend on squashingParameter, so PublisherInfo has to
                        // arrive before this point or the default 0.0 is used.
                        mapAdvertiserBidParticles = Helper.generateOtherAdvertiserBidParticles(querySpace, advertiserIds, squashingParameter);
                        mapAdvertiserBidBeliefs = Helper.generateInitialOtherAdvertiserBidsBelief(querySpace);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }



        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // ------------------------------------------------------------------------
    // -- Handles the sales report -----------------------------------------
    // ------------------------------------------------------------------------
    protected void handleSalesReport(SalesReport salesReport) {
        this.currSalesReport = salesReport;
        salesReports.add(salesReport);
        
        goodsSold = 0;
        for (Iterator<Query> it = querySpace.iterator(); it.hasNext();) {
            Query query = it.next();
            goodsSold += salesReport.getConversions(query);
        }

    }

    // ------------------------------------------------------------------------
    // -- Called once every day ----------------------------------------------------
    // ------------------------------------------------------------------------
    protected void handleSimulationStatus(SimulationStatus simulationStatus) {
        try {

            date = simulationStatus.getCurrentDate();



            // The lower bound keeps bidsSent.get(date - 2) at index 0 or above. The upper bound
            // keeps date inside the 60 day slots of averagePositions.
            if (date > 1 && date <= 59) {

                doUserPopulationStuff();

                // useTrueValues "true" makes both results read the per-advertiser bid files. "now"
                // estimates today's result and reads the true one separately. Any other value uses
                // the estimate for both.
                if (data != null && "true".equals(data.agentParameters.get("useTrueValues"))) {
                    todaysBidInfo = computeAllInfo(true);
                    trueBidInfo = todaysBidInfo;
                } else if (data != null && "now".equals(data.agentParameters.get("useTrueValues"))) {
                    todaysBidInfo = computeAllInfo(false);
                    trueBidInfo = computeAllInfo(true);
                } else {
                    todaysBidInfo = computeAllInfo(false);
                    trueBidInfo = todaysBidInfo;
                }

                if (date > 1)
                    printTargetedImpressions();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    protected void handlePublisherInfo(PublisherInfo publisherInfo) {
        this.publisherInfo = publisherInfo;
        // This exponent scales every squashed bid computed later and is passed into the bid
        // particle setup.
        squashingParameter = publisherInfo.getSquashingParameter();

    }

    protected void handleSlotInfo(SlotInfo slotInfo) {
        // The promoted slot count from this is used by updateGammas, updateReserves and
        // computeAllInfo.
        this.slotInfo = slotInfo;
    }

    /**
     * Fills the query space with one query having neither manufacturer nor component, each
     * manufacturer, each component and each product, and the set drops repeats. For example, 3
     * manufacturers and 3 components with all 9 products give 1 + 3 + 3 + 9 = 16 queries.
     */
    protected void handleRetailCatalog(RetailCatalog retailCatalog) {
        this.retailCatalog = retailCatalog;

        // initialize querySpace        
        if (retailCatalog.size() > 0) {
            querySpace.add(new Query(null, null));
        }

        manufacturers = retailCatalog.getManufacturers();
        components = retailCatalog.getComponents();

        for (Product product : retailCatalog) {
            // add product's manufacturer level query
            querySpace.add(new Query(product.getManufacturer(), null));

            // add product's component level query
            querySpace.add(new Query(null, product.getComponent()));

            // add product level query
            querySpace.add(new Query(product.getManufacturer(),
                    product.getComponent()));
        }

        for (Query q : querySpace) {
            // Nothing here reports other advertisers' targeted impressions, so an advertiser
            // not listed counts as 0 in the untracked branch of computeAllInfo.
            targetedImpressionsMap.put(q.toString(), new HashMap<String, Integer>());
            // Both reserve maps start at the same value for each focus level. updateReserves
            // replaces a value only with a larger one, so these are starting floors.
            int focus = Helper.getFocus(q);
            if (focus == 0) {
                reserves.put(q, 0.08);
                pReserves.put(q, 0.08);
            } else if (focus == 1) {
                reserves.put(q, 0.29);
                pReserves.put(q, 0.29);
            } else {
                reserves.put(q, 0.46);
                pReserves.put(q, 0.46);
            }
        }


    }

    protected void handleAdvertiserInfo(AdvertiserInfo advertiserInfo) {
        // Its id is how every loop below tells this agent apart from the others.
        this.advertiserInfo = advertiserInfo;
        
    }

    protected void handleStartInfo(StartInfo startInfo) {
        this.startInfo = startInfo;
        noOfGoodsSold = new int[startInfo.getNumberOfDays()];
        simId = startInfo.getSimulationID();
    }

    protected void simulationSetup() {
    }

    /**
     * Setting mapUserPF, otherAdvertiserInfos, mapAdvertiserBidParticles and agentNames to null
     * makes the next game's first query reports and first daily update rebuild them.
     */
    protected void simulationFinished() {
        // clear reports, the bids sent and the rest of this game's state
        salesReports.clear();
        queryReports.clear();
        querySpace.clear();
        bidsSent.clear();
        otherAdvertiserInfos = null;
        mapAdvertiserBidParticles = null;
        mapUserPF = null;
        agentNames = null;
        lastMaxImpressions.clear();
        lastImpressionWasMax.clear();
        maxMaxImpressions.clear();
        gammaPFs.clear();
        advertiserParticlefilters.clear();
    }

    /**
     * Builds a table with one row per query and one column per other advertiser, showing the
     * particle-average bid next to the median from this query's advertiser filter. pos counts only
     * the non-own columns.
     */
    void printBids() {
        try {
            DecimalFormat df = new DecimalFormat("#0.00");
            StringBuffer table = new StringBuffer();
            table.append(Helper.pad("Query", 15));
            for (String advertiserId : advertiserIds) {
                if (advertiserId.equalsIgnoreCase(advertiserInfo.getAdvertiserId())) continue;
                table.append(Helper.pad(advertiserId, 10));
            }

            for (Query query : querySpace) {
                Map<String, Double> averageAdvertiserBids =
                        Helper.getAverageAdvertiserBids(
                        mapAdvertiserBidParticles.get(query.toString()),
                        mapAdvertiserBidBeliefs.get(query.toString()));
                table.append("\n");

                table.append(Helper.pad(query.getManufacturer() + "," + query.getComponent(), 15));
                int pos = 0;
                for (String advertiserId : advertiserIds) {
                    if (advertiserId.equalsIgnoreCase(advertiserInfo.getAdvertiserId())) continue;

                    double eValue = Helper.getAverageAdvertiserEValue(
                            mapAdvertiserBidParticles.get(query.toString()),
                            mapAdvertiserBidBeliefs.get(query.toString()),
                            advertiserId);
                    double unSquashedBid = averageAdvertiserBids.get(advertiserId);
                    double squashedBid = unSquashedBid * Math.pow(eValue, squashingParameter);

                    double myUnsquashedBid = Double.MIN_VALUE;
                    // The cast has to match the filter class that updateMyAdvertiserFilters
                    // created under the same flags.
                    if (data != null && "true".equals(data.agentParameters.get("useJoint"))) {
                        myUnsquashedBid =
                                ((AdvertiserParticleFilterJoint) advertiserParticlefilters.get(query.getManufacturer()
                                + ":" + query.getComponent())).medians[pos];
                    } else if (data != null && "true".equals(data.agentParameters.get("useAPF10"))) {
                        myUnsquashedBid =
                                ((AdvertiserParticleFilter10) advertiserParticlefilters.get(query.getManufacturer()
                                + ":" + query.getComponent())).medians[pos];
                    } else {
                        myUnsquashedBid =
                                ((AdvertiserParticleFilter) advertiserParticlefilters.get(query.getManufacturer()
                                + ":" + query.getComponent())).medians[pos];
                    }

                    table.append(Helper.pad(df.format(unSquashedBid) + "/" + df.format(myUnsquashedBid), 10));
                    pos++;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a table of the averaged user population for each manufacturer and component pair,
     * taken from avgPopulations and skipping null names. Any exception is caught and printed.
     */
    void printPopulation() {
        try {
            DecimalFormat df = new DecimalFormat("#0.000");
            StringBuffer table = new StringBuffer();
            table.append(Helper.pad("Population", 15));
            table.append(Helper.pad("NSusers", 10));
            table.append(Helper.pad("ISusers", 10));
            table.append(Helper.pad("F0users", 10));
            table.append(Helper.pad("F1users", 10));
            table.append(Helper.pad("F2users", 10));
            table.append(Helper.pad("Tusers", 10));

            for (String manuf : manufacturers) {
                for (String comp : components) {
                    if (manuf == null) continue;
                    if (comp == null) continue;
                    String id = manuf + ":" + comp;
                    table.append("\n");
                    table.append(Helper.pad(id, 15));
                    UserParticle userPop = avgPopulations.get(id);
                    table.append(Helper.pad(df.format(userPop.nsUsers), 10));
                    table.append(Helper.pad(df.format(userPop.isUsers), 10));
                    table.append(Helper.pad(df.format(userPop.F0Users), 10));
                    table.append(Helper.pad(df.format(userPop.F1Users), 10));
                    table.append(Helper.pad(df.format(userPop.F2Users), 10));
                    table.append(Helper.pad(df.format(userPop.TUsers), 10));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Builds a table of the ad that each other advertiser's record holds for each query.
     */
    void printAds() {
        try {
            StringBuffer table = new StringBuffer();
            table.append(Helper.pad("Query", 15));
            for (String advertiserId : advertiserIds) {
                if (advertiserId.equalsIgnoreCase(advertiserInfo.getAdvertiserId())) continue;
                table.append(Helper.pad(advertiserId, 15));
            }

            for (Query query : querySpace) {
                table.append("\n");

                table.append(Helper.pad(query.getManufacturer() + "," + query.getComponent(), 15));

                for (String advertiserId : advertiserIds) {
                    if (advertiserId.equalsIgnoreCase(advertiserInfo.getAdvertiserId())) continue;
                    OtherAdvertiserInfo otherAdvertiserInfo =
                            OtherAdvertiserInfo.getOtherAdvertiserInfo(advertiserId, otherAdvertiserInfos);

                    table.append(Helper.pad(otherAdvertiserInfo.getAd(query) + "", 15));

                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Builds a table with impressions/ceiling in each cell. impressions stays NaN, which casts to
     * int as 0, and a missing ceiling or the Integer.MAX_VALUE marker prints as 9999, so a typical
     * cell reads "0/9999".
     */
    void printTargetedImpressions() {
        try {
            StringBuffer table = new StringBuffer();
            table.append(Helper.pad("Query", 15));
            for (String advertiserId : advertiserIds) {
                if (advertiserId.equalsIgnoreCase(advertiserInfo.getAdvertiserId())) continue;
                table.append(Helper.pad(advertiserId, 10));
            }

            for (Query query : querySpace) {
                table.append("\n");

                table.append(Helper.pad(query.getManufacturer() + "," + query.getComponent(), 15));

                for (String advertiserId : advertiserIds) {
                    if (advertiserId.equalsIgnoreCase(advertiserInfo.getAdvertiserId())) continue;

                    double impressions = Double.NaN;
                    String manufacturer = query.getManufacturer();
                    String component = query.getComponent();
                    String id = manufacturer + ":" + component;
                    HashMap<String, Integer> maxes = lastMaxImpressions.get(id);
                    Integer m = 9999;

                    if (maxes != null) {
                        m = maxes.get(advertiserId);
                        if (m == null || m == Integer.MAX_VALUE) m = 9999;
                    }
                    table.append(Helper.pad((int) impressions + "/" + m, 10));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Null until the first computeAllInfo run, on day 2.
     */
    public HashMap<Query, BidInfo> getTodaysBidInfo() {
        return todaysBidInfo;
    }

    public HashMap<Query, BidInfo> getTrueBidInfo() {
        return trueBidInfo;
    }

    /**
     * Per query id, the rows from PositionAnalyzer4.analyze. Row i lines up with positionAgents[i]
     * and positionAds[i], and later code reads column 0 as a rank and columns 2 and 3 as
     * impression counts.
     */
    HashMap<String, int[][]> positionInfo = new HashMap<String, int[][]>();
    /**
     * Query id, then advertiser id, then the latest impression ceiling. Integer.MAX_VALUE marks an
     * advertiser first seen at the day's maximum, whose ceiling is still unknown.
     */
    HashMap<String, HashMap<String, Integer>> lastMaxImpressions = new HashMap<String, HashMap<String, Integer>>();
    /**
     * Whether the last ceiling equalled the largest one for that advertiser and query.
     */
    HashMap<String, HashMap<String, Boolean>> lastImpressionWasMax = new HashMap<String, HashMap<String, Boolean>>();
    /**
     * The largest ceiling seen per advertiser and query. A negative value marks a lower bound
     * recorded the first time the advertiser sat at the day's maximum.
     */
    HashMap<String, HashMap<String, Integer>> maxMaxImpressions = new HashMap<String, HashMap<String, Integer>>();
    HashMap<String, String[]> positionAgents = new HashMap<String, String[]>();
    HashMap<String, Ad[]> positionAds = new HashMap<String, Ad[]>();
    /**
     * Created lazily in updateGammas. computeAllInfo and updateMyAdvertiserFilters read its avgG
     * and avgE, so updateGammas must run first each day.
     */
    HashMap<String, GammaParticleFilter> gammaPFs = new HashMap<String, GammaParticleFilter>();


    /**
     * Averaged user population per product key, refreshed by computeUserPopulation each day.
     */
    HashMap<String, UserParticle> avgPopulations = new HashMap<String, UserParticle>();

    /**
     * Stored as Object because the class depends on the useJoint and useAPF10 flags. Each cast
     * elsewhere must use the same flags that chose the class here.
     */
    HashMap<String, Object> advertiserParticlefilters = new HashMap<String, Object>();

    /**
     * agentIDs follows the order of otherAdvertiserIds and is filled once per game. agentNames
     * stays an array of seven nulls that is passed to the joint filter.
     */
    String[] agentNames = null;
    String[] agentIDs = null;
    /**
     * Indexed [day][query index][other advertiser in agentIDs order], in a different layout from
     * averagePositions.
     */
    double[][][] avgPositions = new double[60][16][7];

    /**
     * Estimated reserve levels per query. reserves is raised by the own bid or cost per click, and
     * pReserves is also raised on the promoted-slot evidence in updateReserves.
     */
    HashMap<Query, Double> reserves = new HashMap<Query, Double>();
    HashMap<Query, Double> pReserves = new HashMap<Query, Double>();


    /**
     * The order matters. getPositions fills positionInfo, positionAgents and positionAds for every
     * later step. computeUserPopulation fills avgPopulations for updateGammas and the impression
     * updates. updateGammas creates the gamma filters whose avgE the advertiser filters read.
     */
    private void doUserPopulationStuff() {

        getPositions();
        computeUserPopulation();

        updateGammas();
        updateReserves();


        // newImps "true" selects the variant that caps others' ceilings using the own rank and
        // position. It must match the flag getPositions used when building the rows.
        if (data != null && "true".equals(data.agentParameters.get("newImps"))) {
            updateOtherImpressions2();
        } else {
            updateOtherImpressions();
        }


        updateMyAdvertiserFilters();

    }

    /**
     * For each query with more than 3 clicks and position rows, updates that query's gamma filter
     * from the population averages, the ranking and this agent's row. The update runs only when
     * this agent's id is in the ranked names.
     */
    private void updateGammas() {
        for (Query query : querySpace) {
            String manufacturer = query.getManufacturer();
            String component = query.getComponent();
            String id = manufacturer + ":" + component;
            GammaParticleFilter pf = gammaPFs.get(id);
            if (pf == null) {
                pf = new GammaParticleFilter(query);
                gammaPFs.put(id, pf);
            }
            int impressions = currQueryReport.getImpressions(query);
            int clicks = currQueryReport.getClicks(query);
            int[][] positions = positionInfo.get(id);
            if (clicks > 3 && positions != null) {
                String[] names = positionAgents.get(id);

                int myPosition = -1;
                for (int i = 0; i < names.length; i++) {
                    if (names[i].equals(advertiserInfo.getAdvertiserId())) {
                        myPosition = i;
                        break;
                    }
                }
                double myUnsquashedBid = bidsSent.get(date - 2).getBid(query);
                double myPos = currQueryReport.getPosition(query);
                // With 1 promoted slot, an average position below 1.4 counts as promoted. A NaN
                // position compares false, so it counts as not promoted.
                boolean myPromoted = myPos < slotInfo.getPromotedSlots() + 0.4;

                if (myPosition != -1) {

                    pf.update(avgPopulations, impressions, clicks, manufacturers, components,
                            positionAgents.get(id), positionAds.get(id), positions, myPosition, positionAds.get(id)[myPosition],
                            advertiserInfo, otherAdvertiserInfos, myPromoted);
                }
            }
        }
    }

    /**
     * For each query, keeps the advertisers whose average position passes pos >= 0.0. NaN fails
     * that test, so unplaced advertisers are dropped. It then builds aligned name, position and ad
     * arrays and runs the position analysis.
     */
    private void getPositions() {
        int qIndex = 0;
        for (Query query : querySpace) {
            double position = currQueryReport.getPosition(query);
            int impressions = currQueryReport.getImpressions(query);
            String manufacturer = query.getManufacturer();
            String component = query.getComponent();
            String id = manufacturer + ":" + component;
            List<String> allPositionsListNames = new ArrayList<String>();

            Set<String> advertisers = currQueryReport.advertisers(query);



            // ind counts only other advertisers in report order, so NaN positions are recorded for
            // them too. More than seven others would overflow the first dimension.
            int ind = 0;
            for (String rankedAdvertiser : advertisers) {
                double pos = currQueryReport.getPosition(query, rankedAdvertiser);

                if (!rankedAdvertiser.equals(advertiserInfo.getAdvertiserId())) {
                    averagePositions[ind][date][qIndex] = pos;
                    ind++;
                }


                if (pos >= 0.0) {
                    allPositionsListNames.add(rankedAdvertiser);
                }
            }



            double[] allPositions = new double[allPositionsListNames.size()];
            String[] allNames = new String[allPositionsListNames.size()];
            Ad[] allAds = new Ad[allPositionsListNames.size()];
            for (int i = 0; i < allPositionsListNames.size(); i++) {
                allPositions[i] = currQueryReport.getPosition(query, allPositionsListNames.get(i));
                allNames[i] = allPositionsListNames.get(i);
                allAds[i] = currQueryReport.getAd(query, allPositionsListNames.get(i));
            }


            int maxImpressions = -1;
            // The impression cap passed to the analysis depends on how many of the two query parts
            // are null in the id string. For example, "null:null" gives 12000, "pg:null" gives
            // 4500 and a product id gives 1500.
            if (id.equals("null:null")) {
                maxImpressions = 12000;
            } else if (id.contains("null")) {
                maxImpressions = 4500;
            } else {
                maxImpressions = 1500;
            }


            int[][] results;
            // With newImps set, the analysis gets 10 and true in place of the own impression count
            // and false.
            if (data != null && "true".equals(data.agentParameters.get("newImps"))) {
                results = PositionAnalyzer4.analyze(allPositions, maxImpressions, position, 10, true);

            } else {
                results = PositionAnalyzer4.analyze(allPositions, maxImpressions, position, impressions, false);

            }


            positionInfo.put(id, results);
            positionAds.put(id, allAds);
            positionAgents.put(id, allNames);
            qIndex++;
        }
    }

    /**
     * Estimates impression ceilings for the other advertisers. It scales each advertiser's
     * column-3 count by the ratio of expected impressions to the day's largest column-2 value,
     * then merges the result into the per-advertiser ceiling maps.
     */
    private void updateOtherImpressions() {
        for (Query query : querySpace) {
            String manufacturer = query.getManufacturer();
            String component = query.getComponent();
            String id = manufacturer + ":" + component;
            int[][] results = positionInfo.get(id);
            String[] allNames = positionAgents.get(id);
            int secondMax = 0;
            int maxImps = 0;
            if (results != null) {
                // Tracks the largest and second-largest column-2 values, and ties fill both. For
                // example, [500, 500, 200] gives max 500 and second 500, while [800, 300] gives
                // second 300.
                for (int i = 0; i < results.length; i++) {
                    int n = results[i][2];
                    if (n > maxImps) {
                        secondMax = maxImps;
                        maxImps = results[i][2];
                    } else if (n == maxImps) {
                        secondMax = maxImps;
                    } else if (n > secondMax) {
                        secondMax = n;
                    }
                }

                ArrayList<String> componentPops = new ArrayList<String>();
                ArrayList<String> manufacturerPops = new ArrayList<String>();
                int focus = Helper.getFocus(query);
                if (query.getComponent() == null) {
                    for (String comp : components) {
                        if (comp != null) {
                            componentPops.add(comp);
                        }
                    }
                } else {
                    componentPops.add(query.getComponent());
                }

                if (query.getManufacturer() == null) {
                    for (String man : manufacturers) {
                        if (man != null) {
                            manufacturerPops.add(man);
                        }
                    }
                } else {
                    manufacturerPops.add(query.getManufacturer());
                }

                // expectedImpressions is an int, so each += truncates. For example, isUsers 300
                // and F2Users 50 add 300 / 3 + 50 = 150 for that product.
                int expectedImpressions = 0;
                for (String manuf : manufacturerPops) {
                    for (String comp : componentPops) {
                        String key = manuf + ":" + comp;
                        UserParticle pop = avgPopulations.get(key);
                        double isUsers = pop.isUsers / 3.0;
                        double fUsers;
                        if (focus == 0) {
                            fUsers = pop.F0Users;
                        } else if (focus == 1) {
                            fUsers = pop.F1Users / 2;
                        } else {
                            fUsers = pop.F2Users;
                        }
                        expectedImpressions += isUsers + fUsers;
                    }
                }



                // Rounded and floored at 1. For example, 1500 expected over a maximum of 500 gives
                // 3, and 400 over 1000 rounds to 0 and becomes 1.
                int multiplier = (int) Math.round((double) expectedImpressions / (double) maxImps);

                if(multiplier < 1) multiplier = 1;

                // Ceilings update only when a second advertiser reaches more than half the
                // maximum. For example, 800 and 300 skip the update, while 500 and 500 run it.
                if (results != null && secondMax > 0.5 * maxImps) {
                    HashMap<String, Integer> lastMaxes = lastMaxImpressions.get(id);
                    if (lastMaxes == null) {
                        lastMaxes = new HashMap<String, Integer>();
                        lastMaxImpressions.put(id, lastMaxes);
                    }
                    HashMap<String, Integer> maxMaxes = maxMaxImpressions.get(id);
                    if (maxMaxes == null) {
                        maxMaxes = new HashMap<String, Integer>();
                        maxMaxImpressions.put(id, maxMaxes);
                    }
                    HashMap<String, Boolean> lastWasMax = lastImpressionWasMax.get(id);
                    if (lastWasMax == null) {
                        lastWasMax = new HashMap<String, Boolean>();
                        lastImpressionWasMax.put(id, lastWasMax);
                    }
                    for (int i = 0; i < allNames.length; i++) {
                        // Only rows with positive counts in both columns 2 and 3 change the
                        // ceilings.
                        if (results[i][2] > 0 && results[i][3] > 0) {

                            Integer myMax = maxMaxes.get(allNames[i]);
                            if (myMax == null) {
                                myMax = -1;
                            }



                            Integer myLast;
                            // Trace with multiplier 3. On first sight at the maximum with a
                            // column-3 value of 200, the stored value becomes -600 and the last
                            // value becomes Integer.MAX_VALUE. On a later day below the maximum
                            // with 150, the last value is 450 and the stored value becomes 600,
                            // because the bound of 600 is larger.
                            if (myMax < 0) {//Previously unseen
                                if (results[i][2] == maxImps) {
                                    if (results[i][3] * multiplier > -myMax)
                                    {
                                        myMax = -results[i][3] * multiplier;
                                    }
                                    myLast = Integer.MAX_VALUE;
                                } else { // Not targeting; Lower limit
                                    myLast = results[i][3] * multiplier;
                                    if (-myMax > myLast) {
                                        myMax = -myMax; //lower limit better than new one
                                    } else {
                                        myMax = myLast;
                                    }
                                }
                            } else {//Previously seen

                                if (results[i][2] == maxImps) { //Targeting

                                    if (results[i][3] * multiplier > myMax) {
                                        myMax = results[i][3] * multiplier;
                                    }
                                    myLast = myMax;

                                } else { // Not targeting; Max Unknown
                                    myLast = results[i][3] * multiplier;
                                    if (myLast > myMax) {
                                        myMax = myLast;
                                    }
                                }
                            }
                            maxMaxes.put(allNames[i], myMax);
                            lastMaxes.put(allNames[i], myLast);
                            // This is false whenever the last value is Integer.MAX_VALUE, because
                            // the stored value is then negative.
                            lastWasMax.put(allNames[i], myMax.equals(myLast));


                        }
                    }
                }
            }
        }
    }

    /**
     * Works like updateOtherImpressions, except that the multiplier is an unrounded double with no
     * floor of 1. Expected impressions come from the population only when the own rank is unknown
     * or at least 4, or when the own spend limit was hit. Ceilings of advertisers ranked above
     * this agent are then capped from its own position.
     */
    private void updateOtherImpressions2() {
        for (Query query : querySpace) {


            String manufacturer = query.getManufacturer();
            String component = query.getComponent();
            String id = manufacturer + ":" + component;
            if (date == 29 && id.equals("pg:tv")) {
                date *= 1;
            }

            int[][] results = positionInfo.get(id);
            String[] allNames = positionAgents.get(id);




            int myResultPos = -1;
            // When the own id appears more than once, the last match is kept.
            for (int i = 0; i < allNames.length; i++) {
                if (allNames[i].equals(advertiserInfo.getAdvertiserId())) {
                    myResultPos = i;
                }
            }

            int myRank = -1;
            double myTruePos = currQueryReport.getPosition(query);

            if (results != null && myResultPos != -1) {
                myRank = results[myResultPos][0];
            }

            


            int secondMax = 0;
            int maxImps = 0;
            if (results != null) {
                for (int i = 0; i < results.length; i++) {
                    int n = results[i][2];
                    if (n > maxImps) {
                        secondMax = maxImps;
                        maxImps = results[i][2];
                    } else if (n == maxImps) {
                        secondMax = maxImps;
                    } else if (n > secondMax) {
                        secondMax = n;
                    }
                }

                
                int expectedImpressions = 0;
                double sl = bidsSent.get(date - 2).getDailyLimit(query);
                double cost = currQueryReport.getCost(query);

                // A NaN limit makes this comparison false. With a limit of 100, a cost of 96 gives
                // false and a cost of 97 gives true.
                boolean hitSL = cost > sl - 4.0;

                if (hitSL || myRank == -1 || myRank >= 4) {
                    


                    ArrayList<String> componentPops = new ArrayList<String>();
                    ArrayList<String> manufacturerPops = new ArrayList<String>();
                    int focus = Helper.getFocus(query);
                    if (query.getComponent() == null) {
                        for (String comp : components) {
                            if (comp != null) {
                                componentPops.add(comp);
                            }
                        }
                    } else {
                        componentPops.add(query.getComponent());
                    }

                    if (query.getManufacturer() == null) {
                        for (String man : manufacturers) {
                            if (man != null) {
                                manufacturerPops.add(man);
                            }
                        }
                    } else {
                        manufacturerPops.add(query.getManufacturer());
                    }

                    for (String manuf : manufacturerPops) {
                        for (String comp : componentPops) {
                            String key = manuf + ":" + comp;
                            UserParticle pop = avgPopulations.get(key);
                            double isUsers = pop.isUsers / 3.0;
                            double fUsers;
                            if (focus == 0) {
                                fUsers = pop.F0Users;
                            } else if (focus == 1) {
                                fUsers = pop.F1Users / 2;
                            } else {
                                fUsers = pop.F2Users;
                            }
                            expectedImpressions += isUsers + fUsers;
                        }
                    }
                    // The population estimate is raised to at least the own impression count.
                    if (expectedImpressions < currQueryReport.getImpressions(query)) {
                        expectedImpressions = currQueryReport.getImpressions(query);
                    }



                } else {
                    expectedImpressions = currQueryReport.getImpressions(query);
                }


                if (results != null && secondMax > 0.5 * maxImps) {
                    
                    // For example, 3000 expected over a maximum of 1200 gives 2.5, and the casts
                    // below truncate each scaled count.
                    double multiplier = (double) expectedImpressions / (double) maxImps;

                    HashMap<String, Integer> lastMaxes = lastMaxImpressions.get(id);
                    if (lastMaxes == null) {
                        lastMaxes = new HashMap<String, Integer>();
                        lastMaxImpressions.put(id, lastMaxes);
                    }
                    HashMap<String, Integer> maxMaxes = maxMaxImpressions.get(id);
                    if (maxMaxes == null) {
                        maxMaxes = new HashMap<String, Integer>();
                        maxMaxImpressions.put(id, maxMaxes);
                    }
                    HashMap<String, Boolean> lastWasMax = lastImpressionWasMax.get(id);
                    if (lastWasMax == null) {
                        lastWasMax = new HashMap<String, Boolean>();
                        lastImpressionWasMax.put(id, lastWasMax);
                    }
                    for (int i = 0; i < allNames.length; i++) {
                        if (results[i][2] > 0 && results[i][3] > 0) {

                            Integer myMax = maxMaxes.get(allNames[i]);
                            if (myMax == null) {
                                myMax = -1;
                            }



                            Integer myLast;
                            if (myMax < 0) {//Previously unseen
                                if (results[i][2] == maxImps) {
                                    if (results[i][3] * multiplier > -myMax)
                                    {
                                        myMax = (int) (-results[i][3] * multiplier);
                                    }
                                    myLast = Integer.MAX_VALUE;
                                } else { // Not targeting; Lower limit
                                    myLast = (int) (results[i][3] * multiplier);
                                    if (-myMax > myLast) {
                                        myMax = -myMax; //lower limit better than new one
                                    } else {
                                        myMax = myLast;
                                    }
                                }
                            } else {//Previously seen

                                if (results[i][2] == maxImps) { //Targeting

                                    if (results[i][3] * multiplier > myMax) {
                                        myMax = (int) (results[i][3] * multiplier);
                                    }
                                    myLast = myMax;

                                } else { // Not targeting; Max Unknown
                                    myLast = (int) (results[i][3] * multiplier);
                                    if (myLast > myMax) {
                                        myMax = myLast;
                                    }
                                }
                            }
                            // Applies when this agent's rank is known and its average position is
                            // below 2.0. For example, rank 1, position 1.25 and 2000 impressions
                            // give 1 * 0.25 * 2000 = 500, so higher-ranked advertisers' last
                            // ceilings drop to at most 500.
                            if (myRank != -1 && myTruePos < 2.0) {
                                if (results[i][0] < myRank) {
                                    double frac = myRank * (myTruePos - 1.0);
                                    int maxI = (int) (frac * currQueryReport.getImpressions(query));
                                    if (maxI < myLast) {
                                        myLast = maxI;
                                    }
                                }
                            }
                            maxMaxes.put(allNames[i], myMax);
                            lastMaxes.put(allNames[i], myLast);
                            lastWasMax.put(allNames[i], myMax.equals(myLast));

                        }
                    }
                }
            }
        }
    }

   

    /**
     * Updates the user-population filter of each query with both a manufacturer and a component.
     * These filters come from the focus-2 setup in handleQueryReport, and each day's average goes
     * into avgPopulations.
     */
    private void computeUserPopulation() {
        for (Query query : querySpace) {
            String manufacturer = query.getManufacturer();
            String component = query.getComponent();
            if (manufacturer == null || component == null) {
                continue;
            }

            String id = manufacturer + ":" + component;
            if (id.equals("lioneer:dvd")) {
                id.length();
            }
            UserParticleFilter pf = mapUserPF.get(id);
            int impressions = currQueryReport.getImpressions(query);
            // Zero impressions or an average position above 4.1 count as a day without
            // observations. A NaN position compares false and takes the full update.
            if (impressions == 0 || currQueryReport.getPosition(query) > 4.1) {
                pf.updateNone();
            } else {
                int clicks = currQueryReport.getClicks(query);
                int convs = currSalesReport.getConversions(query);
                double sl = bidsSent.get(date - 2).getDailyLimit(query);
                double cost = currQueryReport.getCost(query);
                // A NaN limit never counts as hit. Otherwise the limit counts as hit once the cost
                // comes within 4.0 of it.
                boolean hitSL = cost > sl - 4.0;
                pf.update(impressions, clicks, convs, hitSL);
            }
            UserParticle avg = pf.getAverage();
            avgPopulations.put(id, avg);
        }
    }

    /**
     * For each query, builds one AdvertiserActions per other advertiser with its ad, impression
     * ceiling and squashed bid, sorts them, and passes them to Helper.getBidInfo with the two-day
     * population forecasts, the gamma averages and the reserves. With readTrue, bids come from
     * per-advertiser files, after a 3000 ms sleep.
     */
    private HashMap<Query, BidInfo> computeAllInfo(boolean readTrue) {

        if (readTrue) {
            try {
                Thread.sleep(3000);
            } catch (Exception e) {
            }
        }


        HashMap<Query, BidInfo> info = new HashMap<Query, BidInfo>();

        HashMap<String, UserParticle> futurePops = new HashMap<String, UserParticle>();
        for (String manuf : manufacturers) {
            for (String comp : components) {
                String key = manuf + ":" + comp;
                // Every manufacturer and component pair must have a user filter in mapUserPF for
                // this lookup to succeed.
                UserParticle newpop = mapUserPF.get(key).getAverage2Day();
                futurePops.put(key, newpop);
            }
        }

        int qIndex = -1;
        for (Query query : querySpace) {
            qIndex++;
            int focus = Helper.getFocus(query);

            String manufacturer = query.getManufacturer();
            String component = query.getComponent();
            String id = manufacturer + ":" + component;
            int pos = 0;
            // Seven slots, one per other advertiser, filled in otherAdvertiserIds order.
            AdvertiserActions[] advActions = new AdvertiserActions[7];

            if (focus == 2
                    && data != null
                    && "true".equals(data.agentParameters.get("useJoint"))
                    && "true".equals(data.agentParameters.get("project2"))) {
                //Project position beliefs for Focus 2


                double[][] ap5 = new double[7][6];
                // For example, on date 5 the days read are 4, 3, 2 and 1, and the last two slots
                // (days 0 and -1) are NaN.
                for (int i = 0; i < 7; i++) {
                    for (int d = 0; d < 6; d++) {
                        int dd = date - d - 1;
                        if (dd < 1) {
                            ap5[i][d] = Double.NaN;
                        } else {
                            ap5[i][d] = avgPositions[dd][qIndex][i];
                            if (Double.isNaN(ap5[i][d])) {
                                ap5[i][d] = 6.0; //Assume below proms
                            }
                        }
                    }
                }

                ((AdvertiserParticleFilterJoint) advertiserParticlefilters.get(query.getManufacturer()
                        + ":" + query.getComponent())).storeParticles();
                ((AdvertiserParticleFilterJoint) advertiserParticlefilters.get(query.getManufacturer()
                        + ":" + query.getComponent())).blindUpdate(date + 1, ap5);
                ((AdvertiserParticleFilterJoint) advertiserParticlefilters.get(query.getManufacturer()
                        + ":" + query.getComponent())).blindUpdate(date + 2, ap5);
            }
            for (String advId : otherAdvertiserIds) {

                advActions[pos] = new AdvertiserActions();
                advActions[pos].name = advId;

                OtherAdvertiserInfo otherAdvertiserInfo =
                        OtherAdvertiserInfo.getOtherAdvertiserInfo(advId, otherAdvertiserInfos);
                // For example, "pg:tv" becomes a product ad, while "null:null" or a string without
                // a colon gives a generic ad.
                String[] adStrings = otherAdvertiserInfo.getAd(query).split(":");
                Ad ad;
                if (adStrings.length > 1 &&
                        !(adStrings[0]).equals("null") &&
                        !adStrings[1].equals("null")) {
                    ad = new Ad(new Product(adStrings[0], adStrings[1]));
                } else {
                    ad = new Ad();
                }
                advActions[pos].ad = ad;
                int targetImps;
                // useTrackedTI takes the tracked last ceiling for the advertiser, with
                // Integer.MAX_VALUE standing for no bound when none is recorded.
                if (data != null && "true".equals(data.agentParameters.get("useTrackedTI"))) {
                    Integer max = Integer.MAX_VALUE;
                    if (lastMaxImpressions.get(id) != null) {
                        max = lastMaxImpressions.get(id).get(advId);
                        if (max == null) {
                            max = Integer.MAX_VALUE;
                        }
                    }
                    targetImps = max;
                } else {
                    Map<String, Integer> targetedImpressionsMapPerQuery =
                            targetedImpressionsMap.get(query.toString());
                    Set<String> listedAdvertisers = targetedImpressionsMapPerQuery.keySet();

                    double impressions = Double.NaN;
                    if (listedAdvertisers.contains(advId)) {
                        impressions = targetedImpressionsMapPerQuery.get(advId);
                    }
                    targetImps = (int) impressions;
                }
                advActions[pos].maxImpressions = targetImps;
                try {
                    // Fixed per focus: 0.25, 0.35 or 0.45. For example, a bid of 1.0 at focus 1
                    // with exponent 0.5 squashes to 0.35^0.5, about 0.59.
                    double eValue = Helper.getFocus(query) * .1 + .25;

                    double myUnsquashedBid = Double.MIN_VALUE;
                    if (data != null && "true".equals(data.agentParameters.get("useJoint"))) {
                        myUnsquashedBid =
                                ((AdvertiserParticleFilterJoint) advertiserParticlefilters.get(query.getManufacturer()
                                + ":" + query.getComponent())).medians[pos];
                    } else if (data != null && "true".equals(data.agentParameters.get("useAPF10"))) {
                        myUnsquashedBid =
                                ((AdvertiserParticleFilter10) advertiserParticlefilters.get(query.getManufacturer()
                                + ":" + query.getComponent())).medians[pos];
                    } else {
                        myUnsquashedBid =
                                ((AdvertiserParticleFilter) advertiserParticlefilters.get(query.getManufacturer()
                                + ":" + query.getComponent())).medians[pos];
                    }

                    double davidSquashedBid = myUnsquashedBid * Math.pow(eValue, squashingParameter);

                    Map<String, Double> averageAdvertiserBids =
                            Helper.getAverageAdvertiserBids(
                            mapAdvertiserBidParticles.get(query.toString()),
                            mapAdvertiserBidBeliefs.get(query.toString()));

                    double doranSquashedBid = averageAdvertiserBids.get(advId) * Math.pow(eValue, squashingParameter);
                    double squashedBid;
                    // useNewAdPF "true" uses the filter median, "half" averages the median and the
                    // particle average, and anything else uses the particle average.
                    if (data != null && "true".equals(data.agentParameters.get("useNewAdPF"))) {
                        squashedBid = davidSquashedBid;
                    } else if (data != null && "half".equals(data.agentParameters.get("useNewAdPF"))) {
                        squashedBid = (davidSquashedBid + doranSquashedBid) / 2.0;
                    } else {
                        squashedBid = doranSquashedBid;
                    }



                    // Puts the joint filter back to the particles saved before the projection, so
                    // the two blind steps do not carry into the next day's update.
                    if (focus == 2
                            && data != null
                            && "true".equals(data.agentParameters.get("useJoint"))
                            && "true".equals(data.agentParameters.get("project2"))) {

                        ((AdvertiserParticleFilterJoint) advertiserParticlefilters.get(query.getManufacturer()
                                + ":" + query.getComponent())).restoreParticles();
                    }

                    // The file is read as triples of query id, bid and limit, skipping triples
                    // until the id matches. A limit of 0, or a non-NaN limit below the bid, zeroes
                    // the bid. For example, bid 1.2 with limit 0.8 becomes 0. A read failure keeps
                    // the estimate.
                    if (readTrue) {
                        //Read bid
                        try (Scanner in = new Scanner(new BufferedReader(new FileReader("../server3/" + advId + "-" + date + ".txt")))) {
                            String s;
                            while (!(s = in.next()).equals(id)) {
                                in.next();
                                in.next();
                            }
                            double bid;

                            bid = in.nextDouble();
                            double sl = in.nextDouble();

                            if ((!Double.isNaN(sl) && sl < bid) || sl == 0.0) {
                                bid = 0.0;
                            }

                            double squashedBid2 = bid * Math.pow(eValue, squashingParameter);
                            squashedBid = squashedBid2;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    advActions[pos].squashedBid = squashedBid;

                } catch (Exception e) {
                    e.printStackTrace();
                }
                pos++;
            }

            // Sorted by the ordering that AdvertiserActions defines, before the bid information is
            // computed.
            Arrays.sort(advActions);
            double r = reserves.get(query);
            double pr = pReserves.get(query);



            info.put(query, Helper.getBidInfo(advActions,
                    futurePops, manufacturers, components, query, squashingParameter,
                    gammaPFs.get(id).avgG, gammaPFs.get(id).avgE, advertiserInfo, otherAdvertiserInfos,
                    slotInfo.getPromotedSlots(), pr, r, squashingParameter, gammaPFs.get(id).avgE));
        }
        return info;

    }

    /**
     * Updates each query's advertiser filter from the day's ranks, or blindly when there are no
     * position rows. It first records the other advertisers' positions into avgPositions and
     * builds a six-day window from them.
     */
    private void updateMyAdvertiserFilters() {
        if (agentNames == null) {
            agentNames = new String[7];
            agentIDs = new String[7];
            int i = 0;
            // Fixing agentIDs once per game keeps each position column tied to the same advertiser
            // every day.
            for (String advId : otherAdvertiserIds) {
                agentIDs[i++] = advId;
            }
        }
        int qIndex = -1;
        for (Query query : querySpace) {
            qIndex++;
            String manufacturer = query.getManufacturer();
            String component = query.getComponent();
            String id = manufacturer + ":" + component;

            Object advertiserPF = advertiserParticlefilters.get(id);
            if (advertiserPF == null) {
                if (data != null && "true".equals(data.agentParameters.get("useJoint"))) {
                    advertiserPF = new AdvertiserParticleFilterJoint(agentNames, Helper.getFocus(query));
                } else if (data != null && "true".equals(data.agentParameters.get("useAPF10"))) {
                    advertiserPF = new AdvertiserParticleFilter10();
                } else {
                    advertiserPF = new AdvertiserParticleFilter();
                }
                advertiserParticlefilters.put(id, advertiserPF);
            }

            if (date == 12) {
                date *= 1;
            }

            // Positions of the other agents are recorded in column date - 1, in the order of
            // otherAdvertiserIds.
            for (int i = 0; i < 7; i++) {
                avgPositions[date - 1][qIndex][i] =
                        currQueryReport.getPosition(query, agentIDs[i]);

            }
            if (date == 8) {
                date *= 1;
            }
            // This window includes today's column. For example, on date 3 it reads days 2 and 1,
            // and the slots for day 0 and earlier are NaN.
            double[][] ap5 = new double[7][6];
            for (int i = 0; i < 7; i++) {
                for (int d = 0; d < 6; d++) {
                    int dd = date - d - 1;
                    if (dd < 1) {
                        ap5[i][d] = Double.NaN;
                    } else {
                        ap5[i][d] = avgPositions[dd][qIndex][i];
                        if (Double.isNaN(ap5[i][d])) {
                            ap5[i][d] = 6.0; //Assume below proms
                        }
                    }
                }
            }




            int[][] results = positionInfo.get(id);
            if (results == null) {
                if (data != null && "true".equals(data.agentParameters.get("useJoint"))) {
                    ((AdvertiserParticleFilterJoint) advertiserPF).blindUpdate(date, ap5);
                } else if (data != null && "true".equals(data.agentParameters.get("useAPF10"))) {
                    ((AdvertiserParticleFilter10) advertiserPF).blindUpdate(date);
                } else {
                    ((AdvertiserParticleFilter) advertiserPF).blindUpdate(date);
                }
            } else {

                String[] advertiserOrder = positionAgents.get(id);
                int noPositionRank = results.length;

                int ranks[] = new int[otherAdvertiserIds.size()];
                int order = 0;
                int myRank = noPositionRank;


                // An advertiser missing from the ranked names gets rank results.length, which
                // places it after every listed advertiser.
                for (String advId : otherAdvertiserIds) {
                    {
                        ranks[order] = noPositionRank;
                        for (int i = 0; i < advertiserOrder.length; i++) {
                            if (advId.equals(advertiserOrder[i])) {
                                ranks[order] = results[i][0];
                            }
                        }
                    }
                    order++;

                }


                for (int i = 0; i < advertiserOrder.length; i++) {
                    if (advertiserInfo.getAdvertiserId().equals(advertiserOrder[i])) {
                        myRank = results[i][0];
                    }
                }

                // When the own aggregate position exists but the per-advertiser one is NaN, the
                // rank is taken as ceil(position) - 1 and the others at or below it move down one.
                // For example, position 2.3 gives rank 2, and ranks [0, 2, 3] become [0, 3, 4].
                if (data != null && "true".equals(data.agentParameters.get("newRank"))) {
                    if (!Double.isNaN(currQueryReport.getPosition(query))
                            && Double.isNaN(currQueryReport.getPosition(query, advertiserInfo.getAdvertiserId()))) {
                        //Is me, but did not get avg position
                        myRank = (int) (Math.ceil(currQueryReport.getPosition(query)) - 1.0);
                        for (int q = 0; q < ranks.length; q++) {
                            if (ranks[q] >= myRank) {
                                ranks[q]++;
                            }
                        }

                    }
                }


                if (date == 12 & id.equals("null:null")) {
                    date *= 1;
                }



                // Rescales the own bid from the gamma-estimated avgE to the fixed focus value used
                // for the others. For example, avgE 0.4, focus 1 and exponent 1 turn a bid of 1.0
                // into 0.4 / 0.35, about 1.14.
                double mySquashedBid = Math.pow(gammaPFs.get(id).avgE, squashingParameter) * bidsSent.get(date - 2).getBid(query);
                double avgE = Helper.getFocus(query) * 0.1 + 0.25;
                double myAdjustedBid = mySquashedBid / Math.pow(avgE, squashingParameter);

                boolean myProbe = false;
                if (data != null && "true".equals(data.agentParameters.get("useCPC"))) {
                    // With useCPC, a day with exactly one click at a position above 5.0 is flagged
                    // for the filter update.
                    myProbe = currQueryReport.getClicks(query) == 1 && currQueryReport.getPosition(query) < 5.0;
                }
                
                // The cost per click gets the same avgE-to-focus rescaling as the bid.
                double myAdjustedCPC = currQueryReport.getCPC(query) * Math.pow(
                        gammaPFs.get(id).avgE, squashingParameter) / Math.pow(avgE, squashingParameter);
                if (data != null && "true".equals(data.agentParameters.get("useJoint"))) {
                    ((AdvertiserParticleFilterJoint) advertiserPF).update(
                            date, ranks, myAdjustedBid, myAdjustedCPC, myProbe, myRank, ap5);
                } else if (data != null && "true".equals(data.agentParameters.get("useAPF10"))) {
                    ((AdvertiserParticleFilter10) advertiserPF).update(
                            date, ranks, myAdjustedBid, myAdjustedCPC, myProbe, myRank, reserves.get(query));
                } else {
                    ((AdvertiserParticleFilter) advertiserPF).update(date, ranks, myAdjustedBid, myAdjustedCPC, myProbe, myRank);
                }


            }
        }
    }

    /**
     * Raises the reserve estimates from this agent's bid and cost per click for the day that the
     * bundle at date-2 covers, using where it was placed. Every write is guarded so that a value
     * only increases.
     */
    private void updateReserves() {
        double r;
        double pr;
        int promotedSlots = slotInfo.getPromotedSlots();
        if (date == 6) {
            date *= 1;
        }
        for (Query query : querySpace) {
            String manufacturer = query.getManufacturer();
            String component = query.getComponent();
            String id = manufacturer + ":" + component;


            double myUnsquashedBid = bidsSent.get(date - 2).getBid(query);
            double myCPC = currQueryReport.getCPC(query);



            // Positions that are NaN compare false, so maxPos reflects only placed advertisers and
            // stays 0.0 when none were placed.
            double maxPos = 0.0;


            Set<String> advertisers = currQueryReport.advertisers(query);
            for (String rankedAdvertiser : advertisers) {
                double pos = currQueryReport.getPosition(query, rankedAdvertiser);
                if (pos > maxPos) {
                    maxPos = pos;
                }
            }


            double myPos = currQueryReport.getPosition(query);


            r = reserves.get(query);
            pr = pReserves.get(query);
            int[][] results = positionInfo.get(id);

            if (Double.isNaN(myPos) && maxPos < 4.9999) { //Not seen
                if (myUnsquashedBid > r) {
                    reserves.put(query, myUnsquashedBid);
                }
                if (myUnsquashedBid > pr) {
                    pReserves.put(query, myUnsquashedBid);
                }
            }

            // With 2 promoted slots, an own position below 2.99 with zero promoted impressions
            // raises only pReserves to the own bid.
            if (myPos < promotedSlots + .99) {
                if (currQueryReport.getPromotedImpressions(query) == 0) { //Did not target
                    if (myUnsquashedBid > pr) {
                        pReserves.put(query, myUnsquashedBid);
                    }
                }
            }
            if (results != null) {

                String[] advertiserOrder = positionAgents.get(id);
                int noPositionRank = results.length;

                // 9999 stands for this agent being absent from the rows, and it fails both rank
                // tests below.
                int myRank = 9999;
                for (int i = 0; i < advertiserOrder.length; i++) {
                    if (advertiserInfo.getAdvertiserId().equals(advertiserOrder[i])) {
                        myRank = results[i][0];
                    }
                }
                // Being the last ranked row with a rank below 4 raises both reserves to the own
                // cost per click.
                if (myRank == noPositionRank - 1 && myRank < 4) {
                    r = reserves.get(query);
                    pr = pReserves.get(query);
                    if (myCPC > r) {
                        reserves.put(query, myCPC);
                    }
                    if (myCPC > pr) {
                        pReserves.put(query, myCPC);
                    }
                }
                // Having a lower-ranked advertiser while holding the rank equal to promotedSlots -
                // 1 raises pReserves only. For example, with 2 promoted slots this applies at rank
                // 1.
                if (myRank < noPositionRank - 1 && myRank == promotedSlots - 1) {
                    pr = pReserves.get(query);
                    if (myCPC > pr) {
                        pReserves.put(query, myCPC);
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
    }
}
