/*
 * Holds one candidate epsilon and gamma pair for GammaParticleFilter.
 */
package filters;

class GammaParticle {
  public GammaParticle(double e, double g) {
    gamma = g;
    epsilon = e;
  }

  public double gamma;

  public double epsilon;
}
