/*
 * Drives submit (3), board (7) and cancel (0) through the keypad against the score server run from
 * stubs/ScoreServer.java in its own process. It checks the final status the network thread leaves
 * and, for the board, the rank and rows it stores. The tests share one MIDlet and one server,
 * whose boards keep their entries across tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class NetworkTest {
    static Process scoreServer;
    static String scoreUrl;
    static String closedUrl;

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The socket is closed on return, so the port is only free at that moment; it serves
            // the server and, once more, a URL where nothing listens.
            return socket.getLocalPort();
        }
    }

    @BeforeClass
    public static void startTheStandInAndTheMidlet() throws Exception {
        int port = freePort();
        scoreServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java",
                "" + port).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which comes after server.start(), so the
        // MIDlet starts only once the port accepts connections.
        new BufferedReader(new InputStreamReader(scoreServer.getInputStream())).readLine();
        scoreUrl = "http://localhost:" + port + "/scores";
        closedUrl = "http://localhost:" + freePort() + "/scores";
        Host.start(scoreUrl);
    }

    @AfterClass
    public static void stopTheStandIn() {
        scoreServer.destroy();
    }

    static void post(int key, int status) {
        MainCanvas.status = 0;
        Host.press(key);
        // Status is reset to 0 and the wait skips 1, so the assertion sees the value the exchange
        // ends with, not the one it starts with.
        Host.waitFor(() -> MainCanvas.status != 0 && MainCanvas.status != 1);
        assertEquals(status, MainCanvas.status);
    }

    static void submit(String nickname, int amount) {
        Host.enterNickname(nickname);
        // The amount is set directly after entering the nickname; the server stores the name from
        // the request's nickname field with this score.
        MainCanvas.amount = amount;
        post(MainCanvas.KEY_NUM3, 3);
    }

    @Test
    public void submittedScoresComeBackOrderedAndAMalformedBoardLeavesThePreviousOne() throws Exception {
        MainCanvas.url = scoreUrl;
        submit("ann", 3);
        submit("bob", 5);
        submit("ann", 4);
        post(MainCanvas.KEY_NUM7, 3);
        // The scores 3, 5 and 4 come back sorted highest first as bob 5, ann 4, ann 3. The rank is
        // 2 because the server reports the first "ann" in that order, at index 1, as index plus
        // one.
        assertEquals(2, MainCanvas.rank);
        assertArrayEquals(new String[]{"bob", "ann", "ann"}, MainCanvas.names);
        assertArrayEquals(new int[]{5, 4, 3}, MainCanvas.values);

        HttpServer malformed = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        malformed.createContext("/", exchange -> {
            // Length 0 lets the server send a body of any length.
            exchange.sendResponseHeaders(200, 0);
            DataOutputStream out = new DataOutputStream(exchange.getResponseBody());
            out.writeUTF("test");
            out.writeInt(1);
            out.writeInt(1);
            out.writeInt(0);
            // A negative row count stands where the server otherwise writes how many entries
            // follow; the board must end with status -1 and leave the names read before.
            out.writeInt(-1);
            out.close();
        });
        malformed.start();
        MainCanvas.url = "http://localhost:" + malformed.getAddress().getPort() + "/scores";
        post(MainCanvas.KEY_NUM7, -1);
        malformed.stop(0);
        assertArrayEquals(new String[]{"bob", "ann", "ann"}, MainCanvas.names);
    }

    @Test
    public void withNoServerSubmitAndBoardReportNoConnection() {
        // Nothing listens on closedUrl's port, so both requests fail to connect and must end with
        // -2.
        MainCanvas.url = closedUrl;
        post(MainCanvas.KEY_NUM3, -2);
        post(MainCanvas.KEY_NUM7, -2);
    }

    @Test
    public void cancelReportsCancelled() {
        // Key 0 posts request -1, which is expected to end with -3 without reaching any server.
        post(MainCanvas.KEY_NUM0, -3);
    }
}
