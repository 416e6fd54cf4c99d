/*
 * Checks lives across lost levels: a time-out costs a life and replays the same level, and losing
 * the last life gives game over, enters the score into the table and saves it. A second test
 * checks that finishing level 11 gives the win screen. Scores are reset through menu 13 first, so
 * the table starts from its defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LivesTest {
    private final GameScreen world = Phone.game();

    @Test
    public void timeOutCostsALifeAndRetriesTheLevelUntilTheLastGivesGameOver() {
        Phone.toMenu();
        Phone.choose(13);
        Phone.choose(16);
        Phone.play(1);
        world.timeLeft = -1;
        Phone.waitFor("the time-out page", () -> world.screen == 6);
        assertEquals(2, world.lives);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the retry", () -> world.screen == 2 && world.timeLeft == 90);
        assertEquals(1, world.levelIndex);

        world.lives = 1;
        world.gameScore = 180;
        world.timeLeft = -1;
        Phone.waitFor("game over", () -> world.screen == 10);
        // 180 goes in at position 2 of the defaults 250, 200, 150, 100, 50, which pushes 50 out.
        assertArrayEquals(new int[] {250, 200, 180, 150, 100}, world.highScores);
        assertEquals(2, world.highlightIndex);
        assertEquals(0, world.levelIndex);
        assertEquals(3, world.lives);
        // Overwriting the score in memory and then reloading settings group 4 proves that it was
        // saved.
        world.highScores[2] = 0;
        assertTrue(Phone.canvas.loadSettings((byte) 4));
        assertEquals(180, world.highScores[2]);
    }

    @Test
    public void finishingTheLastLevelWins() {
        Phone.play(11);
        Phone.clearBoard();
        Phone.waitFor("the tally", () -> (Boolean) Phone.get(world, "scoreDone"));
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(9, world.screen);
        assertEquals(Phone.label(73), Phone.get(world, "title"));
    }
}
