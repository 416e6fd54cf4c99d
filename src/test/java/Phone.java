import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet headless in MicroEmulator, once a JVM, and drives it with key presses on
 * its canvas. Key codes are those of the default device.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static MainCanvas canvas;
    static GameScreen world;
    private static boolean launched;

    static void launch() {
        if (launched) {
            return;
        }
        launched = true;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ExtendTorpedoMidlet"});
        waitFor("the advert", () -> AdvertTorpedoLi.Instance(null).isShown());
    }

    // Starts the game past the advert; the intro then runs on its own.
    static void start() {
        if (canvas != null) {
            return;
        }
        launch();
        // As a key press reaches it: on the event thread.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(LEFT_SOFT);
        waitFor("the game canvas", () -> ThePooh.instance != null
                && Display.getDisplay(ThePooh.instance).getCurrent() instanceof MainCanvas);
        canvas = (MainCanvas) Display.getDisplay(ThePooh.instance).getCurrent();
        world = canvas.world;
    }

    static GameScreen game() {
        start();
        return world;
    }

    // Skips the intro and loading, then goes back to the main menu from wherever the game is.
    static void toMenu() {
        start();
        while (world.screen < 2) {
            press('5');
        }
        if (world.screen == 8) {
            press(-8);
        }
        if (world.screen != 3) {
            press(world.screen == 2 ? '#' : RIGHT_SOFT);
        }
        while (canvas.renderer.currentMenu != 1 && canvas.renderer.currentMenu != 2) {
            press(RIGHT_SOFT);
        }
        if (canvas.renderer.currentMenu == 2) {
            choose(17);
        }
        waitFor("the main menu", () -> world.screen == 3 && canvas.renderer.currentMenu == 1);
    }

    // Presses each key and waits until the game loop has taken it.
    static void press(int... keys) {
        for (int key : keys) {
            canvas.keyPressed(key);
            waitFor("key " + key + " taken", () -> !MainCanvas.keyPending);
        }
    }

    // In a menu: moves the cursor to the item with this string index and chooses it.
    static void choose(int label) {
        select(label);
        press(FIRE);
    }

    static void select(int label) {
        for (int i = 0; i < 10 && !label(label).equals(selected()); i++) {
            press(DOWN);
        }
        assertTrue(label(label).equals(selected()));
    }

    static String label(int index) {
        return canvas.menuStrings[index];
    }

    static String selected() {
        byte[] items = (byte[]) ((byte[][]) get(null, SceneRenderer.class, "menuItems"))[canvas.renderer.currentMenu];
        return label(items[(Integer) get(canvas.renderer, "cursor")]);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Waits for n more turns of the game loop.
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            final Object start = get(canvas, "frameTime");
            waitFor("a frame", () -> !start.equals(get(canvas, "frameTime")));
        }
    }

    // Runs the job on the event thread, where the display paints, and waits for it.
    static void onEventThread(final Runnable job) {
        final boolean[] done = {false};
        Display.getDisplay(ThePooh.instance).callSerially(() -> {
            job.run();
            done[0] = true;
        });
        waitFor("the event thread", () -> done[0]);
    }

    // Paints the canvas into an image, as the display does, and returns its pixels.
    static int[] snapshot() {
        final Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        final int[] pixels = new int[MainCanvas.screenWidth * MainCanvas.screenHeight];
        onEventThread(() -> {
            canvas.paint(image.getGraphics());
            image.getRGB(pixels, 0, MainCanvas.screenWidth, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        });
        return pixels;
    }

    // From wherever the game is: a new game, played on from level 0 to the level with the level cheat.
    static void play(int level) {
        toMenu();
        choose(38);
        waitFor("the story page", () -> world.screen == 7);
        press(LEFT_SOFT);
        if (level > 0) {
            world.levelIndex = (byte) (level - 1);
            press('*', '1', '1', '0');
            if (world.screen == 7) {
                press(LEFT_SOFT);
            }
        }
        waitFor("the board", () -> world.screen == 2 && phase() == 0);
    }

    static int phase() {
        return (Byte) get(world, "phase");
    }

    static byte[][] cells(String name) {
        return (byte[][]) get(world, name);
    }

    // The piece type at row r, column c.
    static byte type(int r, int c) {
        return ((byte[]) get(world, "cellType"))[cells("explodeMap")[r][c]];
    }

    // Lays out piece types with the given rule and rings on every cell, with the cursor at r, c.
    static void board(java.util.function.IntBinaryOperator typeOf, int r, int c) {
        byte[][] map = cells("explodeMap");
        byte[] types = (byte[]) get(world, "cellType");
        for (int i = 0; i < map.length; i++) {
            for (int j = 0; j < map[i].length; j++) {
                types[map[i][j]] = (byte) typeOf.applyAsInt(i, j);
                cells("cellState")[i][j] = 3;
            }
        }
        while ((Byte) get(world, "cursorRow") < r) {
            press(RIGHT);
            waitFor("the cursor", () -> (Byte) get(world, "moveDir") == 0);
        }
        while ((Byte) get(world, "cursorCol") < c) {
            press(DOWN);
            waitFor("the cursor", () -> (Byte) get(world, "moveDir") == 0);
        }
    }

    // Plays a match that clears the last ring on the board: the level is then done.
    static void clearBoard() {
        board((r, c) -> (r + c) % 2, 1, 0);
        for (byte[] row : cells("cellState")) {
            java.util.Arrays.fill(row, (byte) 0);
        }
        cells("cellState")[1][0] = 3;
        press(FIRE);
        waitFor("the level's tally", () -> world.screen == 5);
    }

    static Object get(Object owner, String name) {
        return get(owner, owner.getClass(), name);
    }

    static Object get(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
