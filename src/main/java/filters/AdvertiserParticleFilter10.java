package filters;

import java.util.Arrays;

public class AdvertiserParticleFilter10 {
	static final int numBids = 100;
	static final int numAgents = 7;
	static final double randomFraction = .1;
	static final double yesterdayFraction = .5;
	static final double fiveDayFraction = .4;
	static final int changeSize = 5;
	static double[] changeDist = new double[11];
	static double[] changeDistUp = new double[11];
	static double[] changeDistDown = new double[11];
	boolean[] lastMax = new boolean[numAgents];
	boolean[] lastMin = new boolean[numAgents];
	static double[] bids = null;
	static double minBelief;
	double[][] beliefs = new double[numAgents][numBids];
	double[][][] fiveDayBeliefs = new double[5][numAgents][numBids];
	double[][] fiveDayMedians = new double[5][numAgents];
	double[][] newBeliefs = new double[numAgents][numBids];
	double[][] beliefSum = new double[numAgents][numBids];
	static double start = Math.pow(2, -2);
	public double[] medians = new double[numAgents];
	static double ln2inv = 1 / Math.log(2.0);
	boolean[] hadBid = new boolean[numAgents];
	boolean[][] fiveDayHadBid = new boolean[5][numAgents];

	/**
	 * Inizializza le bid possibili alle diverse agenti e le probabilità correlate
	 */
	private static void initBids() {
		for (int i = 0; i < numBids; i++) {
			// Geometric grid shifted down by 0.25: cell 0 ≈ 0.0064, cell 99 = 2^1.7 - 0.25 ≈ 3.0.
			bids[i] = (Math.pow(2.0, (i + 1) * 3.7 / 100.0 - 2.0) - start);
		}
		minBelief = .001;
		
		double sum = 0;
		for (int i = 0; i < 11; i++) {
			// Weights 0.6^|offset| over offsets -5..+5; normalised by their sum of 3.767, the
			// no-change weight is about 0.266.
			changeDist[i] = Math.pow(.6, Math.abs(i - changeSize));
			sum += changeDist[i];
		}
		for (int i = 0; i < 11; i++) {
			changeDist[i] /= sum;
		}
		
		sum = 0;
		for (int i = changeSize; i < 11; i++) {
			// Only offsets 0..+5 get weight, so this kernel never moves mass to lower cells; its
			// centre ends at about 0.42. changeDistDown mirrors it.
			changeDistUp[i] = Math.pow(.6, Math.abs(i - changeSize));
			sum += changeDistUp[i];
		}
		for (int i = 0; i < 11; i++) {
			changeDistUp[i] /= sum;
		}
		
		sum = 0;
		for (int i = 0; i < changeSize + 1; i++) {
			changeDistDown[i] = Math.pow(.6, Math.abs(i - changeSize));
			sum += changeDistDown[i];
		}
		for (int i = 0; i < 11; i++) {
			changeDistDown[i] /= sum;
		}
	}

	/**
	 * Inizializza il modello bayesiano delle bid delle agenti
	 */
	public AdvertiserParticleFilter10() {
		//creo le bid possibili e le mie frequenze di scelta
		if (bids == null) {
			// The grid and kernels are static, built by the first instance and shared by all later
			// ones.
			bids = new double[numBids];
			initBids();
		}
		//il denominatore serve per far si che la somma di tutte le curve sia pari a 1
		double sum;
		for (int agent = 0; agent < numAgents; agent++) {
			sum = 0;
			for (int i = 0; i < numBids; i++) {
				// Triangular prior peaking at cell 35 with weight 1, falling to 0.5 at cell 0 and
				// about 0.086 at cell 99; the raw sum is about 61.3.
				beliefs[agent][i] = (70 - Math.abs(35 - i)) / 70.0;
				sum += beliefs[agent][i];
			}
			for (int i = 0; i < numBids; i++) {
				beliefs[agent][i] /= sum;
			}
		}
	}

