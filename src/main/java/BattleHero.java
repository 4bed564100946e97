/*
 * Runs one battle stage. It picks the spawn layout for the current chapter and action, then loads
 * or reuses sprite data for every unit type in that layout. It places scripted fighters and random
 * enemies around the player's hero, and each frame it steps them, resolves their hits and draws
 * them. All fighters live in one 14-entry slots array: 0 to 9 for random spawns, 10 to 12 for
 * scripted fighters and 13 for the hero. Effects and summons live in separate pools, and an entry
 * is recycled by setting its status back to 0. The constructor loads shared art; after that
 * initHero must build slots and initStageSpawns must choose stageSpawns before loadStage runs, and
 * each frame update rebuilds the baseY-sorted actorQueue that drawBattle then paints.
 */
import javax.microedition.lcdui.Image;

public final class BattleHero {
   /**
    * Index 13 (slots.length - 1) holds the hero, 10 to 12 mirror heroes[0..2], and 0 to 9 take
    * spawnUnit's random enemies; attack and every update loop rely on this split.
    */
   Fighter[] slots;
   Fighter hero;
   /**
    * Fighters from stage rows whose third byte is 1; fighter n is also stored in slots[10 + n].
    */
   Fighter[] heroes = new Fighter[3];
   /**
    * Shared by spawnEffect and spawnSummon. An entry is reused when its status is 0, and the array
    * grows by one when none is free, so it never shrinks below ten entries.
    */
   private Effect[] effects = new Effect[10];
   /**
    * Fixed pool filled only by loadStage during the boss phase.
    */
   Effect[] summons = new Effect[10];
   GameScreen game;
   private EnemyAi enemyAi;
   /**
    * One row per entry: unit type, count, then 1 for scripted or 0 for random. Scripted rows add a
    * dialogue id and a 0 or 1 that picks unitStatsA or unitStatsB.
    */
   byte[][] stageSpawns;
   /**
    * Unit type of each stageSpawns row; every sprite cache array below is indexed in parallel with
    * it, so spawn row i always uses cache entry i.
    */
   private byte[] spawnTypes;
   private Image[][] spriteImages;
   private short[][][] spriteParts;
   private short[][][][] spriteFrames;
   private byte[][][][] spritePaths;
   private byte[][][][] spriteTracks;
   private byte[][][][] spriteAnchors;
   private short[][][] skillParts;
   private short[][][][][] skillAnimations;
   private byte[][][][][] skillBoxes;
   private byte[][][][][] skillTracks;
   private byte[][][] formationRows = new byte[][][]{{{27, 30, 33}, {28, 31, 34}, {29, 32, 35}}, {{36, 39, 42}, {37, 40, 43}, {38, 41, 44}}};
   /**
    * Two indices into the hero's frameRects that initHero overwrites; both this and formationRows
    * are handed to setCompanionImages.
    */
   private byte[] formationSlots = new byte[]{47, 48};
   /**
    * Rows of {effectPositions row, transform, x offset, y offset}, one draw each in drawEffect.
    */
   final byte[][][] skillEffectTable = new byte[][][]{{{0, 0, -20, -10}, {1, 0, 7, -1}}};
   /**
    * drawEffect reads columns 1 to 4 of a row as the source x, y, width and height.
    */
   short[][] effectPositions = new short[][]{{0, 0, 0, 39, 20}, {0, 33, 44, 5, 6}};
   /**
    * drawEffect adds one of these to the base frame, indexing it by frameCounter modulo 10, so an
    * animated badge steps through offsets 0, 1 and 2.
    */
   final byte[] effectDurations = new byte[]{0, 0, 0, 0, 1, 1, 2, 2, 1, 1};
   /**
    * One row per unit type: 0 image set, 1 image count, 2 romo index, 3 index for rof, roac, rats
    * and getEffectFrames, 4 skill set or -1, 5 composite data index or -1, 6 and 7 passed to
    * setupSprites, 8 and 9 speedX and speedZ.
    */
   private byte[][] unitTable = new byte[][]{{0, 3, 0, 0, 0, -1, 29, 57, 10, 5}, {1, 1, 1, 1, -1, -1, 42, 54, 4, 2}, {1, 1, 1, 2, -1, -1, 42, 54, 4, 2}, {2, 1, 2, 3, -1, -1, 59, 81, 4, 2}, {3, 1, 3, 4, 1, -1, 35, 61, 4, 2}, {4, 1, 4, 5, -1, -1, 34, 54, 4, 2}, {4, 1, 4, 6, 2, -1, 33, 53, 4, 2}, {5, 1, 5, 7, -1, -1, 79, 56, 4, 2}, {5, 1, 5, 8, -1, 0, 79, 56, 8, 4}, {6, 1, 6, 9, 3, -1, 36, 79, 8, 4}, {7, 1, 7, 10, 4, -1, 43, 73, 4, 2}, {8, 1, 8, 11, -1, -1, 58, 43, 4, 2}, {9, 1, 9, 12, 5, -1, 21, 71, 8, 4}};
   /**
    * Indexed by unit type and passed whole to applyStats; random spawns and the hero always use
    * this table.
    */
   private short[][] unitStatsA = new short[][]{{300, 0, 20, 5, 300}, {300, 30, 35, 5, 100}, {400, 35, 30, 5, 100}, {800, 30, 45, 10, 100}, {300, 20, 30, 5, 100}, {200, 10, 25, 0, 100}, {200, 5, 20, 0, 100}, {500, 10, 30, 10, 100}, {5000, 30, 45, 20, 100}, {12000, 60, 80, 20, 100}, {10000, 50, 70, 20, 100}, {120, 0, 20, 20, 100}, {8000, 40, 60, 40, 100}};
   /**
    * Same layout, used for scripted fighters whose fifth stage byte is 1.
    */
   private short[][] unitStatsB = new short[][]{{300, 0, 20, 5, 300}, {400, 30, 35, 5, 100}, {400, 35, 30, 5, 100}, {800, 30, 45, 10, 100}, {400, 20, 30, 5, 100}, {350, 10, 25, 0, 100}, {350, 5, 20, 0, 100}, {500, 10, 30, 10, 100}, {8000, 30, 55, 20, 100}, {16000, 100, 90, 20, 100}, {12000, 50, 80, 20, 100}, {200, 0, 20, 20, 100}, {10000, 40, 70, 40, 100}};
   /**
    * Rebuilt on every update in ascending baseY and packed from index 0, so loops stop at the
    * first null; it holds at most 30 actors.
    */
   private Actor[] actorQueue = new Actor[30];
   /**
    * Scratch references used only while shiftActors rotates entries.
    */
   private Actor swapActor;
   private Actor tempActor;
   /**
    * Hit point handed to applyHit: x of the overlap centre, the height of that centre above the
    * target's depth, and the target's depth.
    */
   private int[] hitPoint = new int[]{0, 0, 0};
   /**
    * Right edge of the box overlap, used to centre hitPoint[0].
    */
   private int overlapRight;
   /**
    * Centre distances from the latest overlap test in attack.
    */
   private int hitDx;
   private int hitDy;
   private int hitDz;
   private Image[][] effectImages;
   Image[] effectIcons;
   private Image effectSheet;
   /**
    * Animation data per effect kind, read from efa.thumb and widened from bytes to shorts.
    */
   private short[][][][] roleFrames;
   private byte[][][][] roleHitBoxes;
   /**
    * Frame rectangles for each effect image; row 1 is empty, so loadResources loads no image for
    * it.
    */
   private short[][][] effectFrames = new short[][][]{{{0, 40, 15, 67, 2}, {0, 25, 10, 100, 5}, {0, 0, 0, 151, 9}}, new short[0][], {{0, 61, 47, 25, 32}, {0, 56, 0, 37, 46}, {0, 2, 40, 49, 35}, {0, 1, 1, 54, 28}}, {{0, 58, 0, 28, 28}, {0, 29, 0, 28, 28}, {0, 0, 0, 28, 28}}, {{0, 29, 4, 31, 34}, {0, 0, 0, 26, 25}, {0, 3, 26, 20, 20}}};
   final short[][] shapeTable = new short[][]{{0, 102, 0, 11, 21}, {0, 0, 0, 11, 21}, {0, 11, 0, 11, 21}, {0, 22, 0, 11, 21}, {0, 33, 0, 14, 21}, {0, 47, 0, 11, 21}, {0, 58, 0, 11, 21}, {0, 69, 0, 11, 21}, {0, 80, 0, 11, 21}, {0, 91, 0, 11, 21}, {1, 93, 0, 10, 19}, {1, 0, 0, 10, 19}, {1, 10, 0, 10, 19}, {1, 20, 0, 10, 19}, {1, 30, 0, 13, 19}, {1, 43, 0, 10, 19}, {1, 53, 0, 10, 19}, {1, 63, 0, 10, 19}, {1, 73, 0, 10, 19}, {1, 83, 0, 10, 19}};
   /**
    * drawEffectAt reads columns 1 to 4 of a row as a region of effectSheet.
    */
   private short[][] effectRects = new short[][]{{0, 0, 0, 23, 24}, {0, 23, 0, 11, 24}, {0, 35, 0, 23, 24}, {0, 58, 0, 23, 24}, {0, 2, 24, 23, 24}, {0, 25, 24, 22, 24}, {0, 47, 24, 23, 24}, {0, 70, 24, 22, 24}, {0, 0, 48, 23, 24}, {0, 26, 48, 23, 24}, {0, 0, 72, 52, 49}, {0, 52, 48, 41, 38}};
   /**
    * Indexed by difficulty (or 2 once the world is completed), then by unit type. hasFlag compares
    * only the even positions of each row with the active task.
    */
   byte[][][] stateTransitions = new byte[][][]{{new byte[0], {1, 10, 18, 20, 20, 30}, {1, 10, 2, 20, 8, 30, 21, 40}, {23, 10, 25, 20, 7, 25, 3, 30, 2, 35, 4, 40, 6, 45}, {0, 10, 1, 20, 19, 30}, {0, 10, 17, 20, 20, 30}, {0, 10, 18, 20, 5, 30}, {22, 10, 19, 30}, {22, 30, 21, 50, 3, 60, 7, 90, -1, 100}, {25, 20, 26, 35, 35, 55, 4, 60, 6, 70, 8, 80, 7, 90, -4, 100}, {23, 10, 24, 45, 33, 55, 0, 60, 1, 70, 4, 80, 6, 90, -3, 100}, {22, 20, 18, 30}, {24, 20, 26, 50, 4, 65, 6, 70, 21, 75, 20, 80, 34, 90, -2, 100}}, {new byte[0], {1, 10, 18, 20, 20, 30}, {1, 10, 2, 20, 8, 30, 21, 40}, {23, 10, 25, 20, 7, 30, 3, 40, 2, 50, 4, 60, 6, 70}, {0, 10, 1, 20, 19, 30}, {0, 10, 17, 20, 20, 30}, {0, 10, 18, 20, 5, 30}, {22, 20, 19, 30}, {22, 30, 21, 40, 3, 60, 7, 80, -1, 100}, {25, 20, 26, 35, 35, 40, 4, 50, 6, 60, 8, 70, 7, 80, -4, 100}, {23, 10, 24, 25, 33, 40, 0, 50, 1, 60, 4, 70, 6, 80, -3, 100}, {22, 20, 18, 30}, {24, 20, 26, 30, 4, 40, 6, 50, 21, 60, 20, 70, 34, 80, -2, 100}}, {new byte[0], {1, 10, 18, 20, 20, 30}, {1, 10, 2, 20, 8, 30, 21, 40}, {23, 10, 25, 20, 7, 30, 3, 40, 2, 50, 4, 60, 6, 70}, {0, 10, 1, 20, 19, 30}, {0, 10, 17, 20, 20, 30}, {0, 10, 18, 20, 5, 30}, {22, 20, 19, 30}, {22, 30, 21, 40, 3, 60, 7, 70, -1, 100}, {23, 15, 24, 30, 25, 40, 26, 50, 4, 60, 6, 70, -4, 100}, {23, 15, 24, 30, 25, 40, 26, 50, 4, 60, 6, 70, -3, 100}, {22, 20, 18, 30}, {23, 15, 24, 30, 25, 40, 26, 50, 4, 60, 6, 70, -2, 100}}};
   byte stageFlag;
   byte stageStep;
   /**
    * Random x for the next spawn; spawnZ holds the random amount subtracted from
    * Game.viewBottom to get that spawn's depth.
    */
   private short spawnX;
   private short spawnZ;
   /**
    * Update calls left before spawnUnit may place another random enemy. It keeps falling below
    * zero while slots are full, and spawnUnit treats any value of 0 or less alike.
    */
   private short spawnCooldown;
   /**
    * Random enemies placed this stage; totalSpawns is the sum of the counts of all random rows.
    */
   public byte spawnCount;
   byte totalSpawns;
   private Image[] uiImages;
   private Image[] iconImages;
   /**
    * Horizontal gap in pixels between the portrait and the bars in drawBattle.
    */
   byte hudOffset;
   /**
    * Offsets into romo.thumb, indexed by unitTable column 2.
    */
   private short[] romoOffsets = new short[]{0, 570, 1220, 2014, 2508, 3374, 4084, 4890, 5324, 5398};
   /**
    * Amounts consumeMp takes from hero.mp[0]; index 0 costs nothing.
    */
   private short[] mpCosts = new short[]{0, 25, 20, 15, 35, 30, 25, 50, 45, 40};
   short heroSpeed;
   Image keyImage;
   boolean bossPhase;
   short bonusScore;
   byte tickCounter;
   final byte[][] phaseTable = new byte[][]{{0, 0, 0, 0, 0, 0}, {3, 16, 0, 0, -5, 0}, {24, 16, 0, -3, -8, 0}, {24, 24, 0, -3, -8, 0}, {0, 0, 0, 0, 0, 0}};
   final byte[] phaseDelays = new byte[]{0, 0, 20, 30, 0, 0, 0, 0, 0, 30, 30, 0, 20};

