/*
 * Holds one animated sprite's data and plays it back. update draws the current frame from its part
 * list, then advances a tick timer along the selected path group. getPartBox turns a frame box
 * into world coordinates. Drawing is skipped when the actor is inactive or baseX lies more than 50
 * pixels outside the camera's horizontal view, but timing still advances whenever the game is in
 * phase 3 and not paused. setupSprites must run first, because every method indexes the arrays it
 * stores; scratch values pass through the owning screen's tempInts array, computeOffsets and
 * rotationTable.
 */
import javax.microedition.lcdui.Image;

public class Actor {
    Image[] images;
    /**
     * Per sprite part: image index, source x, source y, width and height, in that order, as update
     * reads them.
     */
    short[][] spriteParts;
    /**
     * update skips entries 0 and 1 of frames[f], which getPartBox reads as {left, top, right,
     * bottom} boxes; each entry from 2 on is a part {part index, transform, x offset, y offset}.
     */
    short[][][] frames;
    /**
     * path[group][step] holds {frame index, x offset, y offset, ticks}; when direction is 1 the x
     * offset is subtracted instead of added.
     */
    byte[][][] path;
    byte[][][] tracks;
    byte[][][] anchors;
    byte[][] stateRecord;
    short[][][][] sequences;
    byte[][][][] attackRecords;
    byte[][][][] defendRecords;
    short baseX;
    /**
     * Height above baseY, taken from setPosition's y argument; it is subtracted from baseY both
     * when drawing and in getPartBox.
     */
    short offsetY;
    short offsetX;
    short baseY;
    byte width;
    byte height;
    byte speedX;
    byte phase;
    /**
     * Only -1 and 1 draw anything; the value also mirrors the x offsets used in fireEvents.
     */
    byte direction = 1;
    byte animIndex;
    byte stepIndex;
    byte repeat;
    byte stopCode = -127; // or 0x81.
    byte pauseFlag = 0;
    byte hold;
    int[] velocity = {100, 100, 0};
    /**
     * timers[0] <= 0 makes a path of a unit type below 13 hold its last step instead of looping.
     */
    int[] timers = {0, 0};
    byte mode;
    byte frameTicks = 8;
    byte lastStep;
    byte stateCode;
    byte subState;
    byte hitCount;
    byte hurtTimer;
    byte deathTimer;
    byte status = 1;
    byte unitType;
    byte variant;
    short currentFrame;
    private short currentPart;
    /**
     * Ticks spent on the current path step; it is reset to 0 when the step advances, and that is
     * the tick on which fireEvents acts.
     */
    byte frameTimer;
    /**
     * Set when a path group runs past its last step, whether it then holds or loops; only
     * setupSprites clears it here.
     */
    boolean finished;
    byte pathGroup;
    byte pathStep;
    byte attackPower;
    /**
     * Depth reach of this actor's attacks: attack lands only on targets whose depth is at most
     * this far from the attacker's.
     */
    byte hitDepth = 10;
    
    GameScreen game;
    
    private int transform;
   
    private int startX; 
    private int startY;
    private int drawX; 
    private int drawY;
    private int[] transformed;
    /**
     * Aliases game.tempInts once each part's values are written there, so any later write to that
     * array changes it too.
     */
    private int[] transformBuffer;
    
    /**
     * Reused for every part: the clamped transform and a column index pick a rotationTable entry.
     * The column is 2 for a non-negative raw transform and 0 for a negative one.
     */
    private byte[] lookupKey = new byte[2];

    boolean active = true;
    
    public Actor(GameScreen game) { 
        this.game = game;
    }

    /**
     * Stores the arrays by reference and restarts playback at frame 0, group 0, step 0, clearing
     * the hit, hurt and death counters; position, direction and state fields keep their values.
     */
    final void setupSprites(Image[] images, byte variant, 
            byte unitType, short[][] spriteParts, short[][][] frames,
            byte[][][] path, byte[][][] tracks, byte[][][] anchors, 
            byte width, byte height) {

        this.images = images;
        this.spriteParts = spriteParts;
        this.frames = frames;
        this.path = path;
        this.tracks = tracks;
        this.anchors = anchors;
        this.unitType = unitType;
        this.variant = variant;
        this.width = width;
        this.height = height;

        currentFrame = 0;
        currentPart = 0;
        frameTimer = 0;
        finished = false;
        pathGroup = 0;
        pathStep = 0;
        hitCount = 0;
        hurtTimer = 0;
        deathTimer = 0;
    }