	/**
	 * Calcola la posizione di una bid nella griglia delle bid possibili
	 */
	public int getBidPosition(double bid) {
		// Inverse of the grid formula, rounded and clamped to 0..99. Example: a bid of 0.75 gives
		// log2(1) = 0, then (0 + 2) * 100 / 3.7 - 1 ≈ 53.05, so cell 53, where bids[53] ≈ 0.749.
		int pos = (int) Math.round(((Math.log(bid + start) * ln2inv + 2.0) * numBids / 3.7 - 1.0));
		if (pos < 0) {
			pos = 0;
		}
		if (pos >= numBids - 1) {
			pos = numBids - 1;
		}
		return pos;
	}

	/**
	 * Aggiorna il modello mettendo a conoscenza il graduatoria finale in un dato
	 * giorno
	 */
	public void update(int date, int[] rank, double myAdjustedBid, double myAdjustedCPC, boolean myProbe, int myRank,
			double reserve) {
		int myBidPos = getBidPosition(myAdjustedBid);
		int myCPCPos = getBidPosition(myAdjustedCPC);
		int fiveDayPosition = date % 5;
		int fiveDayPositionMinusOne = (date - 1) % 5;
		double mult;
		boolean pastMid;
		double[] cDist;
		int maxRank = 0;
		for (int agent = 0; agent < numAgents; agent++) {
			if (rank[agent] > maxRank) {
				maxRank = rank[agent];
			}
		}
		for (int agent = 0; agent < numAgents; agent++) {
			if (rank[agent] != maxRank) {//controllo sia avvenuta almeno un asta
				hadBid[agent] = true;
				double sum;
				// The 0.001 floor over 100 cells adds 0.1, so with the 0.5 and 0.4 shares the mass
				// before normalising is about 1.
				Arrays.fill(newBeliefs[agent], minBelief);
				if (!myProbe || myRank != rank[agent] - 1) {
					double yFraction = yesterdayFraction;
					boolean doFiveDay = true;
					// date <= 6 is tested first, so the median lookups only run once (date - 1) %
					// 5 cannot be -1. Slot date % 5 still holds values from five days ago, since
					// it is overwritten only at the end.
					if (date <= 6 || !fiveDayHadBid[fiveDayPosition][agent] //se non ci sono state aste precedenti
							|| (lastMin[agent]//se l'agente ha avuto la bid piu piccola il giorno precedente
									&& fiveDayMedians[fiveDayPosition][agent] > fiveDayMedians[fiveDayPositionMinusOne][agent])//ma la mediana 5 giorni fa è piu grande della mediana ieri
							|| (lastMax[agent]//se l'agente ha avuto la bid piu grande il giorno precedente
									&& fiveDayMedians[fiveDayPosition][agent] < fiveDayMedians[fiveDayPositionMinusOne][agent])) {//ma la mediana 5 giorni fa è piu piccola della mediana ieri
						yFraction += fiveDayFraction;
						doFiveDay = false;
					}
					for (int bid = 0; bid < numBids; bid++) {
						if (lastMax[agent]) {
							cDist = changeDistUp;
						} else if (lastMin[agent]) {
							cDist = changeDistDown;
						} else {
							cDist = changeDist;
						}
						for (int newBid = 0; newBid < changeSize * 2 + 1; newBid++) {
							int pos = bid + newBid - changeSize;
							if (pos < 0 || pos >= numBids) {
								newBeliefs[agent][bid] += beliefs[agent][bid] * cDist[newBid] * yFraction;//se la posizione è fuori dall'intervallo lascio la posizione al valore precedente
							} else {
								newBeliefs[agent][pos] += beliefs[agent][bid] * cDist[newBid] * yFraction;//se la posizione è dentro l'intervallo la inserisco
							}
						}
					}
					if (doFiveDay) {//dove posso, prendo i dati degli ultimi 5 giorni
						for (int bid = 0; bid < numBids; bid++) {
							for (int newBid = 0; newBid < changeSize * 2 + 1; newBid++) {
								int pos = bid + newBid - changeSize;
								if (pos < 0 || pos >= numBids) {
									newBeliefs[agent][bid] += fiveDayBeliefs[fiveDayPosition][agent][bid]
											* changeDist[newBid] * fiveDayFraction; //se fuori range lascio la posizione al valore precedente
								} else {
									newBeliefs[agent][pos] += fiveDayBeliefs[fiveDayPosition][agent][bid]
											* changeDist[newBid] * fiveDayFraction;
								}
							}
						}
					}
				} else {
					// The agent just below me set my CPC. This replaces the floor at my CPC cell, so
					// it carries 0.9 of about 0.999 total mass.
					newBeliefs[agent][myCPCPos] = 0.9;
					//assegno alla bid dell'agente il mio CPC
				}
				fiveDayHadBid[fiveDayPosition][agent] = true;
				sum = 0;
				// beliefSum[a][k] is the cumulative mass up to cell k, i.e. the chance that agent
				// a bids at or below bids[k].
				for (int bid = 0; bid < numBids; bid++) {
					sum += newBeliefs[agent][bid];
					beliefSum[agent][bid] = sum;
				}
			} else {
				hadBid[agent] = false;
				fiveDayHadBid[fiveDayPosition][agent] = false;
			}
		}
		for (int q = 0; q < 1; q++) {
			for (int agent = 0; agent < numAgents; agent++) {
				if (hadBid[agent]) {
					System.arraycopy(newBeliefs[agent], 0, beliefs[agent], 0, numBids);
					for (int agent2 = 0; agent2 < numAgents; agent2++) {
						if (agent != agent2) {//controllo che sono due agenti diversi
							// A smaller rank means a higher bid, so this agent's bid at cell k
							// must beat agent2's, weighted by agent2's cumulative mass at k.
							if (rank[agent] < rank[agent2] && hadBid[agent2]) {//se la graduatoria dell'agente è minore del realtivo all'agente corrente, e l'agente partecipa all'asta
								for (int bid = 0; bid < numBids; bid++) {
									//nuoveBelief_a*Somma phi(bid_b>rank_a)
									beliefs[agent][bid] *= beliefSum[agent2][bid];
								}
							} else if (rank[agent] > rank[agent2]) {
								for (int bid = 0; bid < numBids; bid++) {
									// nuoveBelief_a*(1-Somma phi(bid_b>rank_a)
									beliefs[agent][bid] *= 1 - beliefSum[agent2][bid];
								}
							}
						}
					}
					int me = myBidPos;
					if (myProbe) {
						// When probing, the boundary between agents above and below me is my CPC
						// cell instead of my bid cell.
						me = myCPCPos;
					}
					if (rank[agent] < myRank) {//porto a zero le nuove belief, se la relativa bid precede la mia nella graduatoria
						for (int bid = 0; bid < me; bid++) {
							beliefs[agent][bid] = 0;
						}
					} else if (rank[agent] > myRank) {//porto a zero le nuove belief, se la relativa bid è successiva alla mia nella graduatoria
						for (int bid = me + 1; bid < numBids; bid++) {
							beliefs[agent][bid] = 0;
						}
					}
					// Cells below the reserve position get zero mass for every agent that bid.
					int reservePos = getBidPosition(reserve);
					for (int bid = 0; bid < reservePos; bid++) {
						beliefs[agent][bid] = 0;
					}
					double sum = 0;
					for (int bid = 0; bid < numBids; bid++) {
						sum += beliefs[agent][bid];
					}
					mult = 1 / sum;
					pastMid = false;
					sum = 0;
					for (int bid = 0; bid < numBids; bid++) {
						beliefs[agent][bid] *= mult;
						sum += beliefs[agent][bid];
						if (!pastMid && sum >= 0.5) {
							if (bid == 0) {
								medians[agent] = bids[0];
							} else {
								// p is the fraction of this cell needed to reach 0.5; with 0.4
								// before and 0.2 here, p = 0.5 and the median lies halfway between
								// bids[bid - 1] and bids[bid].
								double p = (0.5 - (sum - beliefs[agent][bid])) / beliefs[agent][bid];
								medians[agent] = p * bids[bid] + (1.0 - p) * bids[bid - 1];
							}
							pastMid = true;
						}
					}
					System.arraycopy(beliefs[agent], 0, newBeliefs[agent], 0, numBids);
					// Refreshing the cumulative sums here means agents later in this loop are
					// constrained by this agent's posterior, while earlier agents used its
					// predicted distribution; reordering the agents changes the results.
					sum = 0;
					for (int bid = 0; bid < numBids; bid++) {
						sum += newBeliefs[agent][bid];
						beliefSum[agent][bid] = sum;
					}
				} else {
					medians[agent] = 0.0;
				}
			}
		}
		for (int agent = 0; agent < numAgents; agent++) {
			System.arraycopy(beliefs[agent], 0, fiveDayBeliefs[fiveDayPosition][agent], 0, numBids);
			fiveDayMedians[fiveDayPosition][agent] = medians[agent];
			if ((rank[agent] == 0) || (rank[agent] == 1 && myRank == 0)) {
				lastMin[agent] = true;
			} else {
				lastMin[agent] = false;
			}
			// Agents without a bid also hold maxRank, so they are flagged here too.
			if (rank[agent] == maxRank) {
				lastMax[agent] = true;
			} else {
				lastMax[agent] = false;
			}
		}
	}

