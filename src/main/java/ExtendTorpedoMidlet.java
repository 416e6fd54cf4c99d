import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Shows the advSlip screen before the game when advSlip.isStartScreen() is true, and keeps the
 * screen to return to in originCanvas.
 */
public class ExtendTorpedoMidlet extends ThePooh {

    AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
    Displayable originCanvas = Display.getDisplay( this ).getCurrent();
    

    public void destroyApp(boolean input) {
        super.destroyApp(input);
    }

    public void pauseApp(){
        super.pauseApp();
    }

    public void startApp() {
        Displayable displayStarted = Display.getDisplay( this ).getCurrent();

        if( originCanvas == advSlip ) {
            super.startApp();
            return;
        }
        // Remembers the first non-null screen seen at start as the one to return to.
        if(displayStarted != null && originCanvas == null) {
            originCanvas = displayStarted;
        }
        if( advSlip.isStartScreen() ) {
            Display.getDisplay(this).setCurrent( advSlip );
        } else {
            super.startApp();
        }
    }

    public void startOriginApp() {
        if( originCanvas == null ) {
            super.startApp();
            originCanvas = Display.getDisplay( this ).getCurrent();
            // Polls until the display reports a screen other than advSlip, so originCanvas never
            // points back at it.
            while( originCanvas == advSlip ) {
                originCanvas = Display.getDisplay( this ).getCurrent();
            }
        }

        // Setting the screen that is already current would hide it, and hiding pauses the game.
        if( Display.getDisplay( this ).getCurrent() != originCanvas ) {
            Display.getDisplay( this ).setCurrent( originCanvas );
        }

        // super.startApp only builds the canvas while ThePooh.instance is null.
        if( !originCanvas.isShown() ) {
            super.startApp();
        }
    }

    public void destroyOriginApp() {
        destroyApp(true);
    }
}
