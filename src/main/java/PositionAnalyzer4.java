import java.util.ArrayList;

public class PositionAnalyzer4 {
        
	static boolean ignoreOwnImpressions=false;
	//debug
	public static boolean debug=false;
	static int maxMultiple=5;
        static boolean moreUnknowns=false;
        static boolean extraCareful=false;
	static long startTime;
	static int [][] fractions=new int[8][]; 
	static Term impressions[], firstImpression[];		// impressions, first impression
	static Poly firstImpressionPoly[];
	static int dropoutOrder[], rankOrder[], numPositions;	// order of dropout
	static boolean indexUsed[];  			// true if index has been assigned a position
	static int maxImpressions; 			// maximum impressions offered
        static int positionFloor[], positionCeiling[];                      //integer floor and ceiling of position
	static double positions[],             //market position values
		ownAgentPosition;				//agent's own position
	static int ownAgentImpressions;				//agent's number of own impressions
	static Poly equations[];			// known equations
	static ArrayList<ArrayList<Solution>> solutions; // solved positions for an equation
	static double solvedUnknowns[];
	static int equationChanged[];			// was an equation changed?
	static int lastLeft, lastRight,nodes;
	static boolean firstZero;
	
        static ArrayList<int[][]> results=new ArrayList<int[][]>();
        static ArrayList<ResultInfo> resultInfos=new ArrayList<ResultInfo>();

	static final int RANK=0, 		// agent's rank
		FIRSTIMPRESSION=1,			// first impression offered
		LASTIMPRESSION=2,			// last impression offered
		TOTALIMPRESSIONS=3;			// total number of impressions



        static int[][] analyze(double[]positions,int maxImpressions){
            analyze(positions,maxImpressions,-1,-1,false);
            return process(results);
        }
        
        	
	public static int[] getFraction(double d){
		// Values below 0.0001 count as zero and end the recursion, which also caps the depth of
		// the continued-fraction expansion.
		if(d<0.0001) return new int[]{0,1};
		// Continued-fraction step: a position p equals n/d with d a small count, so the reciprocal
		// of the fractional part is expanded until it vanishes.
		double r=1/d;
		int rf=(int)Math.floor(r);
		r-=rf;
                int[]in=getFraction(r);
		if(in[0]==0){
                    return new int[] {1,rf};
                }
                // Folds the inner fraction back in: 1/(rf + a/b) = b/(rf*b + a). For 0.25 the
                // reciprocal is 4, the remainder is 0, and the result is {1,4}.
                return new int[] {in[1],rf*in[1]+in[0]};
	}
	static int[][] analyze(double[]positions
		,int maxImpressions
		,double agentPosition
		,int agentImpressions,boolean ignoreOwnImps) {
		ignoreOwnImpressions=ignoreOwnImps;
		results.clear();
                resultInfos.clear();
		// local data
		impressions=new Term[8];
		firstImpression=new Term[8];
		firstImpressionPoly=new Poly[8];
		dropoutOrder=new int[8];
		rankOrder=new int[8];
		indexUsed=new boolean[8];
                positionFloor=new int[8];
                positionCeiling=new int[8];
		equations=new Poly[8];
                solutions=new ArrayList<ArrayList<Solution>>(9);
                for(int i=0;i<8;i++) solutions.add(null);
		solvedUnknowns=new double[8];
		equationChanged=new int[8];
		nodes=0;
		firstZero=true;
                if(Double.isNaN(agentPosition)){ownAgentImpressions=-1;ownAgentPosition=-1;}
                else{
                    ownAgentImpressions=agentImpressions;
                    ownAgentPosition=agentPosition;
                }
		PositionAnalyzer4.maxImpressions=maxImpressions;
                //copy positions
                numPositions=positions.length;
                PositionAnalyzer4.positions=positions;
                for(int i=0;i<numPositions;i++){
                    //get integer floor and ceiling of positions
                    //small offsets guard against rounding errors of the double values
                    positionFloor[i]=(int)Math.floor(positions[i]+0.00000001);
                    // Both offsets pull values within rounding noise of an integer onto that
                    // integer, so 3.0000000001 gives floor 3 and ceiling 3 and is treated as an
                    // integer position.
                    positionCeiling[i]=(int)Math.ceil(positions[i]-0.0000001);
                 }
                // fractions has 8 slots and is shared between calls, so at most 8 positions are
                // supported; each entry is {numerator, denominator} of the average position.
                for(int i=0;i<positions.length;i++) fractions[i]=getFraction(positions[i]);
                
		startTime=System.currentTimeMillis();
		// With the start time at Long.MAX_VALUE the elapsed time goes negative, so the time limits
		// never trigger while debugging.
		if(debug)
			startTime=Long.MAX_VALUE;
                maxMultiple=5;
                extraCareful=false;
                moreUnknowns=false;
                // Each pass widens the multiplier window by 5 and disables the integer-position
                // shortcut in getMaxOrder, so later passes explore more of the tree.
                do{
                    searchTree(0);
                    maxMultiple+=5;
                    extraCareful=true;
                    // After 200 ms with no result, fractional positions with small denominators
                    // are also turned into unknowns, which loosens the search.
                    if(results.size()==0&&System.currentTimeMillis()-startTime>200)  moreUnknowns=true;
                }
                while(results.size()==0&&System.currentTimeMillis()-startTime<300);
                // Leftover time is spent on one extra pass with more unknowns, so that alternative
                // results can be collected for process() to choose from.
                if(System.currentTimeMillis()-startTime<300){
                    moreUnknowns=true;
                    searchTree(0);
                }
                return process(results);
	}
        static int[][] process(ArrayList<int[][]>list){
            //now for some detailed evaluation: score each result, lowest score wins
            if(PositionAnalyzer4.results.size()==0) return null;
            if(PositionAnalyzer4.results.size()==1) return PositionAnalyzer4.results.get(0);
            double minScore=Double.MAX_VALUE;
            int minPos=-1;
            double[]scores=new double[results.size()];
            for(int i=0;i<results.size();i++){
                double score=0;
                ResultInfo info=resultInfos.get(i);
                // Penalty weights are powers of two, so a worse flag always outweighs any mix of
                // lighter ones, and the fractional term added below stays under 1.
                if(info.fiveNotLast) score+=1;
                if(!info.multipleEnders) score+=2;
                if(info.isUnreasonable) score+=4;
                if(info.cantGuess) score+=8;
                //prefer results with a lower last impression
                int max=Integer.MIN_VALUE;
                for(int j=0;j<numPositions;j++){
                    if(results.get(i)[j][2]>max) max=results.get(i)[j][2];
                }
                // The highest last impression divided by maxImpressions lies in (0,1] and breaks
                // ties toward an earlier finish; 0.999 is used when no last impression is known.
                if(max>0) score+=(double)max/PositionAnalyzer4.maxImpressions;
                else score+=0.999;

                if(score<minScore){
                    minScore=score;
                    minPos=i;
                }
                scores[i]=score;
            }
            return PositionAnalyzer4.results.get(minPos);
        }
	//return the lowest last impression shared by more than one agent, or -1 if none
	static int getFirstShared(int[][]r) {
		int minLastShared=Integer.MAX_VALUE;
		int maxLast=-1;
		for(int i=0;i<numPositions;i++) {
			int last=r[i][LASTIMPRESSION]; 
			if(last>0){
				if(last>maxLast)
					maxLast=last;
				for(int j=i+1;j<numPositions;j++)
					if(last==r[j][LASTIMPRESSION]&&last<minLastShared)
						minLastShared=last;
			}
		}
		// No last impression is shared, or no last impression is known.
		if(minLastShared==Integer.MAX_VALUE)
			minLastShared=-1;
		return minLastShared;
	}

