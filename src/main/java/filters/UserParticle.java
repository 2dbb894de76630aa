/*
 * A population particle holding user counts in six states (ns, is, F0, F1, F2, T) and advancing
 * them one day at a time by random transitions. The no-argument constructor starts with 10000 ns
 * users and runs six initUpdate steps to spread them out. After that, update moves users each day,
 * including conversions from F0, F1 and F2 into T. clone copies all seven fields, so the copy can
 * be advanced without changing the source.
 */
package filters;

public class UserParticle extends Population {

	public int nsUsers;
	public int isUsers; 
	public int F0Users; 
	public int F1Users;
	public int F2Users;
	public int TUsers;	
		
	/**
	 * Counts days since the last burst, and a burst day sets it to 1. A value of 3 or less doubles
	 * the burst chance; the starting 999 means no recent burst.
	 */
	public int lastBurst = 999;
	
	public UserParticle(int ns,int is,int f0,int f1,int f2,int t,int lb) {
		nsUsers = ns;
		isUsers = is; 
		F0Users = f0; 
		F1Users = f1;
		F2Users = f2;
		TUsers = t;
		lastBurst = lb;
	}
	
	public UserParticle() {
		nsUsers = 10000;
		int prePopSteps = 6;
		for (int i = 0; i < prePopSteps; i++) {
			initUpdate();
		}
	}

	@Override
	public UserParticle clone() {
		UserParticle u = new UserParticle(nsUsers,isUsers,F0Users,F1Users,F2Users,TUsers,lastBurst);
		return u;
	}
	
	/**
	 * First removes random conversions from F0, F1 and F2 (rates up to 2.5%, 3–11% and 5–35%). It
	 * then splits every state with chained draws in which the last share takes the remainder, so
	 * users are conserved and converted users join T.
	 */
	public void update() {
	
		double burstProb = 0.1;
		if (lastBurst <= 3) {
			burstProb = 0.2; // dependence on previous day
		}
		
		// A burst lowers the chance an ns user stays from 0.99 to 0.8. Each draw is taken from
		// what remains after the previous one, so shares compound.
		boolean burst = (r.nextDouble() < burstProb); //burstOcc
		double prob = (burst ? 0.8 : 0.99); 
		if (burst) {
			lastBurst = 0;
		}
		lastBurst += 1;
		
		int F0Conversions,F1Conversions,F2Conversions;
		
		F0Conversions = getRand(F0Users,r.nextDouble()*0.025);
		F1Conversions = getRand(F1Users,0.03+r.nextDouble()*0.08);
		F2Conversions = getRand(F2Users,0.05+r.nextDouble()*0.3);
		
		F0Users -= F0Conversions;
		F1Users -= F1Conversions;
		F2Users -= F2Conversions;

		int nsToNs = getRand(nsUsers,prob); 
		int nsToIs = nsUsers - nsToNs;
		
		int isToNs = getRand(isUsers, 0.05);
		int left = isUsers - isToNs;
		// Example with 100 is users: about 5 go to ns, 20 of the remaining 95 stay, 60 of the
		// remaining 75 go to F0, and of the last 15, 10 go to F1 and 5 to F2.
		int isToIs = getRand(left, 0.2105263157894737); // |IS| / |adv ~ NS|
		left = left - isToIs;
		int isToF0 = getRand(left, 0.7999999999999999);
		left = left - isToF0;
		int isToF1 = getRand(left, 0.6666666666666667);
		int isToF2 = left - isToF1;
		
		int F0ToNs = getRand(F0Users,0.1); // 1- adv.conv. prob
		left = F0Users - F0ToNs;
		int F0ToF0 = getRand(left, 0.7777777777777777); // |F0 ~ TF1 ~ TF2 ~ T| / |adv ~ F0| 
		int F0ToF1 = left - F0ToF0;
		
		int F1ToNs = getRand(F1Users, 0.1); // 1- adv.conv. prob
		left = F1Users - F1ToNs;
		int F1ToF1 = getRand(left, 0.7777777777777777); // |F2 ~ T| / |adv ~ F1|
		int F1ToF2 = left - F1ToF1;
		
		int F2ToNs = getRand(F2Users,0.1);
		int F2ToF2 = F2Users - F2ToNs;
		
		int TToNs = getRand(TUsers, 0.8); // 1 - adv.conv. prob
		int TToT = TUsers - TToNs;
		
		int newNsUsers = nsToNs+isToNs+F0ToNs+F1ToNs+F2ToNs+TToNs;
		int newIsUsers = nsToIs+isToIs;
		int newF0Users = isToF0+F0ToF0;
		int newF1Users = isToF1+F0ToF1+F1ToF1;
		int newF2Users = isToF2+F1ToF2+F2ToF2;
		int newTUsers = TToT+F0Conversions+F1Conversions+F2Conversions;
		
		nsUsers = newNsUsers;
		isUsers = newIsUsers;
		F0Users = newF0Users;
		F1Users = newF1Users;
		F2Users = newF2Users;
		TUsers = newTUsers;
		
	}

