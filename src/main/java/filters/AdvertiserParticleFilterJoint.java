/*
 * Keeps a particle-filter belief about the next bid of each of seven competing agents, on a
 * 100-point log-scale bid grid. Each of 500 particles holds, per agent, a newest bid, nine older
 * bids and a running min and max. update builds a next-bid PDF per particle and agent, either from
 * a loaded Weka classifier or from a geometric change model. It then weights each particle by how
 * well it fits the observed ranks, our own bid and our CPC, resamples, and draws new bids in
 * reverse rank order. blindUpdate advances each particle from its own PDF with no weighting, and
 * storeParticles and restoreParticles keep and bring back a snapshot.
 */
package filters;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Random;

import weka.classifiers.Classifier;
import weka.classifiers.functions.Logistic;
import weka.classifiers.trees.J48;
import weka.classifiers.trees.LMT;
import weka.core.Instance;
import weka.core.Instances;

/**
 * Instances keep their own particles and models, but share the static bid grid and change
 * distributions, which the first constructor fills and later instances reuse.
 */
public class AdvertiserParticleFilterJoint {
    

    /**
     * One classifier per agent index, filled by the constructor; a null entry sends that agent
     * down the change-model path in update and blindUpdate.
     */
    Classifier[] predictor=new Classifier[numAgents];
    
	static final int numParticles=500;
	static final int rSeed=5;
	static final int numBids=100;
	static final int numAgents=7;
    static final double randomFraction=.1;
	/**
	 * Yesterday's and the five-day weights add to 0.9, and the rest of the mass comes from the
	 * minBelief floor; when the five-day part is skipped, yesterday gets the full 0.9.
	 */
	static final double yesterdayFraction=.5;
	static final double fiveDayFraction=.4;
	
	/**
	 * Bid moves of up to 5 grid positions each way, so every change window has 11 entries with the
	 * no-change entry at index 5.
	 */
	static final int changeSize=5;
	static double changeDist[]=new double[2*changeSize+1];
  static double changeDistUp[]=new double[2*changeSize+1];
  static double changeDistDown[]=new double[2*changeSize+1];
	
	/**
	 * Set at the end of update from each agent's rank, and read by the change model to pick a
	 * one-sided distribution.
	 */
	boolean lastMax[]=new boolean[numAgents]; 
	boolean lastMin[]=new boolean[numAgents]; 

	Instances header;
	String[] names;
	
	/**
	 * Per particle and agent: [0] newest bid, [1..9] older bids, newest first, [10] running min,
	 * [11] running max; update and blindUpdate write all 12 into newParticles and then swap the
	 * two buffers.
	 */
	double[][][] particles=new double[numParticles][numAgents][12];
	double[][][] newParticles=new double[numParticles][numAgents][12];
	double storedParticles[][][];
	/**
	 * Next-bid PDF over grid positions, normalized to sum 1, with positions 91..99 forced to 0.
	 */
	double[][][] PDFs=new double[numParticles][numAgents][numBids];

	/**
	 * PDFs conditioned on the ranking and then made cumulative; the resampling pass draws from the
	 * chosen parent particle's rows.
	 */
	double modifiedCDFs[][][]=new double[numParticles][numAgents][numBids];
	/**
	 * Holds each particle's likelihood alpha, then its normalized cumulative form for resampling.
	 */
	double weights[]=new double[numParticles];
	/**
	 * Shared grid of bid values, null until the first constructor calls initBids.
	 */
	static double bids[]=null;
	static double minBelief;

  /**
   * Subtracted from every grid value and added back in getBidPosition, so the lowest grid value
   * sits just above 0.
   */
  static double start=Math.pow(2,-2);
    
    /**
     * Average of the newest sampled bid over all particles, per agent.
     */
    public double[] medians=new double[numAgents];

  
  /**
   * Multiplying a natural log by this gives a base-2 log.
   */
  static double ln2inv=1./Math.log(2.);

  /**
   * The classifier path runs only when this equals 2.
   */
  int focus;
  
    /**
     * A fixed seed, so two instances fed the same calls draw the same sequence.
     */
    Random random=new Random(rSeed);
  	
