package edu.umich.eecs.tac.props;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: yesterday's results per query: the agent's own figures, and the position and ad of
 * every advertiser shown. A query absent from the report has NaN position and zero counts.
 */
public class QueryReport implements Transportable {
    private static class Entry {
        double position = Double.NaN;
        int impressions;
        int promotedImpressions;
        int clicks;
        double cost;
        final Map<String, Double> positions = new LinkedHashMap<String, Double>();
        final Map<String, Ad> ads = new LinkedHashMap<String, Ad>();

        double cpc() {
            return cost / clicks;
        }
    }

    private final List<Query> queries = new ArrayList<Query>();
    private final List<Entry> entries = new ArrayList<Entry>();

    /** Host side: the agent's own figures for a query. */
    public void addQuery(Query query, int impressions, int promotedImpressions, int clicks,
            double cost, double position) {
        Entry e = entry(query);
        e.impressions = impressions;
        e.promotedImpressions = promotedImpressions;
        e.clicks = clicks;
        e.cost = cost;
        e.position = position;
    }

    /** Host side: one advertiser shown on a query. */
    public void setAdvertiser(Query query, String advertiser, double position, Ad ad) {
        Entry e = entry(query);
        e.positions.put(advertiser, position);
        e.ads.put(advertiser, ad);
    }

    private Entry entry(Query query) {
        int index = indexForEntry(query);
        if (index == -1) {
            queries.add(query);
            entries.add(new Entry());
            index = entries.size() - 1;
        }
        return entries.get(index);
    }

    private Entry get(Query query) {
        int index = indexForEntry(query);
        return index == -1 ? new Entry() : entries.get(index);
    }

    public int indexForEntry(Query query) {
        return queries.indexOf(query);
    }

    public double getPosition(int index) {
        return entries.get(index).position;
    }

    public int getImpressions(int index) {
        return entries.get(index).impressions;
    }

    public int getClicks(int index) {
        return entries.get(index).clicks;
    }

    public double getCPC(int index) {
        return entries.get(index).cpc();
    }

    public double getPosition(Query query) {
        return get(query).position;
    }

    public int getImpressions(Query query) {
        return get(query).impressions;
    }

    public int getPromotedImpressions(Query query) {
        return get(query).promotedImpressions;
    }

    public int getClicks(Query query) {
        return get(query).clicks;
    }

    public double getCost(Query query) {
        return get(query).cost;
    }

    public double getCPC(Query query) {
        return get(query).cpc();
    }

    public Set<String> advertisers(Query query) {
        return get(query).positions.keySet();
    }

    public double getPosition(Query query, String advertiser) {
        Double position = get(query).positions.get(advertiser);
        return position == null ? Double.NaN : position;
    }

    public Ad getAd(Query query, String advertiser) {
        return get(query).ads.get(advertiser);
    }
}
