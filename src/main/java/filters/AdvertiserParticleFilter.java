package filters;

import java.util.Arrays;

/**
 * Keeps a discrete belief over 100 bid levels for each of 7 agents, updated daily from their
 * ranks.
 */
public class AdvertiserParticleFilter {
	// discretized bid space
	static final int numBids = 100;
	static final int numAgents = 7;
	static final double randomFraction = 0.1;
	static final double yesterdayFraction = 0.5;
	static final double fiveDayFraction = 0.4;
	static final int changeSize = 5;
	static double changeDist[] = new double[2*changeSize+1];
	static double changeDistUp[] = new double[2*changeSize+1];
	static double changeDistDown[] = new double[2*changeSize+1];
	
	
	boolean lastMax[] = new boolean[numAgents];
	boolean lastMin[] = new boolean[numAgents];
	
	// Bids should be increasing
	static double bids[] = null;
	static double minBelief;
	double beliefs[][] = new double[numAgents][numBids];
	double fiveDayBeliefs[][][] = new double[5][numAgents][numBids];
	double fiveDayMedians[][] = new double[5][numAgents];
	double newBeliefs[][] = new double[numAgents][numBids];
	double beliefSum[][] = new double[numAgents][numBids];
	static double start = Math.pow(2, -2.0);
	public double medians[] = new double[numAgents];
	
	static double ln2inv = 1.0/Math.log(2.0);
	
	private static void initBids(){
		for (int i=0;i<numBids;i++){
			// bids[i] = 2^(4(i+1)/100 - 2) - 0.25, so bids[0] is about 0.007, bids[49] is 0.75 and
			// bids[99] is 3.75.
			bids[i] = Math.pow(2.0, 4.0 * (i+1) / numBids - 2) - start;
		}

		minBelief = 0.001;

		double sum = 0;
		for (int i=0; i<2*changeSize+1; i++){
			// Weights are 0.6^|offset| for offsets -5..+5 and sum to about 3.767 before
			// normalising.
			changeDist[i] = Math.pow(0.6, Math.abs(i - changeSize));
			sum += changeDist[i];
		}
		for (int i=0; i<2*changeSize+1; i++){			
			changeDist[i] /= sum;
		}
		
		sum = 0;
		// Only offsets 0..+5 carry weight, so this kernel moves belief upward or keeps it in
		// place.
		for (int i=changeSize; i<2*changeSize+1; i++){
			changeDistUp[i] = Math.pow(0.6, Math.abs(i - changeSize));
			sum += changeDistUp[i];
		}
		for (int i=0; i<2*changeSize+1; i++){			
			changeDistUp[i] /= sum;
		}
		
		sum = 0;
		// Only offsets -5..0 carry weight, so this kernel moves belief downward or keeps it in
		// place.
		for (int i=0; i<changeSize+1; i++){
			changeDistDown[i] = Math.pow(0.6, Math.abs(i - changeSize));
			sum += changeDistDown[i];
		}
		for (int i=0; i<2*changeSize+1; i++){			
			changeDistDown[i] /= sum;
		}

	}
	
	public AdvertiserParticleFilter(){
		
		// bids and the three kernels are static, built by the first instance and shared by all
		// later ones.
		if (bids==null){
			bids = new double[numBids];
			initBids();
		}
		
		for (int agent=0;agent<numAgents;agent++){
			
			double sum = 0;
			// triangular prior peaked at bid position 35
			for (int i=0;i<numBids;i++){
				// Weight 1 at level 35, 0.5 at level 0, and 6/70 at level 99.
				beliefs[agent][i] = (70 - Math.abs(35-i)) / 70.0;
				sum += beliefs[agent][i];
			}
			//normalize
			for (int i=0;i<numBids;i++){
				beliefs[agent][i] /= sum;
			}
		}
	}
	
	public int getBidPosition(double bid){
		// Inverse of the bids formula, clamped to 0..99. For example, bid 0.75 gives log2(1) = 0
		// and (0 + 2) * 25 - 1 = 49.
		int pos = (int)Math.round((Math.log(bid+start) * ln2inv + 2.0) * numBids / 4.0 - 1.0);
		
		if (pos<0)
			pos = 0;
		
		if (pos>=numBids-1)
			pos = numBids-1;
			
		return pos;
	}
	
