/*
 * Draws and animates one multi-part sprite character on a GameCanvas and derives its collision
 * boxes. init supplies lookup tables: animTable gives a frame, an offset and a duration for each
 * animation step, frameTable lists each frame's parts, and spriteInfo gives each part's image and
 * source rectangle. update draws the current frame when the character is within 50 pixels of the
 * camera window. Then, while the canvas phase is 3 and the game is not paused, it advances the
 * step timer; computeHitbox reads the frameId that update left.
 */
import javax.microedition.lcdui.Image;

public class Player {

    //Sprite information
    Image[] images;
    /**
     * Indexed by sprite index; entries 0 to 4 are image index, source x, source y, width and
     * height, as passed to drawRegion.
     */
    short[][] spriteInfo;
    /**
     * Indexed by frameId; from row 2 on, each row is sprite index, transform, region x and region
     * y, while computeHitbox reads a caller-chosen row as two corner points.
     */
    short[][][] frameTable;
    /**
     * Indexed by sequenceIndex and subIndex; each step holds frameId, x offset, y offset and its
     * duration in ticks.
     */
    byte[][][] animTable;
    byte[][][] moveTable;
    byte[][][] jumpTable;
    byte[][] stateTable;
    short[][][][] layerTable;
    byte[][][][] hitboxTable;
    byte[][][][] attackTable;

    short posX;
    short offsetX;
    short offsetY;
    short baseY;
    byte facing;
    byte variant;
    byte stance;
    byte phase;
    byte facingSign = 1;
    byte subState;
    byte moveSpeed;
    byte hitPoints;
    byte fallSpeed = -127;

    byte hurtTimer = 0;
    byte combo;
    int[] damageValues = {100, 100, 0};
    int[] cooldowns = {0, 0};

    byte loopCount;
    byte animSpeed = 8;
    byte hitCount;
    byte action;
    byte energy;

    byte pauseTimer;
    byte pauseTicks;

    byte spawnTimer;
    byte speedScale = 1;

    byte stage;
    byte rowIndex;
    short frameId;
    private short spriteIndex;
    byte frameCounter;
    boolean animFinished;
    byte sequenceIndex;
    byte subIndex;
    GameCanvas canvas;
    private int drawX;
    private int baseX;
    private int drawBaseY;
    private int screenX;
    private int screenY;
    private int[] hitResult;
    private int[] pose;
    private byte[] lookupKey = new byte[2];
    boolean active = true;

    public Player(GameCanvas canvas) {
        this.canvas = canvas;
    }

    final void init(Image[] images, byte rowIndex, byte stage, short[][] spriteInfo, short[][][] frameTable, byte[][][] animTable, byte[][][] moveTable, byte[][][] jumpTable, byte facing, byte variant) {
        this.images = images;
        this.spriteInfo = spriteInfo;
        this.frameTable = frameTable;
        this.animTable = animTable;
        this.moveTable = moveTable;
        this.jumpTable = jumpTable;
        this.stage = stage;
        this.rowIndex = rowIndex;
        this.facing = facing;
        this.variant = variant;
        this.frameId = 0;
        this.spriteIndex = 0; // Initialize spriteIndex
        this.frameCounter = 0;
        this.animFinished = false;
        this.sequenceIndex = 0;
        this.subIndex = 0;
        this.pauseTimer = 0;
        this.pauseTicks = 0;
        this.spawnTimer = 0;
    }

