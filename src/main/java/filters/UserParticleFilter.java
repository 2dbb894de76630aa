/*
 * Tracks a distribution over user-state counts with 3000 particles kept in the particles array,
 * with one weight each in weights at the same index. update advances every particle, reweights it
 * by how well its is and F2 counts explain the observed impressions and, with more than 10 clicks,
 * the conversions, then normalizes and resamples once the effective sample size falls below 60% of
 * the particles. updateNone resamples first and then advances without evidence. The two average
 * methods read the particles without changing them, the two-day one by advancing clones.
 */
package filters;

import cern.jet.stat.Probability;

import java.util.Arrays;

/* 
 *	Particle filter
 */
public class UserParticleFilter {
	final static int numParticles = 3000;
	double avgWeight = 1.0 / numParticles;
	
	private UserParticle[] particles = new UserParticle[numParticles]; 
	/**
	 * Second buffer for resampling; it swaps roles with particles, so neither array may be kept by
	 * a caller.
	 */
	private UserParticle[] tempParticles = new UserParticle[numParticles];
	private double[] weights = new double[numParticles]; 
	/**
	 * Running totals of weights, rebuilt by each resample call.
	 */
	private double[] weightSum = new double[numParticles]; 

	public UserParticleFilter() {
		for (int i=0; i<numParticles; i++) {
			particles[i] = new UserParticle();
		}
		Arrays.fill(weights, avgWeight);
	} 
	
	public void updateNone() {
		resample();
		for (int i=0; i<numParticles; i++) {
			particles[i].update();
		}
	}
	
	/**
	 * Returns the effective sample size after normalizing, which is 1 / sum of squared weights:
	 * equal weights give 3000, and one weight of 1 gives 1.
	 */
	public double update(int imps, int clicks, int convs, boolean hitSL) {
		for (int i=0; i<numParticles; i++) {
			particles[i].update();
		}
				
		// update weights
		for (int i=0; i<numParticles; i++) {
			double pImps = 1;
			if (!hitSL) {
				pImps = getIsProbability(particles[i].isUsers, imps - particles[i].F2Users);
			} else {
				pImps = getIsProbabilitySL(particles[i].isUsers, imps - particles[i].F2Users);
			}
			double pConv = 1;
			if (clicks > 10) {
				pConv = getConvProbability(convs, clicks, particles[i].isUsers, particles[i].F2Users);
			}
			
			// When the last step skipped resampling, its weights carry over, taken relative to the
			// uniform weight a resample leaves.
			weights[i] *= numParticles * pImps * pConv;
		}
				
		// Weights must sum to 1 here, or nEffective below would not be on the 1..3000 scale.
		normalize(weights); 		

		double sqrSum  = 0;
		for (int i=0;i<numParticles;i++) {
			sqrSum += weights[i] * weights[i];
		}
		final double nEffective = 1  / sqrSum; 
		
		// Checks if resampling is necessary 
		resample();
		return nEffective;
	}

	private void resample() {
		double sum = 0; 
		double sqrSum  = 0;
		
		for (int i=0; i<numParticles; i++) {
			sum+=weights[i];
			weightSum[i] = sum; 
			sqrSum += weights[i] * weights[i];
		}
		
		// Below 1800 (0.6 × 3000) the particles are redrawn.
		final double nEffective = 1  / sqrSum; 

		if (nEffective < numParticles * 0.6) {
			final double xInc = 1.0 / numParticles;
			// Systematic resampling: one evenly spaced pointer per slot, starting half a step in
			// (about 0.000167) less a small epsilon, so each particle is copied roughly weight ×
			// 3000 times.
			double x = xInc/2 - 0.00001;  //epsilon=0.00001
			int pos = 0;
			
			for (int i=0; i<numParticles; i++) {
				while (weightSum[pos]<x) pos++;
				tempParticles[i] = particles[pos].clone();
				weights[i] = avgWeight;
				x += xInc;
			}
			
			UserParticle[] tmp = tempParticles;
			tempParticles = particles;
			particles = tmp;
		}
	}
	
	
	/**
	 * impressions minus F2 count is taken as the share from is users, scored by a normal density
	 * with mean is/3 and variance (is/3)·(2/3), e.g. is=300 gives mean 100 and variance 66.7.
	 * Negative shares or shares above is score 0.
	 */
	private double getIsProbability(int is, int actual) {
		if (actual < 0) {
			return 0;
		}
		else if (actual > is) {
			return 0;
		} else {
			double mean = is / 3.0;
			double variance = mean * 2.0 / 3.0;
			
			double diff = actual-mean;
			double normal = 1 / Math.sqrt( 2 * Math.PI * variance) * Math.exp(-(diff*diff) / (2 * variance) );
			return normal;
		}
	}
	
