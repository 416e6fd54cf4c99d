/*
 * Walks the start sequence from launch. No game exists while the advert stands. The MIDlet is
 * paused and resumed as the advert causes. Screen 0 then passes to screen 1 without input, and
 * presses of 5 reach screen 3, where menu 1 and the loaded strings are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartTest {
    @Test
    public void advertThenIntroThenLoadingWithItsTextsThenFiveOpensTheMainMenu() throws Exception {
        Phone.launch();
        assertEquals("no game before the advert is skipped", null, ThePooh.instance);
        // The phone pauses and resumes the MIDlet while the advert shows.
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        midlet.pauseApp();
        midlet.startApp();
        Phone.start();
        assertEquals(0, Phone.world.screen);
        Phone.waitFor("the intro to end on its own", () -> Phone.world.screen == 1);
        assertTrue(Display.getDisplay(ThePooh.instance).getCurrent() == Phone.canvas);
        // Switching the display from the advert to the canvas must not leave the canvas flagged as
        // paused.
        assertTrue("not paused by the switch from the advert", !Phone.canvas.paused);
        // Screen 1 takes as many presses as it needs. The loop stops at the first change of
        // screen, and that screen must be 3.
        while (Phone.world.screen == 1) {
            Phone.press('5');
        }
        assertEquals(3, Phone.world.screen);
        assertEquals(1, Phone.canvas.renderer.currentMenu);
        String[] strings = Phone.canvas.menuStrings;
        assertEquals(86, strings.length);
        // Inclusive index ranges of strings that must be non-empty. Indices outside them, such as
        // 0 or 20 to 24, are not checked.
        int[][] ranges = {{1, 19}, {25, 42}, {60, 74}, {77, 78}, {83, 85}};
        for (int[] range : ranges) {
            for (int i = range[0]; i <= range[1]; i++) {
                assertTrue("string " + i, strings[i].length() > 0);
            }
        }
    }
}
