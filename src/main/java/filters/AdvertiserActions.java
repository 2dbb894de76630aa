/*
 * Holds one advertiser's ad, impression cap and squashed bid; compareTo puts higher squashed bids
 * first, so sorting gives descending bids.
 */
package filters;

import edu.umich.eecs.tac.props.Ad;

public class AdvertiserActions implements Comparable{
	public String name;
	public Ad ad;
	public int maxImpressions;
	public double squashedBid;
	
	public int compareTo(Object o) {
		AdvertiserActions a = (AdvertiserActions)o;
		if(this.squashedBid < a.squashedBid){
			return 1;
		}
		else if (this.squashedBid > a.squashedBid){
			return -1;
		}
		else{
			return 0;
		}
	}
}