	//insert NEW dropout at given order, pushing back others at equal or higher order
	static void updateDropout(
		int depth,				// how may drop-outs already assigned
		int order				// order of the drop-out
	) {
		// update drop-out order
		for(int i=0;i<depth;i++)
			if(dropoutOrder[i]>=order)
				dropoutOrder[i]++;
		// The new dropout takes slot "order"; any earlier dropouts at that order or later have
		// already been shifted up by one.
		dropoutOrder[depth]=order;
	}

	//undo the updateDropout() change
	static void undoUpdateDropout(
		int depth,				// how may drop-outs already assigned
		int order				// order of the drop-out to undo
		) {
		// update drop-out order
		for(int i=0;i<depth;i++)
			if(dropoutOrder[i]>order)
				dropoutOrder[i]--;
	}

        static int getMinOrder(int depth,int index){
            //lowest drop-out this position cares about: if it's in seventh place, for instance,
		//and you're fractional 4.28, it can't be less than 2nd to last
            return depth+1-positionFloor[index];
        }
        static int getMaxOrder(int depth,int index){
            //limit the dropout order for integer positions to before the first
                //integer position already placed
            //do this only for depth<5, as otherwise it's too time-consuming
            if(extraCareful||fractions[index][1]!=1||depth>=5) return depth;
            for(int i=0;i<depth;i++)
                if(fractions[rankOrder[i]][1]==1) return i;
            // this one is the survivor
            return depth;
                
        }
	//recursive function to search tree for solution
	static void searchTree(
		int depth							// depth of search
	) {
		if(depth==numPositions) {
			doSuccess();
			return;
		}
		
		// break out of search if time is over
		if(System.currentTimeMillis()-startTime>300)
			return;

		// look for applicable position at current level
		for(int index=0;index<numPositions;index++)
			if(!indexUsed[index]
				&&positionCeiling[index]-1<=depth) {	// ...make sure it's available
				int minOrder=getMinOrder(depth,index),
                                        maxOrder=getMaxOrder(depth,index);
				// in case of ties, try adjusting the drop-out order, if applicable
				for(int order=minOrder;order<=maxOrder;order++) {
					indexUsed[index]=true;			// position has been used
					rankOrder[depth]=index;			// and assign to this level
					updateDropout(depth,order);		// update drop-out order
					// computeImpressions recurses into the deeper levels; the state changes below
					// undo what it did before the next order or index is tried.
					computeImpressions(depth);		// compute all other related impressions
                                        if(solutions.get(depth)!=null)undoSolution(depth);
					indexUsed[index]=false;			// undo the "index" slot
					undoUpdateDropout(depth,order);	// and undo the updateDropout() change
				}
			}
	}

        static int getNthDropout(int n,int depth){
            //find index corresponding to nth dropout
            for(int i=0;i<depth;i++) if(dropoutOrder[i]==n) return i;
            return -1;
        }