  	/**
  	 * Grid value i is 2^((i+1)/25-2)-0.25: position 0 is about 0.007, position 24 is 0.25 and
  	 * position 99 is 3.75.
  	 */
  	private static void initBids()
  	{
  	  int i;
  	  
  	  for(i=0;i<numBids;i++)
        bids[i]=Math.pow(2.0,(i+1)*4.0/numBids-2)-start;
  	  minBelief=.001;

  	  
  	  
  	// geometric decay around no change
  	  double sum=0;
  	  for(i=0;i<2*changeSize+1;i++)
  	  {
  	    // The weight falls by 0.6 per step away from the centre; after normalizing, the sum is
  	    // 3.7667, the no-change entry is about 0.265 and each neighbour is about 0.159.
  	    changeDist[i]=Math.pow(.6, Math.abs(i-changeSize));
  	    sum+=changeDist[i];
  	  }
  	  for(i=0;i<2*changeSize+1;i++)
  	    changeDist[i]/=sum;

  	  
      sum=0;
      // Only no-change and upward moves get weight; the entries below the centre stay 0 through
      // the division, and the centre becomes about 0.42.
      for(i=changeSize;i<2*changeSize+1;i++)
      {
        changeDistUp[i]=Math.pow(.6, Math.abs(i-changeSize));
        sum+=changeDistUp[i];
      }
      for(i=0;i<2*changeSize+1;i++)
        changeDistUp[i]/=sum;

      sum=0;
      // The mirror of the upward case: only the no-change entry and downward moves get weight.
      for(i=0;i<changeSize+1;i++)
      {
        changeDistDown[i]=Math.pow(.6, Math.abs(i-changeSize));
        sum+=changeDistDown[i];
      }
      for(i=0;i<2*changeSize+1;i++)
        changeDistDown[i]/=sum;
        
  	}
  	
  	/**
  	 * Strips a trailing digit from each entry of the caller's names array in place, reads the
  	 * first seven names, and loads the ARFF header and models from the working directory.
  	 */
  	public AdvertiserParticleFilterJoint(String[] names, int focus)
  	{
  	  this.focus=focus;
  	  this.names=names;
  	  
  		// Only the first instance builds the static grid and change distributions.
  		if(bids==null)
  		{
  			bids=new double[numBids];
  			initBids();
  		}
  		
      // Initialize predictor
      try {
        FileReader reader = new FileReader("./l10new-header.arff");
        header = new Instances(reader);
        reader.close();
        // The header's last attribute is the class, which Weka needs before it classifies.
        header.setClassIndex(header.numAttributes()-1);
        
        for(int i=0;i<numAgents;i++)
        {
          try {
            // Remove trailing number
          
            if(Character.isDigit(names[i].charAt(names[i].length()-1)))
              names[i]=names[i].substring(0,names[i].length()-1);
          
            // The model file name uses the name after its digit is stripped, so names that differ
            // only in that digit load the same model.
            FileInputStream fstream = new FileInputStream("./"+names[i]+"-logistic10New.m5pb100");
            ObjectInput ostream=new ObjectInputStream(fstream);
            predictor[i]= (Classifier) ostream.readObject();
            ostream.close();
            fstream.close();
          } catch (Exception e) {
            // A missing model leaves this agent's predictor null, and it falls back to the
            // change-distribution model; the other agents keep theirs.
            e.printStackTrace(System.out);
          }
        }
       
      } catch (Exception e) {
        // Without the header no predictor is loaded, and every agent falls back to the
        // change-distribution model.
        e.printStackTrace(System.out);
      } 
  		
  		
  		// initial distribution for b_i^1
  		double[] p=new double[numBids];
  		
  		// Gives grid positions 0..59 a triangle of weights, from 0.5 at 0 up to 1 at 35 and down
  		// to about 0.66 at 59, then accumulates them into a CDF for randomDraw.
  		for(int agent=0;agent<numAgents;agent++)
  		{
  			double sum=0;
  		
  			for(int i=0;i<60;i++)
  			{
  				p[i]=(70-Math.abs(35-i))/70.0;
  				sum+=p[i];
  			}
  			
  			double mult=1/sum;
  			
  			sum=0;
  			
  			for(int i=0;i<numBids;i++)
  			{
  				sum+=p[i]*mult;
  				p[i]=sum;
  			}
  				
  		}
    			
  		// Only the newest bid is seeded; the history, min and max start at 0.
  		for(int agent=0;agent<numAgents;agent++)
  			for(int part=0;part<numParticles;part++)
  				particles[part][agent][0]=bids[randomDraw(p)];
  			
  	}

  	
  	/**
  	 * Inverse-CDF sampling by a linear scan of a non-decreasing cumulative array: it returns the
  	 * first index whose value reaches p, or the last index if none does; with d={0.2,0.7,1} and
  	 * p=0.5 it returns 1.
  	 */
  	private int randomDraw(double[] d)
  	{
  		double p=random.nextDouble();
  		
  		int i;
  		for(i=0;d[i]<p && i<d.length-1;i++);

  		return(i);
  	}

  	// draw the next bid from a conditional distribution
  	// The value in d at index minPos represents the probability that
  	// bid "minPos" or below will be chosen
  	private int randomDrawMin(double[] d, int minPos)
  	{
  	  // Draws p uniformly in [d[minPos-1],1), so the result is never below minPos; with minPos=40
  	  // and d[39]=0.2 it samples only the mass from position 40 up, in proportion.
  	  double minP=0;
  	  if(minPos>0)
  	    minP=d[minPos-1];

  	  // draw a random number in the range [minP,1)
  		double p=minP+random.nextDouble()*(1-minP);
  		
  		int i;
  		for(i=minPos;d[i]<p && i<d.length-1;i++);

  		return(i);
  	}
  	
