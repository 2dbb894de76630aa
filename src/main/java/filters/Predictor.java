/*
 * Holds a window size and lookback count as public, mutable fields.
 */
package filters;

class Predictor {
	public int window;
	public int lookback;
	
	public Predictor(int window,int lookback){
		this.window = window;
		this.lookback = lookback;
	}
}
