/*
 * Keeps a stack of menus over screen 3, draws the top one and turns key presses into cursor moves,
 * page scrolling, choices or a return to the menu below. setMenu pushes a menu and saves the
 * cursor of the one beneath it, back pops it and puts that cursor back, and show makes a menu
 * current. A list menu has an array of string indices in menuItems. A menu with none is a page of
 * text: keepText saves GameScreen's text fields when the page opens and puts them back when it
 * closes. handleKeys and paint both work from currentMenu, cursor and the stack.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the menus of screen 3 and handles their keys. A menu's id is the index of its title in
 * menuStrings. Menus open on a stack; menuStack[0] is the root.
 */
public final class SceneRenderer {
    MainCanvas gameCanvas;
    private GameScreen world;
    /**
     * Indexes menuItems, itemStates and menuStrings, and is read by the tests to see which menu is
     * open.
     */
    byte currentMenu = 0;
    /**
     * Holds depth entries; menuStack[depth - 1] is always the menu shown after a push or a pop.
     */
    byte[] menuStack = new byte[4];
    /**
     * cursorStack[i] keeps the cursor of menuStack[i] while a menu is open over it, so back can
     * return to the same item.
     */
    private int[] cursorStack = new int[4];
    private int depth = 0;
    /**
     * Position in menuItems[currentMenu], not a string index; it is -1 only for a moment inside
     * setMenu.
     */
    private int cursor = 0;
    /**
     * First visible row of a list; paint moves it so the cursor stays on screen.
     */
    private int firstItem = 0;

    // Items of the list menus, as string indices. 7 is the sound item, shown as 7 or 8.
    private static byte[][] menuItems = new byte[15][];
    static {
        // Main menu, id 1; open disables position 5 (string 61) while levelIndex is 0.
        menuItems[1] = new byte[] {38, 12, 15, 7, 13, 61, 3, 4, 9};
        // Game menu, id 2: 11 returns to the previous screen and 17 drops the whole stack for the
        // main menu.
        menuItems[2] = new byte[] {11, 7, 3, 17, 9};
        // Menu 13: 14 opens menu 14 through the default branch of choose, and 16 resets the
        // scores.
        menuItems[13] = new byte[] {14, 16};
    }
    // 1 disables an item.
    private byte[][] itemStates = new byte[15][10];
    // The text and scrolling of the screen under the menu, kept while a page uses them.
    private String[] keptLines;
    /**
     * The eight values in the order textX, textY, textW, textH, textOffsetY, scrollPos, maxScroll,
     * visibleLines; both branches of keepText depend on this order. One slot is enough because a
     * page has no items, so it can never open another menu and is always the top of the stack.
     */
    private int[] keptText;

    SceneRenderer(MainCanvas canvas, GameScreen screen) {
        gameCanvas = canvas;
        world = screen;
    }

    // Shows the main menu once loading is done.
    final void open() {
        // Clears the stack first so the main menu becomes the root, menuStack[0].
        reset();
        setMenu((byte) 1);
        // Runs after setMenu, which has already put the cursor on position 0, so disabling
        // position 5 here does not move it.
        setItemState(1, 5, world.levelIndex == 0 ? 1 : 0);
    }

    final void reset() {
        // Only depth is cleared; the next setMenu overwrites menuStack[0], and the cursors stored
        // earlier are never read again.
        depth = 0;
    }

    final void setMenu(byte menu) {
        // Saves the cursor of the menu being covered; at depth 0 there is none.
        if (depth > 0) {
            cursorStack[depth - 1] = cursor;
        }
        menuStack[depth++] = menu;
        show(menu);
        // Starting at -1 lets moveCursor(1) land on the first enabled item: with 9 items, (-1 + 1
        // + 9) % 9 = 0, and it steps on from there past any disabled ones.
        cursor = -1;
        firstItem = 0;
        if (menuItems[menu] != null) {
            moveCursor(1);
        }
    }

    /**
     * Pushes parent before menu, so back from menu lands on parent even when parent was never
     * shown. Each call adds two to depth.
     */
    final void showMenu(byte menu, byte parent) {
        setMenu(parent);
        setMenu(menu);
    }

    /**
     * item is a position in the menu's list, not a string index.
     */
    final void setItemState(int menu, int item, int state) {
        itemStates[menu][item] = (byte) state;
    }

    /**
     * Steps once, then keeps stepping while the item under the cursor is disabled. The menu must
     * therefore keep at least one item enabled.
     */
    private void moveCursor(int step) {
        int count = menuItems[currentMenu].length;
        do {
            // Adding count keeps the sum non-negative for a step of -1: from 0 in the 9-item main
            // menu, (0 - 1 + 9) % 9 = 8, so Up wraps to Exit (string 9).
            cursor = (cursor + step + count) % count;
        } while (itemStates[currentMenu][cursor] != 0);
    }

