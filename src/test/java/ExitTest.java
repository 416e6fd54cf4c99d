/*
 * Chooses item 9 from the main menu and checks that it sets the stop flag and that the MIDlet then
 * ends.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheGameLoopAndTheMidlet() {
        Phone.toMenu();
        Phone.choose(9);
        assertTrue(Phone.canvas.stopped);
        Phone.waitFor("the MIDlet to quit", () -> ThePooh.instance == null);
    }
}