	/**
	 * Prediction-only step: beliefs drift and are renormalised, but lastMin, lastMax and
	 * fiveDayMedians keep their values from the last update.
	 */
	public void blindUpdate(int date) {
		int fiveDayPosition = date % 5;
		int fiveDayPositionMinusOne = (date - 1) % 5;
		double sum;
		boolean pastMid;
		double[] cDist;
		double mult;
		for (int agent = 0; agent < numAgents; agent++) {
			Arrays.fill(newBeliefs[agent], minBelief);
			double yFraction = yesterdayFraction;
			boolean doFiveDay = true;
			if (date <= 6 || (lastMin[agent] && fiveDayMedians[fiveDayPosition][agent] > fiveDayMedians[fiveDayPositionMinusOne][agent])
					|| (lastMax[agent] && fiveDayMedians[fiveDayPosition][agent] < fiveDayMedians[fiveDayPositionMinusOne][agent])) {
				yFraction += fiveDayFraction;
				doFiveDay = false;
			}
			for (int bid = 0; bid < numBids; bid++) {
				if (lastMin[agent]) {
					cDist = changeDistDown;
				} else if (lastMax[agent]) {
					cDist = changeDistUp;
				} else {
					cDist = changeDist;
				}
				for (int newBid = 0; newBid < changeSize * 2 + 1; newBid++) {
					int pos = bid + newBid - changeSize;
					if (pos < 0 || pos >= numBids) {
						newBeliefs[agent][bid] += beliefs[agent][bid] * cDist[newBid] * yFraction;
					} else {
						newBeliefs[agent][pos] += beliefs[agent][bid] * cDist[newBid] * yFraction;
					}
				}
			}
			if (doFiveDay) {
				for (int bid = 0; bid < numBids; bid++) {
					for (int newBid = 0; newBid < changeSize * 2 + 1; newBid++) {
						int pos = bid + newBid - changeSize;
						if (pos < 0 || pos >= numBids) {
							newBeliefs[agent][bid] += fiveDayBeliefs[fiveDayPosition][agent][bid] * changeDist[newBid] * fiveDayFraction;
						} else {
							newBeliefs[agent][pos] += fiveDayBeliefs[fiveDayPosition][agent][bid] * changeDist[newBid] * fiveDayFraction;
						}
					}
				}
			}
			System.arraycopy(newBeliefs[agent], 0, beliefs[agent], 0, numBids);
			sum = 0;
			for (int bid = 0; bid < numBids; bid++) {
				sum += beliefs[agent][bid];
			}
			mult = 1 / sum;
			pastMid = false;
			sum = 0;
			for (int bid = 0; bid < numBids; bid++) {
				beliefs[agent][bid] *= mult;
				sum += beliefs[agent][bid];
				if (!pastMid && sum >= 0.5) {
					if (bid == 0) {
						medians[agent] = bids[0];
					} else {
						double p = (0.5 - (sum - beliefs[agent][bid])) / beliefs[agent][bid];
						medians[agent] = p * bids[bid] + (1.0 - p) * bids[bid - 1];
					}
					pastMid = true;
				}
			}
		}
		for (int agent = 0; agent < numAgents; agent++) {
			System.arraycopy(beliefs[agent], 0, fiveDayBeliefs[fiveDayPosition][agent], 0, numBids);
		}
	}
}
