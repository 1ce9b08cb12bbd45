import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Quiz extends MIDlet {
    private static Quiz midlet;
    private GameCanvas canvas;

    public void startApp() {
        // The host calls startApp again after pauseApp; the canvas and its loop are made only once.
        if (this.canvas != null) {
            return;
        }
        // onGameEnded reaches the MIDlet through this, so startApp must have run before the game
        // ends.
        Quiz.midlet = this;
        Display display = Display.getDisplay(this);
        this.canvas = new GameCanvas(display);
        display.setCurrent(this.canvas);
        new Thread(this.canvas).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Clears the flag the canvas loop runs on.
        GameCanvas.running = false;
    }

    /**
     * Called by GameCanvas once its loop has ended and the scene is disposed.
     */
    public static void onGameEnded() {
        Quiz.midlet.notifyDestroyed();
    }
}
