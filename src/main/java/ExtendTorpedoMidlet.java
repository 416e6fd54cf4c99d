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
        // Remembers the first screen other than the advert seen at start as the one to return to.
        if(displayStarted != null && displayStarted != advSlip && originCanvas == null) {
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
            // super.startApp has set its canvas current. The display takes it later on the event
            // thread, which may be this one, so the canvas is not waited for.
            originCanvas = canvas;
        } else if( Display.getDisplay( this ).getCurrent() != originCanvas ) {
            // Setting the screen that is already current would hide it, and hiding pauses the game.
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
