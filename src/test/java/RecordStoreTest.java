import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStoreTest {
    @BeforeClass
    public static void startTheHost() throws Exception {
        Host.start("http://localhost:1/");
    }

    static int recordSize(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int size = store.getRecordSize(1);
        store.closeRecordStore();
        return size;
    }

    @Test
    public void intsKeepAnEndIndexAndAnOffsetAndAMinimumByteCount() throws Exception {
        midlet.saveInts("ints", new int[]{1, 2, 3, 4, 5}, 2, 5);
        assertEquals(4 + 3 * 4, recordSize("ints"));
        assertArrayEquals(new int[]{9, 9, 3, 4, 5}, midlet.loadInts("ints", new int[]{9, 9, 9, 9, 9}, 2, 0));
        // a record shorter than the minimum byte count leaves the array as it was
        assertArrayEquals(new int[]{9, 9, 9, 9, 9}, midlet.loadInts("ints", new int[]{9, 9, 9, 9, 9}, 0, 17));
        // a null array is allocated at the header length and read from the start of the values
        assertArrayEquals(new int[]{3, 4, 5, 0, 0}, midlet.loadInts("ints", null, 0, 0));
        // a missing record leaves the array as it stands
        assertArrayEquals(new int[]{7}, midlet.loadInts("none", new int[]{7}, 0, 0));
    }

    @Test
    public void shortTablesArePackedWithTheirLengthsAndNullsAsZero() throws Exception {
        MainCanvas.shortTables = new short[12][];
        MainCanvas.shortTables[0] = new short[]{1, 2, 3};
        MainCanvas.shortTables[2] = new short[]{4, 5};
        midlet.saveShortTables("tables");
        assertEquals(2 + 17 * 2, recordSize("tables"));
        assertArrayEquals(new short[]{3, 1, 2, 3, 0, 2, 4, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                midlet.loadShorts("tables", null, 0, 0));
        assertArrayEquals(new short[]{8, 8}, midlet.loadShorts("tables", new short[]{8, 8}, 0, 37));
    }
}
