/*
 * Shares one Random across all instances, seeded with 5 at first construction.
 */
package filters;

import java.util.Random;

public class Population {
	protected static Random r = null;
	public Population()
	{
		if (r == null)
		{
			r = new Random();			
			r.setSeed(5);
		}
	}	
}