    final void update() {
        if (this.active && this.posX > GameCore.cameraX - 50 && this.posX < GameCore.cameraX + GameCore.viewWidth + 50) {
            this.frameId = (short) this.animTable[this.sequenceIndex][this.subIndex][0];
            // Rows 0 and 1 of a frame are never drawn, so a frame with two or fewer rows draws
            // nothing.
            for (int i = 2; i < this.frameTable[this.frameId].length; i++) {
                this.spriteIndex = this.frameTable[this.frameId][i][0];
                this.drawX = this.frameTable[this.frameId][i][1];
                // A negative transform is drawn as 0, but the raw value is read again below to
                // choose the mirrored transform.
                this.drawX = this.drawX < 0 ? 0 : this.drawX;
                this.baseX = this.posX;
                this.drawBaseY = this.baseY - this.offsetX - this.offsetY;
                // Region rectangle for the current transform; rotated transforms swap width and height
                short regionX = this.frameTable[this.frameId][i][2];
                short regionY = this.frameTable[this.frameId][i][3];
                short width = this.spriteInfo[this.spriteIndex][3];
                short height = this.spriteInfo[this.spriteIndex][4];
                // The rectangle is written into the canvas's regionRect, and pose aliases that
                // array, so its values hold only until the next part overwrites them.
                int[] rect = this.canvas.regionRect;
                rect[0] = regionX;
                rect[1] = regionY;
                rect[2] = width;
                rect[3] = height;
                // Transforms 4 to 7 swap width and height; 5 and 7 also move x left by the height,
                // and 6 and 7 move y up by the width. Example: region (10, 0), a part 8 wide and
                // 20 high, transform 5 gives rect (-10, 0, 20, 8).
                switch (this.drawX) {
                    case 4:
                        rect[2] = height;
                        rect[3] = width;
                        break;
                    case 5:
                        rect[0] = regionX - height;
                        rect[2] = height;
                        rect[3] = width;
                        break;
                    case 6:
                        rect[1] = regionY - width;
                        rect[2] = height;
                        rect[3] = width;
                        break;
                    case 7:
                        rect[0] = regionX - height;
                        rect[1] = regionY - width;
                        rect[2] = height;
                        rect[3] = width;
                        break;
                    default:
                        break;
                }
                this.pose = rect;
                if (this.facingSign == -1) {
                    this.screenX = this.baseX + this.animTable[this.sequenceIndex][this.subIndex][1] + this.pose[0];
                    this.screenY = this.drawBaseY + this.animTable[this.sequenceIndex][this.subIndex][2] + this.pose[1];
                    this.canvas.drawRegion(this.images[this.spriteInfo[this.spriteIndex][0]], this.spriteInfo[this.spriteIndex][1], this.spriteInfo[this.spriteIndex][2], this.spriteInfo[this.spriteIndex][3], this.spriteInfo[this.spriteIndex][4], this.drawX, this.screenX, this.screenY, 20);
                } else if (this.facingSign == 1) {
                    // The mirrored transform comes from permutations[transform][0], or from
                    // [transform][2] when the table's transform is non-negative. The region is
                    // then reflected through computePoint with variant, and animTable's x offset
                    // is subtracted instead of added.
                    this.lookupKey[0] = (byte) this.drawX;
                    this.lookupKey[1] = 0;
                    if (this.frameTable[this.frameId][i][1] >= 0) {
                        this.lookupKey[1] = 2;
                    }
                    this.drawX = this.canvas.permutations[this.lookupKey[0]][this.lookupKey[1]];
                    this.hitResult = this.canvas.computePoint(2, this.pose[0], this.pose[1], this.pose[2], this.pose[3], this.variant);
                    this.screenX = this.baseX - this.animTable[this.sequenceIndex][this.subIndex][1] + this.hitResult[0];
                    this.screenY = this.drawBaseY + this.animTable[this.sequenceIndex][this.subIndex][2] + this.hitResult[1];
                    this.canvas.drawRegion(this.images[this.spriteInfo[this.spriteIndex][0]], this.spriteInfo[this.spriteIndex][1], this.spriteInfo[this.spriteIndex][2], this.spriteInfo[this.spriteIndex][3], this.spriteInfo[this.spriteIndex][4], this.drawX, this.screenX, this.screenY, 20);
                }
            }
        }
        if (!GameCore.paused && this.canvas.phase == 3) {
            if (++this.frameCounter > this.animTable[this.sequenceIndex][this.subIndex][3]) {
                this.frameCounter = 0;
                this.subIndex = (byte) (this.subIndex + 1);
                // Past the last step, the sequence holds its final step while cooldowns[0] is at
                // most 0 and stage is below 13, and otherwise loops to step 0; action 5 with
                // loopCount 2 always holds. Example: with four steps, subIndex reaches 4 and
                // returns to 3 or 0. update never clears animFinished.
                if (this.subIndex > this.animTable[this.sequenceIndex].length - 1) {
                    if (this.cooldowns[0] <= 0 && this.stage < 13) {
                        this.subIndex = (byte) (this.animTable[this.sequenceIndex].length - 1);
                    } else {
                        this.subIndex = 0;
                    }
                    if (this.action == 5 && this.loopCount == 2) {
                        this.subIndex = (byte) (this.animTable[this.sequenceIndex].length - 1);
                    }
                    this.animFinished = true;
                }
            }
            this.frameId = (short) this.animTable[this.sequenceIndex][this.subIndex][0];
        }
    }

    /**
     * Treats the chosen frame row as two corners and turns the second corner into width and
     * height. It mirrors the origin through computePoint when flipped is 1, then shifts it by posX
     * and by baseY minus offsetX; element 4 carries baseY. Example: row (-10, -40, 10, 0), posX
     * 100, baseY 200, offsetX 0, unflipped, gives {90, 160, 20, 40, 200}.
     */
    final int[] computeHitbox(byte slot, byte flipped) {
        int[] result = new int[]{this.frameTable[this.frameId][slot][0], this.frameTable[this.frameId][slot][1], this.frameTable[this.frameId][slot][2], this.frameTable[this.frameId][slot][3], this.baseY};
        result[2] = result[2] - result[0];
        result[3] = result[3] - result[1];
        if (flipped == 1) {
            int[] p = this.canvas.computePoint(2, result[0], result[1], result[2], result[3], this.variant);
            result[0] = p[0];
            result[1] = p[1];
        }
        result[0] = result[0] + this.posX;
        result[1] = result[1] + (this.baseY - this.offsetX);
        return result;
    }

    /**
     * The second argument is stored in offsetX, which update and computeHitbox subtract from
     * baseY; offsetY is left unchanged.
     */
    final void setPosition(int x, int yOff, int feetY) {
        this.posX = (short) x;
        this.offsetX = (short) yOff;
        this.baseY = (short) feetY;
    }
}
