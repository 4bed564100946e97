/*
 * Floating label tied to a Fighter: either a text string or a number of up to four digits drawn
 * from image regions. An init method sets the content, lifetime and drift, then render is called
 * once per frame. It draws while life is positive and, unless the game is paused, counts life down
 * and moves the popup. Static accessors let other code read life and y and shift y.
 */
import javax.microedition.lcdui.Image;

final class ScorePopup {
    private byte kind;
    private byte mode;

    private byte life;

    private String text;

    private Image[] images;
    private short x;
    private short y;
    private byte dx;
    private byte dy;
    private boolean critical;
    private byte[] digits;
    private byte digitCount; 
    private byte frame;

    private final Fighter host;
    
    public ScorePopup(Fighter owner) {
        this.host = owner;
        digits = new byte[4];
    }

    /**
     * Text popups drift up 1 pixel per frame for life frames. life is narrowed to byte, so values
     * above 127 wrap to negative and the popup never draws; mode 1 also makes it follow the host's
     * movement.
     */
    final void initText(String text, int life, int unused1, int unused2,
                     int startX, int startY, byte mode) { 
        this.text = text;

        images = null;
        this.kind = 0;
        this.mode = mode;
        this.setMotion((byte)life, (byte)0, (byte)-1, startX, startY);
    }

    final void initDigits(int score, int unused0, int unused1, int unused2,
                       int startX, int startY, boolean critical) {
        this.text = null;
        this.images = host.game.battle.effectIcons;
        this.critical = critical;
        this.frame = 0;

        // Only the last four digits show: 12345 displays as 2345.
        int value = score % 10000;

        this.digits[3] = (byte)(value / 1000);
        this.digits[2] = (byte)((value % 1000) / 100);
        this.digits[1] = (byte)((value % 100) / 10);
        this.digits[0] = (byte)(value % 10);

        // digitCount is one past the highest nonzero digit, so leading zeros are dropped, e.g. 305
        // gives 3. A score whose last four digits are all zero shows a single 0.
        this.digitCount = 1;
        for (int i = 0; i < this.digits.length; i++) {
            if (this.digits[i] > 0) {
                this.digitCount = (byte)(i + 1);
            }
        }

        this.kind = 1;
        this.mode = 0;

        // Numbers last 6 frames and rise 3 pixels per frame.
        this.setMotion((byte)6, (byte)0, (byte)-3, startX, startY);
    }

    private void setMotion(byte life, byte dx, byte dy,
                           int x, int y) { 
        this.x = (short)x;
        this.y = (short)y;
        this.dx = dx;
        this.dy = dy;
        this.life = life;
    }

    final void render() {
        if (this.life <= 0) {
            return;
        }

        int baseX;
        int baseY;

        switch (this.kind) {
            case 0: // Text
                baseX = this.x;
                baseY = this.y;

                this.host.game.drawOutlinedText(this.text, baseX, baseY, 65,
                                                16775648, 13657856);
                break;

            case 1: // Number with image
                int sign = 0;

                // With the 6-frame life of a number, the marker shows on the first three renders,
                // at life 6, 5 and 4.
                if (life > 3 && critical) {
                    // Flashing marker, alternating between the last two images.
                    sign = images.length - 2 + (life % 2);
                    this.host.game.drawScaledImage(this.images[sign],
                            this.x, this.y, 33, 0);
                }
                short[][] outlineTable =
                    this.host.game.battle.shapeTable;

                for (int i = 0; i < this.digitCount; i++) {
                    int indexRight = this.digitCount - 1 - i;
                    // The first render uses table rows 0 to 9 and later renders use rows 10 to 19,
                    // because frame becomes 1 after the first draw.
                    int digit = (int)this.digits[indexRight]
                                     + this.frame * 10;

                    // Digits are laid out from the highest; with three digits and frame 1, the x
                    // offsets are -16, -5 and 5 after integer division.
                    this.host.game.drawRegionImage(
                        this.images[outlineTable[digit][0]],
                        outlineTable[digit][1],
                        outlineTable[digit][2],
                        outlineTable[digit][3],
                        outlineTable[digit][4],
                        0, (this.x + ((i << 1) -
                                        this.digitCount) *
                                       ((this.frame == 0 ? 12 : 14) - 3) / 2),
                            this.y-10, 36);
                }
        }

        if (!Game.paused) {
            this.life--;
            this.frame = 1;

            this.x += this.dx;
            this.y += this.dy;

            // Mode 1 adds the host's movement times its speed, so the popup travels with it.
            if (this.mode == 1) {
                this.x += this.host.moveX * this.host.speedX;
                this.y += this.host.moveZ * this.host.speedZ;
            }

        }
    }

    static byte getLife(ScorePopup p) {
        return p.life;
    }
    
    static short getY(ScorePopup p) {
        return p.y;
    }

    /**
     * Returns the new y, narrowed to short.
     */
    static short addToY(ScorePopup p, int dy) {
        return p.y += dy;
    }
}
