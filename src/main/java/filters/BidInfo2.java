/*
 * Holds up to eight bids, each paired with arrays supplied by the caller: cpcs plus generic and
 * targeted conversions, clicks and revenues. Entries are appended in call order and counted by
 * numBids.
 */
package filters;

public class BidInfo2 {
  static final int BIDPOS = 0;
  static final int COSTPOS = 1;
  static final int REVPOS = 2;

  /**
   * Capacity of the per-bid arrays; a ninth addInfo call overflows them.
   */
  static final int maxBids = 8;
  double[] bids = new double[maxBids];
  double[][] cpcs = new double[maxBids][]; // a bunch of cpcs
  Integer[][] segmentStarts = new Integer[maxBids][];
  double[][] genericConversions = new double[maxBids][];
  double[][] genericClicks = new double[maxBids][];
  double[][] genericRevenues = new double[maxBids][];
  double[][] targetedConversions = new double[maxBids][];
  double[][] targetedClicks = new double[maxBids][];
  double[][] targetedRevenues = new double[maxBids][];
  int numBids = 0;

  /**
   * Stores the passed arrays by reference, so later changes the caller makes to them show up here.
   */
  public void addInfo(double bid, Integer[] segments, double[] cpc,
      double[] gConversions, double[] gClicks, double[] gRevenues,
      double[] tConversions, double[] tClicks, double[] tRevenues) {
    bids[numBids] = bid;
    cpcs[numBids] = cpc;
    genericConversions[numBids] = gConversions;
    genericClicks[numBids] = gClicks;
    genericRevenues[numBids] = gRevenues;
    targetedConversions[numBids] = tConversions;
    targetedClicks[numBids] = tClicks;
    targetedRevenues[numBids] = tRevenues;
    numBids++;
  }
}
