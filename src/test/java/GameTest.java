/*
 * Runs the MIDlet in this JVM on file record stores that a child JVM filled by playing 2 and
 * entering "ann" through Host.main. It then checks the restored screen and state, the keys that
 * add to the amount, and pause and resume. All tests share the one started MIDlet and its static
 * state, so none can rely on the amount left by another.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {
    static Thread firstMainThread;
    static int startAmount;

    // A previous session in a JVM of its own plays 2 and saves the nickname into file record
    // stores; this JVM then starts the MIDlet on the same stores.
    @BeforeClass
    public static void startAfterAPreviousSession() throws Exception {
        // A fresh temporary home keeps stores from earlier runs out of the child's and this JVM's
        // record stores.
        File home = Files.createTempDirectory("home").toFile();
        Process previous = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "Host", "2", "ann")
                .inheritIO().start();
        // Host.main exits with 0 only when the amount equals the 2 it was asked to play.
        assertEquals(0, previous.waitFor());
        System.setProperty("user.home", home.getPath());
        // Port 1 is given only to fill Score-URL; these tests make no request.
        Host.start("http://localhost:1/", "--rms", "file");
        firstMainThread = midlet.mainThread;
        // Both values are taken right after start, since later tests pause and resume the app and
        // raise the amount in any order.
        startAmount = MainCanvas.amount;
    }

    @Test
    public void startShowsTheGameScreenWithTheSavedAmountAndNickname() {
        assertTrue(MainCanvas.initialized);
        // 255 is the phase in which paint draws the game screen rather than the loading screen.
        assertEquals(255, midlet.canvas.phase);
        assertSame(midlet.canvas, Host.display().getCurrent());
        assertEquals(2, startAmount);
        assertEquals("ann", MainCanvas.nickValue);
    }

    @Test
    public void fireAnd5AddOneToTheAmount() {
        int amount = MainCanvas.amount;
        Host.press(MainCanvas.KEY_NUM5);
        Host.waitFor(() -> MainCanvas.amount == amount + 1);
        // getKeyCode(FIRE) gives a key that keyPressed maps back to FIRE through getGameAction, so
        // the FIRE branch is tested apart from the 5 key.
        Host.press(midlet.canvas.getKeyCode(MainCanvas.FIRE));
        Host.waitFor(() -> MainCanvas.amount == amount + 2);
    }

    @Test
    public void pauseStopsTheCanvasAndStartResumesItOnTheSameThread() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(MainCanvas.paused);
        int threads = Thread.activeCount();
        MIDletBridge.getMIDletAccess().startApp();
        assertFalse(MainCanvas.paused);
        assertSame(firstMainThread, midlet.mainThread);
        assertTrue(midlet.mainThread.isAlive());
        // An equal thread count shows that startApp after a pause starts no new thread; the canvas
        // loop resumes on the same main thread.
        assertEquals(threads, Thread.activeCount());
        assertSame(midlet.canvas, Host.display().getCurrent());
    }
}