    private void keepText(boolean keep) {
        if (keep) {
            // The array reference is kept as it is, so leaving the page restores the very same
            // lines without wrapping them again.
            keptLines = world.textLines;
            keptText = new int[] {world.textX, world.textY, world.textW, world.textH, world.textOffsetY, world.scrollPos, world.maxScroll, world.visibleLines};
            return;
        }
        world.textLines = keptLines;
        world.textX = keptText[0];
        world.textY = keptText[1];
        world.textW = keptText[2];
        world.textH = keptText[3];
        world.textOffsetY = keptText[4];
        world.scrollPos = keptText[5];
        world.maxScroll = keptText[6];
        world.visibleLines = keptText[7];
    }

    // Makes menu current; a page (a menu with no items) gets its lines and scrolling.
    private void show(byte menu) {
        currentMenu = menu;
        // Pages, menu 14 included, save the text under them and start unscrolled.
        if (menuItems[menu] == null) {
            keepText(true);
            world.scrollPos = 0;
            world.maxScroll = 0;
        }
        if (menu == 3 || menu == 4) {
            world.textX = 4;
            // Same top edge as paint uses, so the text box fills the area between the title and
            // the bottom line.
            world.textY = world.bigFont.getHeight() + 8;
            world.textW = MainCanvas.screenWidth - 8;
            world.textH = MainCanvas.screenHeight - world.textY - world.smallFont.getHeight() - 6;
            // The help text is string 18, the about text 19.
            String text = gameCanvas.menuStrings[menu + 15];
            if (menu == 4) {
                text = text + " " + gameCanvas.version;
            }
            // Wraps 16 pixels narrower than the box, which leaves a margin inside the border drawn
            // by paint.
            world.textLines = MainCanvas.splitText(text, world.smallFont, world.textW - 16);
            world.updateText();
        }
    }

    private void back() {
        // Leaving the high-score table clears its highlighted row.
        if (currentMenu == 14) {
            world.highlightIndex = -1;
        }
        // Restores the covered text while the page is still current, before show switches to the
        // parent.
        if (menuItems[currentMenu] == null) {
            keepText(false);
        }
        if (depth > 1) {
            depth--;
            // show on the parent list menu leaves cursor alone, so the saved cursor put back on
            // the next line is what stays.
            show(menuStack[depth - 1]);
            cursor = cursorStack[depth - 1];
        } else if (currentMenu == 2) {
            world.screen = world.previousScreen;
        }
    }

    final void handleKeys() {
        int key = MainCanvas.lastKey;
        boolean up = key == -1 || key == Canvas.KEY_NUM2;
        boolean down = key == -2 || key == Canvas.KEY_NUM8;
        // Handled first, so back works on pages and list menus alike.
        if (key == -7) {
            back();
        } else if (menuItems[currentMenu] == null) {
            // Scrolling is clamped to 0 through maxScroll; on a page, no other key does anything.
            if (up && world.scrollPos > 0) {
                world.scrollPos--;
            }
            if (down && world.scrollPos < world.maxScroll) {
                world.scrollPos++;
            }
        } else if (up || down) {
            moveCursor(up ? -1 : 1);
        } else if (key == -5 || key == Canvas.KEY_NUM5 || key == -6) {
            choose(menuItems[currentMenu][cursor]);
        }
    }

    /**
     * item is a string index. Any index with no case of its own opens the menu with that id, since
     * menu ids are title indices: item 3 opens the help page and item 13 opens menu 13.
     */
    private void choose(byte item) {
        switch (item) {
            case 38:
                world.startNewGame();
                break;
            case 12:
                world.startPractice();
                world.screen = 2;
                break;
            case 15:
                world.enterTutorial();
                break;
            case 7:
                MainCanvas.soundOn = !MainCanvas.soundOn;
                // Settings group 1 holds the sound flag; MenuTest reads it back as byte 0 of the
                // first record.
                gameCanvas.saveSettings((byte) 1);
                if (!MainCanvas.soundOn) {
                    world.sound.pause();
                }
                break;
            case 61:
                world.screen = 2;
                world.loadLevel(world.levelIndex);
                break;
            case 16:
                world.resetScores();
                break;
            case 11:
                world.screen = world.previousScreen;
                break;
            case 17:
                // Drops the whole stack, so the main menu becomes the root and back no longer
                // returns to play.
                reset();
                setMenu((byte) 1);
                break;
            case 9:
                // Only sets the flag; ExitTest shows that the MIDlet then quits.
                gameCanvas.stopped = true;
                break;
            default:
                setMenu(item);
                break;
        }
    }