	/**
	 * Same transitions as update, but with no conversions, and TUsers is left unchanged.
	 */
	public void initUpdate() {
		
		double burstProb = 0.1;
		if (lastBurst <= 3) {
			burstProb = 0.2; // dependence on previous day
		}
		
		boolean burst = (r.nextDouble() < burstProb); //burstOcc
		double prob = (burst ? 0.8 : 0.99); 
		if (burst) {
			lastBurst = 0;
		}
		lastBurst += 1;

		int nsToNs = getRand(nsUsers,prob); 
		int nsToIs = nsUsers - nsToNs;

		int isToNs = getRand(isUsers, 0.05);
		int left = isUsers - isToNs;
		int isToIs = getRand(left, 0.2105263157894737); // |IS| / |adv ~ NS|
		left = left - isToIs;
		int isToF0 = getRand(left, 0.7999999999999999);
		left = left - isToF0;
		int isToF1 = getRand(left, 0.6666666666666667);
		int isToF2 = left - isToF1;

		int F0ToNs = getRand(F0Users,0.1); // 1- adv.conv. prob
		left = F0Users - F0ToNs;
		int F0ToF0 = getRand(left, 0.7777777777777777); // |F0 ~ TF1 ~ TF2 ~ T| / |adv ~ F0| 
		int F0ToF1 = left - F0ToF0;

		int F1ToNs = getRand(F1Users, 0.1); // 1- adv.conv. prob
		left = F1Users - F1ToNs;
		int F1ToF1 = getRand(left, 0.7777777777777777); // |F2 ~ T| / |adv ~ F1|
		int F1ToF2 = left - F1ToF1;

		int F2ToNs = getRand(F2Users,0.1);
		int F2ToF2 = F2Users - F2ToNs;

		int TToNs = getRand(TUsers, 0.8); // 1 - adv.conv. prob
		int TToT = TUsers - TToNs;

		int newNsUsers = nsToNs+isToNs+F0ToNs+F1ToNs+F2ToNs+TToNs;
		int newIsUsers = nsToIs+isToIs;
		int newF0Users = isToF0+F0ToF0;
		int newF1Users = isToF1+F0ToF1+F1ToF1;
		int newF2Users = isToF2+F1ToF2+F2ToF2;

		nsUsers = newNsUsers;
		isUsers = newIsUsers;
		F0Users = newF0Users;
		F1Users = newF1Users;
		F2Users = newF2Users;
	
	}
	
	// Normal approximation of a binomial draw, clamped to [0, n]
	private int getRand(int n, double p) {
		double mean = p*n;
		double variance = mean*(1.0-p);
		double std = Math.sqrt(variance);
		// Example: n = 100 and p = 0.2 give mean 20 and std 4. Clamping keeps remainders such as n
		// - result from going negative, and n = 0 always yields 0.
		int result = (int)Math.round(mean + (r.nextGaussian() * std));
		if (result < 0) {
			result = 0;
		}
		if (result > n) {
			result = n;
		}
		return result;
	}

}