    final void update() {
        // The cull is horizontal only: with cameraX 0 and viewWidth 240, baseX must lie strictly
        // between -50 and 290.
        if (active  && (baseX > Game.cameraX - 50) &&
                (baseX < Game.cameraX + Game.viewWidth + 50)) {

            currentFrame = (short)path[pathGroup][pathStep][0];

            // Entries 0 and 1 are boxes for getPartBox, so parts start at index 2.
            for (int i = 2; i < frames[currentFrame].length; i++) {
                currentPart = frames[currentFrame][i][0];
                transform = frames[currentFrame][i][1];
                // A negative transform is drawn untransformed, but its sign still picks the
                // rotationTable column below.
                transform = transform < 0 ? 0 : transform;

                startX = baseX;
                // The drawing origin is raised above baseY by offsetY and offsetX together.
                startY = baseY - offsetY - offsetX;

                // tempInts receives the part's x offset, y offset, width and height for the cases
                // below.
                this.game.tempInts[0] = frames[currentFrame][i][2];
                this.game.tempInts[1] = frames[currentFrame][i][3];
                this.game.tempInts[2] = spriteParts[currentPart][3];
                this.game.tempInts[3] = spriteParts[currentPart][4];

                // Transforms 4 to 7 swap width and height and shift the origin.
                switch (this.transform) {
                    case 4:
                        this.game.tempInts[2] =
                            spriteParts[currentPart][4];
                        this.game.tempInts[3] =
                            spriteParts[currentPart][3];
                        break;
                    case 5:
                        // Example for 5: a 10 by 30 part at offset (4, 0) becomes 30 wide and 10
                        // high, and moves to x -26.
                        this.game.tempInts[0] -=
                            spriteParts[currentPart][4];
                        this.game.tempInts[2] =
                            spriteParts[currentPart][4];
                        this.game.tempInts[3] =
                            spriteParts[currentPart][3];
                        break;
                    case 6:
                        this.game.tempInts[1] -=
                            spriteParts[currentPart][3];
                        this.game.tempInts[2] =
                            spriteParts[currentPart][4];
                        this.game.tempInts[3] =
                            spriteParts[currentPart][3];
                        break;
                    case 7:
                        this.game.tempInts[0] -=
                            spriteParts[currentPart][4];
                        this.game.tempInts[1] -=
                            spriteParts[currentPart][3];
                        this.game.tempInts[2] =
                            spriteParts[currentPart][4];
                        this.game.tempInts[3] =
                            spriteParts[currentPart][3];
                        break;
                    default:
                        break;
                }

                transformBuffer = this.game.tempInts;

                // Facing -1 adds the path and part offsets as authored.
                if (this.direction == -1) {
                    this.drawX = this.startX +
                        this.path[this.pathGroup][this.pathStep][1] +
                        this.transformBuffer[0];
                    this.drawY = this.startY +
                        this.path[this.pathGroup][this.pathStep][2] +
                        this.transformBuffer[1];

                    this.game.drawRegionImage(
                        this.images[
                        this.spriteParts[this.currentPart][0]],
                        this.spriteParts[this.currentPart][1],
                        this.spriteParts[this.currentPart][2],
                        this.spriteParts[this.currentPart][3],
                        this.spriteParts[this.currentPart][4],
                        this.transform, this.drawX,
                        this.drawY, 20);

                } else if (this.direction == 1) {
                    // Facing 1 mirrors the part: the transform is remapped, the part box goes
                    // through computeOffsets with this actor's height, and the path x offset is
                    // subtracted.
                    this.lookupKey[0] = (byte)this.transform;
                    this.lookupKey[1] = 0;

                    if (this.frames[this.currentFrame][i][1] >= 0) {
                        this.lookupKey[1] = 2;
                    }
                    
                    this.transform = this.game.
                        rotationTable[this.lookupKey[0]][this.lookupKey[1]];

                    transformed = this.game.computeOffsets(2,
                            this.transformBuffer[0],
                            this.transformBuffer[1],
                            this.transformBuffer[2],
                            this.transformBuffer[3],
                            this.height);

                    drawX = startX -
                        this.path[this.pathGroup][this.pathStep][1] +
                        this.transformed[0];
                    drawY = this.startY +
                        this.path[this.pathGroup][this.pathStep][2] +
                        this.transformed[1];

                    this.game.drawRegionImage(
                        this.images[this.spriteParts[currentPart][0]],
                            this.spriteParts[currentPart][1],
                            this.spriteParts[currentPart][2],
                            this.spriteParts[currentPart][3],
                            this.spriteParts[currentPart][4],
                            this.transform, this.drawX,
                            this.drawY, 20);
                }
            }
        }
        // Timing stops while paused or outside phase 3, so the same frame is redrawn on each call.
        if (Game.paused || this.game.phase != 3) {
            return;
        }

        frameTimer++;

        // A step lasts its tick value plus one updates: with 3 ticks, frameTimer reaches 4 on the
        // fourth update after the step began, then resets.
        if (frameTimer > path[pathGroup][pathStep][3]) {
            frameTimer = 0;
            pathStep++;

            if (pathStep > path[pathGroup].length - 1) {

                // Running out of steps holds the last step when timers[0] is not positive and
                // unitType is under 13, and loops to step 0 otherwise; state 5 in mode 2 holds in
                // either case.
                if (this.timers[0] <= 0 && this.unitType < 13) {
                    pathStep = (byte)(path[pathGroup].length - 1);
                } else {
                    pathStep = 0;
                }
                if (this.stateCode == 5 && this.mode == 2) {
                    pathStep = (byte)(path[pathGroup].length - 1);
                }
                finished = true;
            }
        }
        // Refreshed after any step change, so getPartBox reads the frame of the new step.
        this.currentFrame = (short)this.path[this.pathGroup][this.pathStep][0];
    }
                      
