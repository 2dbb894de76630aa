/*
 * Declares an agent's callbacks for incoming messages, bidding, recording sent bids, log-reading
 * mode and naming.
 */
import edu.umich.eecs.tac.props.BidBundle;

import se.sics.tasim.aw.Message;

public interface LogAgentInterface {
	abstract public void messageReceived(Message message);
	abstract public void doBidding();
	abstract public void recordBidsSent(BidBundle bidBundle);
	abstract public void setLogReading();
	abstract public void setName(String name);
}
