/*
 * Keeps up to nine sample points, each a bid with its conversions, cost, revenue and targeted
 * flag, appended in call order by addInfo. The lookups getInfo, getAllInfo and getConversions scan
 * from the first sample and stop at the first one whose value reaches the target, then blend it
 * linearly with the sample before it. Results are meaningful only when samples were added in
 * ascending order of bid and conversions.
 */
package filters;

public class BidInfo {
  /**
   * Row indices into the table from getAllInfo; getInfo returns bid, cost and revenue in this same
   * order.
   */
  public static final int BIDPOS = 0;
  public static final int COSTPOS = 1;
  public static final int REVPOS = 2;
  public static final int TARGETEDPOS = 3;
  
  /**
   * Capacity of every per-sample array; a tenth addInfo call throws
   * ArrayIndexOutOfBoundsException.
   */
  static final int maxBids = 9;
  public double[] bids = new double[maxBids];
  double[] conversions = new double[maxBids];
  double[] costs = new double[maxBids];
  double[] revenues = new double[maxBids];
  public boolean[] targeted = new boolean[maxBids]; // true if targeted
  public int numBids = 0;
  public double reserve = -1;

  public void addInfo(double bid, double conv, double cost, double revenue,
      boolean targeted) {
    bids[numBids] = bid;
    conversions[numBids] = conv;
    costs[numBids] = cost;
    revenues[numBids] = revenue;
    this.targeted[numBids] = targeted;
    numBids++;
  }

  /**
   * Example: conversions {2, 6} and bids {1.0, 3.0} with conv 3 give pos 1, p = (3 - 2) / (6 - 2)
   * = 0.25 and bid = 0.25 * 3.0 + 0.75 * 1.0 = 1.5.
   */
  public double[] getInfo(int conv) {
    if (conv <= 0) {
      return new double[] { 0, 0, 0 };
    }
    int pos = 0;
    while (pos < numBids && conversions[pos] < conv) {
      pos++;
    }
    // pos 0 means the first sample already reaches conv, and pos == numBids means no sample does;
    // either way the result is a bid of -1 with infinite cost.
    if (pos < 1 || pos == numBids) {
      // need both sides to interpolate
      return new double[] { -1, Double.POSITIVE_INFINITY, 0 };
    }
    double upperConversions = conversions[pos];
    double lowerconversions = conversions[pos - 1];
    double p = (conv - lowerconversions) / (upperConversions - lowerconversions);
    double bid = p * bids[pos] + (1 - p) * bids[pos - 1];
    double revenue = p * revenues[pos] + (1 - p) * revenues[pos - 1];
    double cost = p * costs[pos] + (1 - p) * costs[pos - 1];
    return new double[] { bid, cost, revenue };
  }

  /**
   * Builds a table with one column per whole conversion count from 0 up to the last sample's
   * count, truncated; needs at least one sample.
   */
  public double[][] getAllInfo() {
    // max includes the 0
    int maxConversions = (int) conversions[numBids - 1];
    double[][] allBids = new double[4][maxConversions + 1];
    allBids[BIDPOS][0] = 0.0;
    allBids[COSTPOS][0] = 0.0;
    allBids[REVPOS][0] = 0.0;
    int pos = 0;
    // pos carries over between iterations because conv only rises, so the samples are scanned once
    // in total.
    for (int conv = 1; conv <= maxConversions; conv++) {
      while (pos < numBids && conversions[pos] < conv) {
        pos++;
      }
      double upperConversions = conversions[pos];
      double lowerconversions = conversions[pos - 1];
      double p = (conv - lowerconversions) / (upperConversions - lowerconversions);
      allBids[BIDPOS][conv] = p * bids[pos] + (1 - p) * bids[pos - 1];
      allBids[REVPOS][conv] = p * revenues[pos] + (1 - p) * revenues[pos - 1];
      allBids[COSTPOS][conv] = p * costs[pos] + (1 - p) * costs[pos - 1];
      // The flag comes from the upper sample alone, not blended like the other rows.
      allBids[TARGETEDPOS][conv] = this.targeted[pos] ? 1 : 0; //FIXME maybe should be a fractional value too
    }
    return allBids;
  }

  /**
   * Inverse of getInfo: a bid below the first sample gives 0 and one above the last gives the last
   * sample's conversions; bids {1.0, 3.0} with conversions {2, 6} and bid 2.0 give p 0.5 and 4
   * conversions.
   */
  public double getConversions(double bid) {
    int pos = 0;
    while (pos < numBids && bids[pos] < bid) {
      pos++;
    }
    if (pos < 1) {
      return 0.0;
    }
    if (pos >= numBids) {
      return conversions[numBids - 1];
    }
    double upperBid = bids[pos];
    double lowerBid = bids[pos - 1];
    double p = (bid - lowerBid) / (upperBid - lowerBid);
    double conv = p * conversions[pos] + (1 - p) * conversions[pos - 1];
    return conv;
  }
}
