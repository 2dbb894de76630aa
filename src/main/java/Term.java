/**
 * Single term of an integer linear expression, which Poly adds into its constant or its
 * coefficients.
 */
class Term { // b_(position), times coefficient
        public int value;
        public int position; // -1 if number only
        public Term(int k) {
                value = k;
                position = -1;
        }
        public Term(int pos, int val) {
                value = val;
                position = pos;
        }
        public void mult(int s) {
                value *= s;
        }
        public void div(int s) {
                // Integer division truncates toward zero: with s 2, 7 becomes 3 and -7 becomes -3.
                value /= s;
        }
        }
