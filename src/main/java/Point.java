/**
 * A pair of doubles: a record's position and bid, or a fitted line's slope and intercept.
 */
class Point {
		/**
		 * x holds the position or slope and y the bid or intercept; both are public and mutable.
		 */
		public double x;
		public double y;
		public Point(double x,double y) {
			this.x = x;
			this.y = y;
		}
	}
