final class ScrollMenu {
    private String[] items;
    private short textX;
    private short clipY;
    private short topOffset;
    private short itemY;
    /**
     * The start y, which is also the largest itemY allowed, so the text never scrolls back past
     * where it began.
     */
    private short maxOffset;
    private short clipHeight;
    private short visibleCount;
    private byte mode;
    boolean scrolling;
    private byte firstIndex;
    private byte scrollSpeed;
    private byte baseSpeed;
    /**
     * Lines kept on screen at the end: the end is reached once firstIndex exceeds items.length - 1
     * - bottomPadding.
     */
    private byte bottomPadding;
    /**
     * Bit 1 is cleared once the text is past the end, and bit 2 is cleared while itemY sits at its
     * start.
     */
    byte flags;
    private final Game owner;

    ScrollMenu(Game game) {
        this.owner = game;
    }

    final void load(String str, int textX, int maxY, int startY, int wrapWidth,
                    int clipHeight, int speed, int mode, int bottomPadding) {
        this.items = owner.screen.wrapText(str, wrapWidth);
        this.textX = (short)textX;
        this.clipY = (short)maxY;

        this.itemY = (short)startY;
        this.maxOffset = (short)startY;
        this.topOffset = (short)startY;

        this.clipHeight = (short)clipHeight;
        this.scrollSpeed = (byte)speed;
        this.baseSpeed = (byte)speed;
        this.bottomPadding = (byte)bottomPadding;

        // Example: clipY 100 and startY 300 give (100 - 300) / 22 = -9, and the draw methods skip
        // negative indexes.
        this.firstIndex = (byte)((this.clipY - this.itemY) / 22);
        // Enough rows to fill clipHeight plus two more; for example, a 110-pixel band draws 7
        // rows.
        this.visibleCount = (short)(this.clipHeight / 22 + 2);
        this.mode = (byte)mode;

        if (mode == 3 && this.items.length > clipHeight / 22) {
            this.mode = 0; // force mode 0
        }

        this.updateFlags();
    }

    final void startScroll() {
        this.scrolling = true;
    }

    final void reset() {
        this.items = null;
        this.scrolling = false;
        this.mode = 0;
    }

    /**
     * Returns true while either of the two key masks is held; otherwise it restores baseSpeed and
     * returns false. Outside mode 1 it only sets the speed and leaves the movement to the next
     * draw.
     */
    final boolean handleInput() {
        this.updateFlags();

        if (KeyInput.isHeld(4100)) { // up or key 2
            if (mode == 1) {
                scrolling = true;
                scrollSpeed = (byte)(-1 * baseSpeed);
                updateScroll();
            } else {
                scrollSpeed = (byte)(-1 * baseSpeed);
                if (!scrolling) {
                    scrolling = true;
                }
            }
        } else if (KeyInput.isHeld(8448)) { // down or key 8
            if (mode == 1) {
                scrolling = true;
                scrollSpeed = baseSpeed;
                updateScroll();
            } else {
                // Outside mode 1, this mask doubles the speed instead of setting it to baseSpeed.
                scrollSpeed = (byte)(2 * baseSpeed);
                if (!scrolling) {
                    scrolling = true;
                }
            }
        } else {
            scrollSpeed = baseSpeed;
            return false;
        }
        return true;
    }

    final void drawItems(int color) {
        if (this.items == null || items.length <=0) return; 
        
        int spacing = 22;

        // Limits drawing to the text band; the last line of the method restores the full 240 by
        // 320 screen.
        owner.screen.graphics.setClip(0, this.clipY, 240, this.clipHeight);

        if (this.mode != 1) {
            this.updateScroll();
        }

        owner.screen.graphics.setColor(color);

        for (int i = 0; i < this.visibleCount; i++) {
            if (this.firstIndex + i >= 0 &&
                    this.firstIndex + i < this.items.length) {

                owner.screen.drawColoredText(
                        this.items[this.firstIndex + i], this.textX,
                        this.itemY + (this.firstIndex + i) * spacing, 16 | 4,
                        color);
            }
        }

        owner.screen.graphics.setClip(0, 0, 240, 320);
    }

    final void drawCenteredItems(int colorArg) {
        
        if (this.items == null || (this.items.length <= 0)) return;
                
        int spacing = 22;
        owner.screen.graphics.setClip(0, this.clipY, 240, this.clipHeight);

        if (this.mode != 1) {
            this.updateScroll();
        }

        owner.screen.graphics.setColor(0x000000);

        // A single line is centered at x 120, one spacing below itemY, with anchor 16 | 1, the
        // MIDP TOP | HCENTER bits.
        if (this.items.length == 1) {
            owner.screen.drawColoredText(items[0], 240 / 2,
                        itemY + spacing, 16 | 1, 0x000000);
        } else {
            for (int i = 0; i < this.visibleCount; i++) {
                if (this.firstIndex + i >= 0
                            && this.firstIndex + i < this.items.length) {

                    owner.screen.drawColoredText(
                            items[this.firstIndex + i], this.textX,
                            this.itemY + (this.firstIndex + i) * spacing,
                            16 | 4, 0x000000);
                }
            }
        }
        owner.screen.graphics.setClip(0, 0, 240, 320);
    }

    private void updateScroll() {

        if (!this.scrolling || this.owner.screen.phase != 3) {
            return;
        }

        int spacing = 22;

        // At the end while moving up (negative speed), mode 0 restarts at the top and every other
        // mode stops.
        if (this.scrollSpeed < 0 && this.firstIndex >
                this.items.length - 1 - this.bottomPadding) {

            if (this.mode == 0) {
                this.itemY = this.topOffset;
                this.firstIndex = 0;
                return;
            } else {
                this.scrolling = false;
                return;
            }
        }

        int newY = this.itemY + (int)this.scrollSpeed;
        this.itemY = (short)newY;
        this.itemY = this.itemY > this.maxOffset ? this.maxOffset : this.itemY;

        if(this.mode == 3 && this.itemY <= this.clipY) {
            this.itemY = this.clipY;
            this.scrolling = false;
        }

        this.firstIndex = (byte)((this.clipY - this.itemY) / spacing);

        }

    private void updateFlags() {
        this.flags = (byte)(1 | 2);

        if (this.firstIndex > this.items.length - 1 - this.bottomPadding &&
                (this.flags & 1) > 0) {

            this.flags ^= 1;
        }

        if (this.itemY == this.maxOffset && (this.flags & 2) > 0) {
            this.flags ^= 2;
        }
    }
}
