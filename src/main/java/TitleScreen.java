/*
 * Draws the animated title screen from sprite sheets: background corners, a sequence of pieces
 * placed from the right edge, and elements that step through frames or slide into place as
 * animFrame grows. Each piece is a row of spriteRects, read as sheet index, source x, source y,
 * width and height, and drawn through the screen's drawRegionImage. The constructor also decides
 * from the save store whether continuing is available, and it loads an exit logo. animFrame is
 * only read here, so the caller sets the pace.
 */
import javax.microedition.lcdui.Image;

public final class TitleScreen {
    
    GameScreen game;
    Image menuSheet;
    Image logoSheet;
    Image cloudSheet;
    short animFrame;
    short page;
    byte lastMenuIndex;
    byte menuIndex;
    
    /**
     * Rows of {sheet index, x, y, width, height}; render draws regions of menuSheet from them.
     */
    short[][] spriteRects = {{0, 0, 335, 240, 151}, {0, 240, 335, 240, 151}, {0, 0, 0, 216, 159}, 
        {0, 0, 158, 214, 163}, {0, 333, 205, 141, 89}, {0, 333, 294, 97, 37}, 
        {0, 217, 219, 117, 116}, {0, 437, 311, 23, 24}, {0, 455, 294, 15, 16}, 
        {0, 437, 298, 8, 8}, {0, 468, 325, 6, 6}, {0, 468, 312, 5, 4}, 
        {0, 308, 117, 159, 88}, {0, 217, 117, 90, 102}, {0, 333, 4, 103, 101}, {0, 217, 0, 102, 117}};

    short[][] buttonRects = {{0, 0, 0, 100, 25}, {0, 0, 77, 100, 24}, {0, 0, 181, 102, 26}, 
        {0, 0, 51, 102, 26}, {0, 0, 25, 102, 26}, {0, 0, 126, 102, 25}, {0, 0, 101, 102, 25}, 
        {0, 0, 151, 125, 30}};

    int introScroll;
    //index in spriteRects, transform, x offset from the right edge, y
    private short[][][] exitSequence = {{{13, 0, -90, -19}, {12, 0, -140, 83}}, 
        {{15, 0, -102, 0}, {14, 0, -103, 117}, {13, 0, -193, 119}, {12, 0, -244, 221}}};

    boolean continueAvailable;
    byte difficulty;
    Image exitLogo;

    public TitleScreen(GameScreen game) {
        this.game = game;
        menuSheet = GameScreen.loadImage("/UI/m0.thumb");
        cloudSheet = GameScreen.loadImage("/UI/m0cwa.thumb");
        logoSheet = GameScreen.loadImage("/UI/m1.thumb");
        page = 0;
        lastMenuIndex = 6;
    
        // With no saved records, the menu starts at entry 1 (new game); otherwise it starts on
        // continue, which shows the difficulty page first when the first value of record 1 is 1.
        if (game.saveStore.getRecordCount() == 0) {
            menuIndex = 1;
            this.continueAvailable = false;
        } else {
            // Reads the first value of record 1; menuIndex keeps its default of 0 in this branch.
            this.continueAvailable = ((game.loadRecord(1))[0] == 1);
        }

        // A missing or unreadable exit logo leaves exitLogo null instead of failing construction.
        try {
            exitLogo = Image.createImage("/logo/exit.png");
        } catch (Exception e) {
        }
    }
      
