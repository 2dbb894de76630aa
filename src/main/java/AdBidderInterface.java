/*
 * Contract for a bidder that turns gathered agent data into one day's bids.
 */
import edu.umich.eecs.tac.props.BidBundle;

public interface AdBidderInterface {

    public BidBundle doBidding(AgentData data) throws Exception;



}
