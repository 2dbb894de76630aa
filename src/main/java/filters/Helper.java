package filters;

import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;
import edu.umich.eecs.tac.props.QueryType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Helper {
	
	public static final int ADVERTISER_NO_OF_PARTICLES = 200;
	
	//each query gets its own list of particles, each particle holding a bid for every other advertiser
	public static Map<String, List<AdvertiserBids>> generateOtherAdvertiserBidParticles(Set<Query> querySpace, Set<String> advertiserIds, double squashingParameter) throws Exception {
		
		Map<String, List<AdvertiserBids>> otherAdvertiserParticlesMap = new HashMap<String, List<AdvertiserBids>>();
		for (Query query : querySpace) {
			
			List<AdvertiserBids> otherAdvertiserParticles = new ArrayList<AdvertiserBids>();
			for (int i=0; i<ADVERTISER_NO_OF_PARTICLES; i++) {
				otherAdvertiserParticles.add(new AdvertiserBids(query, advertiserIds, squashingParameter));
			}
			otherAdvertiserParticlesMap.put(query.toString(), otherAdvertiserParticles);
		}
		return otherAdvertiserParticlesMap;
	}
	
	
	public static Map<String, Double[]> generateInitialOtherAdvertiserBidsBelief (Set<Query> querySpace) throws Exception{
		Map<String, Double[]> belief = new HashMap<String, Double[]>();
		
		for(Query q: querySpace){	
			Double[] bel = null;
			bel = new Double[ADVERTISER_NO_OF_PARTICLES];
			
			for(int sample = 0; sample<bel.length; sample++){
				// Uniform prior of 1/200 for each particle.
				bel[sample] = 1/(double) bel.length;
			}
			belief.put(q.toString(), bel);		
		}
		return belief;
		
	}	
	
	public static Map<String, Double> getAverageAdvertiserBids(List<AdvertiserBids> advertiserBids, Double[] belief) throws Exception {
		
		Map<String, Double> avgMapBids = new HashMap<String, Double>();
		
		// This is a weighted average only when the belief sums to 1. Every particle must have the
		// advertiser ids of particle 0, or the get on line 68 returns null.
		for (int i=0; i<advertiserBids.size(); i++) {
			AdvertiserBids oB = advertiserBids.get(i);
			
			for (String advertiserId : oB.getMapBids().keySet()) {
				
				if (i==0) {
					avgMapBids.put(advertiserId, belief[i] * oB.getBidForAdvertiser(advertiserId));
				} else {
					avgMapBids.put(advertiserId, avgMapBids.get(advertiserId) + (belief[i] * oB.getBidForAdvertiser(advertiserId)));
				}
			}
		}
		return avgMapBids;
		
	}
	
	public static double getAverageAdvertiserEValue(List<AdvertiserBids> advertiserBids, Double[] belief, String advertiserId) throws Exception {
		
		double avgEvalue = 0.0;
		for (int i=0; i<advertiserBids.size(); i++) {
			AdvertiserBids oB = advertiserBids.get(i);
			// Belief-weighted expectation across the particles. It needs belief.length >=
			// advertiserBids.size().
			avgEvalue += (belief[i] * oB.getEValueForAdvertiser(advertiserId));
		}
		return avgEvalue;
		
	}
	
	public static void updateAdvertiserBids(List<AdvertiserBids> advertiserBids, String advertiserId, double squashedbid) throws Exception {
		// Writes the same squashed bid into every particle.
		for (int i=0; i<advertiserBids.size(); i++) {
			AdvertiserBids oB = advertiserBids.get(i);
			oB.updateAdvertiserBid(advertiserId, squashedbid);
			
			
		}
		
	}
	
	public static String[] getAllRankedAdvertisersInSortedOrder(QueryReport queryReport, Query query) {
		
		// The TreeMap orders advertisers by ascending position, so the top slot comes first.
		Map<Double, String> rankedAdvertisersMap = new TreeMap<Double, String>();
		
		for (String advertiserId : queryReport.advertisers(query)) {
			double rank = queryReport.getPosition(query, advertiserId);
			// A tied position is moved up by a random amount below 0.1 so it does not replace the
			// earlier entry. A second collision after this move would still overwrite that entry.
			if (rankedAdvertisersMap.keySet().contains(rank)) {
				rank = rank-(Math.random()*0.1);
			}
			// Negative and NaN positions fail this test, so advertisers who were not shown are
			// left out.
			if (rank>=0) rankedAdvertisersMap.put(rank, advertiserId);
		}
		
		
		Collection<String> rankedAdvertisersSet = rankedAdvertisersMap.values();
		String[] rankedAdvs = new String[rankedAdvertisersSet.size()];
		int index=0;
		for (String adv : rankedAdvertisersSet) {
			rankedAdvs[index++] = adv;
			
		}
		
		return rankedAdvs;		
	}
	
	public static Map<String, Map<String, Double>> computeImpressionsForQueryPerPopulation(Map<String, UserPopulation> userPopulationForAllQueries, Set<String> manufacturers, Set<String> components, Set<Query> querySpace) throws Exception {
		Map<String, Map<String, Double>> mapUserPopulationPerQuery =  new HashMap<String, Map<String, Double>>();
		String manufacturer;
		String component;
		String queryType;
		String queryId;
		
		for (Query query: querySpace){
			queryType = query.getType().toString();
			manufacturer = query.getManufacturer();
			component = query.getComponent();
			// The key uses the text "null" for any missing part, so F1 and F0 queries produce ids
			// like "null:comp".
			queryId = manufacturer+":"+component;
			
			//IS: 0.333 users, F2: 1 user
			if (queryType.equalsIgnoreCase(QueryType.FOCUS_LEVEL_TWO.toString())){
				String id =manufacturer+":"+component;
				UserPopulation userPop= userPopulationForAllQueries.get(id);
				Map<String, Double> userPopulationMap=new HashMap<String, Double>();	
				
				double isUsers = userPop.getIsUsers();	
				double f2Users = userPop.getF2Users();
				// IS users see F2 queries one third of the time and always add to F2 users. For
				// example, 300 IS users and 100 F2 users give 0.333*300 + 100 = 199.9.
				userPopulationMap.put(id, 0.333*isUsers+f2Users);
				
				mapUserPopulationPerQuery.put(queryId, userPopulationMap);
			}
			
			//IS: 0.1665 users per population, F1: 0.5 user per population
			else if (queryType.equalsIgnoreCase(QueryType.FOCUS_LEVEL_ONE.toString())){
				Map<String,Double> userPopulationMap = new HashMap<String, Double>();
				if (manufacturer==null){ //get other manufacturers with the same component
					for (String manuf: manufacturers){
						if (manuf ==null)
							continue;
						
						String id =manuf+":"+component;
						UserPopulation userPop = userPopulationForAllQueries.get(id);
						
						double isUsers = userPop.getIsUsers();
						double f1Users = userPop.getF1Users();
						// Each F1 query gets half of its users, and half of a third of the IS
						// users.
						userPopulationMap.put(id, 0.333*0.5*isUsers+0.5*f1Users);
					}
					
				}
				else{//else get other components with the same manufacturer
					for (String comp: components){
						if (comp==null)
							continue;
						
						String id =manufacturer+":"+comp;
						UserPopulation userPop = userPopulationForAllQueries.get(id);
						
						double isUsers = userPop.getIsUsers();
						double f1Users = userPop.getF1Users();

						userPopulationMap.put(id, 0.333*0.5*isUsers+0.5*f1Users);
					}	
				}
				mapUserPopulationPerQuery.put(queryId, userPopulationMap);
			}
			
			//IS: 0.333 users per component per manufacturer, F0: 1 user per component per manufacturer
			else{
				Map<String,Double> userPopulationMap = new HashMap<String, Double>();
				
				for (String manuf: manufacturers){
					for (String comp: components){
						if (manuf ==null||comp==null)
							continue;
						
						String id =manuf+":"+comp;
						UserPopulation userPop = userPopulationForAllQueries.get(id);
						
						double isUsers = userPop.getIsUsers();
						double f0Users = userPop.getF0Users();
						userPopulationMap.put(id, 0.333*isUsers+f0Users);
					}
				}
				mapUserPopulationPerQuery.put(queryId, userPopulationMap);
			}
			
		}//end for
		return mapUserPopulationPerQuery;	
	}

	
	public static String pad(int i){
		return pad(String.valueOf(i));
	}
		
	public static String pad(String s){
		// Pads with spaces and cuts to exactly 7 characters, so longer text is truncated.
		int columnWidth = 7;
		s += "               ";
		return s.substring(0, columnWidth);
	}

	public static String pad(String s, int len){
		s += "               ";
		// len may be at most the length of s plus 15, or substring throws.
		return s.substring(0, len);
	}

	
	/**
	 * Truncates and does not round. For example, 3.14159 with length 2 gives "3.14".
	 */
	public static String getDecimal(double d, int length){
		String s = String.valueOf(d);
		if (s.indexOf('.') > -1) {
			int pos = s.indexOf('.') + length + 1;
			if (pos > s.length()){
				pos = s.length();
			}
			s = s.substring(0, pos);
		}
		return s;
	}


	/**
	 * Running sum of the weights, so each entry is the total weight of every particle up to and
	 * including it. For example, [0.2, 0.3, 0.5] gives [0.2, 0.5, 1.0]. The last entry reaches 1
	 * only when bel is already normalized.
	 */
	public static double[] computeCumulativeBelief(Double[] bel) {
		double val = 0;
		double[] cBelief = new double[bel.length];
		for (int particle = 0; particle < bel.length; particle++) {
			val += bel[particle];
			cBelief[particle]=val;
		}

		return cBelief;
	}


	public static String getAdvertiserByPosition(QueryReport queryReport, Query query, double pos) {

		// Get advertisers
		Set <String> advertisers = queryReport.advertisers(query);

		// Find current position for this advertiser
		String advertiser;
		for(Iterator iterator = advertisers.iterator(); iterator.hasNext();) {
			advertiser = (String) iterator.next();

			// Uses exact double equality, so only an exact position matches. Returns null when
			// none does.
			if(pos == queryReport.getPosition(query, advertiser)) {
				return advertiser;
			}
		}
		return null;
	}

	//index to static variables belonging to results array
	static final int RANK = 0;
	static final int FIRSTIMPRESSION = 1;
	static final int LASTIMPRESSION = 2;
	static final int TOTALIMPRESSIONS = 3;

	//returns total impressions given the results array
	public static int getTotalImpressions(int[][] results) {
		// Largest TOTALIMPRESSIONS in the array, or -1000 when results is empty.
		int max = -1000;
		for (int i = 0; i < results.length; i++) {
			if (results[i][TOTALIMPRESSIONS] > max) {
				max = results[i][TOTALIMPRESSIONS];
			}
		}
		return max;
	}

	public static int getNoOfRankedAdvertisers(QueryReport queryReport,
			Query query) {
		int count = 0;
		Set <String> advertisers = queryReport.advertisers(query);
		for(String rankedAdvertiser:  advertisers){
			double pos = queryReport.getPosition(query, rankedAdvertiser);
			// NaN means the advertiser was not shown.
			if(!Double.isNaN(pos)){
				count ++;
			}
		}

		return count;
	}

	//normalize belief, capping any particle above 20% of the total weight at 0.2
	public static Double[] normalizeBelief(Double[] bel) {
		double val = 0;
		double max = 0;
		for (int particle = 0; particle < bel.length; particle++) {
			val += bel[particle];
			if (bel[particle] > max) {
				max = bel[particle];
			}
		}
		int count = 0;
		double tooMuch = val * 0.2;
		if (max > tooMuch) {
			//change overly high probability to 0.2
			val = 0;
			for (int particle = 0; particle < bel.length; particle++) {
				if (bel[particle] > tooMuch) {
					count += 1;

				} else {
					val += bel[particle];
				}
			}
		}
		double rest = (1 - (count * 0.2));
		double mult = rest / val;
		for (int particle = 0; particle < bel.length; particle++) {
			if (bel[particle] > tooMuch) {
				bel[particle] = 0.2;
			} else {
				bel[particle] *= mult;
			}
		}
		return bel;
	}

	//returns the conversion probability for a single person
	public static double computeSingleConversionProbability(String component, String specialization, double piValue) {
		double probConversion = piValue;
		if (component.equalsIgnoreCase(specialization)) {
			// Multiplies the odds by 1.6 for the specialized component. For example, pi 0.3
			// becomes 0.48/(0.48+0.7), about 0.407.
			probConversion = ((piValue * 1.6) / (piValue * 1.6 + (1 - piValue)));

		}
		return probConversion;

	}

	//returns the click probability for a single person given manufacturer, component and eValue
	//promoted raises the click motivation for an ad in a promoted slot
	public static double computeSingleClickProbability(Ad ad, String manufacturer, String component, double eValue, boolean promoted) {
		
		//increases click probability if person is in promoted slot
		double f = 1;
		if (promoted) {
			f *= 1.5;
		}
		//either multiplies or divides click motivation for focus effects by F=1.5 depending on whether the ad matches
		if (!ad.isGeneric()) {
			if (manufacturer.equalsIgnoreCase(ad.getProduct().getManufacturer()) && component.equalsIgnoreCase(ad.getProduct().getComponent())) {
				f *= 1.5;
			} else {
				// A targeted ad that does not match the user's product divides the click odds by
				// 1.5.
				f *= 2.0 / 3.0;
			}
		}

		// Scales the odds of clicking by f. For example, eValue 0.45 with f 1.5 gives
		// 0.675/(0.675+0.55), about 0.551.
		double probClicking = (eValue * f / (eValue * f + (1 -eValue)));
		return probClicking;

	}

	//return the click probability for a single person given current list of bids and information about all advertisers
	public static double[] computeClickProbabilities(Query query, String manufacturer, String component, String[] advertiserList, Ad[] ads, int[][] rankInfo,
			int listPosition, Ad myAd, double gamma, double myEValue, AdvertiserInfo advertiserInfo, List<OtherAdvertiserInfo> otherAdvertiserInfos, boolean myPromoted) {
		
		//initialize focus effect values
		double eValue;
		double piValue;
		String queryType = query.getType().toString();
		if(queryType.equalsIgnoreCase(QueryType.FOCUS_LEVEL_TWO.toString())){
			eValue = 0.45;
			piValue = 0.3;
		}else if(queryType.equalsIgnoreCase(QueryType.FOCUS_LEVEL_ONE.toString())){
			eValue = 0.35;
			piValue = 0.2;
		}else{
			eValue = 0.25;
			piValue = 0.1;
		}
		
		//initialize initial and final probabilities
		double remainingI = 1.0;
		double remainingF = 1.0;
		
		//get myRank and myImpressions given listPosition
		int myFirstImpression = rankInfo[listPosition][FIRSTIMPRESSION];
		int myTotalImpressions = rankInfo[listPosition][TOTALIMPRESSIONS];
		int myRank = rankInfo[listPosition][RANK];
		
		//calculate probability of reaching and then clicking based on other bids and known distribution of character
		for (int i = 0; i < advertiserList.length; i++) {
			//for each advertiser checks if higher up in slot ranking than Bob, and if so accounts for them in the calculation
			if (rankInfo[i][RANK] < myRank) {
				// Used when this advertiser's impression span is unknown, marked by -1.
				double impFraction = 0.5;
				if (rankInfo[i][FIRSTIMPRESSION] != -1 && rankInfo[i][LASTIMPRESSION] != -1) {
					if (rankInfo[i][LASTIMPRESSION] <= myFirstImpression) {
						impFraction = 0.0;
					} else {
						// The share of our impressions during which this higher advertiser is
						// still shown. For example, if its last impression is 600, we start at 400
						// and we get 1000 impressions, the share is (600-400)/1000 = 0.2.
						impFraction = (double) (rankInfo[i][LASTIMPRESSION] - myFirstImpression) / myTotalImpressions;
					}
				}
				//advertiser info is information about this specific advertisers performance from last round of bidding
				OtherAdvertiserInfo oaInfo = OtherAdvertiserInfo.getOtherAdvertiserInfo(advertiserList[i], otherAdvertiserInfos);
				//other advertisers are assumed not to be promoted
				double probClick = computeSingleClickProbability(ads[i], manufacturer, component, eValue, false);
				double probConv = computeSingleConversionProbability(component, oaInfo.getComponentSpecialization(), piValue);
				// A user passes this higher ad either because it is not shown, or because it is
				// shown and he does not convert there and keeps going with probability gamma.
				// remainingI leaves out converting, since informational users do not convert.
				remainingF = (1 - impFraction) * remainingF + impFraction * remainingF * (1 - probClick * probConv) * gamma;
				remainingI = (1 - impFraction) * remainingI + impFraction * remainingI * gamma;
			}
		}
		double myClickProb = computeSingleClickProbability(myAd, manufacturer, component, myEValue, myPromoted);
		//Bob will click if he can reach him with clicking probability brought by the ad of the given list position 
		remainingF = remainingF * myClickProb;
		remainingI = remainingI * myClickProb;
		


		return new double[] {remainingI, remainingF};
	}

	//returns focus level
	//if manufacturer and component are both null then focus 0, if one null focus 1 else focus 2
	public static int getFocus(Query query) {
		//setting up focus level as total one's
		int f = 2;
		if (query.getComponent() == null) {
			f -= 1;
		}
		if (query.getManufacturer() == null) {
			f -= 1;
		}
		return f;
	}

	//returns the unsquashed bid for a squashed bid
	public static double unSquash(double squashedBid, double squashingParameter, double e) {
		// Divides out e raised to the squashing parameter. For example, 0.5 with e 0.25 and a
		// parameter of 0.5 gives 0.5/0.5 = 1.0.
		return squashedBid/Math.pow(e, squashingParameter);
	}

	//returns expected conversions, cost and revenue for a range of candidate bids, one per slot position
	public static BidInfo getBidInfo(AdvertiserActions[] advActions,
			HashMap<String, UserParticle> populations, Set<String> manufacturers, Set<String> components,
			Query query, double squashingParameter, double gamma, double myEValue, AdvertiserInfo advertiserInfo,
			List<OtherAdvertiserInfo> otherAdvertiserInfos, int promotedSlots, double promotedReserve, double reserve, double squashingFactor, double eValue) {

		//set up object to return
		BidInfo bidinfo = new BidInfo();

		//array of components on query
		ArrayList<String> componentPops = new ArrayList<String>();
		//array of manufacturers on query
		ArrayList<String> manufacturerPops = new ArrayList<String>();
		//instantiate focus
		int focus = getFocus(query);
		//define piValue based on given focus (assumed to be constant)
		double piValue = 0.1 + (0.1 * focus);
		
		//defining bids and ads for comparison in click probabilities
		String[] advertisers = new String[7];
		Ad[] ads = new Ad[7];
		for (int i = 0; i < 7; i++) {
			advertisers[i] = advActions[i].name;
			ads[i] = advActions[i].ad;
		}

		//instantiate genericAd to represent an ad that is generic on all axes
		Ad genericAd = new Ad();
		String adComp;
		String adMan;
		//instantiate comonentPops either all components if none or just the component if we know it from query 
		if (query.getComponent() == null) {
			for (String comp : components) {
				if (comp != null) {
					componentPops.add(comp);
				}
			}
			adComp = advertiserInfo.getComponentSpecialty();
		} else {
			componentPops.add(query.getComponent());
			adComp = query.getComponent();
		}
		//instantiate manufacturerPops either all manufacturers if none or just the manufacturer if we know it from query 
		if (query.getManufacturer() == null) {
			for (String man : manufacturers) {
				if (man != null) {
					manufacturerPops.add(man);
				}
			}
			adMan = advertiserInfo.getManufacturerSpecialty();
		} else {
			manufacturerPops.add(query.getManufacturer());
			adMan = query.getManufacturer();
		}

		//targeted ad
		Ad targetedAd = new Ad(new Product(adMan, adComp));

		//calculate total impressions from query universe by adding up all user populations on the query
		int totalImpressions = 0;
		for (String manuf : manufacturerPops) {
			for (String comp : componentPops) {
				// Populations are keyed "manufacturer:component". Every pair built here must be
				// present in populations, or pop is null.
				String key = manuf + ":" + comp;
				UserParticle pop = populations.get(key);
				double isUsers = pop.isUsers / 3d;
				double fUsers;
				if (focus == 0) {
					fUsers = pop.F0Users;
				} else if (focus == 1) {
					fUsers = pop.F1Users / 2;
				} else {
					fUsers = pop.F2Users;
				}
				// The compound += truncates to int after every addition, so the fractional users
				// of each population are lost one at a time.
				totalImpressions += (isUsers + fUsers);
			}
		}		

		// Rows 0-6 hold the seven other advertisers by slot. Row 7 is rewritten for our own
		// candidate position on each pass of the bid loop. Columns are indexed by RANK,
		// FIRSTIMPRESSION, LASTIMPRESSION and TOTALIMPRESSIONS.
		int[][] positionInfo = new int[8][4];
		int min1 = Integer.MAX_VALUE;
		int min2 = Integer.MAX_VALUE;
		int min3 = Integer.MAX_VALUE;
		//the top five slots are shown from the first impression; track the three earliest last impressions
		for (int i = 0; i < 5; i++) {
			// Spend limits reported as Integer.MAX_VALUE are lowered to 99999. The lower slots add
			// min1 to this value, and MAX_VALUE plus min1 would overflow int to a negative number.
			if (advActions[i].maxImpressions == Integer.MAX_VALUE) {
				advActions[i].maxImpressions = 99999;
			}
			//input rank as %index
			positionInfo[i][RANK] = i;
			//input first impression as 0
			positionInfo[i][FIRSTIMPRESSION] = 0;
			//input last impressions as min(maxImpressions,totalImpressions)
			positionInfo[i][LASTIMPRESSION] = Math.min(advActions[i].maxImpressions,totalImpressions);
			//input total impressions as min(maxImpressions, totalImpressions)
			positionInfo[i][TOTALIMPRESSIONS] = Math.min(advActions[i].maxImpressions,totalImpressions);
			//adjust min1, 2 and 3 accordingly
			if (positionInfo[i][LASTIMPRESSION] < min1) {
				min3 = min2;
				min2 = min1;
				min1 = positionInfo[i][LASTIMPRESSION];
			} else if (positionInfo[i][LASTIMPRESSION] < min2) {
				min3 = min2;
				min2 = positionInfo[i][LASTIMPRESSION];
			} else if (positionInfo[i][LASTIMPRESSION] < min3) {
				min3 = positionInfo[i][LASTIMPRESSION];
			}
		}
		//lower slots start showing once a higher slot drops out
		for (int i = 5; i < 7; i++) {
			if (advActions[i].maxImpressions == Integer.MAX_VALUE) {
				advActions[i].maxImpressions = 99999;
			}
			positionInfo[i][RANK] = i;
			positionInfo[i][FIRSTIMPRESSION] = min1;
			positionInfo[i][LASTIMPRESSION] = Math.min(advActions[i].maxImpressions + min1 , totalImpressions);
			positionInfo[i][TOTALIMPRESSIONS] = positionInfo[i][LASTIMPRESSION] - positionInfo[i][FIRSTIMPRESSION];
			if (positionInfo[i][LASTIMPRESSION] < min2) {
				min1 = positionInfo[i][LASTIMPRESSION];
			} else if (positionInfo[i][LASTIMPRESSION] < min3) {
				min1 = min2;
				min2 = positionInfo[i][LASTIMPRESSION];
			} else {
				min1 = min2;
				min2 = min3;
			}
		}     

		//add starting info to bid info
		bidinfo.reserve = reserve;
		bidinfo.addInfo(reserve, 0, 0, 0, false);

		//for i desired ranks
		for (int myPosition = 7; myPosition >= 0; myPosition--) {
			//input info for current position in array
			positionInfo[7][RANK] = myPosition;
			int myStart;
			if (myPosition < 7) {
				//start where the advertiser currently at this position starts
				myStart = positionInfo[myPosition][1];
			} else {
				//below everyone else, start once the earliest slot frees up
				myStart = min1;
			}


			//MIDPOINT BIDS
			double midpointBid;
			// For the top slot, bid 10% over the current leader, with a squashed value of 0.06 as
			// the minimum. For the bottom, bid 80% of the last slot. Otherwise, use the midpoint
			// of the neighbouring squashed bids. Each result is unsquashed with myEValue.
			if (myPosition == 0) {
				midpointBid = unSquash(advActions[0].squashedBid * 1.1, squashingParameter, myEValue);
				if (midpointBid < unSquash(0.06, squashingParameter, myEValue)) {
					midpointBid = unSquash(0.06, squashingParameter, myEValue);
				}
			} else if (myPosition == 7) {
				midpointBid = unSquash(advActions[6].squashedBid * 0.8, squashingParameter, myEValue);
			} else {
				//Use the average of the bids below and above you
				double	avg = (advActions[myPosition -1].squashedBid + advActions[myPosition].squashedBid) / 2;
				midpointBid = unSquash(avg, squashingParameter, myEValue);
			}
			//need to revert to a squashed bid
			double squashedBid = Math.pow(eValue, squashingParameter) * midpointBid;


			if (midpointBid < reserve) {
				//no reserve-price-met no ad

			} else {
				// The small epsilon keeps the slot comparison from failing on rounding. Both the
				// slot number and the promoted reserve must pass.
				boolean myPromoted = myPosition + 1 <= promotedSlots + 0.000001 && midpointBid > promotedReserve;
				//if there's at least one impression
				if (myStart != totalImpressions) {
					int myListPosition = 7;
					//add current position
					positionInfo[7][FIRSTIMPRESSION] = myStart;
					positionInfo[7][LASTIMPRESSION] = totalImpressions;
					positionInfo[7][TOTALIMPRESSIONS] = totalImpressions - myStart;


					//cpc is the unsquashed bid of the first advertiser at or below this position still shown when we start
					double bid = 0;
					//if none can be found, the cpc falls back to the reserve
					for (int p = myPosition; bid == 0 && p < 7; p++) {
						if (positionInfo[p][LASTIMPRESSION] >=  positionInfo[7][FIRSTIMPRESSION]) {
							bid = advActions[p].squashedBid;
						} 
					}
					double cpc = unSquash(bid, squashingParameter, myEValue);
					if (cpc < reserve) {
						cpc = reserve;
					}
					double genericClicks = 0.0;
					double genericRevenue = 0.0;
					double genericConversions = 0.0;
					double targetedClicks = 0.0;
					double targetedRevenue = 0.0;
					double targetedConversions = 0.0; 					

					//go through every component and manufacturer
					//and get times you hit it
					for (String manuf : manufacturerPops) {
						for (String comp : componentPops) {
							String key = manuf + ":" + comp;
							UserParticle pop = populations.get(key);
							double isUsers = pop.isUsers / 3d;
							double fUsers;
							//checks user focus and adds population accordingly
							if (focus == 0) {
								fUsers = pop.F0Users;
							} else if (focus == 1) {
								fUsers = pop.F1Users / 2;
							} else {
								fUsers = pop.F2Users;
							}

							// Scales each population by the share of impressions we are shown. For
							// example, 300 of 1000 impressions scales every population by 0.3.
							double ratio = (double) positionInfo[7][TOTALIMPRESSIONS] / (double) totalImpressions;
							isUsers *= ratio;
							fUsers *= ratio;
							//get conversionProb for this component
							double conversionProb = computeSingleConversionProbability(comp, advertiserInfo.getComponentSpecialty(), piValue);
							//check if manufacturer specializes (higher revenue because higher conversion) and assign revenue accordingly
							double revenue =  (advertiserInfo.getManufacturerSpecialty().equals(manuf) ? 14 : 10);

							//GENERIC

							//get clickProbability for generic ad given current subpopulation (this accounts for position of current ad as well
							//genericClickProbs[0] is for informational searchers, genericClickProbs[1] for focused searchers
							double[] genericClickProbs = computeClickProbabilities(query, manuf, comp, advertisers, ads, positionInfo, myListPosition, genericAd, gamma, myEValue, advertiserInfo, otherAdvertiserInfos, myPromoted);
							//add to our total click count
							genericClicks += (isUsers * genericClickProbs[0] + fUsers * genericClickProbs[1]);
							//based on clicks and conversion probabilities and profit calculate revenue and conversions and add
							double conversions = (fUsers * genericClickProbs[1] * conversionProb);
							genericRevenue += (conversions * revenue);
							genericConversions += conversions;

							//TARGETED

							//get clickProbability for targeted ad given current subpopulation (this accounts for position of current ad as well
							//targetedClickProbs[0] is for informational searchers, targetedClickProbs[1] for focused searchers
							double[] targetedClickProbs = computeClickProbabilities(query, manuf, comp, advertisers, ads, positionInfo, myListPosition, targetedAd, gamma, myEValue, advertiserInfo, otherAdvertiserInfos, myPromoted);
							//add to our total click count
							targetedClicks += isUsers * targetedClickProbs[0] + fUsers * targetedClickProbs[1];
							//based on clicks and conversion probabilities and profit calculate revenue and conversions and add
							conversions = fUsers * targetedClickProbs[1] * conversionProb;
							targetedRevenue += conversions * revenue;
							targetedConversions += conversions;

						}
					}
					//after going through ever manufacturer and component in population, calculate cost based on cpc and profit based on revenue.
					double genericCost = (genericClicks * cpc);
					double targetedCost = (targetedClicks * cpc);
					//should we target or not?
					if (genericRevenue / genericCost > targetedRevenue / targetedCost) {
						bidinfo.addInfo(midpointBid, genericConversions, genericCost, genericRevenue, false);
					} else {
						bidinfo.addInfo(midpointBid, targetedConversions, targetedCost, targetedRevenue, true);
					}
				} else {
					//no impressions
					bidinfo.addInfo(midpointBid, 0, 0, 0, false);
				}	
			}
		}
		return bidinfo;
	}




}
