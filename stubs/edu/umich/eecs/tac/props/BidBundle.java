package edu.umich.eecs.tac.props;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import se.sics.isl.transport.Transportable;

/**
 * Stand-in for the game host's API, which cannot be had here: the agent's bids of one day. A query not in the bundle has NaN bid and limit.
 */
public class BidBundle implements Transportable, Iterable<Query> {
    private static class Entry {
        double bid = Double.NaN;
        double dailyLimit = Double.NaN;
        Ad ad;
    }

    private final Map<Query, Entry> entries = new LinkedHashMap<Query, Entry>();
    private double campaignDailySpendLimit = Double.NaN;

    private Entry entry(Query query) {
        return entries.computeIfAbsent(query, q -> new Entry());
    }

    public void addQuery(Query query, double bid, Ad ad) {
        Entry e = entry(query);
        e.bid = bid;
        e.ad = ad;
    }

    public void setDailyLimit(Query query, double dailyLimit) {
        entry(query).dailyLimit = dailyLimit;
    }

    /**
     * The value is stored but cannot be read back in this stub, while the game's BidBundle has
     * getCampaignDailySpendLimit.
     */
    public void setCampaignDailySpendLimit(double campaignDailySpendLimit) {
        this.campaignDailySpendLimit = campaignDailySpendLimit;
    }

    public double getBid(Query query) {
        Entry e = entries.get(query);
        return e == null ? Double.NaN : e.bid;
    }

    public double getDailyLimit(Query query) {
        Entry e = entries.get(query);
        return e == null ? Double.NaN : e.dailyLimit;
    }

    public Ad getAd(Query query) {
        Entry e = entries.get(query);
        return e == null ? null : e.ad;
    }

    public Iterator<Query> iterator() {
        return entries.keySet().iterator();
    }
}
