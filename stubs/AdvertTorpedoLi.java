/*
 * Stand-in for the advertising SDK's start advert, which is not to be had here. It shows a plain
 * "Advertisement" screen: left soft or fire skips it into the game, right soft leaves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {
    private static AdvertTorpedoLi instance;
    private MIDlet midlet;

    private AdvertTorpedoLi(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
    }

    public static AdvertTorpedoLi Instance(MIDlet midlet) {
        if (instance == null) {
            instance = new AdvertTorpedoLi(midlet);
        }
        return instance;
    }

    public boolean isStartScreen() {
        return true;
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0);
        g.drawString("Advertisement", getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
        g.drawString("Skip", 2, getHeight() - 2, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("Exit", getWidth() - 2, getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
    }

    protected void keyPressed(int key) {
        ExtendTorpedoMidlet game = (ExtendTorpedoMidlet) midlet;
        if (key == -6 || key == -5) {
            game.startOriginApp();
        } else if (key == -7) {
            game.destroyOriginApp();
            game.notifyDestroyed();
        }
    }
}
