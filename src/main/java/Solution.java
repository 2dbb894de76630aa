/**
 * Pairs an integer position with a double value, both publicly mutable.
 */
class Solution {
		public int position;
		public double value;
		public Solution(int x,double y) {
			position = x;
			value = y;
		}
	}
