/*
 * Launches the MIDlet, presses right soft on the advert, and checks that the emulator returns to
 * its launcher while ThePooh.instance stays null, so the game was never built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AdvertExitTest {
    @Test
    public void rightSoftOnTheAdvertLeavesWithoutBuildingTheGame() {
        Phone.launch();
        AdvertTorpedoLi.Instance(null).keyPressed(Phone.RIGHT_SOFT);
        Phone.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getMIDletContext().isLauncher());
        assertNull(ThePooh.instance);
    }
}
