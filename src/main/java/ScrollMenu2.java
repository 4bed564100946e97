/**
 * Keeps a list of item strings shown through a window of visibleCount rows starting at
 * scrollOffset, with a cursor row inside that window and up to two marked item indexes. setItems
 * or setItemsFromCodes must run first, because configure fills items and selected and resets
 * scroll, cursor and marks. After that, handleKeys moves the window or the cursor, getCursor gives
 * the item index, and selectItem marks it. The paint methods draw the visible rows, plus arrows
 * when more items lie above or below.
 */
final class ScrollMenu2 {
    byte scrollOffset;
    byte cursorRow;
    byte visibleCount;
    byte rowHeight;

    private byte navMode;
    private String[] items;
    private int layout;
    private byte[] selected;
    byte selectState;
    private final Game owner;

    ScrollMenu2(Game game) {
        this.owner = game;
        // The text drawers receive layout as given; a value of 17 also shifts the box, and a value
        // of 20 shifts the status arrows.
        this.layout = 20;
    }

    final void setItemsFromCodes(byte[] codes, int visible, int rowHeight, int navMode, int layout) {
        this.items = new String[codes.length];
        for (int i = 0; i < this.items.length; i++) {
            // A code of -128 shows a fixed placeholder instead of a name lookup.
            if (codes[i] == -128) {
                this.items[i] = "？？？？？";
            } else {
                this.items[i] = this.owner.getItemName(codes[i]);
            }
        }
        configure(visible, rowHeight, navMode, layout);
    }

    final void setItems(String[] items, int visible, int rowHeight, int navMode, int layout) {
        this.items = items;
        configure(visible, 24, navMode, layout);
    }

    private void configure(int visible, int rowHeight, int navMode, int layout) {
        // This is clamped to the item count, so with 3 items and visible 5 the window shows 3
        // rows. scrollOffset then ranges from 0 to items.length - visibleCount.
        this.visibleCount = (byte) (visible > this.items.length ? this.items.length : visible);
        this.rowHeight = (byte) rowHeight;
        this.navMode = (byte) navMode;
        this.scrollOffset = 0;
        this.cursorRow = 0;
        this.layout = layout;
        this.selectState = -1;
        // There are two mark slots, and -1 means empty.
        this.selected = new byte[]{-1, -1};
    }

    final void paint(int x, int y, boolean drawBox, int highlight) {
        if (drawBox) {
            drawBar(x, y - 1, -1);
        }
        for (int i = 0; i < this.visibleCount; i++) {
            // Null entries leave a blank row but keep its spacing.
            if (this.items[this.scrollOffset + i] != null) {
                this.owner.screen.drawShadowText(this.items[this.scrollOffset + i], x, y + (this.rowHeight * i), this.layout);
            }
        }
        for (int i2 = 0; i2 < this.selected.length; i2++) {
            // A mark is outlined only when its item is inside the window; mark 5 with scrollOffset
            // 3 and 4 visible rows is drawn on row 2.
            if (this.selected[i2] != -1 && this.selected[i2] - this.scrollOffset >= 0 && this.selected[i2] - this.scrollOffset < this.visibleCount) {
                this.owner.screen.graphics.setColor(255, 0, 0);
                this.owner.screen.graphics.drawRect(x - 50, y + ((this.selected[i2] - this.scrollOffset) * this.rowHeight), 100, this.rowHeight);
            }
        }
        if (this.scrollOffset != 0) {
            // frameCounter % 2 shifts the arrow by one pixel on alternate frames.
            this.owner.screen.drawUiButton(9, x, y - 3 - (GameScreen.frameCounter % 2), 33, 6);
        }
        // The lower arrow shows until the window reaches the last possible offset.
        if (this.scrollOffset != this.items.length - this.visibleCount) {
            this.owner.screen.drawUiButton(9, x, y + (this.visibleCount * this.rowHeight) + 3 + (GameScreen.frameCounter % 2), 17, 5);
        }
    }

    final void paintCompact(int x, int y, boolean boxed, int extra, int color) {
        drawBar(73, 44, -1);
        for (int i = 0; i < this.visibleCount; i++) {
            if (this.items[this.scrollOffset + i] != null) {
                this.owner.screen.drawColoredText(this.items[this.scrollOffset + i], 73, 45 + (this.rowHeight * i), this.layout, color);
            }
        }
        if (this.scrollOffset != 0) {
            this.owner.screen.drawUiButton(9, 73, 42 - (GameScreen.frameCounter % 2), 33, 6);
        }
        if (this.scrollOffset != this.items.length - this.visibleCount) {
            this.owner.screen.drawUiButton(9, 73, 45 + (this.visibleCount * this.rowHeight) + 3 + (GameScreen.frameCounter % 2), 17, 5);
        }
    }