    final void render() {
        game.graphics.setColor(0xfbf7e5);
        game.graphics.fillRect(0, 0, 240, 320);

        game.drawRegionImage(menuSheet, spriteRects[6][1], spriteRects[6][2], 
                spriteRects[6][3], spriteRects[6][4], 3, 0, 0, 20);
        
        // The same corner piece again, anchored at the bottom-right with anchor 32 | 8, the MIDP
        // BOTTOM | RIGHT bits.
        game.drawRegionImage(menuSheet, spriteRects[6][1], spriteRects[6][2], 
                spriteRects[6][3], spriteRects[6][4], 0, 240, 320, 32 | 8);
        
        // Sequence 0 is drawn up to frame 54, and sequence 1 from frame 55 on.
        if (animFrame < 55) {
            drawSequence((byte) 0);
        } else {
            drawSequence((byte) 1);
        }
        
        if (animFrame > 59) {
            if (animFrame < 66) {
                // Frames 60 to 65 step through rows 9, 8 and 7, two frames each, then row 7 stays.
                int i = 9 - (animFrame - 60) / 2;
                game.drawRegionImage(menuSheet, spriteRects[i][1], spriteRects[i][2], 
                        spriteRects[i][3], spriteRects[i][4], 3, 35, 79, 3);
                
            } else {
                game.drawRegionImage(menuSheet, spriteRects[7][1], spriteRects[7][2], 
                        spriteRects[7][3], spriteRects[7][4], 0, 35, 79, 3);
            }
        }
        
        if (animFrame > 61) {
            if (animFrame < 68) {
                // Frames 62 to 67 show rows 11, 10 and 9, two frames each, then row 9 stays.
                int i = 11 - (animFrame - 62) / 2;
                game.drawRegionImage(menuSheet, spriteRects[i][1], spriteRects[i][2], 
                        spriteRects[i][3], spriteRects[i][4], 0, 25, 96, 3); 
            } else {
                game.drawRegionImage(menuSheet, spriteRects[9][1], spriteRects[9][2], 
                        spriteRects[9][3], spriteRects[9][4], 0, 25, 96, 3);
            }
        }
        
        if (animFrame > 68) {
            if (animFrame < 74) {
                // Frames 69 to 73 give rows 11, 11, 10, 10 and 9; row 9 stays afterwards.
                int i = 11 - (animFrame - 69) / 2;
                game.drawRegionImage(menuSheet, spriteRects[i][1], spriteRects[i][2], 
                        spriteRects[i][3], spriteRects[i][4], 0, 65, 141, 3);
            } else {
                game.drawRegionImage(menuSheet, spriteRects[9][1], spriteRects[9][2], 
                        spriteRects[9][3], spriteRects[9][4], 0, 65, 141, 3);
            }
        }
        
        if (animFrame > 73) {
            if (animFrame < 79) {
                // Frames 74 to 78 give rows 9, 9, 8, 8 and 7; row 7 stays afterwards.
                int i = 9 - (animFrame - 74) / 2;
                game.drawRegionImage(menuSheet, spriteRects[i][1], spriteRects[i][2], 
                        spriteRects[i][3], spriteRects[i][4], 0, 79, 138, 3);
                
            } else {
                game.drawRegionImage(menuSheet, spriteRects[7][1], spriteRects[7][2], 
                        spriteRects[7][3], spriteRects[7][4], 0, 79, 138, 3);
            }
        }
        
        if (animFrame > 54) {
            if (animFrame < 58) {
                // Slides in at 40 pixels per frame: x is -50, -10 and 30 on frames 55 to 57, then
                // stays at 30 while the cloud moves to (130, 160).
                game.drawRegionImage(menuSheet, spriteRects[4][1], spriteRects[4][2], 
                        spriteRects[4][3], spriteRects[4][4], 0, -50 + (animFrame - 55) * 40, 53, 20);
                
                game.drawScaledImage(cloudSheet, -50 + (animFrame - 55) * 40, 53, 0, 0);
            } else {
                game.drawRegionImage(menuSheet, spriteRects[4][1], spriteRects[4][2], 
                        spriteRects[4][3], spriteRects[4][4], 0, 30, 53, 20);
                
                 game.drawScaledImage(cloudSheet, 130, 160, 0, 0);
            }
        }
            
        if (animFrame > 56) {
            if (animFrame < 60) {
                // x is 210, 152 and 94 on frames 57 to 59, then settles at 95.
                game.drawRegionImage(menuSheet, spriteRects[5][1], spriteRects[5][2], 
                        spriteRects[5][3], spriteRects[5][4], 0, 210 - (animFrame - 57) * 58 , 124, 20);
            } else {
                game.drawRegionImage(menuSheet, spriteRects[5][1], spriteRects[5][2], 
                        spriteRects[5][3], spriteRects[5][4], 0, 95, 124, 20);
            }
        }
    }
    /**
     * Draws each row of the chosen exitSequence group, measuring x from the right edge at 240.
     */
    private void drawSequence(byte indx) {
        for (int i = 0; i < exitSequence[indx].length; i++) {
                game.drawRegionImage(menuSheet, spriteRects[exitSequence[indx][i][0]][1], spriteRects[exitSequence[indx][i][0]][2],
                        spriteRects[exitSequence[indx][i][0]][3], spriteRects[exitSequence[indx][i][0]][4], 
                        exitSequence[indx][i][1], 240 + exitSequence[indx][i][2], exitSequence[indx][i][3], 20);

            }
        
    }

    /**
     * Asks the platform to open url; any failure is ignored.
     */
    public final void openUrl(String url) {
        try {
            game.midlet.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
