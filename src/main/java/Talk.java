/*
 * MIDlet entry point that builds the canvas and keeps itself, its Display and the canvas in static
 * fields so other classes, such as HttpClient, can reach them. startApp shows the canvas, and quit
 * clears the screen and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Talk extends MIDlet{
    public static Talk instance;
    public static TalkCanvas mainScreen; // The display for this MIDlet
    public static Display display;

    // Constructor
    public Talk() {
        new HttpClient();

        // UI
        instance = this;
        display = Display.getDisplay(this);
        // Must be set before any HttpClient call, since those add to mainScreen.traffic.
        mainScreen= new TalkCanvas();
    }

    public void startApp() {
        display.setCurrent(mainScreen);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
    }

    public final void quit() {
        destroyApp(false);
        notifyDestroyed();
    }
}
