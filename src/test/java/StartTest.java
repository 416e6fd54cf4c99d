import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {
    @Test
    public void advertThenIntroThenLoadingThenFiveOpensTheMainMenu() {
        Phone.launch();
        assertEquals("no game before the advert is skipped", null, ThePooh.instance);
        Phone.start();
        assertEquals(0, Phone.world.screen);
        Phone.waitFor("the intro to end on its own", () -> Phone.world.screen == 1);
        assertTrue(Display.getDisplay(ThePooh.instance).getCurrent() == Phone.canvas);
        assertTrue("not paused by the switch from the advert", !Phone.canvas.paused);
        while (Phone.world.screen == 1) {
            Phone.press('5');
        }
        assertEquals(3, Phone.world.screen);
        assertEquals(1, Phone.canvas.renderer.currentMenu);
        assertEquals(86, Phone.canvas.menuStrings.length);
    }
}
