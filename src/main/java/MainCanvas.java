/*
 * The game canvas that midlet drives. It holds the game's state in statics (the amount, the
 * nickname, the save tables and the high-score board), runs the canvas loop, turns keypad presses
 * into moves and requests for midlet.serviceRequests, and performs the HTTP exchanges with the
 * score server. The game itself is not part of this code: FIRE or 5 stands in for it by adding one
 * to the amount.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MainCanvas extends Canvas implements CommandListener {
    public static Object lock;
    // Posted by the canvas, read by the network thread outside the lock.
    public static volatile int request = 0;
    // Written by the network thread after the board arrays, read by paint.
    public static volatile int status = 0;
    public static volatile boolean paused = false;
    public static boolean initialized = false;
    // Index 0 holds the amount.
    public static int[] prefs;
    // Table 0 holds the nickname's characters.
    public static short[][] shortTables;
    public static int saveId = 0;
    public static int amount;
    public static String nickValue;
    public static String url;
    public static String tag;
    public static int rank;
    public static int[] ids;
    public static String[] names;
    public static int[] values;
    public static String[] extras;
    // Fields sent with every exchange, such as the nickname.
    public static Hashtable fields = new Hashtable();
    public static volatile boolean running;
    public int phase;
    public int width;
    public int height;
    public Display display;
    public TextBox nickBox;
    public Command okCommand = new Command("OK", Command.OK, 1);

    public MainCanvas(int phase) {
        this.phase = phase;
    }

    // -1 takes the screen's size.
    public void setSize(int width, int height) {
        this.width = width < 0 ? getWidth() : width;
        this.height = height < 0 ? getHeight() : height;
    }

    public void initGame() {
        prefs = new int[1];
        shortTables = new short[12][];
        amount = 0;
        nickValue = "player";
    }

    public void attach(Display display) {
        this.display = display;
    }

    // Phase 0 paints a loading screen, 255 the game screen.
    public void setPhase(int phase) {
        this.phase = phase;
        repaint();
    }

    /**
     * Reads the score server's URL and the board's tag, and unpacks the save tables, which
     * saveShortTables packs as a length word followed by the contents for each of the 12 tables.
     * Returns whether the URL property was found.
     */
    public static boolean init(MIDlet app) {
        url = app.getAppProperty("Score-URL");
        tag = app.getAppProperty("Score-Tag");
        short[] packed = midlet.loadShorts("Save" + saveId, null, 0, 0);
        for (int j = 0, p = 0; packed != null && j < 12 && p < packed.length; j++) {
            shortTables[j] = new short[packed[p++]];
            for (int i = 0; i < shortTables[j].length; i++) {
                shortTables[j][i] = packed[p++];
            }
        }
        if (shortTables[0] != null && shortTables[0].length > 0) {
            char[] chars = new char[shortTables[0].length];
            for (int i = 0; i < chars.length; i++) {
                chars[i] = (char) shortTables[0][i];
            }
            nickValue = new String(chars);
        }
        return url != null;
    }

    // The canvas loop: repaints until the player exits with #, and not while paused.
    public void main() {
        amount = prefs[0];
        running = true;
        while (running) {
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    public void onPause() {
        paused = true;
    }

    protected void keyPressed(int keyCode) {
        if (keyCode == KEY_NUM1) {
            nickBox = new TextBox("Nickname", nickValue, 16, TextField.ANY);
            nickBox.addCommand(okCommand);
            nickBox.setCommandListener(this);
            display.setCurrent(nickBox);
        } else if (keyCode == KEY_NUM3) {
            post(1);
        } else if (keyCode == KEY_NUM7) {
            post(2);
        } else if (keyCode == KEY_NUM0) {
            post(-1);
        } else if (keyCode == KEY_POUND) {
            running = false;
        } else if (keyCode == KEY_NUM5 || getGameAction(keyCode) == FIRE) {
            amount++;
        }
        repaint();
    }

    public void commandAction(Command c, Displayable d) {
        nickValue = nickBox.getString();
        display.setCurrent(this);
    }

    // Posts a request code to serviceRequests, starting the network thread when none runs.
    public static void post(int code) {
        synchronized (lock) {
            request = code;
            lock.notify();
        }
        if (midlet.networkThread == null) {
            midlet.networkThread = new Thread((Runnable) midlet.instance);
            midlet.networkThread.start();
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, width, height);
        g.setColor(0);
        if (phase == 0) {
            g.drawString("Loading...", 2, 2, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int line = Font.getDefaultFont().getHeight();
        g.drawString("Nickname: " + nickValue, 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString("Amount: " + amount, 2, 2 + line, Graphics.TOP | Graphics.LEFT);
        g.drawString("Status: " + status + "  Rank: " + rank, 2, 2 + 2 * line, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; names != null && i < names.length; i++) {
            g.drawString((i + 1) + ". " + names[i] + " " + values[i], 2, 2 + (3 + i) * line, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Writes the amount into prefs and saves it into "Prefs"; with all, also puts the nickname's
     * characters into table 0 and saves the tables into "Save" + id.
     */
    public static void flushState(int id, int offset, boolean all) {
        prefs[0] = amount;
        midlet.saveInts("Prefs", prefs, offset, prefs.length);
        if (all) {
            shortTables[0] = new short[nickValue.length()];
            for (int i = 0; i < shortTables[0].length; i++) {
                shortTables[0][i] = (short) nickValue.charAt(i);
            }
            midlet.saveShortTables("Save" + id);
        }
    }

    public static void releaseResources() {
        ids = null;
        names = null;
        values = null;
        extras = null;
        for (int j = 0; j < 12; j++) {
            shortTables[j] = null;
        }
    }

    public static void setField(String name, String value) {
        fields.put(name, value);
    }

    /**
     * Submits a score to the board tag. Returns a negative number when the server can't be
     * reached or does not answer with success, else 0.
     */
    public static int sendRequest(int score, String url, String tag, String extra) {
        HttpConnection c = null;
        try {
            c = openPost(url);
            DataOutputStream out = c.openDataOutputStream();
            out.writeUTF("submit");
            out.writeUTF(tag);
            out.writeInt(score);
            out.writeUTF(extra == null ? "" : extra);
            writeFields(out);
            out.close();
            return c.getResponseCode() == HttpConnection.HTTP_OK ? 0 : -1;
        } catch (Exception e) {
            return -2;
        } finally {
            close(c);
        }
    }

    /**
     * Asks for count entries of the board tag from start. Returns the answer's stream, or null
     * when no answer opens. The connection stays open on success, as the host closes the stream
     * with it; closing the stream ends the exchange.
     */
    public static DataInputStream openResponse(int start, int count, String url) {
        HttpConnection c = null;
        try {
            c = openPost(url);
            DataOutputStream out = c.openDataOutputStream();
            out.writeUTF("board");
            out.writeUTF(tag);
            out.writeInt(start);
            out.writeInt(count);
            writeFields(out);
            out.close();
            if (c.getResponseCode() == HttpConnection.HTTP_OK) {
                return c.openDataInputStream();
            }
        } catch (Exception e) {
        }
        close(c);
        return null;
    }

    static HttpConnection openPost(String url) throws IOException {
        HttpConnection c = (HttpConnection) Connector.open(url);
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        return c;
    }

    static void writeFields(DataOutputStream out) throws IOException {
        out.writeInt(fields.size());
        for (Enumeration e = fields.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            out.writeUTF(name);
            out.writeUTF((String) fields.get(name));
        }
    }

    static void close(HttpConnection c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
        }
    }
}
