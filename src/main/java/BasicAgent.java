/*
 * Runs as a simulation agent that forwards every message to an AgentData, and on each daily status
 * asks a bidder chosen by class name for a bid bundle. The bundle is recorded in the data, then
 * sent to the publisher unless a log is being replayed. A timer started on the bank status warns
 * when the day's handling exceeds 9.9 seconds.
 */
import edu.umich.eecs.tac.props.BankStatus;
import edu.umich.eecs.tac.props.BidBundle;

import java.io.BufferedReader;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.aw.Agent;
import se.sics.tasim.aw.Message;
import se.sics.tasim.props.SimulationStatus;

public class BasicAgent extends Agent implements LogAgentInterface{

    long startTime;

    AgentData data = new AgentData();

    int date = -1;

    boolean readingFromLog = false;

    String name;

    AdBidderInterface adBidder;

    public void setLogReading(){
        readingFromLog = true;
    }

    public void setName(String agentName){
        this.name = agentName;

        readConfig();
    }

    public void messageReceived(Message message) {
        if(message.getContent() instanceof BankStatus){
            startTime = System.currentTimeMillis();
        }
        Transportable content = message.getContent();

        // The data is updated before bidding, so the day's reports are processed first.
        data.messageReceived(content);

        if(content instanceof SimulationStatus){
            if(!readingFromLog)
                doBidding();
            long totalTime = System.currentTimeMillis() - startTime;
            if(totalTime > 9900)
                System.out.println("WARNING: TacTex exceeded 10s");
        }
    }

    public void recordBidsSent(BidBundle bids){
        data.recordBidsSent(bids);
    }

    public void doBidding(){
        try{

            String publisherAddress = data.advertiserInfo.getPublisherId();
            BidBundle bids = adBidder.doBidding(data);
            // Recording comes before sending, so the day tables hold the bundle even when nothing
            // is sent.
            recordBidsSent(bids);
            if(publisherAddress != null && !readingFromLog){
                sendMessage(publisherAddress, bids);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    protected void readConfig()
    {

        try{

            // Fixed defaults; "adBidder" names the bidder class loaded below.
            data.agentParameters.put("adBidder","GreedyBidder");
            data.agentParameters.put("useNewAdPF","true");
            data.agentParameters.put("useReserves","false");
            data.agentParameters.put("useTrackedTI","true");
            data.agentParameters.put("useCPC","true");
            data.agentParameters.put("sl","1.45");
            data.agentParameters.put("newRank","true");

        }catch(Exception e){
            e.printStackTrace();
        }

        try{
            // Loads the class by name through reflection; on failure adBidder stays unset and the
            // errors raised later in doBidding are caught and printed.
            adBidder = (AdBidderInterface)(Class.forName(data.agentParameters.get("adBidder")).newInstance());
        }catch(Exception e){
            e.printStackTrace();
        }

    }


    public String getNextLine(BufferedReader reader) throws Exception{
        String s;

        // Lines starting with '#' are skipped; an empty line is returned. The result is null at end
        // of input.
        do{
            s = reader.readLine();
        } while(s != null && s.startsWith("#"));

        return s;
    }

    protected void simulationSetup() {
        // Each game starts from fresh data, so nothing of an earlier game is booked again.
        data = new AgentData();
        name = getName();

        readConfig();

        if(!readingFromLog){
            try{
                data.setTextLog(System.out);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    protected void simulationFinished() {

    }

}
