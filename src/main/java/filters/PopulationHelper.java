/*
 * Simulates how 10000 users move between five states (NS, IS, F0, F1, F2) over a number of days
 * and writes one result line per sample to ./initpop.log. generateUserPopulationParticles reads
 * that file back, so the file must be generated first. Each line becomes one QueryPopulation
 * particle per query, keyed by "manufacturer:component". Uniform beliefs are built with the same
 * keys. The averaging methods then take belief-weighted sums over exactly
 * POPULATION_NO_OF_PARTICLES particles, and getMinimumImpressions scans a particle list for its
 * lowest impression estimate.
 */
package filters;

import edu.umich.eecs.tac.props.Query;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PopulationHelper {
	/**
	 * Number of particles per query; the belief arrays are sized to this, and the averaging loops
	 * index exactly this many entries, so each particle list needs at least this many elements.
	 */
	public static final int POPULATION_NO_OF_PARTICLES = 1000;
	/**
	 * Shared by getRand for its Gaussian draws; the burst-day choice uses Math.random, a separate
	 * generator.
	 */
	static Random r;
	
	static {
		r = new Random();
	}
	
	public static void main(String args[]) throws Exception{
		// Writes 1000 samples, each the population after 10 simulated days.
		generateIntialUserPopulation(POPULATION_NO_OF_PARTICLES,10);
	}
	
	/*
	 * Normal approximation of a binomial draw with n trials and success probability p,
	 * clamped to [0,n]
	 */
	private static int getRand(int n, double p){
		// Example: n=10000, p=0.99 gives mean 9900, variance 99 and std about 9.95, so results
		// fall close to 9900; n=0 gives std 0 and always returns 0.
		double mean = n*p;
		double variance = mean*(1-p);
		double std = Math.sqrt(variance);
		int result = (int)Math.round(mean+r.nextGaussian()*std);
		// Clamping keeps the remainders computed from this result, such as population[0]-nsToNs,
		// within 0..n.
		if(result<0) result = 0;
		if(result>n) result = n;
		return result;
	}


	/*
	 * Simulates the user state transitions for dv days, starting from
	 * <NS,IS,F0,F1,F2>=<10000,0,0,0,0>, and writes one line per sample
	 * with the resulting population to ./initpop.log
	 */
	public static void generateIntialUserPopulation(int noOfSamples,int dv) throws Exception{
		// Passing false overwrites any existing file rather than appending to it.
		PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter("./initpop.log", false)));
		/*
		 * Generate population samples
		 */
		for(int sample=0;sample<noOfSamples;sample++){
			/*
			 * [0] = NS
			 * [1] = IS
			 * [2] = F0
			 * [3] = F1
			 * [4] = F2
			 */
			int[] population = new int[5];
			// Every sample restarts from all 10000 users in NS and the other four states at zero.
			population[0] = 10000;
			int[] newPopulation = new int[5];
			for(int day=0;day<dv;day++){
				/*
				 * NS users stay NS with probability 0.99, or 0.8 on a burst day (10% chance);
				 * the rest become IS
				 */
				double prob = Math.random()<0.1?0.8:0.99;
				
				int nsToNs = getRand(population[0],prob);
				
				int nsToIs = population[0]-nsToNs;
				int isToNs = getRand(population[1],0.05);
				int left = population[1]-isToNs;
				// These are sequential conditional splits of the remaining IS users, giving
				// overall rates of 0.05 to NS, 0.95*0.2105=0.2 stay IS, 0.75*0.8=0.6 to F0,
				// 0.15*2/3=0.1 to F1 and the last 0.05 to F2.
				int isToIs = getRand(left, .2105263157894737);
				left -=isToIs;
				int isToF0 = getRand(left, 0.7999999999999999);
				left -=isToF0;
				int isToF1 = getRand(left, 0.6666666666666667);
				int isToF2 = left - isToF1;
				
				int F0ToNs = getRand(population[2],0.1);
				left = population[2] - F0ToNs;
				// Of all F0 users, 0.1 go to NS, 0.9*0.7778=0.7 stay in F0, and the remaining 0.2
				// move to F1.
				int F0ToF0 = getRand(left, 0.7777777777777777);
				int F0ToF1 = left-F0ToF0;

				int F1ToNs = getRand(population[3], 0.1);
				left = population[3] - F1ToNs;
				// Same split as F0: 0.1 to NS, 0.7 stay in F1, 0.2 move to F2.
				int F1ToF1 = getRand(left,0.7777777777777777);
				int F1ToF2 = left - F1ToF1;
				
				int F2ToNs = getRand(population[4], 0.1);
				int F2ToF2 = population[4] - F2ToNs;
				
				// Each source state is split completely into its destinations, so the total stays
				// 10000 every day.
				newPopulation[0] = nsToNs+isToNs+F0ToNs+F1ToNs+F2ToNs;
				newPopulation[1] = nsToIs+isToIs;
				newPopulation[2] = isToF0+F0ToF0;
				newPopulation[3] = isToF1+F0ToF1+F1ToF1;
				newPopulation[4] = isToF2+F1ToF2+F2ToF2;
				
				// Copies element by element because newPopulation is reused for the next day and
				// fully overwritten there.
				for(int i=0;i<population.length;i++) population[i] = newPopulation[i];
			}

			// Writes five space-separated counts with a trailing space; on reading, split(" ")
			// drops the trailing empty string and leaves five tokens.
			for(int i=0;i<population.length;i++) pw.print(population[i]+" ");
			pw.println();
		}
		pw.close();
	}
	
	
	/*
	 * Assign a uniform probability to all the particles 
	 */
	public static Map<String,Double[]> generateInitialUserPopulationBelief(Set<String> manufacturers,Set<String> components) throws Exception{
		Map<String,Double[]> belief = new HashMap<String,Double[]>();
		for(String manufacturer: manufacturers){
			for(String component: components){
				Double[]  bel = new Double[POPULATION_NO_OF_PARTICLES];
				// With 1000 particles each weight is 0.001, so the weights sum to 1.
				for(int sample=0;sample<bel.length;sample++) bel[sample] = 1.0/bel.length;
				belief.put(manufacturer+":"+component, bel);
			}
		}
		return belief;
	}
	
	/*
	 * For each query read the population file and load the population counts 
	 * <NS,IS,F0,F1,F2,T> for each <M,C> query in the query space into a particular bucket
	 */
	public static Map<String,List<QueryPopulation>> generateUserPopulationParticles(Set<Query> querySpace,Set<String> manufacturers, Set<String> components) throws Exception{
		Map<String,List<QueryPopulation>> userPopulationParticlesMap = new HashMap<String,List<QueryPopulation>>();
		/*
		 * Read from a file and fetch the saved population particles
		 */
		BufferedReader buf = null;
		String line = null;
		/*
		 * For each query read the initpop.log file
		 */
		for(Query query: querySpace){
			String manufacturer = query.getManufacturer();
			String component = query.getComponent();
			// Concatenation turns a null manufacturer or component into the text "null", so the
			// query with both null gets the key "null:null".
			String id = manufacturer+":"+component;
			List<QueryPopulation> userPopulationParticles = new ArrayList<QueryPopulation>();
			// For the query with both parts null, every particle copies the sampled counts into
			// every non-null manufacturer/component pair.
			if(manufacturer == null && component==null){
				/*
				 * read from the initpop.log
				 */
				
				buf = new BufferedReader(new FileReader(new File("./initpop.log")));
				// Each line of the file yields one particle. The list length equals the line
				// count, and each line needs at least five integer tokens or parsing fails.
				while((line = buf.readLine())!=null){
					String[] parts = line.split(" ");
					Map<String,Integer> indivPop = new HashMap<String,Integer>();
					for(String manuf:manufacturers){
						for(String comp: components){
							if(manuf==null || comp==null) continue;
							indivPop.put(manuf+":"+comp+"_NS",Integer.parseInt(parts[0]));
							indivPop.put(manuf+":"+comp+"_IS",Integer.parseInt(parts[1]));
							indivPop.put(manuf+":"+comp+"_F0",Integer.parseInt(parts[2]));
							indivPop.put(manuf+":"+comp+"_F1",Integer.parseInt(parts[3]));
							indivPop.put(manuf+":"+comp+"_F2",Integer.parseInt(parts[4]));
							// The T count always starts at 0.
							indivPop.put(manuf+":"+comp+"_T",0);
						}
						
					}
					userPopulationParticles.add(new QueryPopulation(id, indivPop));
				}
				buf.close();
			}else if(manufacturer ==null){
				/*
				 * <M=null,cID>
				 */
				buf = new BufferedReader(new FileReader(new File("./initpop.log")));
				while((line = buf.readLine())!=null){
					String[] parts = line.split(" ");
					Map<String,Integer> indivPop = new HashMap<String,Integer>();
					for(String manuf:manufacturers){
						if(manuf==null) continue;
						// With only the component known, the counts are copied under every
						// non-null manufacturer paired with that component.
						indivPop.put(manuf+":"+component+"_NS",Integer.parseInt(parts[0]));
						indivPop.put(manuf+":"+component+"_IS",Integer.parseInt(parts[1]));
						indivPop.put(manuf+":"+component+"_F0",Integer.parseInt(parts[2]));
						indivPop.put(manuf+":"+component+"_F1",Integer.parseInt(parts[3]));
						indivPop.put(manuf+":"+component+"_F2",Integer.parseInt(parts[4]));
						indivPop.put(manuf+":"+component+"_T",0);
					}
					userPopulationParticles.add(new QueryPopulation(id, indivPop));
				}
				buf.close();
			}else if(component ==null){
				/*
				 * <mID,C=null>
				 */
				buf = new BufferedReader(new FileReader(new File("./initpop.log")));
				while((line = buf.readLine())!=null){
					String[] parts = line.split(" ");
					Map<String,Integer> indivPop = new HashMap<String,Integer>();
					for(String comp:components){
						if(comp==null) continue;
						// With only the manufacturer known, the counts are copied under that
						// manufacturer paired with every non-null component.
						indivPop.put(manufacturer+":"+comp+"_NS",Integer.parseInt(parts[0]));
						indivPop.put(manufacturer+":"+comp+"_IS",Integer.parseInt(parts[1]));
						indivPop.put(manufacturer+":"+comp+"_F0",Integer.parseInt(parts[2]));
						indivPop.put(manufacturer+":"+comp+"_F1",Integer.parseInt(parts[3]));
						indivPop.put(manufacturer+":"+comp+"_F2",Integer.parseInt(parts[4]));
						indivPop.put(manufacturer+":"+comp+"_T",0);
					}
					userPopulationParticles.add(new QueryPopulation(id, indivPop));
				}
				buf.close();
			}else{
				/*
				 * <m, c>
				 */
				buf = new BufferedReader(new FileReader(new File("./initpop.log")));
				while((line = buf.readLine())!=null){
					String[] parts = line.split(" ");
					Map<String,Integer> indivPop = new HashMap<String,Integer>();
					// A fully specified query stores a single set of keys per particle.
					indivPop.put(manufacturer+":"+component+"_NS",Integer.parseInt(parts[0]));
					indivPop.put(manufacturer+":"+component+"_IS",Integer.parseInt(parts[1]));
					indivPop.put(manufacturer+":"+component+"_F0",Integer.parseInt(parts[2]));
					indivPop.put(manufacturer+":"+component+"_F1",Integer.parseInt(parts[3]));
					indivPop.put(manufacturer+":"+component+"_F2",Integer.parseInt(parts[4]));
					indivPop.put(manufacturer+":"+component+"_T",0);
					userPopulationParticles.add(new QueryPopulation(id, indivPop));
				}
				buf.close();
			}
			// Queries with the same manufacturer and component share one key, so a later one
			// replaces the earlier list.
			userPopulationParticlesMap.put(id, userPopulationParticles);
		}
		return userPopulationParticlesMap;
	}
	
	
	/*
	 * Assign a uniform probability to all the particles 
	 */
	public static Map<String,Double[]> generateInitialUserPopulationBelief(Set<Query> querySpace) throws Exception{
		Map<String,Double[]> belief = new HashMap<String,Double[]>();
		for(Query query: querySpace){
			// Keys are built the same way as in generateUserPopulationParticles, including "null"
			// text, so the belief and particle maps line up.
			String id = query.getManufacturer()+":"+query.getComponent();
			Double[]  bel = new Double[POPULATION_NO_OF_PARTICLES];
			for(int sample=0;sample<bel.length;sample++) bel[sample] = 1.0/bel.length;
			belief.put(id, bel);
		}
		return belief;
	}
	
	/*
	 * Get the belief-weighted average user populations for every <m:c>
	 * m:c:NS,m:c:IS,m:c:F0,m:c:F1,m:c:F2,m:c:T
	 */
	public static Map<String,UserPopulation> getAverageUserPopulation(Map<String,List<QueryPopulation>> mapUserPopulation, Map<String,Double[]> mapBeliefs,Set<String> manufacturers,Set<String> components) throws Exception{
		Map<String,UserPopulation> avgUserPopMap = new HashMap<String,UserPopulation>();
		
		for(String manufacturer:manufacturers){
			for(String component: components){
				if(manufacturer==null || component==null) continue;
				double avgNsUsers = 0;
				double avgIsUsers = 0;
				double avgF0Users = 0;
				double avgF1Users = 0;
				double avgF2Users = 0;
				double avgTUsers = 0;
				String id = manufacturer+":"+component;
				/*
				 * For the population particles in the bucket 
				 */
				List<QueryPopulation> queryPop = mapUserPopulation.get("null:"+"null");
				Double[] belief = mapBeliefs.get("null:"+"null");
				for(int sample=0;sample<POPULATION_NO_OF_PARTICLES;sample++){
					QueryPopulation population = queryPop.get(sample);
				}
				queryPop = mapUserPopulation.get(manufacturer+":"+"null");
				belief = mapBeliefs.get(manufacturer+":"+"null");
				for(int sample=0;sample<POPULATION_NO_OF_PARTICLES;sample++){
					QueryPopulation population = queryPop.get(sample);
				}
				queryPop = mapUserPopulation.get("null:"+component);
				belief = mapBeliefs.get("null:"+component);
				for(int sample=0;sample<POPULATION_NO_OF_PARTICLES;sample++){
					QueryPopulation population = queryPop.get(sample);
				}
				// The averages come only from the exact manufacturer:component bucket; the bucket
				// and its belief array must both exist with at least 1000 entries.
				queryPop = mapUserPopulation.get(manufacturer+":"+component);
				belief = mapBeliefs.get(manufacturer+":"+component);
				for(int sample=0;sample<POPULATION_NO_OF_PARTICLES;sample++){
					QueryPopulation qPop = queryPop.get(sample);
					// With uniform weights of 0.001 this is the plain mean over the particles;
					// other weights give a weighted mean only if they sum to 1.
					avgNsUsers+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_NS");
					avgIsUsers+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_IS");
					avgF0Users+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_F0");
					avgF1Users+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_F1");
					avgF2Users+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_F2");
					avgTUsers+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_T");
				}
				
				// The int casts truncate, for example 9899.7 becomes 9899.
				UserPopulation pop = new UserPopulation((int)avgNsUsers, (int)avgIsUsers, (int)avgF0Users,(int)avgF1Users,(int)avgF2Users,(int)avgTUsers,0.0);
				avgUserPopMap.put(id,pop);
			}
		}
		return avgUserPopMap;
	}
	
	
	/*
	 * Minimum predicted impressions (0.23 * IS + F2) over all population samples
	 */
	public static int getMinimumImpressions(String id, List<QueryPopulation> pops){
		// An empty list returns Integer.MAX_VALUE.
		int min = Integer.MAX_VALUE;
		for (int sampleIndex = 0; sampleIndex < pops.size(); sampleIndex++) {
			QueryPopulation samplePop = pops.get(sampleIndex);
			int isUsersFromFilter = samplePop.getPopulationOfAParticularUserType(id + "_IS");
			int f2UsersFromFilter = samplePop.getPopulationOfAParticularUserType(id + "_F2");
			// Example: IS=100 and F2=50 give (int)(23.0+50)=73.
			int predictedImpressions = (int)(0.23 * isUsersFromFilter + f2UsersFromFilter);
			if (predictedImpressions < min)
				min = predictedImpressions;
		}
		return min;
	}
	/*
	 * Get average user population(<NS,IS,F0,F1,F2,T>) for <m:c> only
	 */
	public static UserPopulationPlain getAverageUserPopulation(String id, List<QueryPopulation> queryPop,Double[] belief) throws Exception{
		double avgNsUsers = 0;
		double avgIsUsers = 0;
		double avgF0Users = 0;
		double avgF1Users = 0;
		double avgF2Users = 0;
		double avgTUsers = 0;
		// Reads exactly 1000 entries from both queryPop and belief, whatever their actual lengths.
		for(int sample=0;sample<POPULATION_NO_OF_PARTICLES;sample++){
			QueryPopulation qPop = queryPop.get(sample);
			avgNsUsers+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_NS");
			avgIsUsers+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_IS");
			avgF0Users+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_F0");
			avgF1Users+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_F1");
			avgF2Users+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_F2");
			avgTUsers+=belief[sample]*qPop.getPopulationOfAParticularUserType(id+"_T");
		}
		// Each weighted sum is truncated toward zero by the int cast.
		return new UserPopulationPlain((int)avgNsUsers, (int)avgIsUsers, (int)avgF0Users,(int)avgF1Users,(int)avgF2Users,(int)avgTUsers);
	}
	
}
