import edu.umich.eecs.tac.props.Ad;
import edu.umich.eecs.tac.props.AdvertiserInfo;
import edu.umich.eecs.tac.props.BankStatus;
import edu.umich.eecs.tac.props.BidBundle;
import edu.umich.eecs.tac.props.Product;
import edu.umich.eecs.tac.props.PublisherInfo;
import edu.umich.eecs.tac.props.Query;
import edu.umich.eecs.tac.props.QueryReport;
import edu.umich.eecs.tac.props.RetailCatalog;
import edu.umich.eecs.tac.props.SalesReport;
import edu.umich.eecs.tac.props.SlotInfo;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.Consumer;

import se.sics.isl.transport.Transportable;
import se.sics.tasim.aw.Agent;
import se.sics.tasim.aw.Message;
import se.sics.tasim.props.SimulationStatus;
import se.sics.tasim.props.StartInfo;

/**
 * Stand-in for the game's server and its agent framework, which cannot be had here. It reads a
 * plain-text game file (format in README.md), hands its messages to the agent day by day and
 * prints each BidBundle the agent sends. It runs no auction: the reports are the file's own.
 *
 * Usage: GameHost [--replay] GAME_FILE [AGENT_CLASS]. With --replay it does a log reader's part:
 * setLogReading, setName, every message through messageReceived and doBidding once a day.
 */
public class GameHost {
    final List<Transportable> setup = new ArrayList<Transportable>();
    final List<QueryReport> queryReports = new ArrayList<QueryReport>();
    final List<SalesReport> salesReports = new ArrayList<SalesReport>();
    String advertiserId;
    int days;
    int day;

    GameHost(File gameFile) throws Exception {
        RetailCatalog catalog = new RetailCatalog();
        Map<String, Transportable> given = new HashMap<String, Transportable>();
        List<String[]> results = new ArrayList<String[]>();
        List<String[]> shown = new ArrayList<String[]>();
        Scanner sc = new Scanner(gameFile);
        while (sc.hasNextLine()) {
            String line = sc.nextLine().trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\s+");
            switch (f[0]) {
                case "game": days = Integer.parseInt(f[2]);
                    given.put(f[0], new StartInfo(Integer.parseInt(f[1]), days)); break;
                case "slots": given.put(f[0], new SlotInfo(Integer.parseInt(f[1]))); break;
                case "product": catalog.addProduct(new Product(f[1], f[2])); break;
                case "advertiser": advertiserId = f[1];
                    given.put(f[0], new AdvertiserInfo(f[1], f[2], Integer.parseInt(f[3]), Integer.parseInt(f[4]),
                            Double.parseDouble(f[5]), f[6], f[7])); break;
                case "squashing": given.put(f[0], new PublisherInfo(Double.parseDouble(f[1]))); break;
                case "result": results.add(f); break;
                case "shown": shown.add(f); break;
                default: throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        sc.close();
        given.put("product", catalog);
        // The setup messages go in the order the game sends them.
        for (String kind : new String[] {"game", "slots", "product", "advertiser", "squashing"}) {
            setup.add(given.get(kind));
        }
        for (int d = 0; d < days; d++) {
            queryReports.add(new QueryReport());
            salesReports.add(new SalesReport());
        }
        // A line about day D is reported on day D + 1.
        for (String[] f : shown) {
            String[] ad = f[6].split(":");
            queryReports.get(Integer.parseInt(f[1]) + 1).setAdvertiser(query(f[2], f[3]), f[4], Double.parseDouble(f[5]),
                    ad.length == 2 ? new Ad(new Product(ad[0], ad[1])) : new Ad());
        }
        for (String[] f : results) {
            int reported = Integer.parseInt(f[1]) + 1;
            Query q = query(f[2], f[3]);
            QueryReport report = queryReports.get(reported);
            // the agent's own position is the one of its shown line, NaN without one
            report.addQuery(q, Integer.parseInt(f[4]), Integer.parseInt(f[5]), Integer.parseInt(f[6]),
                    Double.parseDouble(f[7]), report.getPosition(q, advertiserId));
            salesReports.get(reported).addQuery(q, Integer.parseInt(f[8]), Double.parseDouble(f[9]));
        }
    }

    static Query query(String manufacturer, String component) {
        return new Query(manufacturer.equals("null") ? null : manufacturer, component.equals("null") ? null : component);
    }

    /** Day d's messages: the setup on day 0, then the reports, the bank status and the date. */
    List<Transportable> messagesOfDay(int d) {
        List<Transportable> messages = new ArrayList<Transportable>();
        if (d == 0) messages.addAll(setup);
        messages.add(queryReports.get(d));
        messages.add(salesReports.get(d));
        // This stub's BankStatus carries no figures, while the game's BankStatus reports the
        // account balance.
        messages.add(new BankStatus());
        messages.add(new SimulationStatus(d));
        return messages;
    }

    /** Plays the game with the agent; what it sends goes to outbox. */
    void play(Agent agent, Consumer<Message> outbox) {
        agent.start(advertiserId, outbox);
        for (day = 0; day < days; day++) {
            for (Transportable content : messagesOfDay(day)) {
                agent.messageReceived(new Message("server", advertiserId, content));
            }
        }
        agent.finish();
    }

    /** Replays the game as a log reader drives an agent: nothing is sent. */
    void replay(LogAgentInterface agent) {
        agent.setLogReading();
        agent.setName(advertiserId);
        for (day = 0; day < days; day++) {
            for (Transportable content : messagesOfDay(day)) {
                agent.messageReceived(new Message("server", advertiserId, content));
            }
            agent.doBidding();
        }
    }

    static void print(PrintStream out, int day, BidBundle bundle) {
        out.println("Bids of day " + day + (bundle.iterator().hasNext() ? ":" : ": none"));
        for (Query q : bundle) {
            Ad ad = bundle.getAd(q);
            out.printf("  %-18s bid %8.4f  limit %10.4f  ad %s%n", q, bundle.getBid(q), bundle.getDailyLimit(q),
                    ad == null || ad.isGeneric() ? "generic" : ad.getProduct().getManufacturer() + ":" + ad.getProduct().getComponent());
        }
    }

    public static void main(String[] args) throws Exception {
        boolean replay = args.length > 0 && args[0].equals("--replay");
        int a = replay ? 1 : 0;
        GameHost host = new GameHost(new File(args[a]));
        Object agent = Class.forName(args.length > a + 1 ? args[a + 1] : "BasicAgent").getDeclaredConstructor().newInstance();
        List<Message> sent = new ArrayList<Message>();
        if (replay) {
            host.replay((LogAgentInterface) agent);
            if (agent instanceof BasicAgent) {
                List<BidBundle> recorded = ((BasicAgent) agent).data.bidsSent;
                for (int d = 0; d < recorded.size(); d++) print(System.out, d, recorded.get(d));
            }
        } else {
            host.play((Agent) agent, m -> {
                sent.add(m);
                print(System.out, host.day, (BidBundle) m.getContent());
            });
        }
        System.out.println((replay ? "Replayed " : "Played ") + host.days + " days; messages sent: " + sent.size());
    }
}
