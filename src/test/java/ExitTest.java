/*
 * Checks what happens when # is pressed while a board exchange is still waiting on a local HTTP
 * server. The main thread must end without that answer, and the network thread must end once the
 * answer arrives. The amount and the nickname must by then be saved into the "Prefs" and "Save0"
 * records.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpServer;
import org.junit.Test;

public class ExitTest {
    @Test
    public void exitDuringABoardExchangeEndsTheNetworkThreadAndSavesTheAmountAndTheNickname() throws Exception {
        // Each request is held at this latch until after the exit, so the board exchange is still
        // open when # is pressed.
        CountDownLatch exited = new CountDownLatch(1);
        // Port 0 binds the loopback address to any free port; the URL below reads the port back
        // from the server's address.
        HttpServer board = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        board.createContext("/", exchange -> {
            try {
                exited.await();
            } catch (InterruptedException e) {
            }
            // Status 200 with length -1 sends the headers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        board.start();
        Host.start("http://localhost:" + board.getAddress().getPort() + "/");
        Host.press(MainCanvas.KEY_NUM5);
        Host.waitFor(() -> MainCanvas.amount == 1);
        Host.enterNickname("ann");
        Host.press(MainCanvas.KEY_NUM7);
        // Waits for status 1, which the test treats as the board exchange having begun, so that #
        // arrives while the server is held at the latch.
        Host.waitFor(() -> MainCanvas.status == 1);
        Host.exit();
        // Host.exit joins for at most 10 seconds, so the main thread must have ended by then
        // although the server has not yet answered.
        assertFalse(midlet.mainThread.isAlive());
        exited.countDown();
        // Only after the latch opens can the exchange finish; the network thread is expected to
        // clear midlet.networkThread then.
        Host.waitFor(() -> midlet.networkThread == null);
        board.stop(0);
        assertArrayEquals(new int[]{1}, midlet.loadInts("Prefs", null, 0, 0));
        // Save0 holds one length word and the contents for each of the 12 tables: 3 and "ann" for
        // table 0, then a zero length for each of the other 11, 15 shorts in all.
        assertArrayEquals(new short[]{3, 'a', 'n', 'n', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                midlet.loadShorts("Save0", null, 0, 0));
    }
}
