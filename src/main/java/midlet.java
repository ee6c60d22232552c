/*
 * Runs the MIDlet lifecycle, a background request loop and record-store persistence for the game
 * canvas. startApp shows the canvas and starts one thread. That thread's first run initialises
 * MainCanvas, loads the "Prefs" integers, runs the canvas main loop and then shuts the app down. A
 * later run of the same Runnable, once started is true, enters serviceRequests instead: it waits
 * on MainCanvas.lock for a request code, performs the matching network exchange and reports the
 * outcome through MainCanvas.status, until destroyApp posts request 255. The static load and save
 * helpers each keep their data in record 1 of a named store, prefixed by a length word.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class midlet extends MIDlet implements Runnable {
    public static boolean ready = false;
    public static boolean busy = false;
    public static boolean dirty = false;
    public static int[] intBuffer;
    public static Image[] images;
    public static int counter;
    public static int[] tiles;
    public static int tileCount;
    public static char[] charBuffer;
    public static String[] labels;
    public static int labelCount;
    public static int selectedIndex = -1;
    public static int mode = 0;
    public static byte[] buffer;
    public static InputStream inputStream = null;
    public static MIDlet instance;
    // PNG signature and IHDR chunk start
    public static final byte[] pngHeader = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0};
    // PNG IEND chunk
    public static final byte[] pngFooter = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    // PNG tRNS chunk
    public static final byte[] pngTransparency = {0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40, 102};
    public static MainCanvas canvas;
    public static Thread mainThread = null;
    public static Thread networkThread = null;
    /**
     * Set by the first run so that any later thread started on this Runnable services requests
     * instead of repeating startup.
     */
    public static boolean started = false;
    public static Display display;

    public midlet() {
        // The shared lock is created before anything else because serviceRequests waits on it and
        // destroyApp notifies it.
        MainCanvas.lock = new Object();
        canvas = new MainCanvas(0);
        canvas.setSize(-1, -1);
        canvas.initGame();
        instance = this;
        counter = 0;
        tiles = new int[828];
        tileCount = 0;
        labels = new String[24];
        labelCount = 0;
        display = Display.getDisplay(this);
        canvas.attach(display);
    }

    public final void startApp() {
        display.setCurrent(canvas);
        MainCanvas.paused = false;
        // mainThread stays non-null after the first start, so a resume after pauseApp only
        // re-shows the canvas and clears the pause flag.
        if (mainThread == null) {
            mainThread = new Thread(this);
            mainThread.start();
        }
    }

    public final void run() {
        // Any run after the first is the request-servicing thread; it clears networkThread once
        // the loop ends on request 255.
        if (started) {
            serviceRequests();
            networkThread = null;
            return;
        }
        started = true;
        MainCanvas.initialized = false;
        MainCanvas.initialized = MainCanvas.init(this);
        canvas.setPhase(255);
        // The prefs array is filled in place from offset 0, and its length is passed as the
        // minimum byte count the record must hold, so a shorter record leaves the existing values
        // untouched.
        loadInts("Prefs", MainCanvas.prefs, 0, MainCanvas.prefs.length);
        // When main returns, the app is torn down from this same thread.
        canvas.main();
        System.gc();
        destroyApp(true);
        notifyDestroyed();
    }

    // Waits for requests posted on the lock and handles them until request 255 arrives
    public final void serviceRequests() {
        Connection connection = null;
        DataOutputStream dataOutputStream = null;
        DataInputStream dataInputStream = null;
        do {
            synchronized (MainCanvas.lock) {
                // The loop re-checks after each wakeup; request 255 is nonzero, so it also passes
                // here, matches no case below and ends the do-while.
                while (MainCanvas.request == 0) {
                    try {
                        MainCanvas.lock.wait();
                    } catch (Exception e) {
                    }
                }
            }
            switch (MainCanvas.request) {
                // Request -1 closes whatever streams are held, reports status -3 and returns to
                // idle.
                case -1:
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException e) {
                        }
                    }
                    MainCanvas.status = -3;
                    synchronized (MainCanvas.lock) {
                        if (MainCanvas.request != 255) {
                            MainCanvas.request = 0;
                        }
                    }
                    break;
                case 1:
                    // Request 1 submits the amount scaled by 50, e.g. amount 7 is sent as 350; a
                    // negative result from sendRequest gives status -2, otherwise 3.
                    MainCanvas.setField("nickname", MainCanvas.nickValue);
                    if (MainCanvas.sendRequest(MainCanvas.amount * 50, MainCanvas.url, MainCanvas.tag, null) < 0) {
                        MainCanvas.status = -2;
                    } else {
                        MainCanvas.status = 3;
                    }
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException e) {
                        }
                    }
                    // Resetting request to 0 sends the loop back to waiting for the next code,
                    // unless destroyApp has posted 255 meanwhile.
                    synchronized (MainCanvas.lock) {
                        if (MainCanvas.request != 255) {
                            MainCanvas.request = 0;
                        }
                    }
                    break;
                case 2:
                    // Status 1 marks the download as in progress until it ends in 3 on success, -1
                    // on a read or format error, or -2 when no response stream opened.
                    MainCanvas.status = 1;
                    dataInputStream = MainCanvas.openResponse(0, 10, MainCanvas.url);
                    if (dataInputStream != null) {
                        try {
                            // The header fields are read in order; only the third int, the rank,
                            // is kept, and the fifth is the entry count.
                            dataInputStream.readUTF();
                            dataInputStream.readInt();
                            MainCanvas.rank = dataInputStream.readInt();
                            dataInputStream.readInt();
                            int entryCount = dataInputStream.readInt();
                            // A negative count is treated as a malformed response and lands in the
                            // catch with status -1.
                            if (entryCount < 0) {
                                throw new IOException();
                            }
                            // Entries are gathered first and copied into MainCanvas only after the
                            // whole list has parsed, so a failure midway leaves the previous
                            // arrays intact.
                            Vector entries = new Vector();
                            for (int i = 0; i < entryCount; i++) {
                                int id = dataInputStream.readInt();
                                String name = dataInputStream.readUTF();
                                // Values are scaled back by 50 with integer division, so 350
                                // becomes 7 and 349 becomes 6.
                                int value = dataInputStream.readInt() / 50;
                                String extra = dataInputStream.readUTF();
                                entries.addElement(new Object[]{new Integer(id), name, new Integer(value), extra});
                            }
                            // The four arrays are parallel: index i of ids, names, values and
                            // extras describes one entry.
                            int count = entries.size();
                            MainCanvas.ids = new int[count];
                            MainCanvas.values = new int[count];
                            MainCanvas.extras = new String[count];
                            MainCanvas.names = new String[count];
                            for (int i = 0; i < count; i++) {
                                Object[] entry = (Object[]) entries.elementAt(i);
                                MainCanvas.ids[i] = ((Integer) entry[0]).intValue();
                                MainCanvas.names[i] = (String) entry[1];
                                MainCanvas.values[i] = ((Integer) entry[2]).intValue();
                                MainCanvas.extras[i] = (String) entry[3];
                            }
                            MainCanvas.status = 3;
                        } catch (Exception e) {
                            MainCanvas.status = -1;
                        }
                    } else {
                        MainCanvas.status = -2;
                    }
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (IOException e) {
                        }
                    }
                    synchronized (MainCanvas.lock) {
                        if (MainCanvas.request != 255) {
                            MainCanvas.request = 0;
                        }
                    }
                    break;
            }
        } while (MainCanvas.request != 255);
    }

    public final void pauseApp() {
        if (canvas != null) {
            canvas.onPause();
        }
    }

    public final void destroyApp(boolean unconditional) {
        synchronized (MainCanvas.lock) {
            // Setting 255 under the lock and notifying wakes serviceRequests so that its loop
            // exits.
            MainCanvas.request = 255;
            MainCanvas.lock.notify();
        }
        display.setCurrent(null);
        if (canvas != null) {
            MainCanvas.flushState(MainCanvas.saveId, 0, true);
        }
        System.gc();
        MainCanvas.releaseResources();
        notifyDestroyed();
    }

    /**
     * Reads record 1 as a short length header followed by shorts, and skips reading when fewer
     * than minBytes bytes are available. Values fill data from index offset up to the header
     * length, taken from the start of the stream, so they pair with a save written from the same
     * offset. A null array is allocated at the header length. Any failure, including a missing
     * record in a new store, is swallowed and the array is returned as it stands, possibly partly
     * filled.
     */
    public static short[] loadShorts(String name, short[] shorts, int offset, int minBytes) {
        short[] data = shorts;
        RecordStore recS = null;
        try {
            recS = RecordStore.openRecordStore(name, true);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recS.getRecord(1)));
            if (dataInputStream.available() >= minBytes) {
                short len = dataInputStream.readShort();
                if (data == null) {
                    data = new short[len];
                }
                for (int i = offset; i < len; i++) {
                    data[i] = dataInputStream.readShort();
                }
            }
        } catch (Exception e) {
        }
        // recS is null if opening failed; the resulting exception is caught here.
        try {
            recS.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Same layout and rules as loadShorts but with int words, matching what saveInts writes.
     */
    public static int[] loadInts(String name, int[] ints, int offset, int minBytes) {
        int[] data = ints;
        RecordStore recS = null;
        try {
            recS = RecordStore.openRecordStore(name, true);
            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recS.getRecord(1)));
            if (dataInputStream.available() >= minBytes) {
                int len = dataInputStream.readInt();
                if (data == null) {
                    data = new int[len];
                }
                for (int i = offset; i < len; i++) {
                    data[i] = dataInputStream.readInt();
                }
            }
        } catch (Exception e) {
        }
        try {
            recS.closeRecordStore();
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * length is an end index, not a count: the header holds length, followed by ints[offset]
     * through ints[length-1]. For example, offset 2 and length 5 write header 5 and then three
     * ints.
     */
    public static void saveInts(String name, int[] ints, int offset, int length) {
        RecordStore recS = null;
        try {
            recS = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(length);
            for (int i = offset; i < length; i++) {
                dataOutputStream.writeInt(ints[i]);
            }
            byte[] raw = byteArrayOutputStream.toByteArray();
            try {
                // setRecord replaces record 1; when the store has no such record, the exception
                // path adds one, which becomes record 1 in a fresh store.
                recS.setRecord(1, raw, 0, raw.length);
            } catch (InvalidRecordIDException e) {
                recS.addRecord(raw, 0, raw.length);
            }
        } catch (Exception e) {
        }
        try {
            if (recS != null) {
                recS.closeRecordStore();
                recS = null;
            }
        } catch (Exception e) {
        }
    }

    public static void saveShortTables(String name) {
        RecordStore recS = null;
        // len starts at 12 for one length word per table and grows by each table's element count,
        // so it equals the number of shorts after the header; for example, tables of 3 and 5 with
        // the rest null give 20.
        int len = 12;
        for (int j = 0; j < 12; j++) {
            if (MainCanvas.shortTables[j] != null) {
                len += MainCanvas.shortTables[j].length;
            }
        }
        try {
            recS = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            // This header lets loadShorts with a null array allocate exactly the packed sequence
            // of lengths and contents.
            dataOutputStream.writeShort(len);
            for (int j = 0; j < 12; j++) {
                if (MainCanvas.shortTables[j] != null) {
                    dataOutputStream.writeShort(MainCanvas.shortTables[j].length);
                    for (int i = 0; i < MainCanvas.shortTables[j].length; i++) {
                        dataOutputStream.writeShort(MainCanvas.shortTables[j][i]);
                    }
                } else {
                    // A null table is stored as length 0, so the 12 tables keep their order when
                    // read back.
                    dataOutputStream.writeShort(0);
                }
            }
            byte[] raw = byteArrayOutputStream.toByteArray();
            try {
                recS.setRecord(1, raw, 0, raw.length);
            } catch (InvalidRecordIDException e) {
                recS.addRecord(raw, 0, raw.length);
            }
        } catch (Exception e) {
        }
        try {
            if (recS != null) {
                recS.closeRecordStore();
                recS = null;
            }
        } catch (Exception e) {
        }
    }
}