	public void update(int date, int [] rank, double myAdjustedBid, double myAdjustedCPC, boolean myProbe, int myRank){
		int myBidPos = getBidPosition(myAdjustedBid);
		int myCPCPos = getBidPosition(myAdjustedCPC);

		// Five-slot ring. Slot date%5 still holds the beliefs from five days back until it is
		// overwritten at the end.
		int fiveDayPosition = (date) % 5;
		int fiveDayPositionMinusOne = (date-1) % 5;
		
		int maxRank = 0;
		
		for (int agent=0;agent<numAgents;agent++){
			
			
			if (rank[agent]>maxRank){
				maxRank = rank[agent];
			}
			
			// The floor totals 100 * 0.001 = 0.1, which is randomFraction, so with 0.5 + 0.4
			// carried over the row sums to about 1.
			Arrays.fill(newBeliefs[agent], minBelief);

			// During a probe, the agent ranked directly after myRank set my CPC, so it is placed at
			// my CPC level with weight 0.9.
			if ((myProbe) && myRank == (rank[agent]-1)){
				newBeliefs[agent][myCPCPos] = 1.0 - randomFraction;
			} else {
				//updating from yesterday
				double yFraction = yesterdayFraction;
				
				//updating from 5 days ago
				boolean doFiveDay = true;
				
				// Early days, or a boundary agent whose median moved, use only yesterday's beliefs
				if ((date<=6) || (lastMin[agent] && (fiveDayMedians[fiveDayPosition][agent] > fiveDayMedians[fiveDayPositionMinusOne][agent])) || 
						(lastMax[agent] && (fiveDayMedians[fiveDayPosition][agent] < fiveDayMedians[fiveDayPositionMinusOne][agent]))){
					// The date<=6 short-circuit also keeps slot (date-1)%5 from being read while
					// it could be negative.
					yFraction += fiveDayFraction;
					doFiveDay = false;
				}
				
				//yesterday update
				for (int bid=0;bid<numBids;bid++){
					
					//Feathering technique
					double dist [];
					
					// Last at the maximum rank: only shift upwards
					if (lastMax[agent]){
						dist = changeDistUp;
					// Last at rank zero: only shift downwards
					} else if (lastMin[agent]){
						dist = changeDistDown;
				    //otherwise shift both ways
					} else{
						dist = changeDist;
					}
					
					
					// Mass that would shift past either end stays at its own level, so each level
					// passes on exactly yFraction of its mass.
					for (int i=0;i<2*changeSize+1;i++){
						int pos = bid + i - changeSize;
						if ((pos>=0) && (pos<numBids)){
							newBeliefs[agent][pos] += beliefs[agent][bid] * dist[i] * yFraction;
						} else {
							newBeliefs[agent][bid] += beliefs[agent][bid] * dist[i] * yFraction;
						}
					}
				}
				//fiveday update
				if (doFiveDay){
					for (int bid=0;bid<numBids;bid++){
						for (int i=0;i<2*changeSize+1;i++){
							int pos = bid + i - changeSize;
							if ((pos>=0) && (pos<numBids)){
								newBeliefs[agent][pos] += fiveDayBeliefs[fiveDayPosition][agent][bid] * changeDist[i] * fiveDayFraction;
							} else {
								newBeliefs[agent][bid] += fiveDayBeliefs[fiveDayPosition][agent][bid] * changeDist[i] * fiveDayFraction;
							}
						}
					}
				}
			}
			
			// Get all the belief integral values
			double sum = 0;
			
			// beliefSum[a][b] is the chance that agent a bids at or below level b.
			for (int bid=0;bid<numBids;bid++){
				sum += newBeliefs[agent][bid];
				beliefSum[agent][bid] = sum;
			}
		}
		
		for (int q=0;q<1;q++){
			
			
			
			for (int agent=0;agent<numAgents;agent++){
				
				// Copy beliefs to put in filters
				System.arraycopy(newBeliefs[agent], 0, beliefs[agent], 0, numBids);
				
				for (int opp=0;opp<numAgents;opp++){
					// make sure we aren't filtering against itself
					if (agent==opp) continue;
					
					// Ranked ahead of the opponent: bid must exceed the opponent's
					if (rank[agent]<rank[opp]){
						for (int bid=0;bid<numBids;bid++){
							// A smaller rank number means a higher position here.
							beliefs[agent][bid] *= beliefSum[opp][bid];
						}
					// Ranked behind the opponent: bid must be below the opponent's
					} else if (rank[agent]>rank[opp]){
						for (int bid=0;bid<numBids;bid++){
							beliefs[agent][bid] *= (1.0-beliefSum[opp][bid]);
						}
					}
				}
				
				// If my bids are known, then remove bids that are impossible
				
				int me = myBidPos;
				// In a probe, my CPC level is the known cut instead of my bid level.
				if (myProbe){
					me = myCPCPos;
				}
				
				// Ranked above me: agent cannot bid below me
				if (rank[agent]<myRank){
					for (int bid=0;bid<me;bid++){
						beliefs[agent][bid] = 0;
					}
				// Ranked below me: agent cannot bid above me
				} else if (rank[agent]>myRank){
					for (int bid=me+1;bid<numBids;bid++){
						beliefs[agent][bid] = 0;
					}
				}
								
				// Normalize
				double sum = 0;
				for (int bid=0;bid<numBids;bid++){
					sum+=beliefs[agent][bid];
				}
				double mult = 1.0 / sum;
				
				boolean pastMid = false;
				sum = 0;
				for (int bid=0;bid<numBids;bid++){
					beliefs[agent][bid] *= mult;
					sum += beliefs[agent][bid];
					
					// Get median from distribution
					if (!pastMid && sum >= 0.5){
						if (bid == 0){
							medians[agent] = bids[0];
						} else{
							// p is the share of this level's mass needed to reach 0.5. For
							// example, 0.4 below and 0.2 here give p = 0.5, halfway between
							// bids[bid-1] and bids[bid].
							double p = (0.5 - (sum-beliefs[agent][bid])) / beliefs[agent][bid];
							medians[agent] = p * bids[bid] + (1-p) * bids[bid-1];
						}
						pastMid = true;
					}
				}
				
				
				// Copy back beliefs to activate more restrictions
				System.arraycopy(beliefs[agent], 0, newBeliefs[agent], 0, numBids);
				
				// Get all the belief integral values
				sum = 0;
				
				for (int bid=0;bid<numBids;bid++){
					sum += newBeliefs[agent][bid];
					beliefSum[agent][bid] = sum;
				}
			}
		}

		
		for (int agent=0;agent<numAgents;agent++){
			
			System.arraycopy(beliefs[agent], 0, fiveDayBeliefs[fiveDayPosition][agent], 0, numBids);
			fiveDayMedians[fiveDayPosition][agent] = medians[agent];
			
			if ((rank[agent]==0)||((rank[agent]==1) && (myRank == 0))){
				lastMin[agent] = true;
			} else{
				lastMin[agent] = false;
			}
			
			// Every agent tied at maxRank gets lastMax.
			if (rank[agent]==maxRank){
				lastMax[agent] = true;
				
			} else{
				lastMax[agent] = false;
			}
			
		}
		
	}
	