   public BattleHero(GameScreen game) {
      this.game = game;
      // The order matters: initEffects must fill effects before any spawnEffect or spawnSummon
      // call, because both read effects[i].status without a null check.
      this.loadUiImages();
      this.initEffects();
      this.loadResources();
      this.enemyAi = new EnemyAi(game);
   }

   /**
    * For each spawn row it takes image, frame and skill data from the previous stage's caches when
    * a cached row matches, and loads from files only what is still missing. It then replaces every
    * cache at once, resets all pools and places the scripted fighters and the first random
    * enemies.
    */
   final void loadStage() {
      byte[] types = new byte[this.stageSpawns.length];
      Image[][] images = new Image[this.stageSpawns.length][];
      short[][][] parts = new short[this.stageSpawns.length][][];
      short[][][][] frames = new short[this.stageSpawns.length][][][];
      byte[][][][] paths = new byte[this.stageSpawns.length][][][];
      byte[][][][] tracks = new byte[this.stageSpawns.length][][][];
      byte[][][][] anchors = new byte[this.stageSpawns.length][][][];
      short[][][] skillParts = new short[this.stageSpawns.length][][];
      short[][][][][] skillAnimations = new short[this.stageSpawns.length][][][][];
      byte[][][][][] skillBoxes = new byte[this.stageSpawns.length][][][][];
      byte[][][][][] skillTracks = new byte[this.stageSpawns.length][][][][];

      for(int i = 0; i < images.length; ++i) {
         byte type = this.stageSpawns[i][0];
         // reuse the sprite data already loaded for the previous stage
         if(this.spriteImages != null || this.spriteFrames != null || this.spritePaths != null || this.spriteTracks != null || this.spriteAnchors != null) {
            for(int k = 0; k < this.spawnTypes.length; ++k) {
               // Images are shared more widely than frame data: a match in both column 0 and
               // column 5 is enough. Types 1 and 2 (columns 1 and -1) therefore share one image
               // array, while types 7 and 8 differ in column 5 and do not.
               if(images[i] == null && this.spriteImages != null && this.unitTable[type][0] == this.unitTable[this.spawnTypes[k]][0] && this.unitTable[type][5] == this.unitTable[this.spawnTypes[k]][5]) {
                  images[i] = this.spriteImages[k];
               }

               if(frames[i] == null && type == this.spawnTypes[k]) {
                  parts[i] = this.spriteParts[k];
                  frames[i] = this.spriteFrames[k];
                  paths[i] = this.spritePaths[k];
                  tracks[i] = this.spriteTracks[k];
                  anchors[i] = this.spriteAnchors[k];
               }

               if(skillParts[i] == null && type == this.spawnTypes[k]) {
                  skillParts[i] = this.skillParts[k];
                  skillAnimations[i] = this.skillAnimations[k];
                  skillBoxes[i] = this.skillBoxes[k];
                  skillTracks[i] = this.skillTracks[k];
               }
            }
         }

         if(images[i] == null) {
            images[i] = this.loadImages(this.unitTable[type][0], this.unitTable[type][1], this.unitTable[type][5]);
         }

         if(frames[i] == null) {
            parts[i] = this.loadRomoData(this.unitTable[type][2]);
            frames[i] = this.loadRofData(this.unitTable[type][3]);
            paths[i] = this.loadRoacData(this.unitTable[type][3]);
            tracks[i] = this.loadRatsData(this.unitTable[type][3]);
            anchors[i] = this.getEffectFrames(this.unitTable[type][3]);
         }

         // Types without a skill set keep null skill data, and setupSkills is skipped for them
         // below.
         if(skillParts[i] == null && this.unitTable[type][4] != -1) {
            skillParts[i] = getFrameSet(this.unitTable[type][4]);
            skillAnimations[i] = getSpriteSet(this.unitTable[type][4]);
            skillBoxes[i] = getHitBoxes(this.unitTable[type][4]);
            skillTracks[i] = this.getSkillFrames(this.unitTable[type][4]);
         }

         types[i] = type;
      }

      // The new arrays replace the old ones outright, so data for types absent from this layout is
      // released here.
      this.spawnTypes = types;
      this.spriteImages = images;
      this.spriteParts = parts;
      this.spriteFrames = frames;
      this.spritePaths = paths;
      this.spriteTracks = tracks;
      this.spriteAnchors = anchors;
      this.skillParts = skillParts;
      this.skillAnimations = skillAnimations;
      this.skillBoxes = skillBoxes;
      this.skillTracks = skillTracks;

      // Every fighter except the hero is deactivated. The objects stay allocated so spawnUnit and
      // this method can reuse them.
      for(int i = 0; i < this.slots.length - 1; ++i) {
         if(this.slots[i] != null) {
            this.slots[i].status = 0;
         }
      }

      for(int i = 0; i < this.heroes.length; ++i) {
         if(this.heroes[i] != null) {
            this.heroes[i].status = 0;
         }
      }

      for(int i = 0; i < this.summons.length; ++i) {
         if(this.summons[i] != null) {
            this.summons[i].status = 0;
         }
      }

      for(int i = 0; i < this.effects.length; ++i) {
         if(this.effects[i] != null) {
            this.effects[i].status = 0;
         }
      }

      this.spawnCount = 0;
      // Start positions indexed by heroIndex. Together with heroes and slots 10 to 12, this means
      // one layout may place at most three scripted fighters, counting every scripted row's count.
      short[][] positions = new short[][]{{600, 310}, {450, 350}, {300, 260}};
      byte heroIndex = 0;

      for(int i = 0; i < this.stageSpawns.length; ++i) {
         switch(this.stageSpawns[i][2]) {
         case 1:
            for(int n = 0; n < this.stageSpawns[i][1]; ++n) {
               Fighter fighter = this.heroes[heroIndex];
               byte slot = (byte)(this.slots.length - 1 - 3 + heroIndex);
               setup: {
                  if(fighter == null) {
                     fighter = new Fighter(this.game);
                  } else if(fighter.unitType == this.spawnTypes[i]) {
                     break setup;
                  }

                  fighter.setupSprites(this.spriteImages[i], slot, this.spawnTypes[i], this.spriteParts[i], this.spriteFrames[i], this.spritePaths[i], this.spriteTracks[i], this.spriteAnchors[i], this.unitTable[this.spawnTypes[i]][6], this.unitTable[this.spawnTypes[i]][7]);
                  if(this.unitTable[this.spawnTypes[i]][4] != -1) {
                     fighter.setupSkills(this.skillParts[i], this.skillAnimations[i], this.skillBoxes[i], this.skillTracks[i]);
                  }
               }

               this.heroes[heroIndex] = fighter;
               this.slots[this.slots.length - 1 - 3 + heroIndex] = this.heroes[heroIndex];
               this.heroes[heroIndex].setAction((byte)0, (byte)0, (byte)0);
               short[][] statTable = null;
               // Any other value here leaves statTable null, so scripted rows must carry 0 or 1.
               if(this.stageSpawns[i][4] == 0) {
                  statTable = this.unitStatsA;
               } else if(this.stageSpawns[i][4] == 1) {
                  statTable = this.unitStatsB;
               }

               this.heroes[heroIndex].difficulty = this.stageSpawns[i][4];
               this.heroes[heroIndex].applyStats(statTable[this.heroes[heroIndex].unitType]);
               this.heroes[heroIndex].status = 1;
               this.heroes[heroIndex].resetTarget(1);
               short x = positions[heroIndex][0];
               short z = positions[heroIndex][1];
               this.heroes[heroIndex].dialogueId = this.stageSpawns[i][3];
               // companionRows has four rows, reached by mapping types 8, 9, 10 and 12 to 0 to 3;
               // the scripted rows in the stage tables use only these types. For example, type 9
               // gets {1, 1, 1}.
               byte row = this.heroes[heroIndex].unitType;
               switch(row) {
               case 8:
                  row = 0;
                  break;
               case 9:
                  row = 1;
                  break;
               case 10:
                  row = 2;
                  break;
               case 12:
                  row = 3;
                  break;
               default:
                  break;
               }

               byte[][] companionRows = new byte[][]{{1, 0, 0}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
               this.heroes[heroIndex].companionData = companionRows[row];
               this.heroes[heroIndex].hitPauseTimer = 0;
               this.heroes[heroIndex].actionTimer = 0;
               this.heroes[heroIndex].aiMode = 0;
               this.heroes[heroIndex].setPosition(x, 0, z);
               this.heroes[heroIndex].speedX = this.unitTable[this.heroes[heroIndex].unitType][8];
               this.heroes[heroIndex].speedZ = this.unitTable[this.heroes[heroIndex].unitType][9];
               this.heroes[heroIndex].setFacing((byte)-1);
               // hasFlag checks the unit type against the world's active task; see that method.
               this.heroes[heroIndex].showShadow = this.hasFlag(this.heroes[heroIndex].unitType, this.heroes[heroIndex].difficulty);
               ++heroIndex;
            }
            break;
         default:
            break;
         }
      }

      // The cooldown is zeroed before each call, so random spawns are placed at once while any of
      // the ten slots is free. Any spawns left over wait until update calls spawnUnit again.
      for(int i = 0; i < this.totalSpawns; ++i) {
         this.spawnCooldown = 0;
         this.spawnUnit();
      }

      // The hero is moved to depth 310, and three objects of kinds 35, 33 and 34 are placed at x
      // 369, 309 and 249 on that depth. They are passed 15 where spawnEffect passes 13 and
      // createSummon 14.
      if(this.bossPhase) {
         this.hero.baseY = 310;
         byte[] kinds = new byte[]{35, 33, 34};
         int[] xs = new int[]{369, 309, 249};
         short z = this.hero.baseY;

         for(int i = 0; i < kinds.length; ++i) {
            byte kind = kinds[i];
            int x = xs[i];

            // Each object takes the first null or inactive entry of summons; active entries are
            // skipped.
            for(byte k = 0; k < this.summons.length; ++k) {
               if(this.summons[k] == null) {
                  this.summons[k] = new Effect(this.game);
                  this.summons[k].initSprite(this.game.world.itemImages, k, kind, (byte)15, this.game.world.itemFrames, this.game.world.itemAnimations, this.game.world.itemBoxes, null, null, (byte)10, (byte)10, (byte)0);
                  this.summons[k].status = 1;
                  this.summons[k].setPosition(x, 0, z);
                  break;
               }

               if(this.summons[k].status == 0) {
                  this.summons[k].initSprite(this.game.world.itemImages, k, kind, (byte)15, this.game.world.itemFrames, this.game.world.itemAnimations, this.game.world.itemBoxes, null, null, (byte)10, (byte)10, (byte)0);
                  this.summons[k].setPosition(x, 0, z);
                  this.summons[k].setFacing(this.summons[k].hitCount);
                  break;
               }
            }
         }
      }

   }

   /**
    * Chooses the layout from stages[chapter][actionType - 1]. That is layout 0 unless a
    * specialStages row {actionType, area - 1, column, layout} matches, which also marks the
    * world's stage as special.
    */
   final void initStageSpawns() {
      byte[][][][][] stages = new byte[][][][][]{{{{{11, 4, 0}}}, {{{11, 4, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{7, 2, 0}, {11, 2, 0}}}, {{{3, 2, 0}, {7, 2, 0}}}, {{{1, 2, 0}, {4, 2, 0}}}, {{{4, 4, 0}}}, {{{2, 2, 0}, {1, 2, 0}}}, {{{2, 2, 0}, {3, 2, 0}}, {{9, 1, 1, 5, 0}, {4, 1, 0}, {2, 2, 0}}}, {{{1, 1, 0}, {4, 1, 0}, {3, 2, 0}}, {{12, 1, 1, 1, 1}, {10, 1, 1, 4, 1}}}}, {{{{5, 4, 0}}}, {{{7, 4, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{3, 4, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{7, 4, 0}}}, {{{1, 2, 0}, {4, 1, 0}, {7, 1, 0}}}, {{{7, 4, 0}}, {{8, 1, 1, 8, 0}}}, {{{2, 2, 0}, {4, 2, 0}}}, {{{5, 2, 0}, {4, 2, 0}}, {{8, 1, 1, 9, 0}, {7, 2, 0}}}}, {{{{5, 2, 0}, {6, 2, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{7, 4, 0}}}, {{{11, 2, 0}, {1, 2, 0}}}, {{{11, 2, 0}, {7, 2, 0}}}, {{{3, 2, 0}, {7, 2, 0}}, {{8, 3, 1, 9, 1}}}, {{{2, 2, 0}, {4, 2, 0}}}, {{{3, 4, 0}}, {{10, 1, 1, 2, 0}}}}, {{{{11, 4, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{5, 2, 0}, {6, 1, 0}, {11, 1, 0}}}, {{{1, 1, 0}, {4, 1, 0}, {2, 2, 0}}}, {{{3, 1, 0}, {2, 1, 0}, {4, 2, 0}}}, {{{1, 2, 0}, {4, 2, 0}}}, {{{7, 4, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{3, 2, 0}, {7, 1, 0}, {11, 1, 0}}}, {{{3, 4, 0}}, {{9, 1, 1, 7, 1}, {8, 1, 1, 9, 1}}}, {{{7, 2, 0}, {11, 2, 0}}, {{9, 1, 1, 6, 1}, {12, 1, 1, 1, 1}, {10, 1, 1, 4, 1}}}}, {{{{5, 2, 0}, {6, 2, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{1, 2, 0}, {2, 2, 0}}}, {{{1, 2, 0}, {2, 2, 0}}}, {{{3, 2, 0}, {4, 2, 0}}}, {{{2, 2, 0}, {4, 2, 0}}}, {{{3, 2, 0}, {2, 1, 0}, {4, 1, 0}}, {{12, 1, 1, 1, 0}, {3, 3, 0}}}, {{{3, 4, 0}}, {{12, 1, 1, 0, 0}}}, {{{1, 2, 0}, {2, 2, 0}}}}, {{{{11, 4, 0}}}, {{{5, 4, 0}}}, {{{5, 2, 0}, {6, 2, 0}}}, {{{3, 2, 0}, {11, 2, 0}}}, {{{11, 4, 0}}}, {{{1, 2, 0}, {4, 2, 0}}}, {{{2, 2, 0}, {4, 2, 0}}}, {{{11, 2, 0}, {3, 2, 0}}}, {{{11, 4, 0}}}, {{{11, 2, 0}, {3, 2, 0}}, {{9, 1, 1, 7, 0}, {3, 3, 0}}}}, {{{{5, 2, 0}, {4, 2, 0}}}, {{{2, 4, 0}}}, {{{3, 4, 0}}}, {{{1, 1, 0}, {2, 1, 0}, {4, 2, 0}}}, {{{3, 4, 0}}}, {{{3, 2, 0}, {2, 2, 0}}, {{10, 1, 1, 3, 0}, {3, 2, 0}}, {{10, 1, 1, 4, 0}, {3, 3, 0}}}}};
      byte[][][] specialStages = new byte[][][]{{{10, 1, 0, 1}, {11, 4, 1, 1}}, {{8, 2, 0, 1}, {10, 2, 6, 1}}, {{6, 4, 4, 1}, {8, 3, 0, 1}}, {{10, 4, 2, 1}, {11, 4, 0, 1}}, {{7, 3, 6, 1}, {8, 2, 1, 1}}, {{10, 4, 3, 1}}, {{6, 3, 1, 1}, {6, 3, 4, 2}}};
      this.game.world.specialStage = false;
      this.bossPhase = false;
      byte layout = 0;

      for(int i = 0; i < specialStages[Game.chapter].length; ++i) {
         // Example: chapter 0, actionType 10, area 2 and column 0 match {10, 1, 0, 1}. That
         // gives layout 1, whose rows {9,1,1,5,0}, {4,1,0} and {2,2,0} yield one scripted type 9
         // fighter and totalSpawns 3.
         if(Game.actionType == specialStages[Game.chapter][i][0] && Game.area == specialStages[Game.chapter][i][1] + 1 && Game.column == specialStages[Game.chapter][i][2]) {
            layout = specialStages[Game.chapter][i][3];
            this.game.world.specialStage = true;
            // The boss phase is entered only in an uncompleted world at area 3 and column 0.
            if(!this.game.world.completed && Game.area == 3 && Game.column == 0) {
               this.bossPhase = true;
            }
            break;
         }
      }

      // actionType is counted from 1 here. A layout above 0 exists only for actions whose entry
      // lists more than one layout, which is what the specialStages rows point at.
      this.stageSpawns = stages[Game.chapter][Game.actionType - 1][layout];
      this.totalSpawns = 0;
      this.spawnCount = 0;

      // Scripted rows are excluded because loadStage places them directly, not through spawnUnit.
      for(int i = 0; i < this.stageSpawns.length; ++i) {
         if(this.stageSpawns[i][2] == 0) {
            this.totalSpawns += this.stageSpawns[i][1];
         }
      }

   }

   /**
    * Allocates a new slots array on every call, so the null test always passes and the hero is
    * rebuilt from unit type 0 data. The fighters of any previous stage are dropped too, so this
    * must run before loadStage.
    */
   final void initHero() {
      this.slots = new Fighter[14];
      if(this.slots[this.slots.length - 1] == null) {
         this.slots[this.slots.length - 1] = new Fighter(this.game);
         this.slots[this.slots.length - 1].speedX = this.unitTable[0][8];
         this.slots[this.slots.length - 1].speedZ = this.unitTable[0][9];
         this.slots[this.slots.length - 1].setPosition(50, 0, this.game.screenHeight - 60);
         Image[] images = this.loadImages(this.unitTable[0][0], this.unitTable[0][1], this.unitTable[0][5]);
         this.slots[this.slots.length - 1].setupSprites(images, (byte)(this.slots.length - 1), (byte)0, this.loadRomoData(this.unitTable[0][2]), this.loadRofData(this.unitTable[0][3]), this.loadRoacData(this.unitTable[0][3]), this.loadRatsData(this.unitTable[0][3]), this.getEffectFrames(this.unitTable[0][3]), this.unitTable[0][6], this.unitTable[0][7]);
         this.slots[this.slots.length - 1].setupSkills(getFrameSet(this.unitTable[0][4]), getSpriteSet(this.unitTable[0][4]), getHitBoxes(this.unitTable[0][4]), this.getSkillFrames(this.unitTable[0][4]));
      }

      this.hero = this.slots[this.slots.length - 1];
      this.hero.showShadow = false;
      this.hero.actionTimer = 0;
      this.hero.aiMode = 1;
      this.hero.applyStats(this.unitStatsA[0]);
      // Written over hero.frameRects at indices 47 and 48, the formationSlots entries.
      short[][] rects = new short[][]{{2, 0, 20, 39, 24}, {2, 0, 0, 39, 20}};

      for(int i = 0; i < this.formationSlots.length; ++i) {
         this.hero.spriteParts[this.formationSlots[i]] = rects[i];
      }

      Image[] companionImages = new Image[15];

      for(int i = 0; i < 15; ++i) {
         // Plain concatenation gives "/role/02.thumb" up to "/role/016.thumb".
         companionImages[i] = this.game.loadImageFromFile("/role/0" + (i + 2) + ".thumb");
      }

      this.hero.setCompanionImages(companionImages, this.formationRows, this.formationSlots);
   }

   /**
    * Draws hero.levelImages[frame] once per skillEffectTable row, at (185 + dx, 68 + dy) with
    * anchor 20. Slot 9 cycles frames 9 to 11 and slot 10 switches to base 12 and cycles 12 to 14,
    * following effectDurations; lower slots draw one still frame.
    */
   final void drawEffect(byte level, int x, int y) {
      byte slot = levelSlot(level);
      byte frame = slot;
      if(slot >= 9) {
         byte base = slot == 10 ? (byte)12 : slot;
         frame = (byte)(base + this.effectDurations[GameScreen.frameCounter % this.effectDurations.length]);
      }

      for(int i = 0; i < this.skillEffectTable[0].length; ++i) {
         this.game.drawRegionImage(this.hero.levelImages[frame], this.effectPositions[this.skillEffectTable[0][i][0]][1], this.effectPositions[this.skillEffectTable[0][i][0]][2], this.effectPositions[this.skillEffectTable[0][i][0]][3], this.effectPositions[this.skillEffectTable[0][i][0]][4], this.skillEffectTable[0][i][1], this.skillEffectTable[0][i][2] + 185, this.skillEffectTable[0][i][3] + 68, 20);
      }

   }

   final void setLevel(int level) {
      // refresh and then reset are called after levelIndex changes so both see the new level.
      this.hero.levelIndex = (byte)level;
      this.hero.refresh();
      this.hero.reset();
   }

   /**
    * Examples: level 7 gives 7, 10 gives 0, 15 gives 5, 19 gives 9, 20 gives 5, and any level of
    * 21 or more gives 10.
    */
   static byte levelSlot(int level) {
      int slot;
      if(level >= 21) {
         slot = 10;
      } else {
         slot = (level == 20 ? 5 : level) % 10;
      }

      return (byte)slot;
   }

   /**
    * Anchors are picked by the owner type's skill set (unitTable column 4), then by skill, so the
    * owner's type must have a skill set; only set 5 has two skills. Passing null for summon
    * allocates a new Effect.
    */
   private Effect createSummon(Fighter owner, Effect summon, int index, byte type, byte skill, Image[] images, short[][] rects, short[][][][] animations, byte[][][][] boxes, byte[][][][] hits, byte layer) {
      byte[][][] anchors = new byte[][][]{{{24, 68}}, {{27, 5}}, {{45, 10}}, {{49, 80}}, {{45, 45}}, {{11, 10}, {43, 43}}};
      if(summon == null) {
         summon = new Effect(this.game);
      }

      summon.owner = owner;
      summon.initSprite(images, (byte)index, skill, (byte)14, rects, animations[skill], boxes[skill], hits[skill], null, anchors[this.unitTable[type][4]][skill][0], anchors[this.unitTable[type][4]][skill][1], layer);
      return summon;
   }

   /**
    * Paths are built by string concatenation, so role 4 with image 0 gives "/role/40.thumb". With
    * a data index the image comes from loadCompositeImage2 together with "/data/role" + dataIndex
    * + i.
    */
   private Image[] loadImages(byte role, byte count, byte dataIndex) {
      Image[] images = new Image[count];

      for(int i = 0; i < images.length; ++i) {
         if(dataIndex != -1) {
            images[i] = this.game.loadCompositeImage2("/role/" + role + i + ".thumb", "/data/role" + dataIndex + i + ".data");
         } else {
            images[i] = this.game.loadImageFromFile("/role/" + role + i + ".thumb");
         }
      }

      return images;
   }

   /**
    * Walks actorQueue twice in its baseY order, first painting every shadow and then every sprite,
    * so no shadow covers a sprite; the HUD is drawn last.
    */
   final void drawBattle() {
      for(int pass = 0; pass < 2; ++pass) {
         for(int i = 0; i < this.actorQueue.length && this.actorQueue[i] != null; ++i) {
            if(pass == 0) {
               Actor actor = this.actorQueue[i];
               int[] box = actor.getPartBox((byte)1, actor.direction);
               // A zero x or width in the part box collapses the ellipse, so actors without a body
               // box cast no visible shadow.
               int x = box[0] == 0 ? 0 : box[0] - 6;
               int width = box[2] == 0 ? 0 : box[2] + 12;
               actor.game.graphics.setColor(25, 40, 25);
               actor.game.graphics.fillArc(x, actor.baseY - 4, width, 8, 0, 360);
            } else if(pass == 1) {
               // Unit types below 13 are Fighters; everything else in the queue comes from the
               // effects or summons pools.
               if(this.actorQueue[i].unitType < 13) {
                  ((Fighter)this.actorQueue[i]).draw();
               } else {
                  Effect effect = (Effect)this.actorQueue[i];
                  // Type 15 objects blink while their timer is below 10, skipped on odd timer
                  // values.
                  if(effect.unitType != 15 || effect.timer >= 10 || effect.timer % 2 != 1) {
                     effect.update();
                     // key prompt above a type 15 object while the hero stands next to it
                     if(effect.unitType == 15 && Math.abs(effect.baseX - this.hero.baseX) < 25 && Math.abs(effect.baseY - this.hero.baseY) < 10) {
                        // The prompt sits 35 px above the object's drawn top (baseY - offsetY) and
                        // bobs by 0 or 2 px with frameCounter parity.
                        this.game.drawScaledImage(this.keyImage, effect.baseX, effect.baseY - effect.offsetY - 30 - 5 + (GameScreen.frameCounter % 2 << 1), 33, 0);
                     }
                  }
               }
            }
         }
      }

      this.game.drawScaledImage(this.game.world.hudPortrait, Game.cameraX + 2, Game.cameraY + 2, 20, 0);
      // The fill percent is about hp * 100 / max; for example, 150 of 300 gives 50, which drawBar
      // uses as a clip width in pixels. maxHp[0] and maxMp[0] must be nonzero for this division.
      this.drawBar(Game.cameraX + 2 + this.hudOffset + 1, Game.cameraY + 2, 0, 100 * (this.hero.hp[0] * 100 / this.hero.maxHp[0]) / 100, this.hero.hp[0], this.hero.maxHp[0]);
      this.drawBar(Game.cameraX + 2 + this.hudOffset + 1, Game.cameraY + 2 + 16, 1, 100 * (this.hero.mp[0] * 100 / this.hero.maxMp[0]) / 100, this.hero.mp[0], this.hero.maxMp[0]);
      // Status icons start one row below the mana bar.
      this.drawIcons(Game.cameraX + 2 + this.hudOffset + 1, Game.cameraY + 2 + 32, (byte)8, false);
   }

   /**
    * Keeps actorQueue in ascending baseY, so actors lower on screen are drawn later and over those
    * above. On equal baseY the actor goes before an entry with a larger repeat: with a queue of
    * 100 (repeat 2) and 140, an actor at 100 with repeat 1 lands at index 0, and one with repeat 3
    * lands at index 1.
    */
   private void insertActor(Actor actor) {
      if(this.actorQueue[0] == null) {
         this.actorQueue[0] = actor;
      } else if(actor.baseY < this.actorQueue[0].baseY) {
         this.shiftActors(actor, 0);
      } else {
         // If the queue is full and the actor sorts after every entry, no place is found and it is
         // left out for this frame.
         for(int i = 0; i < this.actorQueue.length - 1; ++i) {
            if(actor.baseY >= this.actorQueue[i].baseY) {
               if(actor.baseY == this.actorQueue[i].baseY && this.actorQueue[i].repeat > actor.repeat) {
                  this.shiftActors(actor, i);
                  return;
               }

               if(this.actorQueue[i + 1] == null) {
                  this.actorQueue[i + 1] = actor;
                  return;
               }

               if(actor.baseY < this.actorQueue[i + 1].baseY) {
                  this.shiftActors(actor, i + 1);
                  return;
               }
            }
         }
      }

   }

   /**
    * Puts actor at index and moves every later entry one place right; the entry in the last cell
    * falls off the end.
    */
   private void shiftActors(Actor actor, int index) {
      this.swapActor = actor;
      this.tempActor = this.actorQueue[index];

      for(int i = index; i < this.actorQueue.length - 1; ++i) {
         this.actorQueue[i] = this.swapActor;
         this.swapActor = this.tempActor;
         this.tempActor = this.actorQueue[i + 1];
      }

   }

   final void update() {
      // Once the mission status is set and no event is running, each active enemy that can be hit
      // and is on the ground is switched once (lootFlag 12 marks it) to action 1. It gets -1 when
      // left of screen centre and 1 otherwise.
      if(this.game.world.missionStatus > 0 && !this.game.world.isEventActive()) {
         for(int i = 0; i < this.slots.length - 1; ++i) {
            if(this.slots[i] != null && this.slots[i].status == 1 && this.slots[i].lootFlag != 12 && this.slots[i].canBeHit() && this.slots[i].offsetY == 0) {
               this.slots[i].aiMode = 1;
               this.slots[i].lootFlag = 12;
               if(this.slots[i].baseX < Game.cameraX + (Game.viewWidth >> 1)) {
                  this.slots[i].setAction((byte)1, (byte)-1, (byte)0);
               } else {
                  this.slots[i].setAction((byte)1, (byte)1, (byte)0);
               }
            }
         }
      }

      for(int i = 0; i < this.effects.length; ++i) {
         if(this.effects[i] != null && this.effects[i].status == 1) {
            this.effects[i].animate();
         }
      }

      // Scripted fighters are frozen during the boss phase; otherwise they wait and then hand
      // control to EnemyAi.
      if(!this.bossPhase) {
         for(int i = 0; i < this.heroes.length; ++i) {
            if(this.heroes[i] != null && this.heroes[i].status == 1) {
               switch(this.heroes[i].aiMode) {
               case 0:
                  // A fighter stays in state 0 until the hero is on the ground within 100 px
                  // horizontally. It then speaks if its dialogue id is not negative and from then
                  // on is driven by EnemyAi.
                  if(this.hero.offsetY == 0 && Math.abs(this.hero.baseX - this.heroes[i].baseX) < 100) {
                     if(this.heroes[i].dialogueId >= 0) {
                        this.showDialogue(this.heroes[i], (byte)1);
                        if(this.hero.stateCode != 5) {
                           this.hero.setAction((byte)0, (byte)0, (byte)0);
                        }
                     }

                     this.heroes[i].aiMode = 1;
                  }
                  break;
               case 1:
                  this.enemyAi.update(this.heroes[i]);
                  break;
               default:
                  break;
               }
            }
         }
      }

      // Runs from the hero down. Slots 10 to 13 are only animated here, because scripted fighters
      // are driven above. A random enemy first counts down spawnDelay, then runs EnemyAi once
      // awake, or wakes when the hero comes within 100 px.
      for(int i = this.slots.length - 1; i >= 0; --i) {
         if(this.slots[i] != null && this.slots[i].status == 1) {
            if(i < this.slots.length - 1 - 3) {
               if(this.slots[i].spawnDelay > 0) {
                  this.slots[i].spawnDelay--;
               } else if(this.slots[i].aiMode == 1) {
                  this.enemyAi.update(this.slots[i]);
               } else if(Math.abs(this.hero.baseX - this.slots[i].baseX) < 100) {
                  this.slots[i].aiMode = 1;
               }
            }

            this.slots[i].animate();
         } else if(i < this.slots.length - 1 - 3) {
            // An empty or inactive random slot asks for a new spawn; spawnUnit still honours the
            // cooldown and the spawn count.
            this.spawnUnit();
         }
      }

      if(this.spawnCount < this.totalSpawns) {
         // The net effect is one decrement per update while random spawns remain.
         this.spawnCooldown = --this.spawnCooldown == 0 ? (short)0 : this.spawnCooldown;
      }

      for(int i = 0; i < this.summons.length; ++i) {
         if(this.summons[i] != null && this.summons[i].status == 1) {
            this.summons[i].animate();
         }
      }

      // The queue is packed, so clearing up to the first null empties it.
      for(int i = 0; i < this.actorQueue.length && this.actorQueue[i] != null; ++i) {
         this.actorQueue[i] = null;
      }

      // Summons, then slots, then effects are inserted. Among actors with equal baseY and repeat,
      // the one inserted first stays first in the list.
      for(int i = 0; i < this.summons.length; ++i) {
         if(this.summons[i] != null && this.summons[i].status == 1) {
            this.insertActor(this.summons[i]);
         }
      }

      for(int i = 0; i < this.slots.length; ++i) {
         if(this.slots[i] != null && this.slots[i].status == 1) {
            this.insertActor(this.slots[i]);
         }
      }

      for(int i = 0; i < this.effects.length; ++i) {
         if(this.effects[i] != null && this.effects[i].status == 1) {
            this.insertActor(this.effects[i]);
         }
      }

   }

   /**
    * Tests the attacker's attack box against the body box of each eligible fighter and applies
    * every hit it finds, so one call can hit several targets; it returns true if any hit landed.
    * Attacks by, or owned by, unit type 0 scan all slots, while any other attacker starts at slot
    * 13 and can only reach the hero. No hits are made at all once the mission status is set.
    */
   final boolean attack(Actor attacker, byte hitType, short damage, boolean knockBack, byte delay) {
      if(this.game.world.missionStatus > 0) {
         return false;
      }

      boolean hit = false;
      int start = 0;
      int checked = 0;
      byte ownerSlot = -1;
      Effect effect = null;
      Fighter fighter = null;
      byte attackerSlot = attacker.variant;
      // Unit types above 13 are pool effects. For these the excluded indices are frameOffset and the
      // owner's variant, so an effect never hits its owner's slot.
      if(attacker.unitType > 13) {
         effect = (Effect)attacker;
         attackerSlot = effect.frameOffset;
         ownerSlot = effect.owner.variant;
         if(effect.owner.unitType != 0) {
            checked = start = this.slots.length - 1;
         }
      } else {
         fighter = (Fighter)attacker;
         if(fighter.unitType != 0) {
            checked = start = this.slots.length - 1;
         }
      }

      for(int i = start; i < this.slots.length; ++i) {
         // A target qualifies if it is neither attacker nor owner, has no hit pause running, and
         // is either a random spawn (null companionData) or awake (aiMode not 0).
         if(this.slots[i] != null && i != attackerSlot && i != ownerSlot && this.slots[i].hitPauseTimer <= 0 && (this.slots[i].companionData == null || this.slots[i].aiMode != 0)) {
            ++checked;
            if(this.slots[i].stateCode != 3 && this.slots[i].stateCode != 6 && this.slots[i].status == 1) {
               int[] attackBox = attacker.getPartBox((byte)0, attacker.direction);
               int[] targetBox = this.slots[i].getPartBox((byte)1, this.slots[i].direction);
               // Hit type 5 against a target whose canBeHit is true skips the overlap test and
               // always lands; every other case needs overlap.
               if(hitType != 5 || !this.slots[i].canBeHit()) {
                  byte depth = attacker.hitDepth;
                  boolean overlap;
                  if(attackBox[2] != 0 && attackBox[3] != 0 && targetBox[2] != 0 && targetBox[3] != 0) {
                     // Boxes overlap when the centre distance on each axis is at most half the
                     // summed sizes. For example, an attack box at x 100 with width 40 (centre
                     // 120) and a target at x 130 with width 20 (centre 140) are 20 apart, within
                     // 30.
                     this.hitDx = Math.abs(attackBox[0] + attackBox[2] / 2 - (targetBox[0] + targetBox[2] / 2));
                     this.hitDy = Math.abs(attackBox[1] + attackBox[3] / 2 - (targetBox[1] + targetBox[3] / 2));
                     this.hitDz = Math.abs(attackBox[4] - targetBox[4]);
                     overlap = this.hitDx <= (attackBox[2] + targetBox[2]) / 2 && this.hitDy <= (attackBox[3] + targetBox[3]) / 2 && this.hitDz <= depth;
                  } else {
                     overlap = false;
                  }

                  if(!overlap) {
                     // On a miss with a real attack box the target forgets the earlier hits of
                     // the attacker, so its next overlap may hit again.
                     if(attackBox[2] != 0 && attackBox[3] != 0) {
                        this.slots[i].resetTarget(attackerSlot);
                        if(fighter != null && checked == this.slots.length - 1 && fighter.pendingMove == -1) {
                           fighter.pendingMove = -1;
                        }
                     }
                     continue;
                  }
               }

               // Being hit wakes a waiting fighter at once and cancels any spawn delay.
               if(this.slots[i].aiMode == 0) {
                  this.slots[i].aiMode = 1;
                  this.slots[i].spawnDelay = 0;
               }

               if(fighter != null) {
                  fighter.pendingMove = i;
               } else if(effect != null) {
                  effect.owner.pendingMove = i;
               }

               // Attacker variant, hitCount, hurtTimer, column 9 of the current track frame and
               // unitType, given to the target's onEvent.
               byte[] hitInfo = new byte[]{attacker.variant, attacker.hitCount, attacker.hurtTimer, attacker.tracks[attacker.subState][attacker.hurtTimer][9], attacker.unitType};
               if(this.slots[i].onEvent(attackerSlot, hitInfo) || this.slots[i].hitFlag == 1) {
                  // A landed hit clears bit value 2 of the target's statusFlags.
                  if((this.slots[i].statusFlags & 2) != 0) {
                     this.slots[i].statusFlags ^= 2;
                  }

                  // hit point: centre of the overlap of both boxes
                  this.hitPoint[0] = attackBox[0] >= targetBox[0] ? attackBox[0] : targetBox[0];
                  this.hitPoint[1] = attackBox[1] >= targetBox[1] ? attackBox[1] : targetBox[1];
                  this.hitPoint[2] = attackBox[1] + attackBox[3] <= targetBox[1] + targetBox[3] ? attackBox[1] + attackBox[3] : targetBox[1] + targetBox[3];
                  this.overlapRight = attackBox[0] + attackBox[2] >= targetBox[0] + targetBox[2] ? targetBox[0] + targetBox[2] : attackBox[0] + attackBox[2];
                  // Example: for an attack box spanning x 100 to 140 and y 40 to 70, and a target
                  // spanning x 130 to 150 and y 50 to 90 at depth 100, the overlap centre is x
                  // 135, y 60, stored as height 100 - 60 = 40.
                  this.hitPoint[0] = this.hitPoint[0] + (this.overlapRight - this.hitPoint[0]) / 2;
                  this.hitPoint[1] = targetBox[4] - (this.hitPoint[1] + (this.hitPoint[2] - this.hitPoint[1]) / 2);
                  this.hitPoint[2] = targetBox[4];
                  this.slots[i].applyHit(this.hitPoint, hitType, attacker.attackPower, damage, knockBack, attacker.baseX);
                  this.slots[i].setDelay((short)delay);
                  // Hits from the hero or its effects raise the combo unless the target's
                  // guardState is 2. The count is capped at 9999 and its timer restarts at 15.
                  if(this.slots[i].guardState != 2 && (fighter != null && fighter.unitType == 0 || effect != null && effect.owner.unitType == 0)) {
                     this.game.comboCount++;
                     this.game.comboCount = this.game.comboCount > 9999 ? (short)9999 : this.game.comboCount;
                     this.game.comboTimer = 15;
                  }

                  hit = true;
               }
            }
         }
      }

      return hit;
   }

   /**
    * Fills the effects pool with ten inactive objects.
    */
   private void initEffects() {
      for(int i = 0; i < this.effects.length; ++i) {
         this.effects[i] = new Effect(this.game);
         this.effects[i].status = 0;
      }

   }

   /**
    * Reuses the first inactive effect, or grows the pool by one, and configures it from the
    * owner's skill data. variant is set to pool index + 14 so it never equals a slot index 0 to
    * 13, the values attack compares against. Facing comes from the owner, and position and timer
    * from the arguments.
    */
   final void spawnSummon(Fighter owner, byte skill, int x, int y, int z, byte timer, byte layer) {
      Effect summon = null;

      for(int i = 0; i < this.effects.length; ++i) {
         if(this.effects[i].status == 0) {
            this.createSummon(owner, this.effects[i], i, owner.unitType, skill, owner.images, owner.spriteParts, owner.skillAnimations, owner.skillBoxes, owner.defendData, layer);
            summon = this.effects[i];
            this.effects[i].variant = (byte)(i + this.slots.length);
            break;
         }
      }

      if(summon == null) {
         // References are copied into an array one longer, so existing effects keep their indices
         // and variants.
         Effect[] old = this.effects;
         this.effects = new Effect[this.effects.length + 1];

         for(int i = 0; i < old.length; ++i) {
            this.effects[i] = old[i];
         }

         summon = this.effects[this.effects.length - 1] = this.createSummon(owner, null, this.effects.length - 1, owner.unitType, skill, owner.images, owner.spriteParts, owner.skillAnimations, owner.skillBoxes, owner.defendData, layer);
         this.effects[this.effects.length - 1].variant = (byte)(this.effects.length - 1 + this.slots.length);
      }

      summon.setPosition(x, y, z);
      summon.timer = (short)timer;
      summon.direction = owner.direction;
      summon.status = 1;
   }

   private void loadResources() {
      // Only offsets[0] and offsets[6] are read in this method: one for roleFrames and one for
      // roleHitBoxes.
      int[] offsets = new int[]{1, 50, 115, 180, 229, 278, 327, 344, 366, 388, 405, 422, 439};
      byte[][][][] data = GameScreen.readByte4Data("/data/efa.thumb", offsets[0], 6);
      this.roleFrames = new short[data.length][][][];

      for(int i = 0; i < data.length; ++i) {
         this.roleFrames[i] = new short[data[i].length][][];

         for(int j = 0; j < data[i].length; ++j) {
            this.roleFrames[i][j] = new short[data[i][j].length][];

            for(int k = 0; k < data[i][j].length; ++k) {
               this.roleFrames[i][j][k] = new short[data[i][j][k].length];

               for(int m = 0; m < data[i][j][k].length; ++m) {
                  this.roleFrames[i][j][k][m] = (short)data[i][j][k][m];
               }
            }
         }
      }

      this.roleHitBoxes = GameScreen.readByte4Data("/data/efa.thumb", offsets[6], 6);
      this.effectImages = new Image[this.effectFrames.length][];

      for(int i = 0; i < this.effectFrames.length; ++i) {
         // Empty frame rows get no image, so effectImages[1] stays null.
         if(this.effectFrames[i].length > 0) {
            this.effectImages[i] = new Image[1];
            this.effectImages[i][0] = GameScreen.loadImage("/effect/" + i + ".thumb");
         }
      }

      this.effectIcons = new Image[4];

      for(int i = 0; i < this.effectIcons.length; ++i) {
         this.effectIcons[i] = GameScreen.loadImage("/effect/" + (i + 5) + ".thumb");
      }

      this.effectSheet = GameScreen.loadImage("/effect/9.thumb");
   }

   /**
    * Kind 5 borrows the image and frame rectangles of kind 0 but keeps its own roleFrames and
    * roleHitBoxes entry. Kind 1 has no image row, so its sprite gets a null image array.
    */
   final void spawnEffect(byte kind, int x, int y, int z, byte timer, byte direction, byte layer) {
      byte imageIndex = kind;
      if(kind == 5) {
         imageIndex = 0;
      }

      for(byte i = 0; i < this.effects.length; ++i) {
         if(this.effects[i].status == 0) {
            this.effects[i].initSprite(this.effectImages[imageIndex], i, kind, (byte)13, this.effectFrames[imageIndex], this.roleFrames[kind], this.roleHitBoxes[kind], null, null, (byte)10, (byte)10, layer);
            this.effects[i].setPosition(x, y, z);
            this.effects[i].direction = direction;
            this.effects[i].timer = (short)timer;
            this.effects[i].status = 1;
            return;
         }
      }

      // No free entry: the pool grows by one and the new object is appended in the same way as in
      // spawnSummon.
      Effect[] old = this.effects;
      this.effects = new Effect[this.effects.length + 1];

      for(int i = 0; i < old.length; ++i) {
         this.effects[i] = old[i];
      }

      this.effects[this.effects.length - 1] = new Effect(this.game);
      this.effects[this.effects.length - 1].initSprite(this.effectImages[imageIndex], (byte)(this.effects.length - 1), kind, (byte)13, this.effectFrames[imageIndex], this.roleFrames[kind], this.roleHitBoxes[kind], null, null, (byte)10, (byte)10, layer);
      this.effects[this.effects.length - 1].setPosition(x, y, z);
      this.effects[this.effects.length - 1].direction = direction;
      this.effects[this.effects.length - 1].timer = (short)timer;
      this.effects[this.effects.length - 1].status = 1;
   }

   /**
    * Adds amount to hero.mp[0] and clamps the result to 0..maxMp[0]. For example, 90 + 25 with a
    * maximum of 100 gives 100, and 90 - 200 gives 0.
    */
   final void addMp(int amount) {
      this.hero.mp[0] += amount;
      this.hero.mp[0] = this.hero.mp[0] < 0 ? (short)0 : this.hero.mp[0];
      this.hero.mp[0] = this.hero.mp[0] > this.hero.maxMp[0] ? this.hero.maxMp[0] : this.hero.mp[0];
   }

   /**
    * Places at most one random enemy in the first empty or inactive slot from 0 to 9. It does
    * nothing once all random spawns are used or while the cooldown is above 0.
    */
   private void spawnUnit() {
      if(this.spawnCount == this.totalSpawns) {
         return;
      }

      if(this.spawnCooldown <= 0) {
         for(int i = 0; i < this.slots.length - 1 - 3; ++i) {
            if(this.slots[i] == null || this.slots[i].status == 0) {
               this.spawnX = (short)this.game.world.nextRandom(Game.spawnRangeX);
               this.spawnZ = (short)this.game.world.nextRandom(Game.spawnRangeZ);
               Fighter fighter = this.slots[i];
               int pick;
               // Rows are picked uniformly, not by count: with {5,2,0} and {6,2,0} each type has
               // even odds, and counts only add to totalSpawns. The loop ends, because reaching it
               // needs totalSpawns above zero, which means some row has third byte 0.
               do {
                  pick = this.game.world.nextRandom(this.stageSpawns.length);
               } while(this.stageSpawns[pick][2] != 0);

               setup: {
                  if(fighter == null) {
                     fighter = new Fighter(this.game);
                  } else if(fighter.unitType == this.spawnTypes[pick]) {
                     break setup;
                  }

                  fighter.setupSprites(this.spriteImages[pick], (byte)i, this.spawnTypes[pick], this.spriteParts[pick], this.spriteFrames[pick], this.spritePaths[pick], this.spriteTracks[pick], this.spriteAnchors[pick], this.unitTable[this.spawnTypes[pick]][6], this.unitTable[this.spawnTypes[pick]][7]);
                  if(this.unitTable[this.spawnTypes[pick]][4] != -1) {
                     fighter.setupSkills(this.skillParts[pick], this.skillAnimations[pick], this.skillBoxes[pick], this.skillTracks[pick]);
                  }
               }

               this.slots[i] = fighter;
               this.slots[i].setAction((byte)0, (byte)0, (byte)0);
               // Random spawns always use unitStatsA and difficulty 0.
               this.slots[i].applyStats(this.unitStatsA[this.slots[i].unitType]);
               this.slots[i].status = 1;
               this.slots[i].resetTarget(1);
               this.slots[i].difficulty = 0;
               // A null companionData marks a random spawn, which attack treats as always
               // eligible.
               this.slots[i].companionData = null;
               // In rush mode an enemy is awake from the start instead of waiting for the hero to
               // come near.
               if(!this.game.world.rushMode) {
                  this.slots[i].aiMode = 0;
               } else {
                  this.slots[i].aiMode = 1;
               }

               this.slots[i].setFacing(this.game.world.nextRandom(2) == 0 ? (byte)-1 : (byte)1);
               this.slots[i].setPosition(this.spawnX, 0, Game.viewBottom - this.spawnZ);
               this.slots[i].speedX = this.unitTable[this.slots[i].unitType][8];
               this.slots[i].speedZ = this.unitTable[this.slots[i].unitType][9];
               this.slots[i].showShadow = this.hasFlag(this.slots[i].unitType, this.slots[i].difficulty);
               // The enemy waits 50 update calls before acting. The next spawn follows after 300
               // calls, or 50 in rush mode.
               this.slots[i].spawnDelay = 50;
               this.slots[i].actionTimer = 0;
               this.spawnCooldown = 300;
               if(this.game.world.rushMode) {
                  this.spawnCooldown = 50;
               }

               ++this.spawnCount;
               return;
            }
         }
      }
   }

   private void loadUiImages() {
      // drawBar uses entry 3 as background, entries 1 and 2 as fills for bar types 0 and 1, and
      // entry 0 on top.
      this.uiImages = new Image[4];

      for(int i = 0; i < this.uiImages.length; ++i) {
         this.uiImages[i] = GameScreen.loadImage("/UI/xk" + i + ".thumb");
      }

      this.uiImages[1].getWidth();
      // One icon per status bit, drawn by drawIcons.
      this.iconImages = new Image[8];

      for(int i = 0; i < this.iconImages.length; ++i) {
         this.iconImages[i] = GameScreen.loadImage("/UI/z" + i + ".thumb");
      }

      this.keyImage = GameScreen.loadImage("/UI/key.thumb");
   }

   /**
    * Draws one icon per set bit of hero.statusFlags, using the bit index as the icon index, so
    * statusTimers may have at most eight entries to match iconImages. Icons whose timer is 20 or
    * less blink on even values unless steady; a hidden icon still keeps its position. The first
    * eight sit in a row 19 px apart, and any further ones go 20 px lower.
    */
   final void drawIcons(int x, int y, byte maxPerRow, boolean steady) {
      int shown = 0;

      for(int i = 0; i < this.hero.statusTimers.length; ++i) {
         if((this.hero.statusFlags & 1 << i) != 0) {
            if(this.hero.statusTimers[i] > 20 || this.hero.statusTimers[i] % 2 == 0 || steady) {
               if(shown + 1 > 8) {
                  this.game.drawScaledImage(this.iconImages[i], x + (shown - 8) * 19, y + 20, 20, 0);
               } else {
                  this.game.drawScaledImage(this.iconImages[i], x + shown * 19, y, 20, 0);
               }
            }

            ++shown;
         }
      }

   }

   /**
    * Draws the background, then the fill clipped to percent pixels wide, drawn twice side by side
    * so it covers the clip. The clip is then restored to the 240 by 320 screen at Game.cameraX,
    * Game.cameraY, the frame is drawn over it, and "current/max" is written 102 px to the right.
    */
   private void drawBar(int x, int y, int barType, int percent, int current, int max) {
      this.game.drawScaledImage(this.uiImages[3], x, y, 20, 0);
      this.game.graphics.setClip(x, y + 3, percent, 10);
      this.game.drawScaledImage(this.uiImages[barType + 1], x, y + 3, 20, 0);
      this.game.drawScaledImage(this.uiImages[barType + 1], x + this.uiImages[barType + 1].getWidth(), y + 3, 20, 0);
      this.game.graphics.setClip(Game.cameraX, Game.cameraY, 240, 320);
      this.game.drawScaledImage(this.uiImages[0], x, y, 20, 0);
      this.game.drawOutlinedText(current + "/" + max, x + 100 + 2, y, 20, 16775648, 13657856);
   }

   private short[][] loadRomoData(byte index) {
      return this.game.readShort2DData("/data/romo.thumb", this.romoOffsets[index]);
   }

   /**
    * Indexed by unitTable column 4; -1 gives null. The table is rebuilt on each call, so
    * loadStage's cache gives every row of one type the same copy.
    */
   private static short[][] getFrameSet(byte index) {
      if(index == -1) {
         return null;
      }

      short[][][] sets = new short[][][]{{{8}}, {{36}}, {{67}}, {{6, 7, 8}}, {{1}}, {{11}, {9, 10}}};
      return sets[index];
   }

   /**
    * Offsets into rof.thumb, indexed by unitTable column 3.
    */
   private short[][][] loadRofData(byte index) {
      return GameScreen.readShort3Data("/data/rof.thumb", new short[]{2, 4504, 5984, 8154, 15060, 16354, 17722, 19626, 21658, 25222, 29510, 31836, 32114}[index]);
   }

   /**
    * No -1 check here; callers call it only when column 4 is not -1.
    */
   private static short[][][][] getSpriteSet(byte index) {
      return new short[][][][][]{{{{{-67, -36, -42, 0}, {-67, -36, -42, 0}, {8, 0, -66, -68}}}}, {{{{-27, -2, 0, 3}, {-27, -2, 0, 3}, {36, 0, -27, -2}}}}, {{{{-33, -5, 12, 5}, {-33, -5, 12, 5}, {67, 0, -33, -5}}}}, {{{{-75, -53, -40, 1}, {0, 0, 0, 0}, {6, 2, -74, -11}, {7, 0, -75, -44}, {8, 0, -73, -80}}}}, {{{{-22, -52, 22, -7}, {-22, -52, 22, -7}, {1, 0, -22, -53}, {1, 2, 0, -53}, {1, 1, -22, -30}, {1, 3, 0, -30}}}}, {{{{-6, -10, 5, 0}, {-6, -10, 5, 0}, {11, 0, -6, -10}}}, {{{-21, -22, 22, 22}, {0, 0, 0, 0}, {9, 0, -22, -23}, {9, 2, 0, -23}, {9, 1, -22, 0}, {9, 3, 0, 0}}, {{0, 0, 0, 0}, {0, 0, 0, 0}, {10, 0, -42, -35}, {10, 2, 0, -35}, {10, 3, 0, 0}, {10, 1, -42, 0}}}}}[index];
   }

   private byte[][][] loadRoacData(byte index) {
      // Offsets into roac.thumb, indexed by column 3; only the first element of the count 1 read
      // is kept.
      return GameScreen.readByte4Data("/data/roac.thumb", new short[]{1, 445, 548, 689, 881, 990, 1093, 1202, 1343, 1517, 1714, 1912, 2037, 2224}[index], 1)[0];
   }

   private static byte[][][][] getHitBoxes(byte index) {
      return new byte[][][][][]{{{{{0, 0, 0, 0}, {0, 0, 0, 0}}}}, {{{{0, 0, 0, 0}}}}, {{{{0, 0, 0, 0}}}}, {{{{0, 0, 0, 0}, {0, 0, 0, 0}}}}, {{{{0, 0, 0, 2}}}}, {{{{0, 0, 0, 0}}}, {{{0, 0, 0, 1}, {1, 0, 0, 2}}}}}[index];
   }

   private byte[][][] loadRatsData(byte index) {
      // Same pattern for rats.thumb, also indexed by column 3.
      return GameScreen.readByte4Data("/data/rats.thumb", new short[]{1, 402, 419, 486, 569, 604, 621, 656, 722, 820, 909, 1003, 1050, 1114}[index], 1)[0];
   }

   /**
    * Skill set 0 has six skill frame lists and set 5 has two; the others have one.
    */
   private byte[][][][] getSkillFrames(byte index) {
      return new byte[][][][][]{{{{{1, 0, 18, 0, 0, 0, 0, 0, 2, 1, 0, 0, 8, 12}}, {{1, 0, 18, 0, -2, 0, 0, 0, 2, 1, 0, 1, 8, 12}}, {{1, 0, 18, 0, 2, 0, 0, 0, 2, 1, 0, 1, 8, 12}}, {{1, 0, 18, 0, 0, 0, 0, 0, 2, 10, 0, 0, 8, 12}}, {{1, 0, 18, 0, -4, 0, 0, 0, 2, 10, 0, 1, 8, 12}}, {{1, 0, 18, 0, 4, 0, 0, 0, 2, 10, 0, 1, 8, 12}}}}, {{{{-1, 0, 20, 0, 0, 0, 0, 0, 0, 1, 0, 2, 8, 10, 2, 10}}}}, {{{{-1, 0, 20, 0, 0, 0, 0, 0, 0, 1, 0, 2, 8, 10, 4, 5}}}}, {{{{1, 0, 20, 0, 0, 0, 0, 0, 2, 1, 0, 1, 8, 12}}}}, {{{{-1, 0, 10, 0, 0, 0, 0, 0, 2, 1, 0, 2, 8, 3, 8, 100}}}}, {{{{2, 0, 10, 10, 0, 0, -10, 0, 0, 1, 0, 2, 8, 12, 1, 100}}}, {{{-1, 0, 10, 0, 0, 0, 0, 0, 0, 1, 0, 2, 8, 3, 1, 100}}, {{-1, 0, 1, 0, 0, 0, 0, 0, 2, 1, 0, 2, 8, 8, 1, 100}}}}}[index];
   }

   /**
    * Indexed by unitTable column 3; types with no extra effects get an empty array.
    */
   private byte[][][] getEffectFrames(byte index) {
      return new byte[][][][]{{{{14, 0, 0, 2, 0, 0, 0, -3}}, {{13, 2, 0, 1, 24, 0, 0, -1, -1}}, {{14, 0, 1, 2, 0, 0, 0, -3}, {14, 0, 2, 2, 0, 0, 0, -3}}, {{14, 0, 3, 2, 0, 0, 0, -3}, {14, 0, 4, 2, 0, 0, 0, -3}, {14, 0, 5, 2, 0, 0, 0, -3}}, {{13, 2, 0, 1, -20, 0, 5, 8, -1}}, {{13, 2, 0, 1, -20, 0, 15, -2, -1}}}, new byte[0][][], {{{13, 2, 0, 1, -10, 0, 0, -2, -1}}}, new byte[0][][], {{{14, 0, 0, 1, 0, 29, 0, -1}}}, new byte[0][][], {{{14, 0, 0, 3, 0, 28, 0, -1}}}, new byte[0][][], new byte[0][][], {{{14, 0, 0, 3, 0, 0, 0, -3}}, {{13, 2, 0, 1, 24, 0, 0, -1, -1}}, {{13, 2, 0, 1, -10, 0, 0, -2, -1}}}, {{{14, 0, 0, 4, 50, 0, 0, -2}}, {{13, 2, 0, 0, -24, 0, 0, -2, -1}}}, {{{13, 2, 0, 1, -14, 0, 0, -2, -1}, {13, 2, 0, 7, -14, 0, 0, -2, -1}, {13, 2, 0, 9, -14, 0, 0, -2, -1}, {13, 2, 0, 11, -14, 0, 0, -2, -1}, {13, 2, 0, 17, -14, 0, 0, -2, -1}}}, {{{14, 0, 0, 2, 45, 45, 0, -1}}, {{14, 1, 0, 4, 45, 45, 0, -2}}, {{16, 1, 1, 0, 0, 2, 0, -2}}}}[index];
   }

   /**
    * Example: with mp 30, index 4 (cost 35) fails and leaves mp at 30, while index 2 (cost 20)
    * leaves 10 and succeeds. showMp gets the resulting mp either way.
    */
   final boolean consumeMp(int index) {
      if(this.hero.mp[0] < this.mpCosts[index]) {
         this.game.world.showMp(this.hero.mp[0]);
         return false;
      }

      this.hero.mp[0] -= this.mpCosts[index];
      this.game.world.showMp(this.hero.mp[0]);
      return true;
   }

   /**
    * Reads {value, chance} pairs from index 14 and rolls each one on its own in order, returning
    * the first that succeeds, or -127 if none does. The chances are not cumulative: for {5, 30, 7,
    * 100} the result is 5 with 30% and otherwise 7. Pairs must be complete.
    */
   public final byte pickWeighted(byte[] table) {
      for(int i = 14; i < table.length; i += 2) {
         if(this.game.world.nextRandom(100) < table[i + 1]) {
            return table[i];
         }
      }

      return -127;
   }

   /**
    * lines[group][dialogueId] holds alternatives, and each alternative is a String array shown
    * together. For group 1 a random alternative is stored in dialogueLine, its count read from
    * lines[speaker.status][dialogueId]; update calls this only for active fighters, whose status
    * is 1. Other groups reuse the stored dialogueLine.
    */
   public final void showDialogue(Fighter speaker, byte group) {
      String[][][][] lines = new String[][][][]{{{{"小潘，对不起了……"}}, {{"再见……我美丽的人生……"}, {"我真的好想……再活五百年……"}}, {{"算你狠，这次就先饶了你！"}}, {{"这……不可能！！！！！！"}}, {{"我……太大意了！"}, {"老子会报仇的！"}}, {{"任务失败，我该怎么办呢？"}}, {{"自古英雄出少年，后会有期。"}}, {{"你的刀，竟然也是……"}, {"很好……很强大……"}}, {{"嗷……"}}, {{"喵……"}}}, {{{"呵呵，小家伙，想多管闲事嘛？", "本少就送你去见武大郎！"}}, {{"人生如此美妙，为何急着来送死？", "不过，死在本少手里，确实是一种荣耀。", "呵呵呵呵呵呵呵呵呵。"}, {"你……你怎么又来了……", "难道说你也被本少的魅力吸引了么？"}}, {{"哈哈哈哈，真是不知道天高地厚！", "小鬼，老子要宰了你！"}}, {{"这次让你知道我的厉害！", "死吧！死吧！死吧！哈哈哈哈！"}}, {{"小鬼，没听说过我蒋门神么！", "你把老子我惹毛了！看招。"}, {"小鬼快滚！老子不想再见到你了！", "快滚！快滚！快滚！"}}, {{"我只是奉命行事，但不愿滥杀无辜。", "不过我就领教一下小兄弟的高招吧。"}}, {{"我们又见面了。", "来，我们再打一场吧。"}}, {{"我的宝刀，是拾取绑定的极品装备。", "小兄弟，你要挑战一下嘛？"}, {"很少有人值得我用全力出手。", "小兄弟，咱们切磋一下？"}}, {{"嗷！", "嗷嗷嗷嗷嗷嗷！"}}, {{"嗷嗷嗷嗷嗷嗷嗷嗷！", "嗷嗷嗷嗷嗷嗷嗷嗷！"}}}};
      if(group == 1) {
         speaker.dialogueLine = (byte)this.game.world.nextRandom(lines[speaker.status][speaker.dialogueId].length);
      }

      this.game.world.playDialogue(lines[group][speaker.dialogueId][speaker.dialogueLine], -1, 2, 30, 22);
   }

   /**
    * Copies region index of effectRects (0 to 11) from effectSheet to (x, y) with the given
    * anchor.
    */
   final void drawEffectAt(int index, int x, int y, int anchor) {
      this.game.drawRegionImage(this.effectSheet, this.effectRects[index][1], this.effectRects[index][2], this.effectRects[index][3], this.effectRects[index][4], 0, x, y, anchor);
   }

   /**
    * Drops the sprite caches and every fighter except the hero in slot 13, and empties summons and
    * actorQueue; the effects pool is kept. Because the five caches tested in loadStage are nulled,
    * the next loadStage reloads every row.
    */
   final void clearCaches() {
      this.spriteImages = null;
      this.spriteFrames = null;
      this.spritePaths = null;
      this.spriteTracks = null;
      this.spriteAnchors = null;
      this.skillParts = null;
      this.skillAnimations = null;
      this.skillBoxes = null;
      this.skillTracks = null;

      for(int i = 0; i < this.slots.length - 1; ++i) {
         this.slots[i] = null;
      }

      for(int i = 0; i < this.heroes.length; ++i) {
         this.heroes[i] = null;
      }

      for(int i = 0; i < this.summons.length; ++i) {
         this.summons[i] = null;
      }

      for(int i = 0; i < this.actorQueue.length; ++i) {
         this.actorQueue[i] = null;
      }

   }

   /**
    * With task kind 1 it returns true when any odd-position task entry equals the unit type. With
    * kind 0 it compares those entries with the even positions of the type's stateTransitions row.
    * A null task or any other kind gives false.
    */
   private boolean hasFlag(byte type, byte difficulty) {
      if(this.game.world.activeTask != null) {
         if(this.game.world.activeTask[0] == 1) {
            for(int i = 1; i < this.game.world.activeTask.length; i += 2) {
               if(this.game.world.activeTask[i] == type) {
                  return true;
               }
            }
         } else if(this.game.world.activeTask[0] == 0) {
            // A completed world uses row 2 whatever the difficulty.
            byte[][] transitions = this.stateTransitions[this.game.world.completed ? (byte)2 : difficulty];

            for(int i = 1; i < this.game.world.activeTask.length; i += 2) {
               for(int k = 0; k < transitions[type].length; k += 2) {
                  if(this.game.world.activeTask[i] == transitions[type][k]) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Valid phases are 0 to 9; phases 1, 4 and 7 set a hit pause of 2, all others clear it.
    */
   final void setPhase(byte phase) {
      byte[] timers = new byte[]{0, 2, 0, 0, 2, 0, 0, 2, 0, 0};
      this.hero.hitPauseTimer = timers[phase];
   }
}
