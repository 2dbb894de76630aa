/*
 * UserPopulationPlain holds the same six state counts in public fields. updatePopulationBy1DayAvg
 * moves them one day forward without random draws, keeping 0.971 of ns users each day. The other
 * fractions mostly match UserPopulation, except that is keeps 0.2 and sends 0.1 to F1.
 */
package filters;

/**
 * Plain-old-java-object. Holds the user counts of a population split into
 * the ns, is, F0, F1, F2 and T states.
 */

public class UserPopulationPlain extends Population {
	public int nsUsers;
	public int isUsers;
	public int F0Users;
	public int F1Users;
	public int F2Users;
	public int TUsers;

	/**
	 * clone builds through the constructor, so a copy starts with lastBurst at 999 whatever the
	 * source holds.
	 */
	public int lastBurst = 999;
	
	public UserPopulationPlain(int ns, int is, int f0, int f1, int f2, int t) {
		nsUsers = ns;
		isUsers = is;
		F0Users = f0;
		F1Users = f1;
		F2Users = f2;
		TUsers = t;
	}
	
	@Override
	public UserPopulationPlain clone() {
		return new UserPopulationPlain(nsUsers,isUsers,F0Users,F1Users,F2Users,TUsers);
	}
	
	public void updatePopulationBy1DayAvg() {
		int F0Conversions = (int)(F0Users * 0.019);
		int F1Conversions = (int)(F1Users * 0.07);
		int F2Conversions = (int)(F2Users * 0.2);
		F0Users = F0Users - F0Conversions;
		F1Users = F1Users - F1Conversions;
		F2Users = F2Users - F2Conversions;
		
		// Conversions were already removed from F0–F2 above, so converted users reach T only
		// through newTUsers. Truncation drops fractions, e.g. ns=1000 alone gives ns 971 and is
		// 29.
		int newNsUsers = (int)(nsUsers * 0.971 + isUsers * 0.05 + (F0Users + F1Users + F2Users) * 0.1 + 0.8 * TUsers);
		int newIsUsers = (int)(nsUsers * 0.029 + isUsers * 0.2);
		int newF0Users = (int)(isUsers * 0.6 + F0Users * 0.7);
		int newF1Users = (int)(isUsers * 0.1 + F0Users * 0.2 + F1Users * 0.7);
		int newF2Users = (int)(isUsers * 0.05 + F1Users * 0.2 + F2Users * 0.9);
		
		int newTUsers = (int)(TUsers * 0.2) + (F0Conversions + F1Conversions + F2Conversions);
		
		nsUsers = newNsUsers;
		isUsers = newIsUsers;
		F0Users = newF0Users;
		F1Users = newF1Users;
		F2Users = newF2Users;
		TUsers = newTUsers;
	}
}