  	/**
  	 * The inverse of the grid formula, so bids[24]=0.25 gives log2(0.5)=-1, then (−1+2)*25−1=24; a
  	 * value off the grid is rounded to the nearest position and clamped to 0..99.
  	 */
  	public int getBidPosition(double bid)
  	{
  	  // for log scale
  	  int pos=(int)Math.round((Math.log(bid+start)*ln2inv+2.0)*numBids/4.0-1);
  	  if(pos<0)
  	    pos=0;
  	  if(pos>=numBids)
  	    pos=numBids-1;
  	    
  	  return(pos);
  	}
    
    
  	// myProbe=true given that we can probe the min CPC below us
  	public void update(int date, int[] rank, double myAdjustedBid, double myAdjustedCPC, boolean myProbe, int myRank, double[][] ap5)
  	{
  		// Agents ranked above us must have bid at least myBidPos, and the agent just below us sets
  		// our CPC at myCPCPos.
  		int myBidPos=getBidPosition(myAdjustedBid);
  		int myCPCPos=getBidPosition(myAdjustedCPC);
  		
  		// maxRank is the largest rank value seen; when two or more agents share it, maxShared
  		// marks them as tied at the bottom.
  		int maxRank=-1;
  		int maxCount=0;
  		boolean maxShared=false;
  		
  		// One slot per rank, eight for seven agents plus us; tied agents fill maxRank, maxRank+1
  		// and onward, and a slot left at -1 stands for our own place.
  		int[] sortedOrder=new int[numAgents+1];
  		
  		// ABOVE includes advertisers above me (not losing market)
  		// BELOW1 is the just below me
  		// BELOW includes advertisers below me (losing market) but not just below or NOT_RANKED
  		// NOT_RANKED is agents tied for the max rank (but not me)
  		final int ABOVE=0, BELOW1=1, BELOW=2, NOT_RANKED=3;
  		
  		int[] orderType=new int[numAgents];
  		
  		// clear this out
  		for(int agent=0;agent<numAgents+1;agent++)
  			sortedOrder[agent]=-1;

  		if(date==3)
  		  date*=1;
  		
  		// With ranks 0,2,5,5 the first two agents go to slots 0 and 2, the third resets the count
  		// at rank 5, and the fourth shares it and goes to slot 6.
  		for(int agent=0;agent<numAgents;agent++)
  		{
  		  if(rank[agent]>maxRank)
  		  {
  		    maxRank=rank[agent];
  		    maxShared=false;
  		    maxCount=0;
  		  }
  		  else
  		    if(rank[agent]==maxRank)
  		    {
  		      maxShared=true;
  		      maxCount++;
  		    }
  		  
  		  // if ranked equal to max, put it in just after the max
  			if(rank[agent]==maxRank)
  			  sortedOrder[maxRank+maxCount]=agent;
  			else
  			  sortedOrder[rank[agent]]=agent;
  		}

  		// Ranks below myRank are above us; tied bottom agents are NOT_RANKED even if they sit
  		// below us.
  		for(int agent=0;agent<numAgents;agent++)
  		  if(rank[agent]<myRank)
  		    orderType[agent]=ABOVE;
  		  else
  		  if(rank[agent]==maxRank && maxShared)
  		    orderType[agent]=NOT_RANKED;
  		  else
  		    orderType[agent]=BELOW;

  		int agentBelow=-1;
  		// Only when probing does the agent exactly one rank below us, and not tied at the bottom,
  		// become BELOW1.
  		for(int agent=0;agent<numAgents;agent++)
  		{
  			if(myProbe)
  			{
  				if(myRank==rank[agent]-1 && !(rank[agent]==maxRank && maxShared))
  				{
  					orderType[agent]=BELOW1;
  					agentBelow=agent;
  				}
  			}
  		}
  		
  		double[] tempDF=new double[numBids];
  		
  		// calculate differential and weight for each particle
  		for(int part=0;part<numParticles;part++)
  		{
  			for(int agent=0;agent<numAgents;agent++)
  			{
  			  //build the weights from the classifier output
  			  if(focus==2 && predictor[agent]!=null && date>7)
  			  {
  			    // calculate min/max for last 9
  			    
  			    double min10=Double.POSITIVE_INFINITY;
  			    // Min and max over the history entries 1..9 that exist by this date; date>7 means
  			    // at least seven are read.
  			    double max10=Double.NEGATIVE_INFINITY;
  			    for(int back=1;back<=9 && back<date;back++)
  			    {
  			      double ob=particles[part][agent][back];
  			      if(ob>max10)
  			        max10=ob;
  			      if(ob<min10)
  			        min10=ob;
  			    }
  			    
  			    
  			    for(int bid=0;bid<numBids;bid++)
  			    {
  			      double b=bids[bid];

  			      // Entries 0..24 hold the features, built for every grid bid b: older bids, their
  			      // gaps to b, the ap5 values, and the min and max with their gaps to b; the last
  			      // entry is left at 0.
  			      double inst[]=new double[26];
                    inst[0]=date;
                    inst[1]=b;
                    inst[2]=particles[part][agent][0];
                    inst[3]=particles[part][agent][1];
                    inst[4]=particles[part][agent][2];
                    inst[5]=particles[part][agent][3];
                    inst[6]=particles[part][agent][4];
                    inst[7]=particles[part][agent][0]-b;
                    inst[8]=particles[part][agent][1]-b;
                    inst[9]=particles[part][agent][2]-b;
                    inst[10]=particles[part][agent][3]-b;
                    inst[11]=particles[part][agent][4]-b;
                    
                    // Column 1 of ap5 is the base and columns 2..5 are offsets from it, so each
                    // row needs at least six columns; column 0 is not read.
                    inst[12]=ap5[agent][1];
                    inst[13]=ap5[agent][2]-ap5[agent][1];
                    inst[14]=ap5[agent][3]-ap5[agent][1];
                    inst[15]=ap5[agent][4]-ap5[agent][1];
                    inst[16]=ap5[agent][5]-ap5[agent][1];
                    
                    // The running min and max carried in particle slots 10 and 11.
                    double min=particles[part][agent][10];
                    double max=particles[part][agent][11];
                    inst[17]=max;
                    inst[18]=max-b;
                    inst[19]=min;
                    inst[20]=min-b;
                    inst[21]=max10;
                    inst[22]=max10-b;
                    inst[23]=min10;
                    inst[24]=min10-b;
                    
                    // Weight 1, with the header giving the attribute layout the classifier
                    // expects.
                    Instance in=new Instance(1,inst);
                    in.setDataset(header);

                    double p=0;
                    
                    try {
                      // For these three types the value is 1 minus the probability of the first
                      // class; the others give a numeric prediction, and if either call throws, p
                      // stays 0.
                      if(predictor[agent] instanceof J48 || predictor[agent] instanceof LMT || predictor[agent] instanceof Logistic)
                        p=1-predictor[agent].distributionForInstance(in)[0];
                      else
                          p=predictor[agent].classifyInstance(in);                      
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                    }
                    
                    // clip to range [0,1]
                    if(p>1)
                      p=1;
  			    if(p<0)
  			      p=0;
  			    // raw, not PDF
  			      tempDF[bid]=p;
  			      
  			      // kill bids larger than 90
  			      
  			      if(bid>90)
  			        tempDF[bid]=1;
  			    }
  			    
  			    // use central differences to convert to PDF
  			    // first and last are not differenced

  			    PDFs[part][agent][0]=tempDF[0];
  			    // Central differences turn the cumulative-style values into a PDF: 0.3 at position
  			    // 49 and 0.5 at 51 give 0.1 at 50; the floor keeps every position above zero, and
  			    // position 99 is zeroed below instead.
  			    for(int bid=1;bid<numBids-1;bid++)
  			    {
  			      PDFs[part][agent][bid]=(tempDF[bid+1]-tempDF[bid-1])/2;
  			      if(PDFs[part][agent][bid]<0.0001)
  			        PDFs[part][agent][bid]=0.0001;
  			    }
  			  }
  			  else
  			  {
  			    // clear PDF
  			    Arrays.fill(PDFs[part][agent],minBelief);
  			    
  			    // Mixes a move from the newest bid with a move from the bid four steps back, on
  			    // top of the minBelief floor.
  			    double yFraction=yesterdayFraction;
  			    boolean doFiveDay=true;
				// On days 6 and before, when a last-min agent's newest bid rose over the one
				// before it, or when a last-max agent's newest bid fell below the one four steps
				// back, the five-day part is skipped.
				if(date<=6 || (lastMin[agent] && particles[part][agent][0]>particles[part][agent][1]) || (lastMax[agent] && particles[part][agent][0]<particles[part][agent][4]))
	  			{
					yFraction+=fiveDayFraction;
					doFiveDay=false;
	  			}
	  			
	  			// The window is centred on the particle's newest bid.
	  			int bid=getBidPosition(particles[part][agent][0]);
	  			double[] cDist;
	  			
	  			// lastMax is checked first, so an agent flagged both ways gets the upward
	  			// distribution.
	  			if(lastMax[agent])
          cDist=changeDistUp;
	  			else
	  			  if(lastMin[agent])
	  			    cDist=changeDistDown;
	  			  else
	  			    cDist=changeDist;
	  			
	  			// With the centre at 50 and changeDist, position 50 gets 0.001+0.265*0.5≈0.134 and
	  			// positions 49 and 51 get about 0.081; a share that falls off the grid instead
	  			// scales the centre entry by 1+share.
	  			for(int newBid=0;newBid<2*changeSize+1;newBid++)
	  			{
	  				int pos=bid+newBid-changeSize;
	  				if(pos>=0 && pos<numBids)
	  					PDFs[part][agent][pos]+=cDist[newBid]*yFraction;
	  				else
	  					PDFs[part][agent][bid]+=PDFs[part][agent][bid]*cDist[newBid]*yFraction;
	  			}
	  			
	  			if(doFiveDay)
	  			{
	  			  // The five-day part always uses the symmetric changeDist; shares that land on
	  			  // position 0 or off the grid are all added at position 6.
	  			  int oldBid=getBidPosition(particles[part][agent][4]);
	  			  for(int newBid=0;newBid<2*changeSize+1;newBid++)
	  			  {
	  				int pos=oldBid+newBid-changeSize;
	  				if(pos>0 && pos<numBids) 				
	  					PDFs[part][agent][pos]+=changeDist[newBid]*fiveDayFraction;
                    else
    					PDFs[part][agent][6]+=changeDist[newBid]*fiveDayFraction;
	  			  }	  				  				
		  		}
  			  }
  			  
  			  
  		      // clear out last nine bids
  				for(int bid=numBids-9;bid<numBids;bid++)
  					PDFs[part][agent][bid]=0;
  				
                // With positions 91..99 zeroed, this leaves a PDF that sums to 1.
                normalize(PDFs[part][agent]);
  			}

  			// go through each agent, sorted by rank
  			// alpha is probability of winning, which is the integral of the probability that this is above all ranked above it
  			
  			double alpha=1;  			
            
  			// keeps track of the CDF for the agent above in rank who is not the winner
  			// calculate modified CDFs
  			int aboveCDFAgent=-1;
  			
  			// modified CDF for ranked agents (above the winner)
  			// based on the probability that it didn't go above the agent above it in rank
  			// for unranked agents it is based on the probabilities of the agents being higher (will be modeled later)
  			
  			for(int rankIndex=0;rankIndex<numAgents+1;rankIndex++)
            {
  				// Walks from the top rank down; aboveCDFAgent is the ranked agent whose CDF the
  				// next agent is conditioned on.
  				int agent=sortedOrder[rankIndex];
  				
  				// my own slot
  				if(agent==-1)
  				{
  				  // When we are not at the bottom, the chain restarts below us, so the agents
  				  // there are bounded by our CPC and not by an agent above.
  				  if(myRank<maxRank)
  				  {
  				    aboveCDFAgent=-1;
  				  }
  				
  				}
  				else
  				if(orderType[agent]==ABOVE && rankIndex==0)
  				{
  					// The top agent must have bid at least our bid, so alpha takes the PDF mass
  					// from myBidPos up, for example 0.3.
  					double p=0;
  					
  					for(int bid=0;bid<numBids;bid++)
  					{
  						if(bid<myBidPos)
  							modifiedCDFs[part][agent][bid]=0;
  						else
  						{
  							p+=PDFs[part][agent][bid];
  							modifiedCDFs[part][agent][bid]=PDFs[part][agent][bid];
  						}
  					}
  					
  					normalize(modifiedCDFs[part][agent]);
  					makeCDF(modifiedCDFs[part][agent]);
  					
  					alpha*=p;
  					aboveCDFAgent=agent;
  				}
  				else
                if(orderType[agent]==ABOVE)
                {
                    double p=0;
                    
                    for(int bid=0;bid<numBids;bid++)
                    {
                        if(bid<myBidPos)
                            modifiedCDFs[part][agent][bid]=0;
                        else
                        {
                            // 1 minus the CDF of the agent above is the chance that it bid higher
                            // than this bid, which keeps the observed order.
                            double bidP=PDFs[part][agent][bid]*(1-modifiedCDFs[part][aboveCDFAgent][bid]);
                            p+=bidP;
                            modifiedCDFs[part][agent][bid]=bidP;
                        }
                    }
                    
                    normalize(modifiedCDFs[part][agent]);
                    makeCDF(modifiedCDFs[part][agent]);
                    
                    alpha*=p;
                    aboveCDFAgent=agent;
                }
                  else
  				// for BELOW1, use my CPC as the prob and set that I always finish below it
                if(orderType[agent]==BELOW1)
                {
                  // The agent just below us bid our CPC, so the likelihood is its PDF at that
                  // position.
                  alpha*=PDFs[part][agent][myCPCPos];
                  aboveCDFAgent=-1;
                }
                else
                if((orderType[agent]==BELOW || orderType[agent]==NOT_RANKED) && aboveCDFAgent==-1)
                {
  					// The first agent below us bid no more than our CPC, so alpha takes the mass
  					// up to myCPCPos.
  					double p=0;
  					
  					for(int bid=0;bid<numBids;bid++)
  					{
  						if(bid>myCPCPos)
  							modifiedCDFs[part][agent][bid]=0;
  						else
  						{
  							p+=PDFs[part][agent][bid];
  							modifiedCDFs[part][agent][bid]=PDFs[part][agent][bid];
  						}
  					}
  					
  					normalize(modifiedCDFs[part][agent]);
  					makeCDF(modifiedCDFs[part][agent]);
  					
  					alpha*=p;
  					// A NOT_RANKED agent never becomes the reference, so each tied agent is
  					// conditioned on the same agent above.
  					if(orderType[agent]==BELOW)
  					  aboveCDFAgent=agent;
                }
                else
  				if(orderType[agent]==BELOW || orderType[agent]==NOT_RANKED)
  				{
  					double p=0;
  					
  					for(int bid=0;bid<numBids;bid++)
  					{
  						double bidP=PDFs[part][agent][bid]*(1-modifiedCDFs[part][aboveCDFAgent][bid]);
  						p+=bidP;
  						modifiedCDFs[part][agent][bid]=bidP;
  					}
  					
  					normalize(modifiedCDFs[part][agent]);
  					makeCDF(modifiedCDFs[part][agent]);
  					
  					alpha*=p;
  					
  					if(orderType[agent]==BELOW)
  					  aboveCDFAgent=agent;
  				}
  				

  			}
  			
  			// A particle's weight is the product of the chances that every agent's bid fits the
  			// observed order.
  			weights[part]=alpha;
  		}
  			
  		  
  		// normalize weights
        normalize(weights);
  		  
  		// A cumulative form, so randomDraw picks particles in proportion to their weights.
  		makeCDF(weights);
  		
  		for(int agent=0;agent<numAgents;agent++)
  		  medians[agent]=0;
  		
  		// Each new particle copies a parent drawn by weight, shifts its history back by one, and
  		// draws fresh newest bids.
  		for(int newPart=0;newPart<numParticles;newPart++)
  		{
  		  // copy up previous bids
  		  int part=randomDraw(weights);
  		  
  		  // The old newest bid becomes entry 1, and the old entry 9 is dropped.
  		  for(int agent=0;agent<numAgents;agent++)
  		    for(int i=1;i<10;i++)
  		      newParticles[newPart][agent][i]=particles[part][agent][i-1];
  		  
  		// go through each agent again, this time in reverse rank order
  		int maxBidPos=0;
  			
		// for agents which are tied for max, reset edge to 0 and return to previous max after each one
		
	  	for(int rankIndex=numAgents;rankIndex>=0;rankIndex--)
  		{
  
  			// calculate max from previous bid
  			int agent=sortedOrder[rankIndex];
  			
  			// set myBid to what I really bid
  			if(agent==-1)
  			{
  			  // Our own slot sets the floor to our bid, so agents ranked above us are drawn at or
  			  // above it.
  			  maxBidPos=myBidPos;
  			}
  			else
  			if(orderType[agent]==BELOW1)
  			{
  			  // put my CPC in instead of a "bid"
  		      newParticles[newPart][agent][0]=myAdjustedCPC;
  			}
  			else
  			{
  			// choose from this modified CDF
          // for the unranked agents, use a max of lowest bid, not previous agent in rank
  			    int max=maxBidPos;
  			    // Tied bottom agents are drawn from the lowest position up, since their order
  			    // among themselves is unknown.
  			    if(orderType[agent]==NOT_RANKED)
  			      max=0;
  			    // Going from the bottom rank up, each agent is drawn at or above the bid of the
  			    // agent just below it.
  			    int bidPos=randomDrawMin(modifiedCDFs[part][agent],max);
  			    
  			    newParticles[newPart][agent][0]=bids[bidPos];
  			    
                // A NOT_RANKED draw only raises the floor, so the first ranked agent above the
                // ties stays above all of them.
                if(orderType[agent]!=NOT_RANKED)
  			  // set max for lower rank agent
                    maxBidPos=bidPos;
  			  else
                {
                    if(bidPos>maxBidPos)
  			      // for tied max, make it larger than any rank if necessary
                        maxBidPos=bidPos;
                }
  			}  
  			
  			// Summed here and divided by the particle count after the loop.
  			if(agent!=-1)
              medians[agent]+=newParticles[newPart][agent][0];
  		}
  		
  		for(int agent=0;agent<numAgents;agent++)
  		{
            // Before date 3 the min and max are reset to 100 and 0, not taken from the bids.
            if(date<3)
            {
                newParticles[newPart][agent][11]=0;
                newParticles[newPart][agent][10]=100;
            }
            else
            {
                // From date 3 on, they track the parent's extremes together with the new bid.
                newParticles[newPart][agent][11]=Math.max(newParticles[newPart][agent][0],particles[part][agent][11]);
                newParticles[newPart][agent][10]=Math.min(newParticles[newPart][agent][0],particles[part][agent][10]);
            }
  		}
  		}
  		
  		
  		for(int agent=0;agent<numAgents;agent++)
  		{
  		    medians[agent]/=numParticles;
  		    // lastMin marks an agent at rank 0, or at rank 1 while we hold rank 0; lastMax marks
  		    // any agent at the largest rank.
  		    if(rank[agent]==0 || (rank[agent]==1 && myRank==0))
                lastMin[agent]=true;
  		    else
                lastMin[agent]=false;
  		    if (rank[agent]==maxRank)
  		    	lastMax[agent]=true;
  		    else
  		    	lastMax[agent]=false;
  		}
  		
  		
  		// A swap with no copy: the old array becomes the write buffer for the next call.
  		double[][][] tmp=particles;
  		
  		particles=newParticles;
  		newParticles=tmp;
  	}
  	