    final void paint() {
        Graphics g = MainCanvas.graphics;
        int width = MainCanvas.screenWidth;
        int lineHeight = world.smallFont.getHeight();
        // top and bottom bound the content area under the title and above the bottom line; show
        // uses the same bounds for the help and about text.
        int top = world.bigFont.getHeight() + 8;
        int bottom = MainCanvas.screenHeight - lineHeight - 6;
        byte[] items = menuItems[currentMenu];
        // Opens the clip to the whole screen, since Sprite.drawClipped and other drawing leave
        // narrower clips behind.
        g.setClip(0, 0, width, MainCanvas.screenHeight);
        world.drawTopBar(false);
        // Anchor 17 is horizontal centre and top. Background image 4 is drawn behind pages and
        // image 3 behind lists.
        g.drawImage(world.menuImages[items == null ? 4 : 3], width >> 1, top, 17);

        String title = gameCanvas.menuStrings[currentMenu];
        g.setFont(world.bigFont);
        // The title is drawn twice, the first copy one pixel right and down of the second, so it
        // shows under it like a shadow.
        g.setColor(10756112);
        g.drawString(title, (width >> 1) + 1, 5, 17);
        g.setColor(16150784);
        g.drawString(title, width >> 1, 4, 17);

        // Pages get their scroll arrows from the text scroll; list menus override both flags
        // below.
        boolean more = world.scrollPos < world.maxScroll;
        boolean less = world.scrollPos > 0;
        g.setFont(world.smallFont);
        // Menu 14 has no items, yet it draws the score table rather than text lines.
        if (currentMenu == 14) {
            world.drawBorder(4, top, width - 8, bottom - top);
            g.setClip(0, 0, width, MainCanvas.screenHeight);
            int y = top + lineHeight;
            for (int i = 0; i < 5; i++) {
                // highlightIndex picks the row drawn in the other colour; back sets it to -1 so no
                // row matches.
                g.setColor(i == world.highlightIndex ? 16711680 : 12076055);
                g.drawString((i + 1) + ".", 16, y, 20);
                // Anchor 24 is top and right, so the scores line up at their right edge while the
                // ranks use 20, top and left.
                g.drawString("" + world.highScores[i], width - 16, y, 24);
                y += lineHeight + 4;
            }
        } else if (items == null) {
            world.drawBorder(world.textX, world.textY, world.textW, world.textH);
            world.drawTextLines();
        } else {
            int itemHeight = world.menuImages[0].getHeight() + 2;
            // Rows that fit in the content area, less 16 pixels of padding. With a height of 160
            // and itemHeight 20, (160 - 16) / 20 = 7 of the main menu's 9 items are shown.
            int shown = Math.min(items.length, (bottom - top - 16) / itemHeight);
            if (cursor < firstItem) {
                firstItem = cursor;
            }
            // Scrolls just far enough to show the cursor: a cursor of 8 with 7 rows shown gives
            // firstItem = 8 - 7 + 1 = 2, so rows 2 to 8 are drawn.
            if (cursor >= firstItem + shown) {
                firstItem = cursor - shown + 1;
            }
            int y = top + 8;
            for (int i = firstItem; i < firstItem + shown; i++) {
                // Button image 2 marks a disabled item, 1 the cursor and 0 the others; disabled
                // wins even under the cursor.
                Image button = world.menuImages[itemStates[currentMenu][i] != 0 ? 2 : i == cursor ? 1 : 0];
                g.drawImage(button, width >> 1, y, 17);
                g.setColor(i == cursor ? 16776960 : 12076055);
                // The sound item shows string 8 while sound is off.
                byte label = items[i] == 7 && !MainCanvas.soundOn ? 8 : items[i];
                // The shift binds after the subtraction, so the label is centred vertically in its
                // row: y + (itemHeight - lineHeight) / 2.
                g.drawString(gameCanvas.menuStrings[label], width >> 1, y + (itemHeight - lineHeight >> 1), 17);
                y += itemHeight;
            }
            less = firstItem > 0;
            more = firstItem + shown < items.length;
        }
        if (less) {
            g.drawImage(world.menuImages[6], width >> 1, top, 17);
        }
        if (more) {
            // Anchor 33 is horizontal centre and bottom, which puts the lower arrow's bottom edge
            // on bottom.
            g.drawImage(world.menuImages[5], width >> 1, bottom, 33);
        }
        // Passes 6 only for list menus, where the left soft key chooses, and 10 only when back has
        // an effect: a menu below, or the game menu, where back at the root returns to the
        // previous screen.
        world.drawHud(items == null ? -1 : 6, depth > 1 || currentMenu == 2 ? 10 : -1);
    }
}
