import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesTheAmountAndTheNickname() throws Exception {
        Host.start("http://localhost:1/");
        Host.press(MainCanvas.KEY_NUM5);
        Host.waitFor(() -> MainCanvas.amount == 1);
        Host.enterNickname("ann");
        Host.exit();
        assertFalse(midlet.mainThread.isAlive());
        assertNull(midlet.networkThread);
        assertArrayEquals(new int[]{1}, midlet.loadInts("Prefs", null, 0, 0));
        assertArrayEquals(new short[]{3, 'a', 'n', 'n', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                midlet.loadShorts("Save0", null, 0, 0));
    }
}
