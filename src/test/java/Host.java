/*
 * Test helper: starts the MIDlet in MicroEmulator's headless host inside the test's JVM, with the
 * system class loader so that the test sees the same midlet and MainCanvas classes, and drives it
 * through the host's display as the keypad does.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class Host {
    /** Starts the MIDlet with the score server at url and waits for the canvas loop. */
    public static void start(String url, String... options) throws Exception {
        File jad = File.createTempFile("midlet", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-Name: midlet\nMIDlet-Version: 1.0\nMIDlet-Vendor: test\nMIDlet-1: midlet, , midlet\n"
                    + "Score-URL: " + url + "\nScore-Tag: test\n");
        }
        String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        System.arraycopy(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "midlet"}, 0,
                args, options.length, 5);
        Headless.main(args);
        waitFor(() -> MainCanvas.running);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static void press(int keyCode) {
        display().keyPressed(keyCode);
    }

    /** Opens the nickname TextBox with 1, types the nickname and presses OK. */
    public static void enterNickname(String nickname) {
        press(MainCanvas.KEY_NUM1);
        waitFor(() -> display().getCurrent() == midlet.canvas.nickBox && midlet.canvas.nickBox != null);
        midlet.canvas.nickBox.setString(nickname);
        display().commandAction(midlet.canvas.okCommand, midlet.canvas.nickBox);
        waitFor(() -> display().getCurrent() == midlet.canvas);
    }

    /** Presses # and waits until the main thread has torn the app down. */
    public static void exit() throws InterruptedException {
        press(MainCanvas.KEY_POUND);
        midlet.mainThread.join(10000);
    }

    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A previous session for a test's later start: plays amount, sets the nickname and exits. */
    public static void main(String[] args) throws Exception {
        start("http://localhost:1/", "--rms", "file");
        for (int i = Integer.parseInt(args[0]); i > 0; i--) {
            press(MainCanvas.KEY_NUM5);
        }
        enterNickname(args[1]);
        exit();
        System.exit(MainCanvas.amount == Integer.parseInt(args[0]) ? 0 : 1);
    }
}
