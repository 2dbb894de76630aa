/*
 * Estimates gamma and epsilon for one query by keeping a belief weight on each pair in a fixed 11
 * by 31 grid. The constructor places the grid according to the query's focus and gives every pair
 * equal weight. Each update predicts clicks for every pair across the matching user populations
 * via Helper.computeClickProbabilities, scales that to the observed impressions, and shrinks the
 * weight by the prediction's relative error. Weights are then renormalized and avgG and avgE
 * become the weighted means; weights carry over between calls.
 */
package filters;

import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.Query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class GammaParticleFilter {
  /**
   * 11 epsilon steps by 31 gamma steps, 341 particles, stored with epsilon as the outer loop.
   */
  GammaParticle[] particles = new GammaParticle[11 * 31];
  double[] beliefs = new double[11 * 31];
  Query query;
  int focus;
  public double avgG;
  public double avgE;

  public GammaParticleFilter(Query q) {
    query = q;
    focus = Helper.getFocus(query);
    // Example: focus 1 gives epsilon 0.30 to 0.40 and gamma 0.30 to 0.60 in steps of 0.01.
    double eMin = 0.2 + .1 * focus;
    double gMin = 0.2 + .1 * focus;
    // Midpoints of the grid ranges, used until the first update.
    avgG = gMin + .15;
    avgE = eMin + .05;
    int index = 0;
    for (int e = 0; e < 11; e++) {
      for (int g = 0; g < 31; g++) {
        particles[index++] = new GammaParticle(eMin + .01 * e, gMin + .01 * g);
      }
    }
    // 2 / 682 = 1/341, so the weights start equal and sum to 1.
    Arrays.fill(beliefs, 2 / (341.0 * 2));
  }

  public void update(HashMap<String, UserParticle> populations,
      int impressions, int clicks, Set<String> manufacturers,
      Set<String> components, String[] advertiserList, Ad[] ads,
      int[][] rankInfo, int listPosition, Ad myAd,
      AdvertiserInfo advertiserInfo,
      List<OtherAdvertiserInfo> otherAdvertiserInfos, boolean myPromoted) {
    String key;
    ArrayList<String> componentPops = new ArrayList<>();
    ArrayList<String> manufacturerPops = new ArrayList<>();
    // A query without a component spans every non-null component; otherwise only its own.
    if (query.getComponent() == null) {
      for (String comp : components) {
        if (comp != null)
          componentPops.add(comp);
      }
    }
    else {
      componentPops.add(query.getComponent());
    }
    if (query.getManufacturer() == null) {
      for (String man : manufacturers) {
        if (man != null)
          manufacturerPops.add(man);
      }
    }
    else {
      manufacturerPops.add(query.getManufacturer());
    }
    int particle = 0;
    for (particle = 0; particle < particles.length; particle++) {
      double totalUsers = 0;
      double totalClicks = 0;
      // sum users and expected clicks over the matching populations
      for (String manuf : manufacturerPops) {
        for (String comp : componentPops) {
          key = manuf + ":" + comp;
          // Every manufacturer:component key must be present, or reading pop fails with
          // NullPointerException.
          UserParticle pop = populations.get(key);
          double isUsers = pop.isUsers / 3.0;
          double fUsers = 0;
          if (focus == 0)
            fUsers = pop.F0Users;
          else if (focus == 1)
            fUsers = pop.F1Users / 2;
          else
            fUsers = pop.F2Users;
          totalUsers += isUsers + fUsers;
          // click probabilities for this particle's gamma and epsilon
          double[] clickProbs = Helper.computeClickProbabilities(query, manuf,
              comp, advertiserList, ads, rankInfo, listPosition, myAd,
              particles[particle].gamma, particles[particle].epsilon,
              advertiserInfo, otherAdvertiserInfos, myPromoted);
          // clickProbs[0] applies to the isUsers share and clickProbs[1] to the focus users.
          totalClicks += isUsers * clickProbs[0] + fUsers * clickProbs[1];
        }
      }
      totalClicks *= impressions / totalUsers;
      double error = Math.abs(totalClicks - clicks) / clicks;
      // A perfect prediction keeps the weight, an error of 0.1 halves it, and an error of 0.9 cuts
      // it to a tenth.
      beliefs[particle] *= (0.1 / (error + 0.1));
    }

    double val = 0;
    for (particle = 0; particle < particles.length; particle++) {
      val += beliefs[particle];
    }
    avgG = 0;
    avgE = 0;
    // Rescales weights to sum to 1 so avgG and avgE are true weighted averages.
    double mult = 1 / val;
    for (particle = 0; particle < beliefs.length; particle++) {
      beliefs[particle] *= mult;
      avgG += beliefs[particle] * particles[particle].gamma;
      avgE += beliefs[particle] * particles[particle].epsilon;
    }
  }
}
