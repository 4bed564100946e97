import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The first screen: asks whether music is on. Left soft answers yes (volume 2), right soft no
 * (volume 0); either answer hands over to the game screen, which reads defaultVolume when it
 * first builds the title.
 */
public final class Config extends Canvas {
    static int defaultVolume;
    private final QSHMIDlet midlet;

    public Config(QSHMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(16775648);
        g.drawString("是否开启音乐？", 120, 160, 33);
        g.drawString("是", 10, 310, 36);
        g.drawString("否", 230, 310, 40);
    }

    protected final void keyPressed(int keyCode) {
        KeyInput.pressKey(keyCode);
        KeyInput.endFrame();
        if (KeyInput.isPressed(65536)) {
            defaultVolume = 2;
        } else if (KeyInput.isPressed(131072)) {
            defaultVolume = 0;
        } else {
            return;
        }
        midlet.startGame((byte) 1);
    }
}