	/**
	 * Carries beliefs forward without a rank observation. It leaves fiveDayMedians and the
	 * lastMin/lastMax flags unchanged.
	 */
	public void blindUpdate(int date){
		int fiveDayPosition = (date) % 5;
		int fiveDayPositionMinusOne = (date-1) % 5;
		
		for (int agent=0;agent<numAgents;agent++){
			
			Arrays.fill(newBeliefs[agent], minBelief);
			
			//updating from yesterday
			double yFraction = yesterdayFraction;
			
			//updating from 5 days ago
			boolean doFiveDay = true;
			
			// Early days, or a boundary agent whose median moved, use only yesterday's beliefs
			if ((date<=6) || (lastMin[agent] && (fiveDayMedians[fiveDayPosition][agent] > fiveDayMedians[fiveDayPositionMinusOne][agent])) || 
					(lastMax[agent] && (fiveDayMedians[fiveDayPosition][agent] < fiveDayMedians[fiveDayPositionMinusOne][agent]))){
				yFraction += fiveDayFraction;
				doFiveDay = false;
			}
			
			//yesterday update
			for (int bid=0;bid<numBids;bid++){
				
				//Feathering technique
				double dist [];
				
				// Last at rank zero: only shift downwards
				if (lastMin[agent]){
					dist = changeDistDown;
				// Last at the maximum rank: only shift upwards
				} else if (lastMax[agent]){
					dist = changeDistUp;
			    //otherwise shift both ways
				} else{
					dist = changeDist;
				}
				
				
				for (int i=0;i<2*changeSize+1;i++){
					int pos = bid + i - changeSize;
					if ((pos>=0) && (pos<numBids)){
						newBeliefs[agent][pos] += beliefs[agent][bid] * dist[i] * yFraction;
					} else {
						newBeliefs[agent][bid] += beliefs[agent][bid] * dist[i] * yFraction;
					}
				}
			}
			//fiveday update
			if (doFiveDay){
				for (int bid=0;bid<numBids;bid++){
					for (int i=0;i<2*changeSize+1;i++){
						int pos = bid + i - changeSize;
						if ((pos>=0) && (pos<numBids)){
							newBeliefs[agent][pos] += fiveDayBeliefs[fiveDayPosition][agent][bid] * changeDist[i] * fiveDayFraction;
						} else {
							newBeliefs[agent][bid] += fiveDayBeliefs[fiveDayPosition][agent][bid] * changeDist[i] * fiveDayFraction;
						}
					}
				}
			}
			
			// Copy beliefs 
			System.arraycopy(newBeliefs[agent], 0, beliefs[agent], 0, numBids);
				
			// Normalize
			double sum = 0;
			for (int bid=0;bid<numBids;bid++){
				sum+=beliefs[agent][bid];
			}
			double mult = 1.0 / sum;
			
			boolean pastMid = false;
			sum = 0;
			for (int bid=0;bid<numBids;bid++){
				beliefs[agent][bid] *= mult;
				sum += beliefs[agent][bid];
				
				// Get median from distribution
				if (!pastMid && sum >= 0.5){
					if (bid == 0){
						medians[agent] = bids[0];
					} else{
						double p = (0.5 - (sum-beliefs[agent][bid])) / beliefs[agent][bid];
						medians[agent] = p * bids[bid] + (1-p) * bids[bid-1];
					}
					pastMid = true;
				}
			}
		}
		
		for (int agent=0;agent<numAgents;agent++){
			System.arraycopy(beliefs[agent], 0, fiveDayBeliefs[fiveDayPosition][agent], 0, numBids);
		}
		
	
	}
}