        static int getPreviousKnownDropout(int dropoutOrder,int depth){
            // find dropout with lower(enum) dropout order
            int prev=-1;
            dropoutOrder--;
            while(prev==-1&&dropoutOrder>=0){
                // Walks down the dropout orders until it finds a dropout whose end impression is
                // known; returns -1 if there is none.
                int d=getNthDropout(dropoutOrder--, depth);
                if(d!=-1) prev=getEndImpression(d);
            }
            return prev;
        }

        static int getNextKnownDropout(int dropoutOrder,int depth){
            // find dropout with higher(enum) dropout order
            int next=-1;
            // Starts one order above the given order; returns -1 if nothing is known up to depth.
            while(next==-1&&dropoutOrder++<=depth){
                int d=getNthDropout(dropoutOrder, depth);
                if(d!=-1) next=getEndImpression(d);
            }
            return next;
        }

        static int evaluateTerm(Term t){
            // attempt to evaluate a term
            if(t==null) return -1;
            // A negative position marks a constant term. Otherwise the term is a multiple of an
            // unknown, and is resolved only once that unknown is solved and positive.
            if(t.position<0) return t.value;
            if(solvedUnknowns[t.position]>0)
                return (int)Math.round(solvedUnknowns[t.position]*t.value);
            return -1;
        }