  	/**
  	 * Scales in place to sum 1; an all-zero array divides by zero and leaves every entry NaN.
  	 */
  	private void normalize(double[] d)
    {
      double sum=0;
      for(int bid=0;bid<d.length;bid++)
        sum+=d[bid];
          double mult=1/sum;
      for(int bid=0;bid<d.length;bid++)
        d[bid]*=mult;
    }
  	
  	/**
  	 * Turns the array into running sums in place, so it must be a PDF first.
  	 */
  	public void makeCDF(double[] d)
  	{
  		double sum=0;
  		
  		for(int i=0;i<d.length;i++)
  		{
  			sum+=d[i];
  			d[i]=sum;
  		}
  	}
  	
    
    
  	/**
  	 * Saves only the particle array; lastMin, lastMax and medians are not kept.
  	 */
  	public void storeParticles()
  	{
      storedParticles=particles;
      // A deep copy, so that updates working on it never reach the stored particles.
      particles=new double[numParticles][numAgents][];
      for(int part=0;part<numParticles;part++)
        for(int agent=0;agent<numAgents;agent++)
          particles[part][agent]=storedParticles[part][agent].clone();
  	}
    
  	
    /**
     * No copy is made: after the next update's swap this array becomes newParticles, and the
     * update after that overwrites it.
     */
    public void restoreParticles()
    {
      particles=storedParticles;
    }

  	
  	
