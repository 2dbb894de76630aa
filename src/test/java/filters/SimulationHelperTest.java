/*
 * Tests three SimulationHelper steps that work on files in the working directory. The first builds
 * per-advertiser models from logs in Data/AdvertiserLogs. The second downloads gzipped game logs
 * from a history server, which here is a local JDK HttpServer reached through the historyUrl
 * system property, and unpacks them into LOGS. The third runs SimulationHelper's main in a
 * separate JVM inside its own folder and watches it move files from Data/Init to the agent.
 * Folders persist between runs, so emptyFolder clears those a test needs empty.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** Runs in the tests' scratch working directory, where the helpers' ./Data and ./LOGS live. */
public class SimulationHelperTest {
    /**
     * This is the project root: the basedir property where the build sets it, else the working
     * directory. It locates execute_init.sh and target/classes.
     */
    static final File ROOT = new File(System.getProperty("basedir", "."));

    /** An empty folder, left from no earlier run. */
    static File emptyFolder(String path) throws Exception {
        File dir = new File(path);
        if (dir.exists()) {
            // Sorting paths in reverse order deletes children before their parent folders, because
            // File.delete fails on a folder that is not empty.
            Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        dir.mkdirs();
        return dir;
    }

    @Test
    public void modelsHoldTheRangeAndMeanChangeOfBidsAndLimits() throws Exception {
        File dir = new File("Data/AdvertiserLogs");
        dir.mkdirs();
        double[] base = {1.0, 1.5, 3.0};
        // Each of the eight names gets four files. Each file has three lines, one per day d,
        // holding 16 pairs of bid base[d] + 0.1q and limit 10(d + 1). The folder is not cleared,
        // but these inputs are rewritten on every run.
        for (String adv : Arrays.asList("adv1", "adv2", "adv", "adv-2", "adv-3", "adv-4", "adv-5", "adv-6")) {
            for (int j = 0; j < 4; j++) {
                PrintWriter pw = new PrintWriter(new File(dir, "129_" + adv + "_" + j + ".log"));
                for (int d = 0; d < 3; d++) {
                    pw.print(d);
                    for (int q = 0; q < 16; q++) {
                        pw.print(" " + (base[d] + 0.1 * q) + " " + 10 * (d + 1));
                    }
                    pw.println();
                }
                pw.close();
            }
        }
        SimulationHelper.generateModelsForAdvertisers();
        List<String> model = Files.readAllLines(new File(dir, "adv-6_3.log").toPath());
        assertEquals(16, model.size());
        assertEquals("(Query (null,null)) 1.50 1.00 1.00 20.00 10.00 10.00", model.get(0));
        // For q = 7 the bids are 1.7, 2.2 and 3.7, and the limits are 10, 20 and 30. The expected
        // line gives 2.20 and 1.70, the highest and lowest bids of the first two days, then 1.00,
        // the mean of the changes 0.5 and 1.5. The limits follow the same pattern: 20, 10 and 10.
        assertEquals("(Query (lioneer,tv)) 2.20 1.70 1.00 20.00 10.00 10.00", model.get(7));
    }

    static byte[] gzip(String s) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bytes);
        gz.write(s.getBytes("UTF-8"));
        gz.close();
        return bytes.toByteArray();
    }

    @Test
    public void downloadedLogsLandUnpackedInLOGS() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address. The real port is read
        // back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/history/", exchange -> {
            // A path such as /history/228/game.slg.gz splits into "", "history", "228" and
            // "game.slg.gz", so index 2 holds the game number.
            String game = exchange.getRequestURI().getPath().split("/")[2];
            try {
                if (Arrays.asList("228", "300", "395").contains(game)
                        && exchange.getRequestURI().getPath().endsWith("/game.slg.gz")) {
                    byte[] body = gzip("log of game " + game);
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else {
                    // Any other game or file gets a 404 with no body, since -1 means no response
                    // body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.close();
        });
        server.start();
        // Clearing LOGS first keeps files left by an earlier run from passing the checks below.
        emptyFolder("LOGS");
        System.setProperty("historyUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/history/");
        try {
            SimulationHelper.downloadLogs();
        } finally {
            // The property is cleared and the server stopped even if the download throws, so
            // neither leaks into other tests.
            System.clearProperty("historyUrl");
            server.stop(0);
        }
        for (String game : Arrays.asList("228", "300", "395")) {
            assertEquals("log of game " + game,
                    new String(Files.readAllBytes(new File("LOGS/game_" + game + ".slg").toPath()), "UTF-8"));
        }
        // Game 229 got a 404, and the test expects that to leave no file behind.
        assertFalse(new File("LOGS/game_229.slg").exists());
    }

    static String waitFor(File f, String content) throws Exception {
        // This polls up to 100 times, 200 ms apart, so about 20 seconds in all. It returns
        // whatever the file finally holds, or null, so a failed assertion shows the actual
        // content.
        for (int i = 0; i < 100 && !(f.exists() && new String(Files.readAllBytes(f.toPath())).equals(content)); i++) {
            Thread.sleep(200);
        }
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
    }

    @Test
    public void pollingHandsEachNewInitFileToTheAgentOnce() throws Exception {
        File cwd = emptyFolder("poll");
        new File(cwd, "Data/Init").mkdirs();
        new File(cwd, "Data/Temp").mkdirs();
        // COPY_ATTRIBUTES keeps the script's file permissions, including the execute bit, on the
        // copy.
        Files.copy(new File(ROOT, "execute_init.sh").toPath(), new File(cwd, "execute_init.sh").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        // This file is written before the process starts, so it must be picked up on the first
        // poll.
        Files.write(new File(cwd, "Data/Init/a.log").toPath(), "0 0 0.9 1.0\n".getBytes());
        // Running main from target/classes in the scratch folder makes its relative Data paths
        // resolve there. inheritIO sends its output to the test's console.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", new File(ROOT, "target/classes").getPath(), "filters.SimulationHelper")
                .directory(cwd).inheritIO().start();
        try {
            File agentFile = new File(cwd, "initCumulativeInfo.log");
            assertEquals("0 0 0.9 1.0\n", waitFor(agentFile, "0 0 0.9 1.0\n"));
            // Data/Init must be empty once the file has been handed over, so each file reaches the
            // agent file only once.
            assertEquals(0, new File(cwd, "Data/Init").list().length);
            Files.write(new File(cwd, "Data/Init/b.log").toPath(), "1 2 0.5 5.0\n".getBytes());
            // The second file's line is appended after the first, and the process must still be
            // running, which shows polling continues.
            assertEquals("0 0 0.9 1.0\n1 2 0.5 5.0\n", waitFor(agentFile, "0 0 0.9 1.0\n1 2 0.5 5.0\n"));
            assertTrue(p.isAlive());
        } finally {
            // Destroying the process in finally keeps the child JVM from outliving the test when
            // an assertion fails.
            p.destroy();
        }
    }
}