        static int getEndImpression(int pos){
            // attempt to compute the end impression
            int x=evaluateTerm(impressions[pos]);
            if(x!=-1){
                //see if you can get first imp
                int first=-1;
                if(firstImpression[pos]==null){
                    //no exact first imp: compute first imp from first imp polynomial
                    Poly p=firstImpressionPoly[pos].clone();
                    // Works on a clone so that substituting solved unknowns does not change the
                    // stored polynomial.
                    replaceVariables(p, numPositions);
                    if(!p.hasUnknown) first=p.known;
                }
                else {
                    //exact first imp is present
                    first=evaluateTerm(firstImpression[pos]);
                }
                //if first imp is available
                if(first!=-1){
                    // Here x is the total impression count and first is the start impression, so
                    // the end impression is first + total.
                    return x+first;
                }
            }
            return -1;
        }
        static boolean checkAllImpressions(int depth){
            for(int i=0;i<=depth;i++){
                int imps=evaluateTerm(impressions[i]);
                if(imps>PositionAnalyzer4.maxImpressions) return false;
                // A zero count is rejected, since a position with no impressions could not have an
                // average position.
                if(imps==0) return false;
                int endImp=getEndImpression(i);
                if(endImp>0)
                    for(int j=i+1;j<=depth;j++){
                        int end2=getEndImpression(j);
                        if(end2>0){
                            // Dropping out earlier must not mean ending later; of two positions,
                            // the one that dropped out later must end strictly later, so equal
                            // ends are refused.
                            if(dropoutOrder[i]<dropoutOrder[j]){
                                //position i dropped out before position j
                                if(end2<endImp) return false;                            
                            }
                            else{
                                //position j dropped out before position i
                                //they may not share an end impression
                                if(end2>endImp) return false;
                                // A later dropout must end strictly after an earlier one, so ties
                                // are also rejected.
                                if(end2==endImp) return false;
                            }
                        }
                    }
            }
            return true;
        }
        static boolean checkQImpressions(int depth){
            //like checkAllImpressions(), but check against current LAST impression
            //    ONLY, without checking the rest
            int endImp=getEndImpression(depth);
            for(int i=0;i<depth;i++){
                if(evaluateTerm(impressions[i])>PositionAnalyzer4.maxImpressions) return false;
                int end2=getEndImpression(i);
                if(end2>0&&endImp>0){
                    if(dropoutOrder[i]<dropoutOrder[depth]){
                        //position i dropped out before position depth
                        if(end2>endImp) return false;                            
                         }
                    else{
                        //position depth dropped out before position i
                        //they may not share an end impression
                        if(end2<endImp) return false;
                        if(end2==endImp) return false;
                    }
                }
            }
            return true;
        }
	//compute impressions for depth-th ranked position
	static void computeImpressions(
		int depth			// level
	) {
		int index=rankOrder[depth];
                
                // This statement only multiplies index by 1 and has no effect.
                if(depth==6&&index==4) if(dropoutOrder[depth]==6)if(rankOrder[2]==6)if(rankOrder[5]==1) index*=1;
		//compute first impression
		firstImpression[depth]=null;
		equationChanged[depth]=-1;
		// From rank 6 on, a slot opens only when an earlier position drops out, so this position
		// starts where the (depth-4)th dropout ended.
		if(depth>4){
                    int n=getNthDropout(depth-5,depth);
                    int dropOutFirst=evaluateTerm(firstImpression[n]);
                    Term dropOutImps=impressions[n];
                    // Known start plus constant count gives the start as a constant.
                    if((dropOutFirst!=-1)&&(dropOutImps.position==-1)){
                        // Known start and a constant count give a constant start: the dropout's
                        // start plus its count.
                        firstImpression[depth]=new Term(impressions[n].value+dropOutFirst);
                    }
                    else if(dropOutFirst==0){
                        //dropout started at the first impression
                        firstImpression[depth]=impressions[n];
                    }
                    else{
                        //first impression depends on unknowns; keep it as a polynomial
                        firstImpressionPoly[depth]=new Poly(0);
                        if(firstImpression[n]!=null)
                            firstImpressionPoly[depth].add(firstImpression[n]);
                        else
                            firstImpressionPoly[depth].add(firstImpressionPoly[n]);
                        firstImpressionPoly[depth].add(impressions[n]);
                        
                    }
                }
                else firstImpression[depth] = new Term(0);
		//determine if own position string or un-enumerateable fraction
                boolean isOwnAgent=(!ignoreOwnImpressions)&&(ownAgentPosition==positions[index]);
              
		// A fractional position yields an equation. With moreUnknowns only those whose denominator
		// is 10 or more, or the own agent, keep it; the rest become plain unknowns.
		if(fractions[index][1]!=1&&(!moreUnknowns||fractions[index][1]>=10||isOwnAgent)) {
			//fractional position; build its equation
			int lastPosition=depth-dropoutOrder[depth]+1;
                        //compute left side
                        int leftSide=fractions[index][0]-lastPosition*fractions[index][1];
                        //compute right side
                        Poly rightSide=new Poly(0);
                        // Only the four dropouts just before this one can have shared a displayed
                        // slot with it, so older ones contribute nothing.
                        int minOrder=depth-4;
                        for(int i=0;i<depth;i++)
                            if((dropoutOrder[i]<dropoutOrder[depth])
                                    &&(dropoutOrder[i]>=minOrder)
                                    ){
                                rightSide.add(impressions[i]);
                                //add first impression
                                if(firstImpression[i]!=null) rightSide.add(firstImpression[i]);
                                else rightSide.add(firstImpressionPoly[i]);
                                //subtract depth-th first impression
                                if(firstImpression[depth]!=null)rightSide.sub(firstImpression[depth]);
                                else rightSide.sub(firstImpressionPoly[depth]);
                                
                            }
                        //if leftSide is zero or negative, dude has dropped out, so there's no point checking
                        if(leftSide<=0) return;
                        //replace previously solved variables by their corresponding value
                        replaceVariables(rightSide,depth);
                        //if there are no more variables
                        if(!rightSide.hasUnknown) {
                            //...check right ond left; if ok, then continue or succeed
                            int rightSideInt=rightSide.known;
                            if(rightSideInt<=0) return;
                            // The overlap sum must be an exact multiple of the left side, since
                            // impressions are whole numbers.
                            if(rightSideInt%leftSide!=0) return; //indivisible
                            rightSideInt/=leftSide;
                            //if own agent, check that rightSideInt matches own impressions
                            if(isOwnAgent) {
                                // The own agent's count is known, so the multiplier must equal
                                // that count divided by the denominator.
                                int m=ownAgentImpressions/fractions[index][1];
                                if(rightSideInt!=m) return;
                            }
                            impressions[depth]=new Term(fractions[index][1]*rightSideInt);
                            //local fixes; prune
                            if(impressions[depth].value>PositionAnalyzer4.maxImpressions)return;
                            if(!checkAllImpressions(depth))return;
                            //search further
                            searchTree(depth+1);
                            return;
                        }
                        //variables remain; try to construct equation
                        int firstMultiplier=1, lastMultiplier=1;
        
                        int myFirst=evaluateTerm(firstImpression[depth]);
                        if(!isOwnAgent){
                            if(myFirst!=-1){
                                // get immediately higher and lower dropouts
                                int prev=getPreviousKnownDropout(dropoutOrder[depth],depth);
                                int next=getNextKnownDropout(dropoutOrder[depth],depth);
                                // The end (first + k*d) must be at least the previous dropout's
                                // end, which gives the smallest multiplier.
                                if(prev!=-1) firstMultiplier=(int)Math.ceil((double)(prev-myFirst)/fractions[index][1]);
                                // The end must come strictly before the next dropout's end, hence
                                // the -1.
                                if(next!=-1) lastMultiplier=(int)Math.floor((double)(next-myFirst-1)/fractions[index][1]);
                                else lastMultiplier=(int)Math.floor((double)maxImpressions/fractions[index][1]);
                            }
                            else lastMultiplier=(int)Math.floor((double)maxImpressions/fractions[index][1]);
                        }
                        else{
                            //equal first multiplier to last
                            firstMultiplier=ownAgentImpressions/fractions[index][1];
                            lastMultiplier=firstMultiplier;
                        }
                        // see if there are possible values for multiplier
                        if(firstMultiplier<=lastMultiplier&&lastMultiplier!=0){
                            //limit the number of multipliers tried
                            if(lastMultiplier-firstMultiplier>=maxMultiple) lastMultiplier=firstMultiplier+maxMultiple-1;
                            for(int multiplier=firstMultiplier;multiplier<=lastMultiplier;multiplier++){
                                // construct a term
                                impressions[depth]=new Term(fractions[index][1]*multiplier);
                                //prune if impressions exceed the maximum
                                if(impressions[depth].value>PositionAnalyzer4.maxImpressions) continue;
                                
                                // The equation is rightSide = leftSide*multiplier; this solves it
                                // against the stored equations or stores it.
                                if(!updateEquations(rightSide, leftSide*multiplier, depth)){
                                    // equation conflicts with others
                                    if(equationChanged[depth]!=-1){
                                        // un-do equations[equationChanged]
                                        equations[equationChanged[depth]]=null;
                                        equationChanged[depth]=-1;
                                    }
                                } else {
                                    // equations updated
                                    //search further
                                    searchTree(depth+1);
                                    // undo solutions
                                    if(solutions.get(depth)!=null) undoSolution(depth);
                                    //undo equation change, if any
                                    if(equationChanged[depth]!=-1) {
                                        equations[equationChanged[depth]]=null;
                                        equationChanged[depth]=-1;
                                    }
                                }
                            }
                                //undo solutions
                                if(solutions.get(depth)!=null) undoSolution(depth);
				// undo equation change, if any
				if(equationChanged[depth]!=-1) {
					equations[equationChanged[depth]]=null;
					equationChanged[depth]=-1;
				}
                        }
		} else if(isOwnAgent){
                    //own agent: impressions are known
                    impressions[depth]=new Term(ownAgentImpressions);
                    // Zero marks the unknown at this depth as unsolved for evaluateTerm and
                    // replaceVariables.
                    solvedUnknowns[depth]=0;    //mark as not solved
                    searchTree(depth+1);
                }
                else {
			//not own position: impressions become an unknown
			impressions[depth]=new Term(depth,1);
			solvedUnknowns[depth]=0;    //mark as not solved
			searchTree(depth+1);
		}
	}

