import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet holds only the game state; the display is created once here, not per start.
 */
public class Jangbi extends MIDlet {
    private GameState gameState;
    private Display display;
    
    public Jangbi() {
        gameState = new GameState(this);
        display = Display.getDisplay(this);
        display.setCurrent(gameState);
    }
    
    /**
     * startApp may run again after pauseApp, so show, which queues the first frame, repeats on
     * every resume.
     */
    public void startApp() {
        gameState.show();
    }
    
    public void pauseApp() {
    }
    
    public void destroyApp(boolean unconditional) {
    }
}
