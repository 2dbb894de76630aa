/*
 * Models the hidden bids and e-values of competing advertisers for one query, each kept in a map
 * keyed by advertiser. The main constructor seeds each bid uniformly within limits chosen from the
 * query text and draws an e-value from a band set by query type. getRankedAdvertisers scores each
 * advertiser as e-value raised to the squashing exponent times bid. updateOneStep reshapes the
 * bids after each observed auction so they agree with the seen ranking, the caller's own bid and
 * its cost per click. init separately fills the shared static mapDynamics from log files.
 */
package filters;

import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class AdvertiserBids{
	
	Query query = null;
	Map<String, Double> mapBids = null;
	Map<String, Double> mapEValues = null;
	double higherBidLimit;
	double lowerBidLimit;
	double sigma;
	int date = 0;
	double squashingParameter = -1;
	Random r = new Random();

	/**
	 * Shared by all instances and rebuilt by each init call; keys are
	 * advertiser_logIndex_query_bid or _spnlm, and each value holds WINDOW logged numbers.
	 */
	static Map<String, Double[]> mapDynamics = null;
	
	static final boolean USE_MODEL = false;
	static final double HIGHER_BID_LIMIT_F2 = 2.2;
	static final double LOWER_BID_LIMIT_F2 = 0.05;
	
	static final double HIGHER_BID_LIMIT_F0F1 = 1.5;
	static final double LOWER_BID_LIMIT_F0F1 = 0.05;
	
	static final double SIGMA = 0.01;
	
	static final double SWITCHING_PROBABILITY = 0.4;
	
	static final int WINDOW = 3;
	
	
	public AdvertiserBids(){}
	
	/**
	 * The bid and e-value maps come from getters that return fresh copies, so later updates here
	 * leave the source untouched; bid limits and sigma are not carried over, and this copy gets
	 * its own new Random.
	 */
	public AdvertiserBids(AdvertiserBids otherAdvertiserBids)
	{
		mapBids = otherAdvertiserBids.getMapBids();
		mapEValues = otherAdvertiserBids.getMapEValues();
		query = otherAdvertiserBids.getQuery();
		squashingParameter = otherAdvertiserBids.getSquashingParameter();
		date = otherAdvertiserBids.getDate();
	}
	
	public AdvertiserBids(Query query, Set<String> advertiserIds, double squashingParameter){

		this.query = query;
		this.squashingParameter = squashingParameter;
		mapBids = new HashMap<String, Double>();
		mapEValues = new HashMap<String, Double>();
		for(String advertiserId : advertiserIds) {
			// A query whose text contains null uses the F0F1 range, otherwise the F2 range; e.g.
			// with F2 a draw of 0.5 gives 0.05 + 0.5 * 2.15 = 1.125.
			if(query.toString().contains("null")){
				higherBidLimit = HIGHER_BID_LIMIT_F0F1;
				lowerBidLimit = LOWER_BID_LIMIT_F0F1;
			}
			else{
				higherBidLimit = HIGHER_BID_LIMIT_F2;
				lowerBidLimit = LOWER_BID_LIMIT_F2;
			}
			sigma = SIGMA;
			double bid = -1;
			if(higherBidLimit == lowerBidLimit)
				bid = lowerBidLimit;
			else
				bid = lowerBidLimit + r.nextDouble()*(higherBidLimit - lowerBidLimit);
			mapBids.put(advertiserId, bid);
			Double[] bids = new Double[30 + 29 + 1];
			
			bids[0] = bid;
		}
		
		String queryType = query.getType().toString();
		for(String advertiserId : advertiserIds) {
			double eValue;
			// E-values are uniform in [0.4, 0.5) for focus level two, [0.3, 0.4) for level one and
			// [0.2, 0.3) for any other type.
			if(queryType.equalsIgnoreCase(QueryType.FOCUS_LEVEL_TWO.toString())) {
				eValue = r.nextDouble()/10 + 0.4;
			} else if(queryType.equalsIgnoreCase(QueryType.FOCUS_LEVEL_ONE.toString())) {
				eValue = r.nextDouble()/10 + 0.3;
			} else {
				eValue = r.nextDouble()/10 + 0.2;
			}
			mapEValues.put(advertiserId, eValue);
		}
	}
	
	public Query getQuery() {
		return query;
	}
	
	public void setQuery(Query query) {
		this.query = query;
	}
	
	/**
	 * Returns a new map with copied values, so callers may change it freely; setMapBids instead
	 * keeps the passed map itself.
	 */
	public Map<String, Double> getMapBids() {
		HashMap<String, Double> returnMap = new HashMap<String, Double>();
		for(String key : mapBids.keySet()) {
			returnMap.put(key, new Double(mapBids.get(key).doubleValue()));
		}
		return returnMap;
	}
	
	public void setMapBids(Map<String, Double> mapBids) {
		this.mapBids = mapBids;
	}
	
	/**
	 * Unboxing throws NullPointerException if the advertiser has no stored bid.
	 */
	public double getBidForAdvertiser(String advertiserId) {
		return mapBids.get(advertiserId).doubleValue();
	}
	
	public Map<String, Double> getMapEValues() {
		HashMap<String, Double> returnMap = new HashMap<String, Double>();
		for(String key : mapEValues.keySet()) {
			returnMap.put(key, new Double(mapEValues.get(key).doubleValue()));
		}
		return returnMap;
	}
	
	public void setMapEValues(Map<String, Double> mapEValues) {
		this.mapEValues = mapEValues;
	}
	
	public double getSquashingParameter() {
		return squashingParameter;
	}
	
	public void setSquashingParameter(double squashingParameter) {
		this.squashingParameter = squashingParameter;
	}
	
	public Random getR() {
		return r;
	}
	
	public void setR(Random r) {
		this.r = r;
	}
	
	public int getDate() {
		return date;
	}
	
	public void setDate(int date) {
		this.date = date;
	}
	
	public double getEValueForAdvertiser(String advertiserId) {
		return mapEValues.get(advertiserId).doubleValue();
	}
	
	/**
	 * Scores use the argument, not the stored squashingParameter; e.g. e-value 0.4, exponent 1 and
	 * bid 1.0 give key 0.4. The TreeMap sorts scores ascending, so the top-ranked advertiser is
	 * the last entry, and an equal score replaces the advertiser stored before it.
	 */
	public Map<Double, String> getRankedAdvertisers(double squashingParameter) {
		Map<Double, String> bidRankMap = new TreeMap<Double, String>();
		
		for(String advertiserId : mapBids.keySet()) {
			double bid = mapBids.get(advertiserId).doubleValue();
			double eValue = mapEValues.get(advertiserId).doubleValue();
			bidRankMap.put(Math.pow(eValue, squashingParameter)*bid, advertiserId);
		}
		return bidRankMap;
	}
	
	/**
	 * Writes the value straight into mapBids without limit checks; ranking later multiplies it by
	 * the e-value factor.
	 */
	public void updateAdvertiserBid(String advertiserId, double squashedBid) {
		mapBids.put(advertiserId, squashedBid);
	}
	
	
	// Loads bid and spend-limit values per advertiser, log and query from the advertiser logs
	public void init(Set<String> advertiserIds) throws Exception{
		// One row per advertiser and one reader per log index 0 to 3, kept so the finally block
		// can close every reader that was opened.
		BufferedReader [][] bufAdvs = new BufferedReader[advertiserIds.size()][4];
		try{
			mapDynamics = new HashMap<String, Double[]>();
			String [] advs = advertiserIds.toArray(new String[0]);
			for(int i=0;i<advs.length;i++){
				for(int j=0;j<4;j++){
					bufAdvs[i][j] = new BufferedReader(new FileReader(new File("./Data/AdvertiserLogs/adv5_" + j + ".log")));
					String line = null;
					for(int qId=1;qId<=16;qId++){
						String queryStr = SimulationHelper.queryStrs.get(qId-1);
						Double [] bidVal = null, spnLmVal = null;
						// The reader is never rewound, so each search resumes after the previous
						// match: queries must appear in the log in queryStrs order, and once one
						// is missing the reader hits end of file and that query and all later ones
						// store null.
						while((line = bufAdvs[i][j].readLine())!=null){
							String [] parts = line.split(" ");
							if((parts[0]+" "+parts[1]).equals(queryStr)){
								bidVal = new Double[WINDOW];
								spnLmVal = new Double[WINDOW];
								// A matched line holds two query tokens, then WINDOW bids, then
								// WINDOW spend limits; with WINDOW 3, parts 2 to 4 are bids and
								// parts 5 to 7 spend limits.
								for(int l=2;l<2+WINDOW;l++){
									bidVal[l-2] = Double.parseDouble(parts[l]);
								}
								for(int l=2+WINDOW;l<2+WINDOW + WINDOW;l++){
									spnLmVal[l-(2+WINDOW)] = Double.parseDouble(parts[l]);
								}
								break;
							}
						}
						mapDynamics.put(advs[i]+"_"+j+"_"+queryStr+"_bid", bidVal);
						
						mapDynamics.put(advs[i]+"_"+j+"_"+queryStr+"_spnlm", spnLmVal);
					}
				}
			}
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			for(BufferedReader[] readers : bufAdvs)
				for(BufferedReader reader : readers)
					if(reader != null) reader.close();
		}
	}
	
	// Moves every advertiser's bid towards a value consistent with the observed ranking
	public void updateOneStep(String [] ranking, int myRank, double myBid, double cpc) throws Exception{

		
		try{
		
			// The date advances even when cpc is NaN and no bid changes.
			date++;
			
			double bid = -1;
			// Ten passes let each redrawn bid see neighbours already moved in this step, since the
			// ranges are read from the current map.
			for(int cont = 0; cont < 10; cont++)
			{
				for(String advertiserId : mapBids.keySet()) {
					bid = mapBids.get(advertiserId).doubleValue();
					if(query.toString().contains("null")){
						higherBidLimit = HIGHER_BID_LIMIT_F0F1;
						lowerBidLimit = LOWER_BID_LIMIT_F0F1;
					}
					else{
						higherBidLimit = HIGHER_BID_LIMIT_F2;
						lowerBidLimit = LOWER_BID_LIMIT_F2;
					}
					
					// A NaN cost per click skips every advertiser, leaving all bids as they were.
					if(Double.isNaN(cpc))
					{
						continue;
					}
					else
					{
						// Ranks are 1-based positions in ranking; lowestRank is the last of them.
						int lowestRank = ranking.length;
						int advertiserRank = -1;
						for(int i = 0; i < ranking.length; i++)
						{
							if(ranking[i].equals(advertiserId)){
								advertiserRank = i + 1;
								break;
							}
						}
						
						// An advertiser absent from the ranking gets a uniform bid between the
						// lower limit and the last-ranked advertiser's bid.
						if(advertiserRank == -1)
						{
							double upperBid = mapBids.get(ranking[ranking.length - 1]).doubleValue();
							bid = lowerBidLimit + r.nextDouble()*(upperBid - lowerBidLimit);
						}
						else if(advertiserRank > myRank + 1)
						{
							if(bid < cpc) continue;
							
							int belowRank = advertiserRank + 1;
							int upperRank = advertiserRank - 1;
							// The last-ranked advertiser has no lower neighbour, so
							// ranking[lowestRank - 1] is its own bid and the draw lies between
							// that and the bid above it.
							if(belowRank > lowestRank)
							{
								double upperBid = mapBids.get(ranking[upperRank - 1]).doubleValue();
								double lowerBid = mapBids.get(ranking[lowestRank - 1]).doubleValue();
								bid = lowerBid + r.nextDouble()*(upperBid - lowerBid);
							}
							else
							{
								// When the slot above is mine, myBid replaces the stored value as
								// the upper end of the range.
								if(upperRank == myRank)
								{
									double belowBid = mapBids.get(ranking[belowRank - 1]).doubleValue();
									bid = belowBid + r.nextDouble()*(myBid - belowBid);
								}
								else
								{
									double upperBid = mapBids.get(ranking[upperRank - 1]).doubleValue();
									double belowBid = mapBids.get(ranking[belowRank - 1]).doubleValue();
									bid = belowBid + r.nextDouble()*(upperBid - belowBid);
								}
							}
						}
						else if(advertiserRank == myRank + 1)
						{
							bid = cpc;
						}
						else if(advertiserRank == myRank)
						{
							bid = myBid;
						}
						else
						{
							if(bid > myBid) continue;
							
							int belowRank = advertiserRank + 1;
							int upperRank = advertiserRank - 1;
							if(upperRank < 1)
							{
								double belowBid = mapBids.get(ranking[belowRank - 1]).doubleValue();
								double upperBid = mapBids.get(ranking[0]).doubleValue();
								bid = belowBid + r.nextDouble()*(upperBid - belowBid);
							}
							else
							{
								double upperBid = mapBids.get(ranking[upperRank - 1]).doubleValue();
								double belowBid = mapBids.get(ranking[belowRank - 1]).doubleValue();
								bid = belowBid + r.nextDouble()*(upperBid - belowBid);
							}
						}
					}
					
					mapBids.put(advertiserId, bid);
				}
			}

		}catch(Exception ex){
			// Any exception prints the ranking and is passed on to the caller.
			for(int i=0;i<ranking.length;i++)
				System.out.println(ranking[i]);
			ex.printStackTrace();
			throw ex;
		}
	}
}
