/*
 * Loads four logo images, /UI/logo0.thumb to /UI/logo3.thumb, through GameScreen.loadImage into an
 * array.
 */
import javax.microedition.lcdui.Image;

public final class LogoSet {
    GameScreen game;
    Image[] logos;
    byte logoIndex;
          
    public LogoSet(GameScreen game) {
        this.game = game;     
        logos = new Image[4];
        for (int i = 0; i < logos.length; i++){
            logos[i] = GameScreen.loadImage("/UI/logo" + i + ".thumb");
        }
    }  
}
