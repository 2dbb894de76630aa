/*
 * Offline helpers for simulation data files. They compare real against predicted population, bid
 * and impression logs, fetch game logs with shell commands, summarize per-advertiser bid and SpnLm
 * logs into per-query ranges and average changes, and run a polling loop, which is what main
 * starts. Each comparison reads two files line by line in step, pairs tokens by position, and
 * writes formatted results under the Data directory. The shared queryStrs list fixes the 16 query
 * keys and their order, which also decides which token pair in an advertiser log belongs to which
 * query. The polling loop has no exit, so it ends only if an exception escapes.
 */
package filters;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class SimulationHelper {
	
	public static final String DATA_DIR = "./Data";
	public static final String INIT_DIR = "./Data/Init";
	public static final String INIT_OUTPUT_DIR = "./Data/Temp";
	public static final String LOGS_DIR = "./LOGS";
	public static final String ADV_DIR = "./Data/AdvertiserLogs";
	public static final String QUERY_DIR = "./Data/QueryLogs";
	
	/**
	 * Filled once by the static block. The index of each entry is the position of its value pair
	 * in an advertiser log line, and each entry is also used verbatim inside per-query file names.
	 */
	public static List<String> queryStrs = null;
	
	static {
		queryStrs = new ArrayList<String>();
		queryStrs.add("(Query (null,null))");
		queryStrs.add("(Query (lioneer,null))");
		queryStrs.add("(Query (pg,null))");
		queryStrs.add("(Query (flat,null))");
		queryStrs.add("(Query (null,tv))");
		queryStrs.add("(Query (null,audio))");
		queryStrs.add("(Query (null,dvd))");
		queryStrs.add("(Query (lioneer,tv))");
		queryStrs.add("(Query (lioneer,audio))");
		queryStrs.add("(Query (lioneer,dvd))");
		queryStrs.add("(Query (pg,tv))");
		queryStrs.add("(Query (pg,dvd))");
		queryStrs.add("(Query (pg,audio))");
		queryStrs.add("(Query (flat,tv))");
		queryStrs.add("(Query (flat,audio))");
		queryStrs.add("(Query (flat,dvd))");
	}
	
	
	/**
	 * Runs only the polling loop, so this call does not return normally.
	 */
	public static void main(String[] args) throws Exception {
		doPolling();
	}
	
	
	/**
	 * Writes, for each key, a weighted mean relative error for each of six slots to
	 * ./pop_diff.log. Each slot adds |true-pred|/true*|true| to diffs and |true| to weights, so
	 * for non-negative truths the ratio is sum|true-pred| / sum true. Example: truths 10 and 20
	 * with predictions 12 and 15 give (2+5)/30 = 0.23.
	 */
	private static void comparePopulations() throws IOException {

		String truePopFileName = DATA_DIR + "/pop_real.log";
		String popFileName = DATA_DIR + "/pop.log";
		
		Scanner sc1 = new Scanner(new File(truePopFileName));
		Scanner sc2 = new Scanner(new File(popFileName));
		
		Map<String, Double[]> diffMap = new HashMap<String, Double[]>();
		// The insertion-ordered map keeps keys in first-seen order for the output file.
		Map<String, Double[]> weightMap = new LinkedHashMap<String, Double[]>();
		DecimalFormat df = new DecimalFormat("#0.00");
		
		// The predicted file drives the loop, so the real file must have at least as many lines,
		// with the same token layout.
		while (sc2.hasNextLine()) {
			String line1 = sc1.nextLine();
			String line2 = sc2.nextLine();
			
			String[] vals1 = line1.split(" ");
			String[] vals2 = line2.split(" ");
			
			Double[] weights = null;
			Double[] diffs = null;
			
			String index = null;
			int j = 0;
			for (int i = 0; i < vals1.length; i++) {
				String val1 = vals1[i];
				String val2 = vals2[i];
				
				if (i == 0)
					continue;
				
				// A token containing ':' starts a new key; the numbers after it fill slots 0 to 5,
				// and each key must be followed by exactly six numbers.
				if (val1.contains(":")) {
					index = val1;
					weights = weightMap.get(index);
					diffs = diffMap.get(index);
					
					if (weights == null) {
						weights = new Double[6];
						diffs = new Double[6];
					}
					
					j = 0;
				}
				else {
					double percentDiff;
					// A true value of zero gives zero error and zero weight, so it leaves both
					// sums unchanged.
					if (Double.parseDouble(val1) == 0)
						percentDiff = 0;
					else
						percentDiff = (Math.abs(Double.parseDouble(val1) - Double.parseDouble(val2)) * 1.0) / Double.parseDouble(val1);
					double weight = Math.abs(Double.parseDouble(val1));
				
					if (diffs[j] == null)
						diffs[j] = percentDiff*weight;
					else
						diffs[j] += percentDiff*weight;
					
					if (weights[j] == null)
						weights[j] = weight;
					else
						weights[j] += weight;
					
					// Prints a running trace for slot 4 of one fixed key only.
					if (j == 4 && index.equals("lioneer:dvd"))
						System.out.println("true = " + val1 + ", predicted = " + val2 + ", fracDiff = " + df.format(percentDiff)  + ", weight = " + df.format(weight) + ", diffs = " + df.format(diffs[j]) + ", weights = " + df.format(weights[j]));
					
					j++;
					// The arrays are stored once a key's sixth value arrives. Because the maps
					// hold those same array objects, later lines for that key keep adding into
					// them in place.
					if (j == weights.length) {
						weightMap.put(index, weights);
						diffMap.put(index, diffs);
					}
				}	
			}
			
		}
		sc1.close();
		sc2.close();
		
		PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter("./pop_diff.log", false)));
		// Output rows are numbered 1, 6, 11 and so on, in first-seen key order.
		int index = 1;
		int diff = 5;
		for (String key : weightMap.keySet()) {
			Double[] weights = weightMap.get(key);
			Double[] diffs = diffMap.get(key);
			
			pw.print((index) + " " + key + " ");
			for (int i = 0; i < weights.length; i++)
				pw.print(df.format(diffs[i]/weights[i]) + " ");
			
			pw.println();
			
			index += diff;
		}
		pw.close();
	}
	
	/**
	 * For each query, pairs the _real and _pred logs line by line and writes the first token, then
	 * the absolute difference of every later token, to two decimals. Example: 'd 1.50 2.00'
	 * against 'd 1.20 2.40' gives 'd 0.30 0.40'.
	 */
	private static void compareBids() throws IOException {
		
		for (String queryStr : queryStrs) {
			
			String fileName1 = QUERY_DIR + "/" + queryStr + "_real.log";
			String fileName2 = QUERY_DIR + "/" + queryStr + "_pred.log";
			
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(QUERY_DIR + "/" + queryStr + "_diff.log", false)));
			
			Scanner sc1 = new Scanner(new File(fileName1));
			Scanner sc2 = new Scanner(new File(fileName2));
			
			DecimalFormat df = new DecimalFormat("#0.00");
			while (sc2.hasNextLine()) {
				String line1 = sc1.nextLine();
				String line2 = sc2.nextLine();
				
				String[] vals1 = line1.split(" ");
				String[] vals2 = line2.split(" ");
				
				pw.print(vals1[0] + " ");
				
				for (int i = 1; i < vals1.length; i++) {
					String val1 = vals1[i];
					String val2 = vals2[i];

					double diff = Math.abs(Double.parseDouble(val1) - Double.parseDouble(val2));
					
					pw.print(df.format(diff) + " ");
				}
				pw.println();
			}
			sc1.close();
			sc2.close();
			pw.close();
		}
	}
	
	private static void comparePredictedImprssns() throws IOException {
		
		for (String queryStr : queryStrs) {
			
			String fileName1 = QUERY_DIR + "/" + queryStr + "_predimprss.log";
			String fileName2 = QUERY_DIR + "/" + queryStr + "_trueimprss.log";
			
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(QUERY_DIR + "/" + queryStr + "_imprssn_diff.log", false)));
			
			Scanner sc1 = new Scanner(new File(fileName1));
			Scanner sc2 = new Scanner(new File(fileName2));
			
			DecimalFormat df = new DecimalFormat("#0.00");
			// Skip the first two lines of the true impressions file
			sc2.nextLine();
			sc2.nextLine();
			while (sc2.hasNextLine()) {
				String line1 = sc1.nextLine();
				String line2 = sc2.nextLine();
				
				String[] vals1 = line1.split(" ");
				String[] vals2 = line2.split(" ");
				
				pw.print(vals1[0] + " ");
				
				for (int i = 1; i < vals1.length; i++) {
					String val1 = vals1[i];
					String val2 = vals2[i];

					double diff = Math.abs(Double.parseDouble(val1) - Double.parseDouble(val2)) * 1.0;
					
					pw.print(df.format(diff) + " ");
				}
				pw.println();
			}
			sc1.close();
			sc2.close();
			pw.close();
		}
	}
	
	
	
	/**
	 * For game ids 228 through 395, runs three commands in turn. It fetches game.slg.gz from the
	 * base address (which the historyUrl system property can override), moves it into LOGS_DIR as
	 * game_<id>.slg.gz, then decompresses it there. Each waitFor makes a step finish first,
	 * because the next step needs the file the previous one produced.
	 */
	public static void downloadLogs() throws Exception {
		
		Runtime r = Runtime.getRuntime();
		
		for (int i = 228; i <= 395; i++) {
			String commandName = "wget " + System.getProperty("historyUrl", "http://tacaa1.eecs.umich.edu:8080/tacaa1.eecs.umich.edu/history/") + i + "/game.slg.gz";
			Process p = r.exec(commandName);
			p.waitFor();
			
			commandName = "mv game.slg.gz " + LOGS_DIR + "/" + "game_" + i + ".slg.gz ";
			p = r.exec(commandName);
			p.waitFor();
			
			commandName = "gunzip -d " + LOGS_DIR + "/" + "game_" + i + ".slg.gz";
			p = r.exec(commandName);
			p.waitFor();
		}
	}
	
	
	/**
	 * For each advertiser and each of four sub-models j, reads <gameId>_<adv>_<j>.log for every
	 * listed game and writes one line per query to <adv>_<j>.log. Each line holds the max and min
	 * bid, the mean day-to-day bid change, and the same three figures for SpnLm. Each input line
	 * is one leading token followed by (bid, SpnLm) pairs in queryStrs order.
	 */
	public static void generateModelsForAdvertisers() throws Exception {
		
		DecimalFormat df2 = new DecimalFormat("#0.00");
		
		// The list of game logs whose models has to be generated
		List<Integer> gameLogIds = new ArrayList<Integer>();
		gameLogIds.add(129);
		
		// List of advertisers
		List<String> advertisers = new ArrayList<String>();
		advertisers.add("adv1");
		advertisers.add("adv2");
		advertisers.add("adv");
		advertisers.add("adv-2");
		advertisers.add("adv-3");
		advertisers.add("adv-4");
		advertisers.add("adv-5");
		advertisers.add("adv-6");
		
		int noOfBreakUpModles = 4;
		
		PrintWriter[][] pwAdvs = new PrintWriter[advertisers.size()][noOfBreakUpModles];
		BufferedReader[][] bufAdvs = new BufferedReader[advertisers.size()][noOfBreakUpModles];
		for (int i = 0; i < advertisers.size(); i++) {
			for (int j = 0; j < noOfBreakUpModles; j++) {
				pwAdvs[i][j] = new PrintWriter(new BufferedWriter(new FileWriter(ADV_DIR + "/" + advertisers.get(i) + "_" + j + ".log", false)));
			}
		}
		
		for (int i = 0; i < advertisers.size(); i++) {
			for (int j = 0; j < pwAdvs[i].length; j++) {
				
				// Map from queryStr to list of values on each day
				Map<String, List<Double[]>> queryBidInfoAcrossGames = new HashMap<String, List<Double[]>>();
				Map<String, List<Double[]>> querySpnLmInfoAcrossGames = new HashMap<String, List<Double[]>>();
		
				// These flags stay true only until the first records are added. The first game's
				// first day creates the per-query lists, and every later day and game appends to
				// them.
				boolean start = true;
				boolean startBids = true;
				for (Integer gameLogId : gameLogIds) {

					bufAdvs[i][j] = new BufferedReader(new FileReader(new File(ADV_DIR + "/" + gameLogId + "_" + advertisers.get(i) + "_" + j + ".log")));
					String line = null;

					// Map from queryStr to bids placed in a particular game
					Map<String, List<Double>> queryBidsInfo = new HashMap<String, List<Double>>();
					Map<String, List<Double>> querySpnLmsInfo = new HashMap<String, List<Double>>();
					
					boolean start1 = true;
					while ((line = bufAdvs[i][j].readLine()) != null) {
						
						String[] parts = line.split(" ");
						int queryId = 0;
						// Pairs are read from index 1 in steps of two, and queryId counts pairs,
						// so the n-th pair belongs to queryStrs.get(n).
						for (int k = 1; k < parts.length; k += 2) {
							
							// The first line creates each query's lists and later lines append to
							// them, so every query gains one bid and one SpnLm per line.
							if(start1) {
								List<Double> bids = new ArrayList<Double>();
								bids.add(Double.parseDouble(parts[k]));
								queryBidsInfo.put(queryStrs.get(queryId), bids);
								
								List<Double> spnLms = new ArrayList<Double>();
								spnLms.add(Double.parseDouble(parts[k + 1]));
								querySpnLmsInfo.put(queryStrs.get(queryId), spnLms);
							}
							else {
								List<Double> bids = queryBidsInfo.get(queryStrs.get(queryId));
								bids.add(Double.parseDouble(parts[k]));
								
								List<Double> spnLms = querySpnLmsInfo.get(queryStrs.get(queryId));
								spnLms.add(Double.parseDouble(parts[k + 1]));
							}
							queryId++;
						}
						start1 = false;
					}
					bufAdvs[i][j].close();
					// an empty log adds no pairs
					if (queryBidsInfo.isEmpty())
						continue;
					
					// For each pair of consecutive days, records the earlier day's bid and its
					// absolute change to the next day, so a game with n days yields n-1 records
					// per query. Example: bids 1.0, 1.4 and 1.1 give (1.0, 0.4) and (1.4, 0.3).
					// The bound is taken from the first query's list.
					for (int bidNo = 0; bidNo < queryBidsInfo.get(queryStrs.get(0)).size() - 1; bidNo++) {
						for (int queryId = 1; queryId <= 16; queryId++) {
							
							List<Double[]> relativeBidsList = null;
							
							if (startBids) {
								relativeBidsList = new ArrayList<Double[]>();
							}
							else
								relativeBidsList = queryBidInfoAcrossGames.get(queryStrs.get(queryId - 1));
							
							Double[] relativeBids = new Double[2];
							relativeBids[0] = queryBidsInfo.get(queryStrs.get(queryId - 1)).get(bidNo);
							relativeBids[1] = Math.abs(queryBidsInfo.get(queryStrs.get(queryId - 1)).get(bidNo) - queryBidsInfo.get(queryStrs.get(queryId - 1)).get(bidNo + 1));
							
							relativeBidsList.add(relativeBids);
							queryBidInfoAcrossGames.put(queryStrs.get(queryId - 1), relativeBidsList);
						}
						startBids = false;
					}
					
					// Same day-pair records as for bids, built from the SpnLm values.
					for (int spnLmNo = 0; spnLmNo < querySpnLmsInfo.get(queryStrs.get(0)).size() - 1; spnLmNo++) {
						for (int queryId = 1; queryId <= 16; queryId++) {
							
							List<Double[]> relativeSpnLmList = null;
							
							if (start) {
								relativeSpnLmList = new ArrayList<Double[]>();
							}
							else
								relativeSpnLmList = querySpnLmInfoAcrossGames.get(queryStrs.get(queryId - 1));
							
							Double[] relativeSpnLms = new Double[2];
							relativeSpnLms[0] = querySpnLmsInfo.get(queryStrs.get(queryId - 1)).get(spnLmNo);
							relativeSpnLms[1] = Math.abs(querySpnLmsInfo.get(queryStrs.get(queryId - 1)).get(spnLmNo) - querySpnLmsInfo.get(queryStrs.get(queryId - 1)).get(spnLmNo + 1));
							
							relativeSpnLmList.add(relativeSpnLms);
							querySpnLmInfoAcrossGames.put(queryStrs.get(queryId - 1), relativeSpnLmList);
						}
						start = false;
					}
				}
				
				for (int queryId = 1; queryId <= 16; queryId++) {
					// The ±1000 sentinels assume values stay inside that range; if the list is
					// empty or missing, they are what gets printed.
					double maxBid = -1000, minBid = 1000, devBid = 0;
					List<Double[]> relativeBidsList = queryBidInfoAcrossGames.get(queryStrs.get(queryId - 1));
					for (int k = 0; relativeBidsList != null && k < relativeBidsList.size(); k++) {
						Double[] relativeBids = relativeBidsList.get(k);
						
						// Max and min use only the earlier-day values, so a game's last day never
						// sets them.
						if (relativeBids[0] > maxBid)
							maxBid = relativeBids[0];
						
						if (relativeBids[0] < minBid)
							minBid = relativeBids[0];
						
						// Incremental mean. After k+1 records, devBid is the average of their
						// changes; with changes 0.4 and 0.3 it is 0.4, then 0.4 + (0.3-0.4)/2 =
						// 0.35.
						devBid += (1.0/(1 + k)) * (relativeBids[1] - devBid);
					}
					double maxSpnLm = -1000, minSpnLm = 1000, devSpnLm = 0;
					List<Double[]> relativeSpnLmsList = querySpnLmInfoAcrossGames.get(queryStrs.get(queryId - 1));
					for (int k = 0; relativeSpnLmsList != null && k < relativeSpnLmsList.size(); k++) {
						Double[] relativeSpnLms = relativeSpnLmsList.get(k);
						
						if (relativeSpnLms[0] > maxSpnLm)
							maxSpnLm = relativeSpnLms[0];
						
						if (relativeSpnLms[0] < minSpnLm)
							minSpnLm = relativeSpnLms[0];
						
						devSpnLm += (1.0/(1 + k)) * (relativeSpnLms[1] - devSpnLm);
					}
					
					pwAdvs[i][j].println(queryStrs.get(queryId - 1) + " " + df2.format(maxBid) + " " + df2.format(minBid) + " " + df2.format(devBid) + " " + 
												df2.format(maxSpnLm) + " " + df2.format(minSpnLm) + " " + df2.format(devSpnLm));
				}
			}
		}
		
		// Closing flushes each buffered writer; without it the summary files could be left
		// incomplete.
		for (int i = 0; i < pwAdvs.length; i++)
			for (int j = 0; j < pwAdvs[i].length; j++)
				pwAdvs[i][j].close();
	}
	
	
	
	/**
	 * Checks INIT_DIR every three seconds. When it holds any entry, the loop waits two more
	 * seconds and lists it again, so files added during the pause are included. It then appends
	 * every listed file to the cumulative log and runs the script, waiting for it to finish before
	 * polling again.
	 */
	public static void doPolling() throws Exception {
		
		Runtime r = Runtime.getRuntime();
		
		while(true) {
			File d = new File(INIT_DIR);
			File[] listFiles = d.listFiles();
			
			if (listFiles.length >= 1) {
				
				Thread.sleep(2*1000);
				listFiles = d.listFiles();
				
				// The output is opened in append mode, so the cumulative log grows with each
				// batch. Input files stay in place here; ./execute_init.sh, run below, empties
				// ./Data/Init, so each file is appended once.
				PrintWriter pwInit = new PrintWriter(new BufferedWriter(new FileWriter(INIT_OUTPUT_DIR + "/initCumulativeInfo.log", true)));
				for (int i = 0; i < listFiles.length; i++) {
					Scanner sc1 = new Scanner(listFiles[i]);
					// hasNext stops once only whitespace remains, so trailing blank lines of a
					// file are not copied, though blank lines before content are.
					while (sc1.hasNext())
					{
						pwInit.println(sc1.nextLine());
					}
					sc1.close();
				}
				pwInit.close();
				
				Process p = r.exec("./execute_init.sh");
				p.waitFor();
			}
			
			Thread.sleep(3*1000);
		}
	}

}