	//update equations and solutions
	//return false if a change in some equation would lead to a conflict
	//return true if all is consistent
	static boolean updateEquations(
		Poly p, 		// rhs of equation
		int value,		// lhs of equation
		int depth		// current depth of search tree
	) {
		// Clears what this depth stored before, so each multiplier starts from the same state.
		equations[depth]=null;
                solutions.set(depth,null);
                    	
		if(!p.hasUnknown)
			return true;
		// Brings the equation to the form p = 0. Every early return adds value back, because p is
		// the caller's right side and is reused for the next multiplier.
		p.known-=value;
                int count=p.getUnknownCount();
		Poly oldP=p;
                ArrayList<Solution> s=new ArrayList<Solution>(8);
                solutions.set(depth,s);
		if(count!=1) {

			// un-solved equations, this is the BULK OF WORK
			p=p.clone();
			// check to see if any of equations for the variables in left-hand equation
			//	can be used whether any solved value or not
			int storePos=-1;
			// Gaussian-style elimination: cross-multiplying removes unknown i using the equation
			// stored under i. Coefficients can grow with each step.
			for(int i=0;i<=depth;i++)
				if(p.unknown[i]!=0) {
					if(equations[i]!=null) {
						// remove common unknown
						int leftCoeff=equations[i].unknown[i];
						int rightCoeff=p.unknown[i];
						for(int j=0;j<=depth;j++)
                                                {                                                       
							p.unknown[j]=leftCoeff*p.unknown[j]
								-rightCoeff*equations[i].unknown[j];
                                                }
						p.known=leftCoeff*p.known-rightCoeff*equations[i].known;
                                        }
					else if(storePos==-1){
						storePos=i;
                                    }
				}
			// number of un-solved positions in this equation - also equal to number of equations
			count=p.getUnknownCount();
			// Every unknown cancelled out, so the equation is consistent only if the constant is
			// zero as well.
			if(count==0) {
				if(p.known==0)
					return true;
				else {			// back-out and return
					oldP.known+=value;
					return false;
				}
			} else {
				// store equation, for future reference
				equationChanged[depth]=storePos;
				equations[storePos]=p;
			}
		}
		if(count==1) {	
			// solve for unknown
			int pos=p.getFirstUnknown();
                        //if the known term and the unknown are of the same sign, can't work
			if(p.known==0||(p.known>0)==(p.unknown[pos]>0)) {
				oldP.known+=value;
				return false;
			}
                        //if there's a remainder, can't work
			if(-p.known%p.unknown[pos]!=0) {
				oldP.known+=value;
				return false;
			}
			int solvedValue=-p.known/p.unknown[pos];
			solvedUnknowns[pos]=solvedValue;

			// check that dropout order is consistent
			if(!checkAllImpressions(pos)) {
				solvedUnknowns[pos]=0;
				oldP.known+=value;
				return false;
			}

			// store solution
			s.add(new Solution(pos,solvedValue));

		}

		// see if any more equations can be solved or reduced
		for(int i=0;i<depth;i++)
			if(equations[i]!=null&&solvedUnknowns[i]<=0) {
				Poly p2=equations[i].clone();
				for(int j=i+1;j<=depth;j++)
					if(p2.unknown[j]!=0&&equations[j]!=null) {
						// remove unknown
						int leftCoeff=equations[j].unknown[j];
						int rightCoeff=p2.unknown[j];
						for(int k=0;k<=depth;k++)
							p2.unknown[k]=leftCoeff*p2.unknown[k]
								-rightCoeff*equations[j].unknown[k];
						p2.known=leftCoeff*p2.known-rightCoeff*equations[j].known;
					}
				// replace solved unknowns
				replaceVariables(p2,depth);
				// see if it can be solved
				 count=p2.getUnknownCount();
				if(count==0) {
					if(p2.known!=0) {
						// A contradiction removes every solution recorded at this depth before
						// returning false.
						undoSolution(depth);
						oldP.known+=value;
						return false;
					}
				} else if(count==1) {	
					// solve for unknown
					int pos=i;
					if(p2.known==0||(p2.known>0)==(p2.unknown[pos]>0)) {
						// if the sign is the same, it's a fail
						oldP.known+=value;
						undoSolution(depth);
						return false;
					}
					if(-p2.known%p2.unknown[pos]!=0) {
						oldP.known+=value;
						undoSolution(depth);
						return false;
					}
					int solvedValue=-p2.known/p2.unknown[pos];
					solvedUnknowns[pos]=solvedValue;

					// check that dropout order is consistent
					if(!checkAllImpressions(pos)) {
						solvedUnknowns[pos]=0;
						oldP.known+=value;
						undoSolution(depth);
						return false;
					}

					// store solution
					s.add(new Solution(pos,solvedValue));
				}
			}
		oldP.known+=value;
		return true;
	}

