package edu.umich.eecs.tac.props;

import java.util.ArrayList;
import java.util.List;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: yesterday's conversions and revenue per query. An absent query has 0 conversions.
 */
public class SalesReport implements Transportable {
    private final List<Query> queries = new ArrayList<Query>();
    private final List<Integer> conversions = new ArrayList<Integer>();
    private final List<Double> revenues = new ArrayList<Double>();

    /** Host side: the agent's sales on a query. */
    public void addQuery(Query query, int conversions, double revenue) {
        queries.add(query);
        this.conversions.add(conversions);
        revenues.add(revenue);
    }

    public int indexForEntry(Query query) {
        return queries.indexOf(query);
    }

    public int getConversions(int index) {
        return conversions.get(index);
    }

    public double getRevenue(int index) {
        return revenues.get(index);
    }

    public int getConversions(Query query) {
        int index = indexForEntry(query);
        return index == -1 ? 0 : getConversions(index);
    }
}