    final void paintWithStatus(int x, int y, byte[][] statusList) {
        int color = 0;
        for (int i = 0; i < this.visibleCount; i++) {
            // statusList rows run parallel to items. Byte [4] of 1 picks a colour by byte [2],
            // byte [4] of 0 picks a third colour, and any other value keeps the previous row's
            // colour (0 before the first row).
            if (statusList[this.scrollOffset + i][4] == 1) {
                if (statusList[this.scrollOffset + i][2] == 0) {
                    color = 0;
                } else {
                    color = 170050;
                }
            } else if (statusList[this.scrollOffset + i][4] == 0) {
                color = 11776947;
            }
            if (this.items[this.scrollOffset + i] != null) {
                this.owner.screen.drawColoredText(this.items[this.scrollOffset + i], 40, 150 + (this.rowHeight * i), this.layout, color);
            }
        }
        int ux = x;
        // With layout 20 the arrows move 50 pixels right.
        if (this.layout == 20) {
            ux += 50;
        }
        if (this.scrollOffset != 0) {
            this.owner.screen.drawUiButton(9, ux, 150 - 3 - (GameScreen.frameCounter % 2), 33, 6);
        }
        if (this.scrollOffset != this.items.length - this.visibleCount) {
            this.owner.screen.drawUiButton(9, ux, 150 + (this.visibleCount * this.rowHeight) + 3 + (GameScreen.frameCounter % 2), 17, 5);
        }
    }

    private void drawBar(int x, int y, int color) {
        int layoutOffset = 0;
        // With layout 17 the 100-wide box starts 50 pixels left of x, so x marks its middle.
        if (this.layout == 17) {
            layoutOffset = -50;
        }
        Game.drawMenuBox(this.owner, x + layoutOffset, y, 100, this.visibleCount * this.rowHeight, this.visibleCount, 1, this.rowHeight, 100, color);
    }

    final int getCursor() {
        // Gives the index into items of the highlighted row.
        return this.scrollOffset + this.cursorRow;
    }

    final boolean handleKeys() {
        // A navMode above 1 moves the cursor first and scrolls only when the cursor passes the
        // last visible row; modes 0 and 1 scroll the window directly. Past the end, modes 0 and 2
        // stop at the last offset, while modes 1 and 3 wrap to the top. With 5 items, 3 visible,
        // navMode 3, row 2 and offset 2, one more press gives row 0 and offset 0.
        if (KeyInput.isPressed(8448)) {
            if (this.navMode > 1) {
                this.cursorRow = (byte) (this.cursorRow + 1);
                if (this.cursorRow > this.visibleCount - 1) {
                    this.cursorRow = (byte) (this.visibleCount - 1);
                    this.scrollOffset = (byte) (this.scrollOffset + 1);
                }
            } else {
                this.scrollOffset = (byte) (this.scrollOffset + 1);
            }
            if (this.scrollOffset > this.items.length - this.visibleCount) {
                if (this.navMode == 0 || this.navMode == 2) {
                    this.scrollOffset = (byte) (this.items.length - this.visibleCount);
                } else if (this.navMode == 1 || this.navMode == 3) {
                    this.scrollOffset = 0;
                    this.cursorRow = 0;
                }
            }
            // A return of true means a navigation key was handled, even when clamping left the
            // position unchanged.
            return true;
        }
        // This mirrors the branch above. At the top, modes 0 and 2 stop at offset 0, while modes 1
        // and 3 wrap to the last offset with the cursor on the bottom row.
        if (KeyInput.isPressed(4100)) {
            if (this.navMode > 1) {
                this.cursorRow = (byte) (this.cursorRow - 1);
                if (this.cursorRow < 0) {
                    this.cursorRow = 0;
                    this.scrollOffset = (byte) (this.scrollOffset - 1);
                }
            } else {
                this.scrollOffset = (byte) (this.scrollOffset - 1);
            }
            if (this.scrollOffset < 0) {
                if (this.navMode == 0 || this.navMode == 2) {
                    this.scrollOffset = 0;
                } else if (this.navMode == 1 || this.navMode == 3) {
                    this.scrollOffset = (byte) (this.items.length - this.visibleCount);
                    this.cursorRow = (byte) (this.visibleCount - 1);
                }
            }
            return true;
        }
        return false;
    }

    final void selectItem() {
        // Fills the first empty slot: selectState stays 0 after the first mark and becomes 1 once
        // the second slot fills. With both slots full, the oldest mark drops out and selectState
        // becomes 3, so marks {2, 4} plus cursor 6 give {4, 6}.
        this.selectState = 0;
        for (int i = 0; i < this.selected.length; i++) {
            if (this.selected[i] == -1) {
                if (i == this.selected.length - 1) {
                    this.selectState = 1;
                }
                this.selected[i] = (byte) getCursor();
                return;
            }
        }
        this.selectState = 3;
        this.selected[0] = this.selected[1];
        this.selected[1] = (byte) getCursor();
    }

    final void clearSelection() {
        // Returns to the state configure leaves: no marks and selectState -1.
        this.selected = new byte[]{-1, -1};
        this.selectState = -1;
    }
}