	//replace known unknowns with their values
	//value of known must be integer
	static void replaceVariables(
		Poly p,
		int depth
	) {
            if(!p.hasUnknown) return;	
		// replace known unknowns with their values
		boolean changed=false;
		for(int i=0;i<depth;i++)
			if(p.unknown[i]!=0&&solvedUnknowns[i]>0) {
				// solvedUnknowns is a double, so guessed values that are not integers are cut off
				// when added to the int known term.
				p.known+=p.unknown[i]*solvedUnknowns[i];
				p.unknown[i]=0;
				changed=true;
			}
		if(changed&&p.getUnknownCount()==0)
			p.hasUnknown=false;
		else {
			// is there an equation whose unknowns are a multiple of these?
			// then use the first such equation to eliminate them
			for(int i=0;i<depth;i++) {
				Poly eq=equations[i];
				if(eq==null)
					continue;
				// If p's unknowns are m times those of an equation, they equal -m times its
				// constant, which removes them all.
				int m=p.multipleOfUnknowns(eq);
                                if(m<=0) continue;
                                    // hasUnknown is cleared even if getUnknownCount is not yet
                                    // zero; the callers then read known as the full value.
                                    p.hasUnknown=false;
                                    p.known-=m*eq.known;
                                    if(p.getUnknownCount()==0) {
                                        p.hasUnknown=false;
                                    }
                                    break;
			}
		}
	}

	//undo effects of a solution
	static void undoSolution(int depth){
            ArrayList<Solution>s=solutions.get(depth);
		if(s==null) return;
		for(int i=0;i<s.size();i++)
			solvedUnknowns[(s.get(i)).position]=0;
		solutions.set(depth,null);
	}
	//undo effects of a solution
	static void undoSolution(ArrayList<Solution> s){
		if(s==null) return;
		for(int i=0;i<s.size();i++)
			solvedUnknowns[(s.get(i)).position]=0;
	}

	//do final operations on a successful computation
	static void doSuccess() {
		nodes++;
		// A full assignment still has to pass the ordering check and an exact recomputation of
		// every average.
		if(!checkAllImpressions(numPositions-1)) return;
		if(!checkNumbers())return;
                ResultInfo info=new ResultInfo();
                String symbol="";
		//guess remaining unknowns
		ArrayList<Solution> s=guessUnknowns();
		if(s==null){
                    symbol="! ";
                    info.cantGuess=true;
                }
		else if(s.size()>0){
                    symbol="* ";
                    info.isGuessed=true;
                }
		// check if unlikely dropout behaviour has occurred
		if(unreasonable()){
                    symbol="! ";
                    info.isUnreasonable=true;
                }
                for(int i=0;i<numPositions;i++)
                    if(fractions[i][1]==1&&fractions[i][0]==5&&rankOrder[numPositions-1]!=i)
                        info.fiveNotLast=true;
		
                // copy situation
		int newResult[][]=new int[numPositions][TOTALIMPRESSIONS+1];
		for(int i=0;i<numPositions;i++) {
                    int t=-1;
                    if(firstImpression[i]==null){
                        Poly p=firstImpressionPoly[i].clone();
                        replaceVariables(p, numPositions);
                        if(!p.hasUnknown) t=p.known;
                    }
                    else{
                        t=evaluateTerm(firstImpression[i]);
                    }
			newResult[rankOrder[i]][FIRSTIMPRESSION]=t;
			newResult[rankOrder[i]][RANK]=i;
			newResult[rankOrder[i]][LASTIMPRESSION]=getEndImpression(i);
			newResult[rankOrder[i]][TOTALIMPRESSIONS]=evaluateTerm(impressions[i]);
		}
                int firstShared=getFirstShared(newResult);
		// Shared end impressions make a result more plausible; process() penalises results without
		// them.
		if((firstShared)!=-1)info.multipleEnders=true;
		 
		if(!alreadyInResults(newResult)) {
			results.add(newResult);
                        resultInfos.add(info);
			if(debug) {
				// print out computed table
				System.out.print(symbol+"Result ("+nodes+"): ");
				for(int i=0;i<numPositions;i++) 
					System.out.print("("+positions[rankOrder[i]]+") "+
						" "+dropoutOrder[i]+" "+
						evaluateTerm(impressions[i])+
						"("+newResult[rankOrder[i]][FIRSTIMPRESSION]+
						"-"+getEndImpression(i)+"), ");

				System.out.println();
			}
		}
		// Guessed values apply only to this result, so they are cleared before the search goes on.
		undoSolution(s);
	}

	//check if result is already enumerated
	static boolean alreadyInResults(int[][]newResult) {
		// A result counts as a duplicate when every known total is the same whole multiple of the
		// stored total and the unknowns sit in the same places, since scaled solutions fit the
		// same averages.
		for(int[][]r:results) {
			int multiple=-1,i;
			for(i=0;i<numPositions;i++) {
				if (newResult[i][TOTALIMPRESSIONS]==-1) {
					// unknown in new result must be unknown in old one too
					if(r[i][TOTALIMPRESSIONS]!=-1)
						break;
				} else {
					if(r[i][TOTALIMPRESSIONS]==-1)
						break;
					if(multiple==-1) {
						if(newResult[i][TOTALIMPRESSIONS]%r[i][TOTALIMPRESSIONS]!=0)
							break;
						multiple=newResult[i][TOTALIMPRESSIONS]/r[i][TOTALIMPRESSIONS];
					} else {
						if(r[i][TOTALIMPRESSIONS]*multiple!=newResult[i][TOTALIMPRESSIONS])
							break;
					}
				}
			}
			if(i==numPositions)
				return true;
		}
		return false;
	}