    /**
     * Returns {x, y, width, height, baseY} for box entry partIndex of the current frame. Example:
     * box {-10, -40, 10, 0} with baseX 100, baseY 200, offsetY 5 and no rotation gives {90, 155,
     * 20, 40, 200}. Only useRotation 1 takes the corner from computeOffsets, before the same
     * translation.
     */
    final int[] getPartBox(byte partIndex, byte useRotation) {
        int[] result = new int[] {
            this.frames[this.currentFrame][partIndex][0],
            this.frames[this.currentFrame][partIndex][1],
            this.frames[this.currentFrame][partIndex][2],
            this.frames[this.currentFrame][partIndex][3],
            this.baseY
        };

        result[2] -= result[0];
        result[3] -= result[1];

        if (useRotation == 1) {
            int[] r = this.game.computeOffsets(2, result[0],
                    result[1], result[2],
                    result[3], this.height);
            result[0] = r[0];
            result[1] = r[1];
        }

        result[0] += this.baseX;
        result[1] += this.baseY - this.offsetY;

        return result;
    }


    /**
     * Stores x as baseX, y as the height offsetY and z as the depth baseY, each narrowed to short,
     * so values outside -32768 to 32767 wrap.
     */
    final void setPosition(int x, int y, int z) {
        this.baseX = (short)x;
        this.offsetY = (short)y;
        this.baseY = (short)z;
    }

    final void setFacing(byte d) {
        this.direction = d;
    }

    /**
     * Runs one group of the owner's event table. Each event fires once per step, on the first
     * tick of the step whose number matches entry 3: 13 places a pool effect, 14 has the owner
     * place a skill projectile, and 16 does the same only if this actor was disabled earlier in
     * this same update.
     */
    final void fireEvents(byte[][] events, Fighter owner) {
        // Each row holds: type, id, a value passed last to both calls, the trigger step, x, y and
        // z offsets, a value passed to spawn, and a value that is mirrored by direction for
        // effects.
        for (int i = 0; i < events.length; i++) {
            if (this.frameTimer == 0 && this.pathStep == events[i][3]) {
                switch (events[i][0]) {
                case 13:
                    this.game.battle.spawnEffect(events[i][1],
                            this.baseX + this.direction * events[i][4],
                            this.offsetY + events[i][5],
                            this.baseY + events[i][6], (byte) -2,
                            (byte) (events[i][8] * this.direction), events[i][2]);
                    break;
                case 16:
                    // Type 16 continues into the spawn of type 14 only when status is 0.
                    if (this.status != 0) {
                        break;
                    }
                    // falls through
                case 14:
                    owner.spawn(events[i][1], this.baseX + this.direction * events[i][4],
                            this.offsetY + events[i][5], this.baseY + events[i][6],
                            events[i][7], events[i][2]);
                    break;
                }
            }
        }
    }
}
