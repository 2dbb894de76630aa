/**
 * Groups five boolean flags describing a result; it has no methods.
 */
class ResultInfo {

		boolean isUnreasonable;
		boolean cantGuess;
		boolean multipleEnders;
		boolean isGuessed;
		boolean fiveNotLast;
		

}