	static ArrayList<Solution> guessUnknowns() {
		// This statement only multiplies nodes by 1 and has no effect.
		if(nodes==2575) nodes*=1;
		//guess unknowns
		ArrayList<Solution> s=new ArrayList<Solution>(numPositions);
		// get last impression
		int maxLast=0;
		for(int i=0;i<numPositions;i++) {
			int last=getEndImpression(i);
			if(last>maxLast)
				maxLast=last;
		}
		// fall back to maximum impressions if no last impression is known
		if(maxLast==0)
			maxLast=maxImpressions;

		// first set values of unknowns from knowns
		for(int i=numPositions-1;i>=0;i--) {
			if(evaluateTerm(impressions[i])==-1) {
				int first=-1;
                                if(firstImpression[i]==null){
                                    Poly p=firstImpressionPoly[i].clone();
                                    replaceVariables(p, numPositions);
                                    if(!p.hasUnknown) first=p.known;
                                }
                                else{
                                    first=evaluateTerm(firstImpression[i]);
                                }

				if(first!=-1) {
					// have first impression, now see if dropout order is finite
					int min=getPreviousKnownDropout(dropoutOrder[i],numPositions);
					int max=getNextKnownDropout(dropoutOrder[i],numPositions);
					if(min<0) 
						min=1;
					if(max==-1) 
						max=maxLast;
					if(min>max) {
						undoSolution(s);
						return null;
					} else if(min==max) {
						solvedUnknowns[i]=min-first;
						s.add(new Solution(i,min-first));
					} else if(numPositions<8&&max==maxLast) {
						solvedUnknowns[i]=max-first;
						s.add(new Solution(i,max-first));
					}
				}
			}
		}
		//then look for unguessed polynomial equations
		//process equations in reverse order
		for(int i=numPositions-1;i>=0;i--)
			if(equations[i]!=null) {
				Poly p=equations[i].clone();
				// replace solved unknowns
				boolean changed=false;
				for(int x=0;x<numPositions;x++)
					if(p.unknown[x]!=0&&solvedUnknowns[x]>0) {
						p.known+=p.unknown[x]*solvedUnknowns[x];
						p.unknown[x]=0;
						changed=true;
					}
				if(changed&&p.getUnknownCount()==0)
					p.hasUnknown=false;
				if(p.hasUnknown) {
					// find out how many unknowns there are
					int count=p.getUnknownCount();
					// get min, max dropouts for each position
					int pos[]=new int [count];
                                        int [] min= new int[count];
                                        int [] max= new int[count];
                                        int pos2=0;
					int minUnks=0, maxUnks=0; // sums of the dropout bounds
					for(int j=0;j<numPositions;j++)
						if(p.unknown[j]!=0) {
							pos[pos2]=j;
							min[pos2]=getPreviousKnownDropout(dropoutOrder[j],numPositions);
							max[pos2]=getNextKnownDropout(dropoutOrder[j],numPositions);
							if(min[pos2]<0) min[pos2]=1;
							if(max[pos2]==-1) max[pos2]=maxLast;
							// check if any are impossible
							if(min[pos2]>max[pos2]) {
								undoSolution(s);
								return null;
							}
							minUnks+=min[pos2];
							maxUnks+=max[pos2];
							pos2++;
						}
					// check consistency
					// compute range of acceptable unknown values
					int acceptableUnks1=0, acceptableUnks2=0;
					for(int j=0;j<count;j++){
                                                pos2=pos[j];
                                                if((p.unknown[pos2])>0){ 
                                                    if(p.known<0){
                                                        acceptableUnks1+=p.unknown[pos2]*max[j];
                                                        acceptableUnks2+=p.unknown[pos2]*min[j];
                                            }
                                            else{
							acceptableUnks1+=p.unknown[pos2]*min[j];
                                                        acceptableUnks2+=p.unknown[pos2]*max[j];
                                                    }
                                        }
                                        else{ //always at negative multiples
                                            acceptableUnks1+=p.unknown[pos2]*min[j];
                                            acceptableUnks2+=p.unknown[pos2]*max[j];
                                        }

					}
					int k=p.known;
					if(k<0) k=0;
					// fail if the known value is outside the acceptable range
					if(acceptableUnks1<k||acceptableUnks2>k) {
						undoSolution(s);
						return null;
					} else {
                                            //interpolate within the acceptable range
                                            //be warned that some solved unknowns may not be integers
                                            // an empty range leaves a single value, taken with f 0
                                            double f = acceptableUnks1==acceptableUnks2 ? 0 : (double)(k-acceptableUnks2) / (acceptableUnks1- acceptableUnks2);
                                            double value;
                                            for(int j=0;j<count;j++) {
                                                pos2=pos[j];
                                                if(p.unknown[pos2]>0&&p.known<0)value = min[j]+ (max[j]-min[j]) * f;
                                                else value = max[j] - (max[j]-min[j]) * f;
                                                solvedUnknowns[pos2]=value;
						s.add(new Solution(pos[j],value));
					}
				}
			}
		}
		//look for unguessed unknowns without equations
		for(int i=0;i<numPositions;i++) {
			if(evaluateTerm(impressions[i])==-1) {
				int first=-1;
                                if(firstImpression[i]==null){
                                    Poly p=firstImpressionPoly[i].clone();
                                    replaceVariables(p, numPositions);
                                    if(!p.hasUnknown) first=p.known;
                                }
                                else{
                                    first=evaluateTerm(firstImpression[i]);
                                }
				if(first!=-1) {
                                    // have first impression, now see if dropout order is finite
                                    int min=getPreviousKnownDropout(dropoutOrder[i],numPositions);
                                    int max=getNextKnownDropout(dropoutOrder[i],numPositions);
                                    if(min<0) 
                                        min=1;
                                    if(max==-1) 
                                        max=maxLast;
                                    if(min>max) {
                                            undoSolution(s);
                                            return null;
                                    } else {
                                            // With no other constraint, the end is guessed at the
                                            // midpoint of its bounds.
                                            solvedUnknowns[i]=(min+max)/2-first;
							s.add(new Solution(i,solvedUnknowns[i]));
                                    }
				}
			}
		}
		return s;
	}

