/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. Only the
 * member this game calls is here: drawImage turns the manipulation value (8192 flip horizontal,
 * 16384 flip vertical, 90/180/270 degrees counter-clockwise, 8282 and 8462 flip horizontal plus a
 * rotation) into the matching MIDP transform and draws through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
        case 8192:
            transform = Sprite.TRANS_MIRROR;
            break;
        case 16384:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;
        case 90:
            transform = Sprite.TRANS_ROT270;
            break;
        case 180:
            transform = Sprite.TRANS_ROT180;
            break;
        case 270:
            transform = Sprite.TRANS_ROT90;
            break;
        case 8282:
            transform = Sprite.TRANS_MIRROR_ROT90;
            break;
        case 8462:
            transform = Sprite.TRANS_MIRROR_ROT270;
            break;
        default:
            transform = Sprite.TRANS_NONE;
            break;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
