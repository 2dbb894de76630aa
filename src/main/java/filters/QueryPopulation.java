package filters;

import java.util.Map;

/**
 * One population sample for a query: user counts keyed "manufacturer:component_TYPE", with TYPE
 * one of NS, IS, F0, F1, F2 and T.
 */
public class QueryPopulation {
	private String queryId;
	private Map<String,Integer> populations;

	public QueryPopulation(String queryId, Map<String,Integer> populations) {
		this.queryId = queryId;
		// The map is kept as passed, not copied.
		this.populations = populations;
	}

	public int getPopulationOfAParticularUserType(String key) {
		// A key with no entry makes get return null, and unboxing that throws
		// NullPointerException.
		return populations.get(key);
	}
}