	// check that every fully known position reproduces its average position
	//returns true if all is well
	static boolean checkNumbers() {
		for(int depth=0;depth<numPositions;depth++)
                    if(evaluateTerm(impressions[depth])>0){
                        	// lastPosition counts later dropouts: the rank this position has when
                        	// it leaves.
                        	int lastPosition=1;			
			for(int i=0;i<depth;i++)
				if(dropoutOrder[i]>dropoutOrder[depth])
					lastPosition++;

			// compute right side
			int index=rankOrder[depth];
			Poly rightSide=new Poly(0);
                        int minOrder=depth-4;
                        for(int i=0;i<depth;i++)
                            if((dropoutOrder[i]<dropoutOrder[depth])&&
                                    (dropoutOrder[i]>=minOrder)){
                                    rightSide.add(impressions[i]);
                                    //add first impression of i
                                    if(firstImpression[i]!=null) rightSide.add(firstImpression[i]);
                                    else rightSide.add(firstImpressionPoly[i]);
                                    //subtract first impression of depth
                                    if(firstImpression[depth]!=null)rightSide.sub(firstImpression[depth]);
                                    else rightSide.sub(firstImpressionPoly[depth]);
                                }
			int extras=evaluateTerm(impressions[depth])*lastPosition;
			
			replaceVariables(rightSide,depth);
			if(!rightSide.hasUnknown) {
				// Exact double comparison: the recomputed average must equal the input value to
				// the last bit.
				if(((double)(rightSide.known+extras))/
					(evaluateTerm(impressions[depth]))!=positions[index]) {
					return false;
				}
			}
		}
		return true;
	}

	// check if unlikely dropout behaviour has occurred
	static boolean unreasonable() {
		int maxLastImpression=-1;
		int lastDropoutWithShared=-1;
		int firstShared=Integer.MAX_VALUE,lastDropoutWithSharedPos=-1;
		for(int i=0;i<numPositions;i++) {
			int last=getEndImpression(i);
			if(last>0){
				if(last>maxLastImpression)
					maxLastImpression=last;
				for(int j=i+1;j<numPositions;j++)
					if(last==getEndImpression(j)&&last<firstShared)
						firstShared=last;
			}
		}
		
		// The first shared end impression is expected to be the final one; sharing an earlier one
		// is taken as unlikely.
		if(firstShared>0&&firstShared!=maxLastImpression&&firstShared!=Integer.MAX_VALUE)
			return true;


		// find the last position sharing the first shared last impression
		for(int i=0;i<numPositions;i++) {
			int last=getEndImpression(i);
			if(last==firstShared) {
				lastDropoutWithShared=dropoutOrder[i];
				lastDropoutWithSharedPos=i;
			}
		}
		// check to see if any agent has unknown last while after that of shared
		for(int i=0;i<numPositions;i++) {
			int last=getEndImpression(i);
                        // Flags a position with an unknown end that dropped out after the last
                        // sharer while ranked above it.
                        if((last==-1)&&(dropoutOrder[i]>lastDropoutWithShared)&&(i<lastDropoutWithSharedPos)){
				return true;
                        }
		}
		return false;
	}
        //gcd using recursion
        static int gcd(int p, int q) {
            // Euclid's algorithm; gcd(p,0) = p, so gcd(0,0) returns 0.
            if (q == 0) return p;
            return gcd(q, p % q);
        }
        //gcd using iterative algorithm
        static int gcd2(int p, int q) {
            while (q != 0) {
                int temp = q;
                q = p % q;
                p = temp;
            }
            return p;
        }

        public static void main(String[] args) 
        {
            long t1 = System.currentTimeMillis();
            
            // Seven positions with a 1000-impression cap; the own agent is at 3.6596... with 191
            // impressions. The 191 is a denominator of that average.
            int result[][]=PositionAnalyzer4.analyze(new double[] {1.0,3.6596858638743455,2.168032786885246,2.0,4.222222222222222,3.168032786885246,3.0}, 1000, 3.6596858638743455, 191,false);
            for(int i=0;i<result.length;i++)
                System.out.println(i+": rank "+result[i][0]+", start "+result[i][1]+ ", end " + result[i][2] + ", total "+result[i][3]);
            
            long t2 = System.currentTimeMillis();
            
            System.out.println(""+(t2-t1)+"ms");
        }

}
