/*
 * UserPopulation holds user counts in six states, a gammaF2 value and a burst counter, with
 * getters and setters for all but the counter. updatePopulationBy1Day moves the counts one day
 * forward. Each day it draws whether a burst happens, which lowers how many ns users stay ns from
 * 0.99 to 0.8. It then applies fixed conversion and transition fractions. The copy constructor is
 * the only way shown to carry lastBurst to another population.
 */
package filters;

/**
 * Plain-old-java-object. Holds the user counts of a population split into
 * the ns, is, F0, F1, F2 and T states.
 */

public class UserPopulation extends Population {
	private int nsUsers;
	private int isUsers;
	private int F0Users;
	private int F1Users;
	private int F2Users;
	private int TUsers;
	private double gammaF2;
	
	/**
	 * Days since the last burst; starting at 100 means the first day uses the base burst chance.
	 */
	private int lastBurst = 100;
	
	public UserPopulation() {
	}

	public UserPopulation(int nsUsers, int isUsers, int F0Users, int F1Users,
			int F2Users, int Tusers, double gammaF2) {
		this.nsUsers = nsUsers;
		this.isUsers = isUsers;
		this.F0Users = F0Users;
		this.F1Users = F1Users;
		this.F2Users = F2Users;
		this.TUsers = Tusers;
		this.gammaF2 = gammaF2;
	}

	public UserPopulation(UserPopulation userPopulation) {
		this.nsUsers = userPopulation.getNsUsers();
		this.isUsers = userPopulation.getIsUsers();
		this.F0Users = userPopulation.getF0Users();
		this.F1Users = userPopulation.getF1Users();
		this.F2Users = userPopulation.getF2Users();
		this.TUsers = userPopulation.getTUsers();
		this.gammaF2 = userPopulation.getGammaF2();
		this.lastBurst = userPopulation.lastBurst;
	}

	public int getNsUsers() {
		return nsUsers;
	}

	public void setNsUsers(int users) {
		this.nsUsers = users;
	}

	public int getF0Users() {
		return F0Users;
	}

	public void setF0Users(int users) {
		this.F0Users = users;
	}

	public int getF1Users() {
		return F1Users;
	}

	public void setF1Users(int users) {
		this.F1Users = users;
	}

	public int getF2Users() {
		return F2Users;
	}

	public void setF2Users(int users) {
		this.F2Users = users;
	}

	public int getIsUsers() {
		return isUsers;
	}

	public void setIsUsers(int users) {
		this.isUsers = users;
	}

	public int getTUsers() {
		return TUsers;
	}

	public void setTUsers(int users) {
		this.TUsers = users;
	}

	public double getGammaF2() {
		return gammaF2;
	}

	public void setGammaF2(double gammaF2) {
		this.gammaF2 = gammaF2;
	}
	
	public void updatePopulationBy1Day(boolean _PRINT) {
		double burstProb = 0.1;
		
		// After a burst lastBurst becomes 1, so the three following days use 0.2, and from the
		// fourth day it is back to 0.1.
		if (lastBurst<=3) {
			burstProb = 0.2;
		}
		boolean burst = (r.nextDouble() < burstProb);
	  // probability that an ns user stays ns:
		double prob = (burst) ? 0.8 : 0.99;
	
		if (burst) lastBurst = 0;
		lastBurst++;
	
		if (_PRINT) System.out.println("                 Original : prob = " + prob + ", nsUsers = " + nsUsers + ", isUsers = " + isUsers + ", F0 = " + F0Users + ", F1 = " + F1Users + ", F2 = " + F2Users + ", TUsers = " + TUsers);
	
		// Each F state first loses its converting users to T, e.g. F2=100 gives 20 conversions and
		// leaves 80.
		int F0Conversions = (int)(F0Users * 0.019);
		int F1Conversions = (int)(F1Users * 0.07);
		int F2Conversions = (int)(F2Users * 0.2);
		F0Users = F0Users - F0Conversions;
		F1Users = F1Users - F1Conversions;
		F2Users = F2Users - F2Conversions;
		
		// All new counts are computed from the same pre-update values before any field is
		// assigned. The int casts truncate, so counts can drift down, e.g. ns=1000 with no burst
		// gives ns 990 and is 10.
		int newNsUsers = (int)(nsUsers * prob + isUsers * 0.05 + (F0Users + F1Users + F2Users) * 0.1 + 0.8 * TUsers);
		int newIsUsers = (int)(nsUsers * (1 - prob) + isUsers * 0.1);
		int newF0Users = (int)(isUsers * 0.6 + F0Users * 0.7);
		int newF1Users = (int)(isUsers * 0.2 + F0Users * 0.2 + F1Users * 0.7);
		int newF2Users = (int)(isUsers * 0.05 + F1Users * 0.2 + F2Users * 0.9);
		int newTUsers = (int)(TUsers * 0.2) + (F0Conversions + F1Conversions + F2Conversions);
		
		nsUsers = newNsUsers;
		isUsers = newIsUsers;
		F0Users = newF0Users;
		F1Users = newF1Users;
		F2Users = newF2Users;
		TUsers = newTUsers;
		
		if (_PRINT) System.out.println("                 Updated : nsUsers = " + newNsUsers + ", isUsers = " + newIsUsers + ", F0 = " + newF0Users + ", F1 = " + newF1Users + ", F2 = " + newF2Users + ", TUsers = " + newTUsers);
	}

}
