/**
 * Shows wrapped text in a horizontal band of a 320 by 240 screen and scrolls it at 22 pixels per
 * line. scrollY is the text's top edge, and topIndex, the first line that may be visible, is
 * derived from it. Scrolling advances inside draw or drawShadow, or in mode 1 once per handleInput
 * call while a scroll key is held. After clear, draw and drawShadow do nothing.
 */
final class TextList {

    private String[] lines;
    private short textX;
    private short clipY;
    private short scrollBase;
    private short scrollY;
    private short scrollMax;
    private short viewHeight;
    private short visibleRows;
    private byte scrollMode;
    boolean scrolling;
    private byte topIndex;
    private byte scrollSpeed;
    private byte baseSpeed;
    private byte bottomPad;
    byte scrollFlags;
    private final GameCore owner;

    TextList(GameCore core) {
        this.owner = core;
    }

    /**
     * cordH is the wrap width; cordZ is the starting top edge, which is also the reset point and
     * the largest scrollY allowed. Example: clipY 40 and scrollY 240 give topIndex (40 - 240) / 22
     * = -9, and viewHeight 150 gives 150 / 22 + 2 = 8 rows. Mode 3 falls back to mode 0 when there
     * are more lines than whole rows fit in the band.
     */
    final void setup(String whitespace, int cordX, int cordY, int cordZ, int cordH, int whitekeyword, int iSpeed, int iMode, int iAutoscrollPushByPx) {
        this.lines = this.owner.canvas.wrapText(whitespace, cordH);
        this.textX = (short) cordX;
        this.clipY = (short) cordY;
        this.viewHeight = (short) whitekeyword;
        this.scrollMax = this.scrollBase = this.scrollY = (short) cordZ;
        this.baseSpeed = this.scrollSpeed = (byte) iSpeed;
        this.bottomPad = (byte) iAutoscrollPushByPx;
        this.topIndex = (byte) ((this.clipY - this.scrollY) / 22);
        this.visibleRows = (short) (this.viewHeight / 22 + 2);
        this.scrollMode = (byte) iMode;
        if (iMode == 3 && this.lines.length > whitekeyword / 22) {
            this.scrollMode = 0;
        }
        this.clampScroll();
    }

    final void startScroll() {
        this.scrolling = true;
    }

    final void clear() {
        this.lines = null;
        this.scrolling = false;
        this.scrollMode = 0;
    }

    /**
     * Needs lines from setup, because clampScroll reads their length. Mask 4100 lowers scrollY and
     * mask 8448 raises it. In mode 1 each call moves one step at baseSpeed; other modes only set
     * the rate, doubled for 8448, and leave draw to apply it. Returns true when a key was handled;
     * otherwise the rate falls back to baseSpeed.
     */
    final boolean handleInput() {
        this.clampScroll();
        if (KeyState.isHeld(4100)) {
            if (this.scrollMode == 1) {
                this.scrolling = true;
                this.scrollSpeed = (byte) (-1 * this.baseSpeed);
                this.scroll();
            } else {
                this.scrollSpeed = (byte) (-1 * this.baseSpeed);
                if (!this.scrolling) {
                    this.scrolling = true;
                }
            }
            return true;
        }
        if (KeyState.isHeld(8448)) {
            if (this.scrollMode == 1) {
                this.scrolling = true;
                this.scrollSpeed = this.baseSpeed;
                this.scroll();
            } else {
                this.scrollSpeed = (byte) (2 * this.baseSpeed);
                if (!this.scrolling) {
                    this.scrolling = true;
                }
            }
            return true;
        }
        this.scrollSpeed = this.baseSpeed;
        return false;
    }

    /**
     * In any mode but 1, each call advances the scroll, so calling both draw and drawShadow in a
     * frame moves the text twice. Line n sits at scrollY + n * 22, and indices outside the lines,
     * such as negative ones while the text starts below the band, are skipped.
     */
    final void draw(int color) {
        if (this.lines == null || this.lines.length <= 0) {
            return;
        }
        this.owner.canvas.graphics.setClip(0, this.clipY, 320, this.viewHeight);
        if (this.scrollMode != 1) {
            this.scroll();
        }
        this.owner.canvas.graphics.setColor(color);
        for (int i = 0; i < this.visibleRows; i++) {
            if (this.topIndex + i >= 0 && this.topIndex + i < this.lines.length) {
                this.owner.canvas.drawShadowTextColor(this.lines[this.topIndex + i], this.textX, this.scrollY + (this.topIndex + i) * 22, 20, color);
            }
        }
        this.owner.canvas.graphics.setClip(0, 0, 320, 240);
    }

    final void drawShadow(int dark) {
        if (this.lines == null || this.lines.length <= 0) {
            return;
        }
        this.owner.canvas.graphics.setClip(0, this.clipY, 320, this.viewHeight);
        if (this.scrollMode != 1) {
            this.scroll();
        }
        this.owner.canvas.graphics.setColor(0);
        // A single line is drawn at x 160, one line below scrollY, instead of at textX.
        if (this.lines.length == 1) {
            this.owner.canvas.drawShadowTextColor(this.lines[0], 160, this.scrollY + 22, 17, 0);
        } else {
            for (int i = 0; i < this.visibleRows; i++) {
                if (this.topIndex + i >= 0 && this.topIndex + i < this.lines.length) {
                    this.owner.canvas.drawShadowTextColor(this.lines[this.topIndex + i], this.textX, this.scrollY + (this.topIndex + i) * 22, 20, 0);
                }
            }
        }
        this.owner.canvas.graphics.setClip(0, 0, 320, 240);
    }

    private void scroll() {
        if (this.scrolling && this.owner.canvas.phase == 3) {
            // When moving up past the line at length minus 1 minus bottomPad, mode 0 restarts from
            // scrollBase and every other mode stops.
            if (this.scrollSpeed < 0 && this.topIndex > this.lines.length - 1 - this.bottomPad) {
                if (this.scrollMode == 0) {
                    this.topIndex = 0;
                    this.scrollY = this.scrollBase;
                } else {
                    this.scrolling = false;
                }
            } else {
                this.scrollY = (short) (this.scrollY + this.scrollSpeed);
                this.scrollY = this.scrollY > this.scrollMax ? this.scrollMax : this.scrollY;
                // Mode 3 stops once the text's top edge reaches the band's top.
                if (this.scrollMode == 3 && this.scrollY <= this.clipY) {
                    this.scrollY = this.clipY;
                    this.scrolling = false;
                }
                this.topIndex = (byte) ((this.clipY - this.scrollY) / 22);
            }
        }
    }

    /**
     * Afterwards, the 1 bit of scrollFlags stays set only while topIndex is at most lines.length -
     * 1 - bottomPad, and the 2 bit stays set unless scrollY equals scrollMax.
     */
    private void clampScroll() {
        this.scrollFlags = 3;
        if (this.topIndex > this.lines.length - 1 - this.bottomPad
                && (this.scrollFlags & 1) > 0) {
            this.scrollFlags = (byte) (this.scrollFlags ^ 1);
        }
        if (this.scrollY == this.scrollMax && (this.scrollFlags & 2) > 0) {
            this.scrollFlags = (byte) (this.scrollFlags ^ 2);
        }
    }
}
