/*
 * Application entry point: construction shows a Config screen, and startGame(1) later drops that
 * screen and shows a new GameScreen in its place. The start and pause callbacks do nothing, and
 * destroyApp only notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class QSHMIDlet extends MIDlet {
    private GameScreen gameScreen;
    private Config configScreen;

    public QSHMIDlet() {
        startGame((byte)0);
    }

   /**
    * Shows the configuration screen (0) or replaces it with the game screen (1).
    */
    public void startGame(byte state) {
        switch (state) {
        case 0:
            configScreen = new Config(this);
            Display.getDisplay(this).setCurrent(configScreen);
            return;
        case 1:
                configScreen = null;
                gameScreen = new GameScreen(this);
                Display.getDisplay(this).setCurrent(gameScreen);
                return;
        default:
            break;
        }
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    protected void pauseApp(){
    }

    protected void startApp(){
    }
}
