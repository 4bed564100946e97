import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of one session, GameScreen.world: the areas and the saved progress, the camera and the
 * walkable band, message boxes over the field, and the world's own pages (screen.subState 0 area
 * intro, 1 field, 2 area result, 3 task page). Progress runs through areas (area) 1 to 3 of
 * action actionType (1 to the chapter's action count) of chapter 0 to 6; record 1 of the save
 * store holds {story finished, chapter, actionType, area, column, weapon level}.
 */
public final class Game {
    static short cameraX;
    static short cameraY = 60;
    static short viewWidth = 240;
    static short viewTop = 200;
    static short viewBottom = 360;
    /**
     * Stage width (random spawns take an x below it) and the depth range of random spawns.
     */
    static short spawnRangeX = 720;
    static short spawnRangeZ = 160;
    static boolean paused;
    static boolean menuOpen;
    static boolean inputLocked;
    static byte bgMode;
    static byte chapter;
    static byte actionType;
    static byte area;
    static byte column;

    GameScreen screen;
    /**
     * 0 while the area is played, 1 won, 2 lost.
     */
    byte missionStatus;
    boolean specialStage;
    boolean completed;
    boolean rushMode;
    /**
     * {1, unit type, count, ...}: the scripted fighters a special area asks to defeat; null in the
     * other areas, where every spawn must go.
     */
    byte[] activeTask;
    byte bossItem;
    byte tipEnabled = 1;
    byte frameDelta;
    byte frameOffset;
    Image hudPortrait;
    Image[] itemImages;
    short[][] itemFrames = {{0, 0, 0, 16, 16}, {0, 16, 0, 16, 16}, {0, 32, 0, 16, 16}};
    short[][][] itemAnimations = new short[36][][];
    byte[][][] itemBoxes = {{{33, 0, 0, 0}}};

    /**
     * Actions per chapter, as many as BattleHero's stage layouts hold.
     */
    private byte[] actionCounts = {11, 10, 8, 11, 9, 10, 6};
    private final Random random = new Random();
    private final ScrollMenu page;
    private final ScrollMenu box;
    private short boxLife;
    private byte enemiesLeft;
    private byte endTimer;
    private boolean loading;
    private byte loadedChapter;
    private String errorText;
    private byte errorLife;
    private short errorY;
    private short errorHeight;
    private short errorX;
    private short mpShown;
    private byte mpTimer;

    Game(GameScreen screen) {
        this.screen = screen;
        // BattleHero reads the world while the first area starts below.
        screen.world = this;
        this.page = new ScrollMenu(this);
        this.box = new ScrollMenu(this);
        paused = menuOpen = inputLocked = false;
        byte[] record = null;
        if (screen.menuChoice == 0 && screen.saveStore.getRecordCount() > 0) {
            record = screen.loadRecord(1);
        }
        if (record == null) {
            record = new byte[] {0, 0, 1, 1, 0, 0};
            screen.saveRecord(1, record);
        }
        this.completed = record[0] == 1;
        chapter = record[1];
        actionType = record[2];
        area = record[3];
        column = record[4];
        this.loadedChapter = chapter;
        // The hard difficulty of the title's difficulty page.
        this.rushMode = screen.hardMode;
        screen.battle.setLevel(record[5]);
        this.hudPortrait = GameScreen.loadImage("/UI/head.thumb");
        screen.battle.hudOffset = (byte) this.hudPortrait.getWidth();
        // The boss items 33, 34 and 35 draw parts 0, 1 and 2 of the item image; the other frames
        // are empty.
        this.itemImages = new Image[] {GameScreen.loadImage("/UI/item.thumb")};
        for (int i = 0; i < this.itemAnimations.length; i++) {
            this.itemAnimations[i] = i < 33 ? new short[][] {{0, 0, 0, 0}, {0, 0, 0, 0}}
                    : new short[][] {{0, 0, 0, 0}, {-8, -16, 8, 0}, {(short) (i - 33), 0, -8, -16}};
        }
        startArea();
    }

    final int nextRandom(int n) {
        return Math.abs(this.random.nextInt() % n);
    }

    private void startArea() {
        BattleHero battle = this.screen.battle;
        this.missionStatus = 0;
        this.endTimer = 0;
        battle.stageStep = 0;
        battle.tickCounter = 0;
        battle.initStageSpawns();
        this.activeTask = null;
        for (int i = 0; i < battle.stageSpawns.length; i++) {
            if (battle.stageSpawns[i][2] == 1) {
                byte[] task = this.activeTask == null ? new byte[] {1} : this.activeTask;
                this.activeTask = new byte[task.length + 2];
                System.arraycopy(task, 0, this.activeTask, 0, task.length);
                this.activeTask[task.length] = battle.stageSpawns[i][0];
                this.activeTask[task.length + 1] = battle.stageSpawns[i][1];
            }
        }
        battle.hero.setPosition(50, 0, 260);
        battle.hero.reset();
        battle.loadStage();
        bgMode = (byte) (this.specialStage ? 1 : 0);
        cameraX = 0;
        updateEnemies();
        this.screen.subState = 0;
        this.page.load(areaText(), 20, 60, 280, 200, 220, -3, 3, 0);
    }

    private String areaText() {
        return "第" + (chapter + 1) + "章  第" + actionType + "节  第" + area + "区|任务："
                + (this.activeTask != null ? "击败目标敌人" : "击败全部敌人") + "|剩余敌人："
                + this.enemiesLeft;
    }

    /**
     * Enemies still to defeat: the scripted fighters of a special area, otherwise every random
     * spawn, placed or not.
     */
    final void updateEnemies() {
        BattleHero battle = this.screen.battle;
        int left = this.specialStage ? 0 : battle.totalSpawns - battle.spawnCount;
        Fighter[] fighters = this.specialStage ? battle.heroes : battle.slots;
        for (int i = 0; i < (this.specialStage ? fighters.length : fighters.length - 4); i++) {
            if (fighters[i] != null && fighters[i].status == 1 && fighters[i].hp[0] > 0) {
                left++;
            }
        }
        this.enemiesLeft = (byte) left;
    }

    /**
     * The camera follows the hero inside the stage. In the field a lost hero or no enemies left
     * sets missionStatus, and 20 ticks later the result page opens; a won area moves the progress
     * on and saves it there.
     */
    final void update() {
        Fighter hero = this.screen.battle.hero;
        int x = hero.baseX - (viewWidth >> 1);
        cameraX = (short) (x < 0 ? 0 : x > spawnRangeX - viewWidth ? spawnRangeX - viewWidth : x);
        if (this.screen.subState != 1) {
            return;
        }
        if (this.missionStatus == 0) {
            if (hero.hp[0] <= 0) {
                this.missionStatus = 2;
            } else if (this.enemiesLeft == 0) {
                this.missionStatus = 1;
            }
        } else if (++this.endTimer == 20) {
            this.screen.subState = 2;
            hero.statusFlags = 0;
            if (this.missionStatus == 1) {
                nextArea();
            }
        }
    }

    /**
     * After the last area of the last chapter the story is finished and starts over.
     */
    private void nextArea() {
        if (++area > 3) {
            area = 1;
            if (++actionType > this.actionCounts[chapter]) {
                actionType = 1;
                if (++chapter == this.actionCounts.length) {
                    chapter = 0;
                    this.completed = true;
                }
            }
        }
        this.screen.saveRecord(1, new byte[] {(byte) (this.completed ? 1 : 0), chapter, actionType,
                area, column, this.screen.battle.hero.levelIndex});
    }

    private boolean storyFinished() {
        return this.missionStatus == 1 && chapter == 0 && actionType == 1 && area == 1;
    }

    /**
     * The world's loading steps while the loading screen shows, then play opens again.
     */
    final void tick() {
        if (!this.loading || this.screen.phase != 2) {
            return;
        }
        switch (++this.screen.counter) {
        case 5:
            if (this.loadedChapter != chapter) {
                this.screen.battle.clearCaches();
                this.loadedChapter = chapter;
            }
            break;
        case 10:
            startArea();
            this.loading = false;
            this.screen.enterPlaying();
            break;
        default:
            break;
        }
    }

    final void updateIntro() {
        this.page.startScroll();
    }

    final void handleIntro() {
        if (KeyInput.isPressed(327712)) {
            this.screen.subState = 1;
        } else {
            this.page.handleInput();
        }
    }

    final void drawIntro() {
        this.screen.drawBackground(16703425);
        this.page.drawItems(0);
        this.screen.drawBottomButton(5);
    }

    /**
     * Area result: confirm plays the next area (or the same one again when lost; the title once the
     * story is finished), right soft goes to the title.
     */
    final void handleResult() {
        if (KeyInput.isPressed(131072) || KeyInput.isPressed(327712) && storyFinished()) {
            this.screen.setMode((byte) 1);
        } else if (KeyInput.isPressed(327712)) {
            this.loading = true;
            this.screen.enterLoading();
        }
    }

    final void drawResult() {
        this.screen.drawBackground(16703425);
        this.screen.drawShadowText(this.missionStatus == 1 ? "区域完成！" : "任务失败", 120, 120, 17);
        this.screen.drawShadowText(storyFinished() ? "全部完成！" : this.missionStatus == 1 ? "继续前进" : "再试一次",
                120, 160, 17);
        this.screen.drawBottomButton(5);
        this.screen.drawTopButton(6);
    }

    /**
     * Opens the task page (key 0 in the field).
     */
    final void openTask() {
        updateEnemies();
        this.page.load(areaText(), 20, 60, 60, 200, 220, 2, 1, 0);
    }

    final void handleTask() {
        if (KeyInput.isPressed(131073)) {
            this.screen.subState = 1;
        } else {
            this.page.handleInput();
        }
    }

    final void drawTask() {
        this.screen.drawBackground(16703425);
        this.screen.drawShadowText("任务", 120, 35, 17);
        this.page.drawItems(0);
        this.screen.drawTopButton(6);
    }

    /**
     * The stage: sky (unless GameScreen filled the background) and the ground band, in camera
     * space.
     */
    final void drawStage() {
        Graphics g = this.screen.graphics;
        if (bgMode == 0) {
            g.setColor(8434125);
            g.fillRect(cameraX, cameraY, viewWidth, viewTop - 20 - cameraY);
        }
        g.setColor(9139029);
        g.fillRect(cameraX, viewTop - 20, viewWidth, viewBottom - viewTop + 40);
        g.setColor(6968388);
        for (int x = cameraX - cameraX % 80; x < cameraX + viewWidth + 40; x += 80) {
            g.drawLine(x, viewTop - 20, x - 40, viewBottom + 20);
        }
    }

    /**
     * The weapon badge.
     */
    final void drawWeaponBadge() {
        this.screen.battle.drawEffect(this.screen.battle.hero.levelIndex, 0, 0);
    }

    /**
     * The enemies left, bottom right.
     */
    final void drawEnemiesLeft() {
        this.screen.drawOutlinedText("剩余 " + this.enemiesLeft, 236, 318, 40, 16775648, 13657856);
    }

    /**
     * The mp left after a skill, for a second.
     */
    final void drawMpLeft() {
        if (this.mpTimer > 0) {
            this.screen.drawOutlinedText("内力 " + this.mpShown, 120, 100, 33, 16775648, 13657856);
        }
    }

    final void showMp(int mp) {
        this.mpShown = (short) mp;
        this.mpTimer = 10;
    }

    final void showError(String text, int life, int y, int height, int x) {
        this.errorText = text;
        this.errorLife = (byte) life;
        this.errorY = (short) y;
        this.errorHeight = (short) height;
        this.errorX = (short) x;
    }

    final void drawError() {
        if (this.errorLife > 0) {
            this.screen.graphics.setColor(0);
            this.screen.graphics.fillRect(0, this.errorY, 240, this.errorHeight);
            this.screen.drawOutlinedText(this.errorText, this.errorX, this.errorY + this.errorHeight / 2,
                    65, 16775648, 13657856);
        }
    }

    /**
     * Counts down the timed messages: the error text, the mp text and a message box with a life.
     */
    final void updateMessages() {
        if (this.errorLife > 0) {
            this.errorLife--;
        }
        if (this.mpTimer > 0) {
            this.mpTimer--;
        }
        if (this.boxLife > 0 && --this.boxLife == 0) {
            closeBox();
        }
    }

    /**
     * Opens a message box over the field, which pauses play until closeBox closes it. A life of
     * -1 keeps it until a key closes it; the text rolls in at speed, lineHeight apart as
     * ScrollMenu lays lines.
     */
    final void playDialogue(String[] lines, int life, int speed, int x, int lineHeight) {
        String text = lines[0];
        for (int i = 1; i < lines.length; i++) {
            text += "|" + lines[i];
        }
        this.box.load(text, x, 214, 214 + lineHeight, 180, lineHeight * 3, -speed, 3, 0);
        this.box.startScroll();
        this.boxLife = (short) life;
        paused = menuOpen = inputLocked = true;
    }

    final void closeBox() {
        paused = menuOpen = inputLocked = false;
        this.box.reset();
    }

    final void drawOverlay() {
        Graphics g = this.screen.graphics;
        g.setColor(16703425);
        g.fillRect(10, 200, 220, 90);
        g.setColor(13799758);
        g.drawRect(10, 200, 219, 89);
        this.box.drawItems(0);
        this.screen.drawUiButton(9, 220, 286 + GameScreen.frameCounter % 2, 33, 5);
    }

    /**
     * 14 opens the pause box; 20 gives the hero the boss item bossItem: 0 麻辣龙虾 hot-blood, 1 脑白银
     * agile, 2 天山雪莲 full hp.
     */
    final void triggerAction(byte kind, byte id) {
        Fighter hero = this.screen.battle.hero;
        switch (id) {
        case 14:
            playDialogue(new String[] {"游戏暂停"}, -1, 2, 30, 22);
            break;
        case 20:
            if (this.bossItem == 2) {
                hero.hp[0] = hero.maxHp[0];
            } else {
                hero.setDelay((short) (this.bossItem == 0 ? 32 : 64));
            }
            break;
        default:
            break;
        }
    }

    final boolean isReady() {
        return (this.screen.battle.hero.statusFlags & 2) == 0;
    }

    final boolean isEventActive() {
        return menuOpen;
    }

    final boolean isGameOver() {
        return this.missionStatus > 0;
    }
}
