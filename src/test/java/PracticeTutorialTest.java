/*
 * Checks that practice leaves the stored game alone: after its tally, left soft returns to the
 * main menu with the lives, level and score saved before it. Also checks that left soft steps
 * forward through the tutorial pages, right soft goes back to the first one, and firing on the
 * demo board shows the well-done text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeTutorialTest {
    private final GameScreen world = Phone.game();

    @Test
    public void practiceEndsOnItsResultAndRestoresTheSavedGame() {
        Phone.toMenu();
        world.lives = 2;
        world.levelIndex = 5;
        world.gameScore = 777;
        // Saves settings group 2, which holds the game that practice must put back when it ends.
        Phone.canvas.saveSettings((byte) 2);
        Phone.choose(12);
        Phone.waitFor("the board", () -> world.screen == 2 && Phone.phase() == 0);
        assertTrue(world.practiceMode);
        Phone.clearBoard();
        // A practice tally has 4 rows.
        assertEquals(4, Phone.get(world, "scoreRows"));
        Phone.waitFor("the tally", () -> (Boolean) Phone.get(world, "scoreDone"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, world.screen);
        assertEquals(1, Phone.canvas.renderer.currentMenu);
        assertFalse(world.practiceMode);
        assertEquals(2, world.lives);
        assertEquals(5, world.levelIndex);
        assertEquals(777, world.gameScore);
    }

    private boolean shows(int text) {
        // Compares by prefix because textLines[0] holds only the first wrapped line of the string.
        return Phone.label(text).startsWith(world.textLines[0]);
    }

    @Test
    public void tutorialPagesGoOnAndBackAndADemoGoalShowsItsWellDone() {
        Phone.toMenu();
        Phone.choose(15);
        Phone.waitFor("the tutorial", () -> world.screen == 8);
        assertTrue(shows(25));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(shows(26));
        Phone.waitFor("the demo board", () -> Phone.phase() == 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the well done text", () -> shows(27));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(shows(25));
        // Seven more presses go from page 26 through to string 37, the last page; one more returns
        // to the menu.
        for (int page = 1; page < 8; page++) {
            Phone.press(Phone.LEFT_SOFT);
        }
        assertTrue(shows(37));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(3, world.screen);
    }
}
