import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ThePooh extends MIDlet {

	static ThePooh instance = null;
	MainCanvas canvas = null;

	public void startApp(){
		// Only the first call builds the canvas. Later calls, such as a resume after pause, change
		// nothing.
		if(null == instance) {
			instance = this;
			// The default is read before the canvas is built: a first start saves it as the setting.
			String soundDefault = getAppProperty("Default-Sound");
			if (soundDefault != null) {
				MainCanvas.soundDefault = (soundDefault.compareTo("ON") == 0);
			}
			canvas = new MainCanvas();

			canvas.version = getAppProperty("MIDlet-Version");
			String supportSound = getAppProperty("Sound-Support");
			if (supportSound != null) {
				canvas.soundSupported = (supportSound.compareTo("ON") == 0);
			}
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	public void pauseApp(){
		// Drops a key pressed before pausing.
		MainCanvas.keyPending = false;
		// Paused during the advert, before its skip builds the canvas: there is no game to pause.
		if (canvas == null) {
			return;
		}
		canvas.paused = true;
		canvas.world.sound.pause();
	}

	public void destroyApp(boolean input){}

	public static void quit(){
		if (instance != null) {
			instance.destroyApp(false);
			instance.notifyDestroyed();
			// Clearing instance lets a later startApp build a fresh canvas.
			instance = null;
		}
	}
}