	/**
	 * Used when hitSL is set: a share at or below 0 scores 1, one above is scores 0, and otherwise
	 * the score is a binomial tail from Colt over is users with p 0.3333.
	 */
	private double getIsProbabilitySL(int is, int actual) {
		if (actual > is) {
			return 0;
		}else if (actual <= 0) { 
			return 1;
		} else {
			return Probability.binomialComplemented(actual, is, 0.333300);
		}
	}
	
	private double getConvProbability(int convs, int clicks, int is, int f2) {
		// Clicks are split in proportion to F2 among is plus F2, e.g. f2=100, is=300, clicks=40
		// gives 10; mean is then 2.5 and variance 0.75 × 2.5 × 10 = 18.75.
		double f2Clicks = ((double)f2 / (f2 + is)) * clicks;
		
		double mean = 0.25 * f2Clicks;
		double variance = 0.75 * (mean * f2Clicks);
		
		double diff = convs - mean;
		double normal = 1 / Math.sqrt( 2 * Math.PI * variance) * Math.exp(-(diff*diff) / (2 * variance) );
		return normal;	

	}

	public void normalize(double[] bel) {
		double val = 0;
		double max = 0;
		for (int particle = 0; particle < bel.length; particle++) {
				val += bel[particle];
				if (bel[particle] > max) {max = bel[particle];}
		}
		// A near-zero total resets every weight to 1/3000.
		if (val<0.00001) {
			for (int particle = 0; particle < bel.length; particle++) {
					bel[particle] = avgWeight; 
			}
			System.out.println("ZERO weight!");
			return;
		}
	
		int count=0;
		// regularization: cap each weight at 10% of the total
		double tooMuch = 0.1 * val;
		if (max>tooMuch) {
			// val becomes the total of the weights under the cap
			val = 0;
			for (int particle = 0; particle < bel.length; particle++) {
				if (bel[particle] > tooMuch) {
					count++;
				} else {
					val += bel[particle];
				}
			}
		}
		
		// Each capped weight ends at 0.1 and the others share the rest; with no other weight left,
		// the capped ones share it all.
		double rest = 1 - 0.1 * count;
		double mult = val > 0 ? rest / val : 0;
		for (int particle = 0; particle < bel.length; particle++) {
			if (bel[particle] > tooMuch) {
				bel[particle] = val > 0 ? 0.1 : 1.0 / count;
			} else {
				bel[particle] = bel[particle] * mult;
			}
		}
	}
	
	public UserParticle getAverage() {
		int ns=0,is=0,f0=0,f1=0,f2=0,t=0;
		for (int i = 0; i < numParticles; i++) {
			ns += particles[i].nsUsers;
			is += particles[i].isUsers;
			f0 += particles[i].F0Users;
			f1 += particles[i].F1Users;
			f2 += particles[i].F2Users;
			t += particles[i].TUsers;
		}	
		
		// Integer sums and division truncate each mean.
		UserParticle p = new UserParticle(ns  / numParticles,is / numParticles,f0 / numParticles,f1 / numParticles,f2 / numParticles,t / numParticles, 9999);
		return p;				
	}
	
	public UserParticle getAverage2Day() {
		int ns=0,is=0,f0=0,f1=0,f2=0,t=0;
		for (int i = 0; i < numParticles; i++) {
			// Clones are advanced so the live particles stay on the current day.
			UserParticle p = particles[i].clone();
			p.update();
			p.update();
			ns += p.nsUsers;
			is += p.isUsers;
			f0 += p.F0Users;
			f1 += p.F1Users;
			f2 += p.F2Users;
			t += p.TUsers;
		}	
		
		UserParticle p = new UserParticle(ns  / numParticles,is / numParticles,f0 / numParticles,f1 / numParticles,f2 / numParticles,t / numParticles, 9999);
		return p;				
	}
}