    // blind update does not know where the bids came from
    public void blindUpdate(int date, double[][] ap5)
    {
        // Builds the same per-particle PDFs as update, using the lastMin and lastMax left by the
        // last update.
        double[] tempDF=new double[numBids];
        
        // calculate differential and weight for each particle
        for(int part=0;part<numParticles;part++)
        {
            for(int agent=0;agent<numAgents;agent++)
            {
              //build the weights from the classifier output
              if(focus==2 && predictor[agent]!=null && date>7)
              {
                // calculate min/max for last 9
                
                double min10=Double.POSITIVE_INFINITY;
                double max10=Double.NEGATIVE_INFINITY;
                for(int back=1;back<=9 && back<date;back++)
                {
                  double ob=particles[part][agent][back];
                  if(ob>max10)
                    max10=ob;
                  if(ob<min10)
                    min10=ob;
                }
                
                
                // The same feature vector and clipping as in update.
                for(int bid=0;bid<numBids;bid++)
                {
                  double b=bids[bid];

                  double inst[]=new double[26];
                    inst[0]=date;
                    inst[1]=b;
                    inst[2]=particles[part][agent][0];
                    inst[3]=particles[part][agent][1];
                    inst[4]=particles[part][agent][2];
                    inst[5]=particles[part][agent][3];
                    inst[6]=particles[part][agent][4];
                    inst[7]=particles[part][agent][0]-b;
                    inst[8]=particles[part][agent][1]-b;
                    inst[9]=particles[part][agent][2]-b;
                    inst[10]=particles[part][agent][3]-b;
                    inst[11]=particles[part][agent][4]-b;
                    
                    inst[12]=ap5[agent][1];
                    inst[13]=ap5[agent][2]-ap5[agent][1];
                    inst[14]=ap5[agent][3]-ap5[agent][1];
                    inst[15]=ap5[agent][4]-ap5[agent][1];
                    inst[16]=ap5[agent][5]-ap5[agent][1];
                    
                    double min=particles[part][agent][10];
                    double max=particles[part][agent][11];
                    inst[17]=max;
                    inst[18]=max-b;
                    inst[19]=min;
                    inst[20]=min-b;
                    inst[21]=max10;
                    inst[22]=max10-b;
                    inst[23]=min10;
                    inst[24]=min10-b;
                    
                    Instance in=new Instance(1,inst);
                    in.setDataset(header);

                    double p=0;
                    
                    try {
                      if(predictor[agent] instanceof J48 || predictor[agent] instanceof LMT || predictor[agent] instanceof Logistic)
                        p=1-predictor[agent].distributionForInstance(in)[0];
                      else
                          p=predictor[agent].classifyInstance(in);                      
                    } catch (Exception ex) {
                        ex.printStackTrace(System.out);
                    }
                    
                    // clip to range [0,1]
                    if(p>1)
                      p=1;
                  if(p<0)
                    p=0;
                  // raw, not PDF
                    tempDF[bid]=p;
                    
                    // kill bids larger than 90
                    
                    if(bid>90)
                      tempDF[bid]=1;
                  }
                  
                  // use central differences to convert to PDF
                  // first and last are not differenced

                PDFs[part][agent][0]=tempDF[0];
                  // Central differences with the same 0.0001 floor as in update.
                  for(int bid=1;bid<numBids-1;bid++)
                  {
                    PDFs[part][agent][bid]=(tempDF[bid+1]-tempDF[bid-1])/2;
                    if(PDFs[part][agent][bid]<0.0001)
                      PDFs[part][agent][bid]=0.0001;
                  }
                }
                else
                {
                  // clear PDF
                  Arrays.fill(PDFs[part][agent],minBelief);
                  
                  double yFraction=yesterdayFraction;
                  boolean doFiveDay=true;
                if(date<=6 || (lastMin[agent] && particles[part][agent][0]>particles[part][agent][1]) || (lastMax[agent] && particles[part][agent][0]<particles[part][agent][4]))
                    {
                    yFraction+=fiveDayFraction;
                    doFiveDay=false;
                    }
                    
                    int bid=getBidPosition(particles[part][agent][0]);
                    double[] cDist;
                    
                    if(lastMax[agent])
          cDist=changeDistUp;
                    else
                      if(lastMin[agent])
                        cDist=changeDistDown;
                      else
                        cDist=changeDist;
                    
                    for(int newBid=0;newBid<2*changeSize+1;newBid++)
                    {
                        int pos=bid+newBid-changeSize;
                        if(pos>=0 && pos<numBids)
                            PDFs[part][agent][pos]+=cDist[newBid]*yFraction;
                        else
                            PDFs[part][agent][bid]+=PDFs[part][agent][bid]*cDist[newBid]*yFraction;
                    }
                    
                    if(doFiveDay)
                    {
                      int oldBid=getBidPosition(particles[part][agent][4]);
                      for(int newBid=0;newBid<2*changeSize+1;newBid++)
                      {
                        int pos=oldBid+newBid-changeSize;
                        if(pos>0 && pos<numBids)              
                            PDFs[part][agent][pos]+=changeDist[newBid]*fiveDayFraction;
                        else
                          PDFs[part][agent][6]+=changeDist[newBid]*fiveDayFraction;
                      }                                 
                  }
                }
                
                
                  // clear out last nine bids
                    for(int bid=numBids-9;bid<numBids;bid++)
                        PDFs[part][agent][bid]=0;
                    
                    normalize(PDFs[part][agent]);
            }

      }
      
      // make new particles
          
        for(int agent=0;agent<numAgents;agent++)
            if(focus==2 && predictor[agent]!=null && date>7)
              medians[agent]=0;
        
            
        // No weighting or resampling: each particle keeps its own history and draws a new bid from
        // its own PDF with no rank bound.
        for(int newPart=0;newPart<numParticles;newPart++)
        {
            // copy up previous bids
            int part=newPart;
            
            for(int agent=0;agent<numAgents;agent++)
                for(int i=1;i<10;i++)
                    newParticles[newPart][agent][i]=particles[part][agent][i-1];
            
        for(int agent=0;agent<numAgents;agent++)
        {
        
          // A copy, so the PDFs are left as they are while the CDF used for drawing is built.
          for(int bid=0;bid<numBids;bid++)
            modifiedCDFs[part][agent][bid]=PDFs[part][agent][bid];

          normalize(modifiedCDFs[part][agent]);
          makeCDF(modifiedCDFs[part][agent]);
          
          // An unbounded draw over the full grid.
          int bidPos=randomDraw(modifiedCDFs[part][agent]);
            
          newParticles[newPart][agent][0]=bids[bidPos];
          // Only agents on the classifier path get a new average; the others keep the value from
          // the last update.
          if(focus==2 && predictor[agent]!=null && date>7)
            medians[agent]+=newParticles[newPart][agent][0];
      }
      
      for(int agent=0;agent<numAgents;agent++)
      {
            // The same min and max bookkeeping as in update.
            if(date<3)
            {
                newParticles[newPart][agent][11]=0;
                newParticles[newPart][agent][10]=100;
            }
            else
            {
                newParticles[newPart][agent][11]=Math.max(newParticles[newPart][agent][0],particles[part][agent][11]);
                newParticles[newPart][agent][10]=Math.min(newParticles[newPart][agent][0],particles[part][agent][10]);
            }
          }
        }
      
      
      
        for(int agent=0;agent<numAgents;agent++)
        {
                if(focus==2 && predictor[agent]!=null && date>7)
                  medians[agent]/=numParticles;
        }
        
        
        // The same buffer swap as in update.
        double[][][] tmp=particles;
        
        particles=newParticles;
        newParticles=tmp;
  }

}
