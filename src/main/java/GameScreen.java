/*
 * Runs the whole game on one Canvas. The constructor starts a thread whose run loop, about every
 * 100 ms, reads keys, routes them by the static mode (0 logo splash, 1 title menu, 2 gameplay, 3
 * pause, 4 music prompt), steps the transition and the active world, then repaints and sleeps.
 * Mode changes go through setMode, which either switches at once or closes a curtain, shows a
 * loading screen while advanceTransition builds the next mode one step per frame, and for gameplay
 * opens the curtain again. paint reads the same mode, phase and menu state to draw the screen and
 * any overlay. The remaining methods are shared helpers for text wrapping and drawing,
 * sprite-sheet regions, binary resource readers, music and record-store saves.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

/**
 * Runnable so the constructor can run the frame loop on its own thread, while paint and the key
 * callbacks arrive on the MIDP UI thread and read and write the same fields.
 */
public final class GameScreen extends Canvas
		implements Runnable {
	/**
	 * Keeps the frame loop going; once it is false the loop ends and run calls exitGame, and paint
	 * draws only the black clear.
	 */
	boolean		running;
	byte		subState;	// [0..3]
	/**
	 * Static, so all instances see one value; input dispatch, the update switch and paint all
	 * branch on it, and they handle the values 0 to 4.
	 */
	private static byte		mode;
	/**
	 * Mode in force when setMode was last called; a change to 1 checks it to decide whether the
	 * world must be torn down through the loading steps.
	 */
	private static byte		prevMode;
	/**
	 * Target of the pending change; advanceTransition copies it into mode and builds it step by
	 * step.
	 */
	private static byte		nextMode;
	/**
	 * Mode that was live when the screen was hidden, restored when the pause screen is left with
	 * the back key.
	 */
	private static byte		savedMode;
	short screenHeight = 320;
	QSHMIDlet midlet;
	Game world;
	BattleHero battle;
	private TitleScreen menuScreen;
	private LogoSet splash;
	SoundPlayer sound;
	/**
	 * Advanced once per loop pass and wrapped to 0; paint uses its parity and its value divided by
	 * 5 to blink prompts and wiggle arrows.
	 */
	static int	frameCounter;
	RmsStore saveStore;
	private DirectGraphics directGraphics;
	Graphics graphics;

	private Thread thread;
	/**
	 * While true, paint fills the view with alternating colors instead of the stage, and the loop
	 * stretches the frame budget to 300 ms.
	 */
	boolean	flashing;
	/**
	 * Extra milliseconds added to the 100 ms frame budget; reset to 0 on every pass.
	 */
	private short frameDelay;
	/**
	 * Counts flash frames; flashing switches itself off when this reaches 10, and its parity picks
	 * the fill color.
	 */
	byte flashTimer;

	private long frameStart;
	private long frameElapsed;

	/**
	 * Title menu selection copied out at the first gameplay loading step, just before the menu
	 * object is released.
	 */
	byte menuChoice;

	/**
	 * Set by setMode and cleared by the last build step of the target mode, so advanceTransition
	 * keeps building on loading frames only while it is true.
	 */
	private boolean	modePending;
	/**
	 * Transition state: 0 while the curtain strips close, 2 while the loading screen shows and
	 * build steps run, 1 while the strips open over the new mode, 3 for normal play with keys
	 * enabled. Most input handling and the pause check act only at 3.
	 */
	byte	phase;
	/**
	 * Cycles 1 to 9 and then 0, one step per frame; the wrap to 0 ends a curtain phase, so each
	 * curtain phase lasts 10 frames.
	 */
	private byte	animTick;
	/**
	 * One value per screen column, from 12 down to 0 in steps of 2; paint turns it into the width
	 * of that column's black strip.
	 */
	private byte[]	animOffsets = new byte[ 10 ];
	/**
	 * Loading step counter; advanceTransition moves it so each build step lands on a case label,
	 * and paint draws 6 pixels of progress per unit, up to 10.
	 */
	byte	counter;
	/**
	 * Wrapped tip lines shown on the loading screen, or null for none; cleared when the curtain
	 * starts to open.
	 */
	private String[]	loadingLines;
	private Image	loadingImage;
	// { unused, srcX, srcY, width, height }
	private short[][] 		loadingLayout = { { 0,   0,   0,  56, 25 }, 
										  { 0,   0,  25,  56, 10 } };

	/**
	 * Set by hideNotify and honored only once phase is 3, so a hide during a transition pauses the
	 * game after the transition ends.
	 */
	private boolean	hideRequested;
	final byte[][]	rotationTable = { { 0, 1, 2, 3, 4, 5, 6, 7 }, 
							 { 1, 0, 3, 2, 5, 4, 7, 6 }, 
							 { 2, 3, 0, 1, 6, 7, 4, 5 }, 
							 { 3, 2, 1, 0, 7, 6, 5, 4 }, 
							 { 4, 6, 5, 7, 0, 2, 1, 3 }, 
							 { 5, 7, 4, 6, 1, 3, 0, 2 }, 
							 { 6, 4, 7, 5, 2, 0, 3, 1 }, 
							 { 7, 5, 6, 4, 3, 1, 2, 0 } };

	int[]			tempInts	= new int[ 4 ];
	/**
	 * Shared result buffer of computeOffsets; every call overwrites it.
	 */
	private int[] pointBuffer	= new int[ 2 ];

	/** Combo */
	short comboCount;
	/**
	 * Frames left to show the combo counter; paint counts it down and clears comboCount when it
	 * reaches 0.
	 */
	byte comboTimer;
	/**
	 * Id of the track last loaded by playMusic; reused when resuming from pause and after volume
	 * changes.
	 */
	private int	currentMusic;

	/**
	 * Sheet that drawUiButton cuts regions from, using the source rectangles in uiLayout.
	 */
	Image uiImage;
	Image arrowImage;
	// { unused, srcX, srcY, width, height } in uiImage
	private short[][] uiLayout = { { 0,   0,   1,  26,  33 },
							     { 0,  27,   1,  22,   6 },
							     { 0,  27,   9,  22,  19 },
							     { 0,  39,  29,  10,  38 },
							     { 0,   0,  83,  50,  43 },
							     { 0,  51,   1,  38,  20 },
							     { 0,  51,  24,  38,  20 },
							     { 0,  51,  47,  38,  20 },
							     { 0,  51,  70,  38,  20 },
							     { 0,  52,  93,  10,  12 },
							     { 0,  64,  93,  13,  12 },
							     { 0,  60, 112,  34,  34 },
							     { 0,  88, 106,   4,   5 },
							     { 0,  84, 106,   4,   5 },
							     { 0,  80, 106,   4,   5 },
							     { 0,  76, 106,  4,   5 },
							     { 0,  72, 106,  4,   5 },
							     { 0,  68, 106,  4,   5 },
							     { 0,  64, 106,  4,   5 },
							     { 0,  60, 106,  4,   5 },
							     { 0,  56, 106,  4,   5 },
							     { 0,  52, 106,  4,   5 },
							     { 0,   4, 147, 67,  22 },
								 { 0,   2, 171, 42,  22 },
								 { 0,  45, 172, 44,  21 },
								 { 0,  38,  68, 12,  13 },
								 { 0,   0,  35, 33,  22 },
								 { 0,   0,  58, 36,  22 },
								 { 0,   1, 127, 38,  20 },
								 { 0,   1, 194, 38,  20 },
								 { 0,  39, 193, 20,  21 },
								 { 0,  60, 193, 20,  21 } };
	// Background frame pieces: { uiLayout index, transform, x, y }
	private short[][] buttonLayout = 
	{
				  { 4, 0,   1, -13 },
				  { 4, 0,  51, -13 },
				  { 4, 0, 101, -13 },
				  { 4, 0, 151, -13 },
				  { 0, 0,   0,  0 },
				  { 1, 0,  26,  0 },
				  { 1, 0,  48,  0 },
				  { 4, 1,   0, 290 },
				  { 4, 1,  50, 290 },
				  { 4, 1, 200, 290 },
				  { 4, 1, 100, 290 },
				  { 4, 1, 150, 290 },
				  { 1, 0,  70,  0 },
				  { 1, 0,  92,  0 },
				  { 1, 0, 114,  0 },
				  { 1, 0, 136,  0 },
				  { 1, 1,  26, 314 },
				  { 3, 2, 230, 33 },
				  { 3, 0,   0, 33 },
				  { 3, 0,   0, 71 },
				  { 3, 0,   0, 109 },
				  { 3, 0,   0, 147 },
				  { 3, 0,   0, 261 },
				  { 0, 1,   0, 287 },
				  { 1, 1,  48, 314 },
				  { 1, 1,  70, 314 },
				  { 1, 1,  92, 314 },
				  { 1, 1, 114, 314 },
				  { 1, 1, 136, 314 },
				  { 3, 2, 230, 71 },
				  { 4, 0, 201, -13 },
				  { 3, 2, 230, 109 },
				  { 1, 0, 202, 0 },
				  { 3, 2, 230, 146 },
				  { 1, 1, 201, 314 },
				  { 3, 2, 230, 259 },
				  { 0, 2, 214, 0 },
				  { 0, 3, 214, 287 },
				  { 1, 0, 158, 0 },
				  { 1, 0, 180, 0 },
				  { 1, 1, 158, 314 },
				  { 1, 1, 179, 314 },
				  { 3, 2, 230, 184 },
				  { 3, 2, 230, 222 },
				  { 3, 0, 0, 185 },
				  { 3, 0, 0, 223 } };
	/**
	 * Wrapped pages for the help or credits view, one array of lines per page; null while neither
	 * view is open.
	 */
	String[][] helpPages;
	byte pageIndex;
	/**
	 * First visible line of the current page, kept between 0 and the page length minus lineLimit.
	 */
	byte scrollOffset;
	/**
	 * Number of lines shown at once: 10, or the page length when the page is shorter.
	 */
	byte lineLimit;
	/**
	 * Set from the title's difficulty choice before gameplay starts; false when the game is
	 * started over.
	 */
	boolean hardMode;
	/**
	 * Loading-screen tips; run picks one at random through world.nextRandom when world.tipEnabled
	 * is 1.
	 */
	private String[] tips = new String[] { new String("把技能和物品装备到快捷栏，可以使战斗更加轻松。"), new String("钱用光了，就去做些不需要委托金的任务吧。"), 
			new String("交任务所需要的物品必须要放到背包里带过去哟。"), new String("杂货店卖的回复品永远没有你自己合成的东西好。"), 
			new String("和头目战斗时，千万不要吝惜自己身上的补给品。"), new String("如果有任务打不过，可以先做别的任务。等打造出更好的武器再去挑战。"), 
			new String("随时整理背包和储物箱，是一个很好的习惯。"), 
			new String("真正的最强武器大大超越了神器大夏龙雀，只有二周目才会得到的。"), new String("即使任务失败，执行任务时获得的物品也不会消失。"), 
			new String("合理的使用技能，可以取消收招动作，形成更华丽的连击。"), new String("按住攻击或技能快捷键可以连续出招。"), 
			new String("赌博要适度。它能让你一夜暴富，也能让你一贫如洗。"), 
			new String("经常查看小地图，小心别迷路。"), 
			new String("你会连击，敌人也会。永远不要低估你所面对的敌人。"), 
			new String("听说西门庆身上有个青龙玉佩，据说是传世之宝。"), 
			new String("蒋门神由于得到了极品的宝物雷光结晶，才变得非常嚣张。"), 
			new String("杨志手里有一颗凤凰胆，那东西如果用来锻造武器的话……"), 
			new String("杂货店出售的技能书会比你学会的更高级，而更高级的技能会产生更大的杀伤力。"), 
			new String("快去买书升级技能！升级后，无论从招式还是攻击力都会有显著的提高。"), 
			new String("５星的头目非常厉害，不过战胜他们也更容易得到好东西。"), 
			new String("麻辣龙虾、脑白银、天山雪莲，对付头目有奇效，谁用谁知道。"), 
			new String("千年老参和华佗仙丹必须要买，它可以让你的战斗更加安逸。"), 
			new String("有些时候，人品真的很重要……"), 
			new String("月光斩可以攻击远距离的敌人。级别越高威力越大，所发出的刀光也越多。"), 
			new String("飞天闪可以把敌人挑起来继续连击。级别越高连击数和攻击力越高。"), 
			new String("旋风破可以击倒身边的所有敌人。级别越高持续时间越长，攻击力越高。"), 
			new String("如果能力不够，战斗中就不要以一挡百，逐个击破是最安全的办法。"), 
			new String("想合成更多的道具，就去杂货店购买合成书吧。"), 
			new String("敌人有视野范围，一个一个引过来杀要比一起杀简单得多。") };

	/**
	 * sound is created before setMode because building the title plays music. Unless mode was 2,
	 * setMode(1) builds the title at once rather than through loading, so it exists before the
	 * thread's first frame.
	 */
	public GameScreen( QSHMIDlet midlet ) {
		setFullScreenMode( true );
		this.midlet = midlet;
		sound = new SoundPlayer();
		loadingImage = loadImage("/UI/loading.thumb");
		uiImage = loadImage("/UI/jiemian.thumb");
		arrowImage = loadImage("/UI/jiantou.thumb");
		resetAnimation();
		// Record store name used by saveRecord and loadRecord.
		saveStore = new RmsStore("qsh0");
		setMode( (byte) 1 );
		running = true;
		// Started last, after running is set, since a false flag would end the loop on its first
		// check.
		thread = new Thread( this );
		thread.start();
	}

	/**
	 * Each pass handles input, then the transition and updates, then the pause check, then a
	 * repaint that serviceRepaints finishes inside this frame, then a sleep. Any exception ends
	 * the loop, and exitGame follows either way.
	 */
	public final void run()
	{
		try {
			while( running )
			{
				// Start time for the frame-budget check at the end of the pass.
				frameStart = System.currentTimeMillis();

				if( KeyInput.keysEnabled )
				{
					KeyInput.endFrame();
				}
				else
				{
					KeyInput.clearPending();
				}

				// -------------------------------------------------------------------
				// Input handling
				// -------------------------------------------------------------------
				input:
				{
					// These world-level checks run before the mode handlers and break out of the
					// input block, so a key they consume reaches nothing else this frame.
					if (world != null)
					{
						// With the world's menu open and the game not paused, this key closes the
						// menu and consumes all input.
						if (mode != 3 && Game.menuOpen && KeyInput.isPressed(458784))
						{
							KeyInput.reset();
							world.closeBox();
							break input;
						}
						// Outside the intro subState, if the world reports it is not ready, keys
						// are dropped and an error popup is shown instead.
						if (mode != 3 && subState != 0 && !world.isReady())
						{
							KeyInput.reset();
							world.showError("操作错误！", 10, 100, 30, 120);
							break input;
						}
					}
					switch( mode )
					{
						// -------------------------------------------------------------------
						// Title screen
						// -------------------------------------------------------------------
						case 1:
							// Title keys are read only once the curtain has finished, at phase 3.
							if( phase == 3 )
							{
								TitleScreen title = menuScreen;
								// Any key during the intro jumps to its end frame 79 and the
								// press-key page, and starts the music.
								if( title.page == 0 && KeyInput.pressed != 0 )
								{
									title.animFrame = 79;
									title.page = 1;
									title.game.sound.start();
									break;
								}
								// On the press-key page only the exact pressed value 32 moves on
								// to the main menu.
								if( title.page == 1 && KeyInput.pressed == 32 )
								{
									title.page = 2;
									break;
								}
								// Confirm handling by page; each key group breaks out of the mode
								// switch, so only the first matching group acts in a frame.
								if( KeyInput.isPressed( 327712 ) )
								{
									switch( title.page )
									{
										case 2:
											switch( title.menuIndex )
											{
												case 0:
													// When continuing is available the first entry opens
													// difficulty selection with 1 preselected; otherwise
													// it starts gameplay directly.
													if (title.continueAvailable) {
														title.page = 8;
														title.difficulty = 1;
														break;
													}
													title.game.setMode( (byte) 2 );
													break;

												case 1:
													// Page 3 is the restart confirmation drawn by paint.
													title.page = 3;
													break;

												case 2:
													title.openUrl("http://xinghai.example/gamecms/go/downjpgd");
													break;

												case 3:
													title.page = 4;
													break;

												case 4:
													// Help text is wrapped when the page opens and
													// released again when the back key leaves it.
													title.page = 5;
													title.game.loadHelpText();
													break;

												case 5:
												{
													// Credits reuse the help pager with a single page.
													title.page = 6;
													GameScreen screen = title.game;
													String[] credits = { "开发商：",
															"星海互动",
															"客服电话：", "010-55501234",
															"客服邮箱：", "service@xinghai.example",
															"星海互动科技有限",
															"公司为水浒物语(星海)",
															"游戏的软件著作权人" };
													screen.helpPages = new String[ 1 ][];
													screen.helpPages[0] = credits;
													screen.pageIndex = 0;
													screen.scrollOffset = 0;
													screen.lineLimit = 10;
													// The cap leaves lineLimit at the page's line count:
													// these 9 lines give lineLimit 9, so the maximum
													// scroll is 0 and neither arrow shows.
													screen.lineLimit = screen.lineLimit > screen.helpPages[screen.pageIndex].length
															? (byte) screen.helpPages[screen.pageIndex].length : screen.lineLimit;
													break;
												}

												case 6:
													title.page = 7;
													break;

												default:
													break;
											}
											break;

										case 3:
											// Starting over after confirmation always uses normal
											// difficulty.
											title.game.hardMode = false;
											title.game.setMode( (byte) 2 );
											break;

										case 7:
											title.page = 9;
											break;

										case 8:
											// difficulty 1 selects hard mode and 0 normal.
											title.game.hardMode = title.difficulty == 1;
											title.game.setMode( (byte) 2 );
											break;

										case 9:
											// Page 9 needs this further key as well; the link is
											// opened and the game exits.
											if( KeyInput.isPressed( 65536 ) )
											{
												title.openUrl("http://xinghai.example/gamecms/go/jpgd");
												title.game.exitGame();
											}
											break;

										default:
											break;
									}
									break;
								}
								// Direction keys move the menu selection on page 2, change the
								// volume on page 4, or turn help pages on page 5.
								if( KeyInput.isPressed( 49232 ) )
								{
									switch( title.page )
									{
										case 2:
											if( KeyInput.isPressed( 16400 ) )
											{
												// Wraps the selection around.
												title.menuIndex = --title.menuIndex < 0 ? title.lastMenuIndex
														: title.menuIndex;
												break;
											}
											if( KeyInput.isPressed( 32832 ) )
											{
												// Past lastMenuIndex the selection wraps to 0; with
												// lastMenuIndex 6, index 6 steps to 7 and becomes 0.
												title.menuIndex = ++title.menuIndex > title.lastMenuIndex ? (byte) 0
														: title.menuIndex;
											}
											break;
										case 4:
											title.game.adjustVolume();
											break;
										case 5:
											title.game.navigateHelp();
											break;
										default:
											break;
									}
									break;
								}
								// This key group scrolls help or credits text, or toggles
								// difficulty between 0 and 1 on page 8.
								if (KeyInput.isPressed(12548))
								{
									if (title.page == 5)
									{
										title.game.navigateHelp();
										break;
									}
									if (title.page == 6)
									{
										title.game.navigateHelp();
										break;
									}
									if (title.page == 8)
									{
										title.difficulty = title.difficulty == 0 ? (byte) 1 : (byte) 0;
									}
									break;
								}
								// The back key returns sub-pages to the main menu; on page 9 it
								// stops the loop and exits.
								if (KeyInput.isPressed(131072))
								{
									switch (title.page)
									{
										case 3:
											title.page = 2;
											break;
										case 4:
											title.page = 2;
											break;
										case 5:
										case 6:
											title.page = 2;
											// Drop the wrapped pages so the next visit builds them
											// again.
											title.game.helpPages = null;
											break;
										case 7:
										case 8:
											title.page = 2;
											break;
										case 9:
											title.game.running = false;
											title.game.exitGame();
											break;
										default:
											break;
									}
								}
							}
							break;

						// -------------------------------------------------------------------
						// Gameplay
						// -------------------------------------------------------------------
						case 2:
							// Gameplay keys are ignored during transitions and while the world's
							// menu is open.
							if (phase == 3 && !Game.menuOpen)
							{
								switch(subState)
								{
									case 0:
										world.handleIntro();
										break;
									case 1:
										// subState 1 is active play: one key triggers a world
										// action, another opens the task view and switches to
										// subState 3, and otherwise the hero reads keys unless the
										// boss script is steering it.
										if ( KeyInput.isPressed( 65536 ) )
										{
											world.triggerAction((byte) 2, (byte) 14);
											break;
										}
										if ( KeyInput.isPressed( 1 ) )
										{
											subState = 3;
											world.openTask();
											break;
										}
										if ( !battle.bossPhase )
										{
											battle.hero.handleInput();
										}
										break;
									case 2:
										world.handleResult();
										break;
									case 3:
										world.handleTask();
										break;
									default:
										break;
								}
							}
							break;

						// -------------------------------------------------------------------
						// Pause screen
						// -------------------------------------------------------------------
						case 3:
							// Leaving pause restores the saved mode, reloads the current track
							// only if none is loaded, reapplies the volume and restarts playback,
							// reversing what the hide handling stopped.
							if( KeyInput.isPressed( 131072 ) )
							{
								mode = savedMode;
								playMusic(currentMusic);
								sound.applyVolume();
								sound.start();
							}
							break;

						// -------------------------------------------------------------------
						// Music on/off prompt
						// -------------------------------------------------------------------
						case 4:
							// Either answer goes to the title; the chosen value becomes
							// Config.defaultVolume, which the title build copies into
							// sound.volume.
							if (KeyInput.isPressed( 65536 ) )
							{
								Config.defaultVolume = 2;
								setMode((byte) 1);
								break;
							}
							if( KeyInput.isPressed( 131072 ) )
							{
								Config.defaultVolume = 0;
								setMode((byte) 1);
							}
							break;

						default:
							break;
					}
				}

				// -------------------------------------------------------------------
				// Loading screen animation and update
				// -------------------------------------------------------------------
				transition:
				{
					// Phases 0 and 1 step the curtain; a closing curtain then skips the rest of
					// this block, while an opening one falls through so the new mode already
					// updates under the strips.
					if( phase < 2 )
					{
						// Pre-increment then wrap: 9 becomes 10, which exceeds 9 and resets to 0,
						// so ticks run 1 to 9 and then 0.
						animTick = ++animTick > animOffsets.length - 1 ? (byte) 0 : animTick;
						switch( phase )
						{
							case 0:
								// Curtain fully closed: switch to the loading screen with a fresh
								// step counter and maybe pick a tip.
								if( animTick == 0 )
								{
									phase = 2;
									counter = 0;
									if (world != null && world.tipEnabled == 1)
									{
										loadingLines = wrapText(tips[world.nextRandom(tips.length)], 200);
									}
								}
								// Strip i starts shrinking once animTick passes i, which staggers
								// the columns from left to right; offsets stop at 0.
								for( int i = 0; i < animTick; i++ )
								{
									animOffsets[i] -= 2;
									animOffsets[i] = animOffsets[i] < 0 ? (byte) 0 : animOffsets[i];
								}
								break;

							case 1:
								// Curtain fully open: drop the tip, go live and turn keys back on.
								if( animTick == 0 )
								{
									loadingLines = null;
									phase = 3;
									KeyInput.keysEnabled = true;
								}
								for( int i = 0; i < animTick; i++ )
								{
									animOffsets[i] -= 2;
									animOffsets[i] = animOffsets[i] < 0 ? (byte) 0 : animOffsets[i];
								} 
								break;
							default: 
								break;
						}
						// Continue only while phase is still 1; a closing curtain, or one that
						// just switched to 2 or 3, skips the build step and the updates below for
						// this frame.
						if( phase != 1 )
						{
							break transition;
						}
					}
					// At phase 2 this runs one build step; at phases 1 and 3 it does nothing.
					advanceTransition();
					if (world != null)
					{
						world.tick();
					}
					switch (mode)
					{
						// -------------------------------------------------------------------
						// Splash timer
						// -------------------------------------------------------------------
						case 0:
							// The splash counts up one per frame and hands over to the music
							// prompt at 50; paint shows its logo stages from the same counter.
							if( ++splash.logoIndex == 50 )
								splash.game.setMode( (byte) 4 );
							break;

						// -------------------------------------------------------------------
						// Gameplay update
						// -------------------------------------------------------------------
						case 2:
							if (world != null)
							{
								// Both world fields are zeroed at the start of every gameplay
								// update, before any subState logic.
								world.frameDelta = 0;
								world.frameOffset = 0;
								switch( subState )
								{
									case 0:
										world.update();
										world.updateIntro();
										break;
									case 1:
										// Battle logic pauses while the world locks input and
										// during the loading screen, but the world updates below
										// still run.
										if( !Game.inputLocked && phase != 2 )
										{
											if (battle.bossPhase && phase == 3)
											{
												// Boss phase script entry: { kind, arg1, arg2,
												// duration }. Kind 0 sets the hero's action arg1 in
												// direction arg2; kind 1 resets the boss. The step stays
												// active for duration+1 frames, and stageStep 10
												// ends the script, so this table must hold exactly
												// 10 rows.
												byte[][] steps = new byte[][] { { 0, 1, 1, 48 }, { 0, 0, 1, 0 },
														{ 1, 6, -1, 50 }, { 0, 1, -1, 5 }, { 0, 16, -1, 8 },
														{ 0, 1, -1, 5 }, { 0, 16, -1, 8 }, { 0, 1, -1, 5 },
														{ 0, 16, -1, 8 }, { 0, 0, 1, 0 } };
												// stageStep picks the current row, and tickCounter
												// counts frames inside it from 0, so the row's
												// action fires only on its first frame.
												byte[] step = steps[battle.stageStep];
												if (battle.tickCounter == 0)
												{
													if (step[0] == 0)
													{
														battle.hero.setAction(step[1], step[2], (byte) 0);
														if (step[1] == 16)
														{
															// Item rows sit at steps 4, 6 and 8, so (step - 3) /
															// 2 gives 0, 1 and 2 to index both the labels and
															// the summons.
															int i = (battle.stageStep - 3) / 2;
															String[] labels = {"麻辣龙虾", "脑白银", "天山雪莲"};
															battle.hero.popup.initText(labels[i], 10, 0, 0, battle.hero.baseX,
																	battle.hero.baseY - battle.hero.height, (byte) 0);
															// The world records which item was used, and the
															// matching summon's status is set to 0.
															battle.game.world.bossItem = (byte) i;
															battle.summons[i].status = 0;
														}
													}
													else if (step[0] == 1)
													{
														// Kind 1 restarts heroes[0] from the first step of
														// its path with animation 1 and state 6.
														battle.heroes[0].setAnimation((byte) 1, (byte) 0);
														battle.heroes[0].stateCode = 6;
														battle.heroes[0].pathStep = 0;
														battle.heroes[0].frameTimer = 0;
														battle.heroes[0].finished = false;
													}
												}
												// When a row's duration is used up, the count
												// restarts and the script advances; item rows also
												// fire world action (2, 20) as they end.
												if( ++battle.tickCounter > step[3] )
												{
													battle.tickCounter = 0;
													if (step[1] == 16) {
														battle.game.world.triggerAction((byte) 2, (byte) 20);
													}
													// The boss phase script has 10 steps, and it turns off
													// after the last one.
													if (++battle.stageStep == 10) {
														battle.bossPhase = false;
													}
												}
											}
											// battle.update runs whether or not the boss script is
											// active.
											battle.update();
										}
										world.update();
										world.updateMessages();
										world.updateEnemies();
										break;
									case 2:
										world.update();
										break;
									default:
										break;
								}
							}
							break;

						default:
							break;
					}
				}

				// -------------------------------------------------------------------
				// Pause when the screen was hidden
				// -------------------------------------------------------------------
				if( hideRequested && phase == 3 )
				{
					// Store the live mode so the pause screen's back key can return to it; the
					// music stays stopped until then.
					hideRequested = false;
					savedMode = mode;
					mode = 3;
					sound.stop();
				}
				// -------------------------------------------------------------------
				// Increment frame counter with reset at 10000
				// -------------------------------------------------------------------
				frameCounter = ++frameCounter > 10000 ? 0 : frameCounter;
				// serviceRepaints blocks until paint has run, so drawing is counted inside this
				// frame's time.
				repaint();
				serviceRepaints();
				// -------------------------------------------------------------------
				// Sleep to maintain target FPS
				// -------------------------------------------------------------------
				frameDelay = 0;
				if (flashing)
				{
					frameDelay = 200;
				}
				frameElapsed = System.currentTimeMillis() - frameStart;
				// Sleep only for the rest of the budget: a 40 ms frame sleeps 60 ms, or 260 ms
				// while flashing, and a frame over budget is followed at once by the next.
				if( frameElapsed < 100 + frameDelay )
					Thread.sleep( 100 + frameDelay - frameElapsed );
			}
		}
		catch (Exception e)
		{
			// Any exception, including an interrupted sleep, ends the game instead of being
			// retried.
			e.printStackTrace();
		}
		this.exitGame();
	}

	/**
	 * Records the change and picks a route: 0 and 4 switch immediately (0 first creating the
	 * splash), 2 always goes through the curtain and loading steps, and 1 does so only when
	 * leaving gameplay. Otherwise the title is built in this call by forcing phase 2 and running
	 * advanceTransition. Any other value, including 3, only sets the pending fields.
	 */
	final void setMode( byte newMode ) {
		modePending = true;
		prevMode = mode;
		nextMode = newMode;
		switch (newMode)
		{
			case 0:
				splash = new LogoSet(this);
				// falls through
			case 4:
				mode = nextMode;
				break;
			case 1:
				if (prevMode == 2)
				{
					enterLoading();
					return;
				}
				// advanceTransition acts only at phase 2, so phase is forced to 2 before the
				// direct call.
				phase = 2;
				counter = 10;
				advanceTransition();
				return;
			case 2:
				enterLoading();
				return;
			default:
				break;
		}
	}

	// Builds the next mode step by step while the loading screen is shown
	private void advanceTransition()
	{
		// Runs only while a change is pending and the loading screen is up. mode takes the target
		// value on the first step, but input and paint skip mode 2 until phase leaves 2, because
		// its objects may still be missing.
		if ( modePending && phase == 2 )
		{
			mode = nextMode;
			switch( nextMode )
			{
				case 1:
					if( prevMode == 2 )
					{
						// Return to title from gameplay
						switch( ++counter )
						{
							case 1:
								world = null;
								battle = null;
								counter = 10;
								break;
							case 11:
								menuScreen = new TitleScreen( this );
								modePending = false;
								playMusic(6);
								phase = 3;
								KeyInput.keysEnabled = true;
								break;
							default:
								break;
						}
						// Collection is requested after objects are released and before the next
						// step allocates.
						System.gc();
						Thread.yield();
						return;
					}
					// Direct path: the splash is dropped and the default volume applied before the
					// title music starts.
					splash = null;
					menuScreen = new TitleScreen( this );
					sound.volume = Config.defaultVolume;
					playMusic(6);
					phase = 3;
					modePending = false;
					break;
				case 2:
					// Start gameplay
					switch( ++counter )
					{
						case 1:
							menuChoice = menuScreen.menuIndex;
							menuScreen = null;
							counter = 3;
							break;
						case 4:
							battle = new BattleHero( this );
							counter = 6;
							break;
						case 7:
							battle.initHero();
							counter = 10;
							break;
						case 11:
							// The world is built last, after the battle hero is set up;
							// enterPlaying resets the strips to fully closed and starts phase 1.
							world = new Game( this );
							enterPlaying();
							playMusic(5);
							sound.start();
							modePending = false;
							break;
						default:
							break;
					}
					break;
				default:
					return;
			}
			System.gc();
			Thread.yield();
		}
	}

	/**
	 * Sets every offset to 12 and animTick to 0; enterLoading and enterPlaying overwrite the
	 * phase, and the constructor keeps the 3 set here.
	 */
	private void resetAnimation()
	{
		phase = 3;
		animTick = 0;
		for (int i = 0; i < animOffsets.length; i++)
		{
			animOffsets[i] = 12;
		}
	}

	/**
	 * Starts the closing curtain. Offsets of 12 draw zero-width strips at phase 0, and keys stay
	 * off until the transition reaches phase 3.
	 */
	final void enterLoading() {
		resetAnimation();
		phase = 0;
		KeyInput.reset();
		KeyInput.keysEnabled = false;
	}

	/**
	 * Starts the opening curtain; offsets of 12 draw full 24-pixel strips at phase 1, so the new
	 * screen starts out covered.
	 */
	final void enterPlaying()
	{
		resetAnimation();
		phase = 1;
	}

	/**
	 * Clears to black and stores the Graphics for the drawing helpers, which all draw through
	 * this.graphics and so only work while paint is running.
	 */
	protected final void paint( Graphics graphics )
	{
		if ( graphics == null )
			return;
		this.graphics = graphics;
		directGraphics = DirectUtils.getDirectGraphics( this.graphics );
		// Same font wrapText measures with, so wrapped widths match what is drawn.
		this.graphics.setFont( Font.getFont( 0, 0, 8 ) );
		graphics.setColor( 0 );
		graphics.setClip( 0, 0, 240, 320 );
		graphics.fillRect( 0, 0, 240, 320 );
		if( running )
		{
			switch( mode )
			{
				case 0:
					// Splash stages by logoIndex: below 20 on white, logo 1 appears after 10 and
					// logo 2 is revealed by a clip that widens 12 pixels per count (60 pixels at
					// 5); 20 to 29 shows logo 3; 30 to 49 shows logo 0 on black.
					if( splash.logoIndex < 20 )
					{
						splash.game.graphics.setColor( 16777215 );
						splash.game.graphics.fillRect( 0, 0, 240, 320 );
						if( splash.logoIndex > 10 )
						{
							splash.game.drawScaledImage( splash.logos[1], 120, 160, 33, 0 );
						}
						splash.game.graphics.setClip( 60, 160, splash.logoIndex * 12, 20 );
						splash.game.drawScaledImage( splash.logos[2], 120, 160, 17, 0 );
						break;
					}
					if( splash.logoIndex < 30 )
					{
						splash.game.graphics.setColor( 16777215 );
						splash.game.graphics.fillRect( 0, 0, 240, 320 );
						splash.game.drawScaledImage( splash.logos[3], 120, 160, 3, 0 );
						break;
					}
					if( splash.logoIndex < 50 )
					{
						splash.game.graphics.setColor( 0 );
						splash.game.graphics.fillRect( 0, 0, 240, 320 );
						splash.game.drawScaledImage( splash.logos[0], 120, 160, 3, 0 );
					}
					break;
				case 1:
					if( menuScreen != null )
					{
						switch( menuScreen.page )
						{
							// The intro is paced by paints, not by the loop, since introScroll and
							// animFrame advance here.
							case 0:
								// Intro animation of the title
								menuScreen.introScroll += 30;
								// Two copies drawn at 240 - scroll and -scroll tile the 240-pixel
								// strip: at scroll 90 they sit at 150 and -90.
								menuScreen.introScroll = menuScreen.introScroll >= 240 ? 0 : menuScreen.introScroll;
								if( menuScreen.animFrame < 20 )
								{
									menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[0][1],
											menuScreen.spriteRects[0][2], menuScreen.spriteRects[0][3],
											menuScreen.spriteRects[0][4], 0, 240 - menuScreen.introScroll, 85, 20 );
									menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[0][1],
											menuScreen.spriteRects[0][2], menuScreen.spriteRects[0][3],
											menuScreen.spriteRects[0][4], 0, -menuScreen.introScroll, 85, 20 );
									if( menuScreen.animFrame > 2 )
									{
										menuScreen.game.graphics.setClip( 0, 85, 240, 150 );
										// (animFrame / 2 % 2) << 2 moves y between 81 and 85 every
										// two frames.
										if( menuScreen.animFrame < 4 )
											menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[2][1],
													menuScreen.spriteRects[2][2], menuScreen.spriteRects[2][3],
													menuScreen.spriteRects[2][4], 0,
													-180, 81 + (menuScreen.animFrame / 2 % 2 << 2), 20 );
										else
											menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[2][1],
													menuScreen.spriteRects[2][2], menuScreen.spriteRects[2][3],
													menuScreen.spriteRects[2][4], 0,
													-80, 81 + (menuScreen.animFrame / 2 % 2 << 2), 20 );
										menuScreen.game.graphics.setClip( 0, 0, 240, 320 );
									}
								}
								else if ( menuScreen.animFrame < 40 )
								{
									menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[1][1], 
											menuScreen.spriteRects[1][2], menuScreen.spriteRects[1][3], 
											menuScreen.spriteRects[1][4], 0, -menuScreen.introScroll, 85, 20 );
									menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[1][1], 
											menuScreen.spriteRects[1][2], menuScreen.spriteRects[1][3],
											menuScreen.spriteRects[1][4], 0, 240 - menuScreen.introScroll, 85, 20 );
									if ( menuScreen.animFrame > 22 )
									{
										menuScreen.game.graphics.setClip( 0, 85, 240, 150 );
										if ( menuScreen.animFrame < 24 )
											menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[3][1],
													menuScreen.spriteRects[3][2], menuScreen.spriteRects[3][3],
													menuScreen.spriteRects[3][4], 0,
													420, 81 + (menuScreen.animFrame / 2 % 2 << 2), 24 );
										else
											menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[3][1], 
													menuScreen.spriteRects[3][2], menuScreen.spriteRects[3][3], 
													menuScreen.spriteRects[3][4], 0,
													320, 81 + (menuScreen.animFrame / 2 % 2 << 2), 24 );
										menuScreen.game.graphics.setClip( 0, 0, 240, 320 );
									}
								}
								else if ( menuScreen.animFrame < 45 )
								{
									if ( menuScreen.animFrame < 44 )
									{
										menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[0][1],
												menuScreen.spriteRects[0][2], menuScreen.spriteRects[0][3],
												menuScreen.spriteRects[0][4], 0, 240 - menuScreen.introScroll, 85, 20 );
										menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[0][1],
												menuScreen.spriteRects[0][2], menuScreen.spriteRects[0][3],
												menuScreen.spriteRects[0][4], 0, -menuScreen.introScroll, 85, 20 );
										if ( menuScreen.animFrame < 43 )
										{
											menuScreen.game.graphics.setClip( 0, 85, 240, 150 );
											// Slides 100 pixels per frame: at animFrame 41 the
											// sprite is at x 20.
											menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[2][1], 
													menuScreen.spriteRects[2][2], menuScreen.spriteRects[2][3], 
													menuScreen.spriteRects[2][4], 0,
													-80 + (menuScreen.animFrame - 40) * 100, 81, 20 );
											menuScreen.game.graphics.setClip( 0, 0, 240, 320 );
										}
									}
								}
								else if ( menuScreen.animFrame < 50 )
								{
									if ( menuScreen.animFrame < 49 )
									{
										menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[1][1], menuScreen.spriteRects[1][2], 
												menuScreen.spriteRects[1][3], menuScreen.spriteRects[1][4], 0,
												-menuScreen.introScroll, 85, 20 );
										menuScreen.game.drawRegionImage( menuScreen.menuSheet, 
												menuScreen.spriteRects[1][1], menuScreen.spriteRects[1][2], menuScreen.spriteRects[1][3], menuScreen.spriteRects[1][4], 0, 240 - menuScreen.introScroll, 85, 20 );
										if ( menuScreen.animFrame < 48 )
										{
											menuScreen.game.graphics.setClip( 0, 85, 240, 150 );
											// Slides back 100 pixels per frame: at animFrame 46
											// the sprite is at x 220.
											menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[3][1], menuScreen.spriteRects[3][2], menuScreen.spriteRects[3][3],
													menuScreen.spriteRects[3][4], 0, 320 - ( menuScreen.animFrame - 45 ) * 100, 81, 24 );
											menuScreen.game.graphics.setClip( 0, 0, 240, 320 );
										}
									}
								}
								else if ( menuScreen.animFrame < 53 )
								{
									if ( menuScreen.animFrame < 52 )
									{
										menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[0][1], menuScreen.spriteRects[0][2], menuScreen.spriteRects[0][3],
												menuScreen.spriteRects[0][4], 0, 120, 85, 24 );
										menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[1][1], menuScreen.spriteRects[1][2], menuScreen.spriteRects[1][3],
												menuScreen.spriteRects[1][4], 0, 120, 85, 20 );
										menuScreen.game.graphics.setClip( 0, 85, 240, 150 );
										menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[2][1], menuScreen.spriteRects[2][2], menuScreen.spriteRects[2][3],
												menuScreen.spriteRects[2][4], 0, -180 + ( menuScreen.animFrame - 50 ) * 100, 81, 20 );
										menuScreen.game.drawRegionImage( menuScreen.menuSheet, menuScreen.spriteRects[3][1], menuScreen.spriteRects[3][2], menuScreen.spriteRects[3][3],
												menuScreen.spriteRects[3][4], 0, 420 - ( menuScreen.animFrame - 50 ) * 100, 81, 24 );
										menuScreen.game.graphics.setClip( 0, 0, 240, 320 );
									}
									else
									{
										// Frame 52 shows a white screen just before the title art
										// takes over at 53.
										menuScreen.game.graphics.setColor( 16777215 );
										menuScreen.game.graphics.fillRect( 0, 0, 240, 320 );
									}
								}
								else
								{
									menuScreen.render();
								}
								menuScreen.animFrame++;
								// Reaching 79 ends the intro on its own if no key skipped it.
								if ( menuScreen.animFrame == 79 )
								{
									menuScreen.page = 1;
									menuScreen.game.sound.start();
								}
								break;
							case 1:
								menuScreen.render();
								// Blinks: drawn for 5 counter values, hidden for the next 5.
								if( frameCounter / 5 % 2 == 0 )
									menuScreen.game.drawRegionImage( menuScreen.logoSheet, menuScreen.buttonRects[7][1], menuScreen.buttonRects[7][2], menuScreen.buttonRects[7][3],
											menuScreen.buttonRects[7][4], 0, 120, 250, 3 );
								break;
							case 2:
								menuScreen.render();
								menuScreen.game.drawScaledImage( menuScreen.cloudSheet, 130, 160, 0, 0 );
								menuScreen.game.drawRegionImage( menuScreen.logoSheet, menuScreen.buttonRects[menuScreen.menuIndex][1],
										menuScreen.buttonRects[menuScreen.menuIndex][2], 
										menuScreen.buttonRects[menuScreen.menuIndex][3],
										menuScreen.buttonRects[menuScreen.menuIndex][4], 0, 120, 250, 3 );
								// The arrows wiggle by one pixel with the parity of frameCounter.
								menuScreen.game.drawUiButton( 9, 65 - frameCounter % 2, 250, 10, 2 );
								menuScreen.game.drawUiButton( 9, 175 + frameCounter % 2, 250, 6, 0 );
								break;
							case 3:
							{
								// Wrapped again on every paint; the text asks the player to
								// confirm a restart that erases the old save.
								String[] lines = menuScreen.game.wrapText("重新开始游戏将会清除旧存档，确定重新开始吗？",
										200);
								menuScreen.game.showMessage(lines);
								break;
							}
							case 4:
								menuScreen.game.settingsScreen();
								break;
							case 5:
								menuScreen.game.drawHelp();
								break;
							case 6:
								menuScreen.game.drawBackground(16703425);
								menuScreen.game.drawTextLines(
										menuScreen.game.helpPages[menuScreen.game.pageIndex], 20, 45, 20,
										menuScreen.game.scrollOffset,
										menuScreen.game.lineLimit);
								// Up arrow while scrolled down, down arrow until the last line is
								// visible.
								if ( menuScreen.game.scrollOffset != 0)
									menuScreen.game.drawUiButton( 9, 120, 15 - frameCounter % 2, 17, 6 );
								if ( menuScreen.game.scrollOffset != 
										menuScreen.game.helpPages[menuScreen.game.pageIndex].length
										- menuScreen.game.lineLimit)
									menuScreen.game.drawUiButton( 9, 120, 305 + frameCounter % 2, 33, 5 );
								menuScreen.game.drawTopButton(6);
								break;
							case 7:
								menuScreen.game.graphics.drawImage( menuScreen.exitLogo, 0, 0, 20 );
								menuScreen.game.graphics.setColor( 16776089 );
								menuScreen.game.graphics.drawString( "确认退出", 120, 160, 33 );
								menuScreen.game.graphics.drawString( "是", 2, 318, 36 );
								menuScreen.game.graphics.drawString( "否", 238, 318, 40 );
								break;
							case 8:
							{
								// difficulty 0 or 1 picks the description and the y of the
								// selection icons, 225 or 247.
								int i = menuScreen.difficulty;
								menuScreen.game.drawBackground(16703425);
								menuScreen.game.drawHighlightBar(200);
								String[] modes = new String[] { new String("普通难度"),
										new String("超强难度") };
								String[] desc = new String[] {
										new String("普通难度的敌人对您来说已经是小菜一碟了。赶快进入此难度继续和敌人爽快的战斗吧！"),
										new String(
												"超强难度敌人更加厉害，也有更大几率掉落稀有材料。赶快进入此难度用更高的技巧和敌人战斗吧！") };
								String[] text = menuScreen.game.wrapText(desc[i],
										190);
								menuScreen.game.drawUiButton(26, 120,
										225 + i * 22, 24, 0);
								menuScreen.game.drawUiButton(27, 120,
										225 + i * 22, 20, 0);
								menuScreen.game.drawTextLines(modes, 120, 225,
										17, 0, modes.length);
								menuScreen.game.drawTextLines(text, 120, 40,
										17, 0, text.length);
								menuScreen.game.drawBottomButton(5);
								menuScreen.game.drawTopButton(6);
								break;
							}
							case 9:
								menuScreen.game.graphics.drawImage(menuScreen.exitLogo,
										0, 0, 20);
								menuScreen.game.graphics.setColor(16776089);
								menuScreen.game.graphics.drawString(
										"更多精彩游戏", 120, 150, 33);
								menuScreen.game.graphics.drawString("尽在游戏频道",
										120, 170, 33);
								menuScreen.game.graphics.drawString("wap.xinghai.example",
										120, 190, 33);
								menuScreen.game.graphics.drawString("确认", 2,
										318, 36);
								menuScreen.game.graphics.drawString("退出", 238,
										318, 40);
								break;
							default:
								break;
						}
					}
					break;

				case 2:
					// Nothing of the game is drawn during the loading screen, when world or battle
					// may not exist.
					if (phase != 2)
					{
						switch(subState)
						{
							case 0:
								world.drawIntro();
								break;
							case 1: 
								if (Game.bgMode == 1)
								{
									graphics.setColor(10526880);
									graphics.fillRect( 0, 0, 240, 320);
								}
								// World and battle draw in world coordinates shifted by the
								// camera; the flash fill adds the camera back so it covers the
								// screen exactly.
								graphics.translate(-Game.cameraX, -Game.cameraY);
								if (flashing)
								{
									if (++flashTimer == 10)
										flashing = false;
									if (flashTimer % 2 == 1)
										graphics.setColor(16711680);
									else
										graphics.setColor(255, 255, 255);
									graphics.fillRect( Game.cameraX, Game.cameraY, 240, 320);
								}
								else
									world.drawStage();
								battle.drawBattle();
								// Undo the shift so the combo counter and HUD draw in screen
								// coordinates.
								graphics.translate(Game.cameraX, Game.cameraY);
								if (comboTimer > 0)
								{
									// Digits are right-aligned with the ones digit at x 195 and
									// 23-pixel steps: 347 draws 3 at 149, 4 at 172 and 7 at 195. A
									// count of 10000 or more draws only its ones digit, and a
									// count of 1 draws nothing.
									if (comboCount > 1)
									{
										short s = comboCount;
										byte t = comboTimer;
										if (s >= 10)
										{
											if (s < 100)
											{
												battle.drawEffectAt(s / 10, 172, 50, 24);
											}
											else if (s < 1000)
											{
												battle.drawEffectAt(s / 100, 149, 50, 24);
												battle.drawEffectAt(s % 100 / 10, 172, 50, 24);
											}
											else if (s < 10000)
											{
												battle.drawEffectAt(s / 1000, 126, 50, 24);
												battle.drawEffectAt(s % 1000 / 100, 149, 50, 24);
												battle.drawEffectAt(s % 1000 % 100 / 10, 172, 50, 24);
											}
										}
										battle.drawEffectAt(s % 10, 195, 50, 24);
										// Label effect 10 while the timer is above 14, then 11.
										battle.drawEffectAt((t > 14 ? 0 : 1) + 10, 214, 60, 3);
									}
									if (--comboTimer == 0)
										comboCount = 0;
								}
								world.drawWeaponBadge();
								world.drawEnemiesLeft();
								world.drawMpLeft();
								break;
							case 2:
								world.drawResult();
								break;
							case 3:
								world.drawTask();
								world.drawEnemiesLeft();
								break;
							default:
								break;
						}

						if (world != null)
						{
							// The menu overlay and error popup draw last, over every subState.
							if (Game.menuOpen)
							{
								world.drawOverlay();
							}
							world.drawError();
						}
					} 
					break;

				case 3:
					drawBackground( 16703425 );
					drawShadowText( "游戏暂停", 120, 120, 17 );
					drawTopButton( 6 );
					break;

				case 4:
					this.graphics.setColor( 16777215 );
					drawOutlinedText( "是否开启音乐？", 120, 160, 33,
										16775648, 13657856 );
					drawOutlinedText( "是", 10, 310, 36, 16775648,
										13657856 );
					drawOutlinedText( "否", 230, 310, 40, 16775648,
										13657856 );
					break;

				default:
					break;
			}

			// -------------------------------------------------------------------
			// Loading overlay
			// -------------------------------------------------------------------
			if( phase < 3 )
			{
				// Black overlay drawn on top of the mode's screen.
				this.graphics.setColor( 0 );
				switch( phase )
				{
					case 0:
						// Column i is 24 pixels wide, and its strip starts at 24i + offset with
						// width 2(12 - offset): offset 12 is a zero-width line at the column
						// center, 6 spans 24i + 6 to 24i + 18, and 0 fills the column. The return
						// ends paint here.
						for( int i = 0; i < animOffsets.length; i++ )
							graphics.fillRect( 0 + (i * 12 << 1) + 12
									- (12 - animOffsets[i]), 0,
									12 - animOffsets[i] << 1, 320 );
						return;
					case 1:
						// Opening strips use width 2 times offset around the same centers, so
						// offset 12 covers the column and 0 reveals it.
						for( int i = 0; i < animOffsets.length; i++ )
							graphics.fillRect( 0 + (i * 12 << 1) + 12
									- animOffsets[i], 0, animOffsets[i] << 1,
									320 );
						break;
					case 2:
					{
						this.graphics.fillRect( 0, 0, 240, 320 );
						if ( loadingLines != null )
						{
							// Tip lines are 22 pixels apart, starting at y 50.
							graphics.setColor(16777215);
							for( int i = 0; i < loadingLines.length; i++ )
								graphics.drawString(
										loadingLines[i],
										20,
										50 + i * 22, 20 );
						}
						drawRegionImage( loadingImage, loadingLayout[0][1], loadingLayout[0][2],
								loadingLayout[0][3], loadingLayout[0][4], 0, 120, 240, 24 );
						drawRegionImage( loadingImage, loadingLayout[0][1], loadingLayout[0][2],
								loadingLayout[0][3], loadingLayout[0][4], 2, 120, 240, 20 );
						// Progress bar grows with the loading step counter
						graphics.setClip( 90, 248, 6 * ( counter > 10 ? (byte) 10 : counter ), 10 );
						drawRegionImage( loadingImage, loadingLayout[1][1], loadingLayout[1][2], loadingLayout[1][3],
								loadingLayout[1][4], 2, 92, 248, 20 );
						graphics.setClip( 0, 0, 240, 320 );
						return;
					}
					default:
						break;
				}
			}
		}
	}

	// -------------------------------------------------------------------
	// Input
	// -------------------------------------------------------------------
	protected final void keyPressed( int keyCode )
	{
		KeyInput.pressKey( keyCode );
	}

	protected final void keyReleased( int keyCode )
	{
		KeyInput.releaseKey( keyCode );
	}

	/**
	 * Clears keys so none stay held while hidden; the pause itself happens in the loop.
	 */
	protected final void hideNotify()
	{
		KeyInput.reset();
		if( mode != 3 )
			hideRequested = true;
	}

	/**
	 * Index 0 uses plain drawImage; 1 to 7 map to DirectGraphics manipulation values, and any
	 * other index draws unchanged through DirectGraphics. Nothing is scaled.
	 */
	public final void drawScaledImage( Image image, int x, int y, int anchor,
										int transform )
	{
		if ( transform == 0)
		{
			graphics.drawImage( image, x, y, anchor);
			return;
		}

		int manipulation;
		switch( transform )
		{
			case 0:
				manipulation = 0;
				break;
			case 1:
				manipulation = 16384;
				break;
			case 2:
				manipulation = 8192;
				break;
			case 3:
				manipulation = 180;
				break;
			case 4:
				manipulation = 8462;
				break;
			case 5:
				manipulation = 270;
				break;
			case 6:
				manipulation = 90;
				break;
			case 7:
				manipulation = 8282;
				break;
			default:
				manipulation = 0;
				break;
		}
		directGraphics.drawImage( image, x, y, anchor, manipulation );
	}

	/**
	 * Passes straight to Graphics.drawRegion, so transform takes the MIDP Sprite transform values
	 * 0 to 7.
	 */
	final void drawRegionImage( Image image, int srcX, int srcY, int width, int height,
											int transform, int destX, int destY, int anchor )
	{
		graphics.drawRegion( image, srcX, srcY, width, height, transform, 
									destX, destY, anchor );
	}

	/**
	 * Shadow one pixel lower in a fixed color, then the text in black on top.
	 */
	final void drawShadowText( String text, int x, int y, int anchor )
	{
		graphics.setColor( 13799758 );
		graphics.drawString( text, x, y + 1, anchor );
		graphics.setColor( 0 );
		graphics.drawString( text, x, y, anchor );
	}

	final void drawColoredText( String text, int x, int y, int anchor,
												int color )
	{
		graphics.setColor( 13799758 );
		graphics.drawString( text, x, y + 1, anchor );
		graphics.setColor( color );
		graphics.drawString( text, x, y, anchor );
	}

	/**
	 * Four copies offset by one pixel in each direction form the outline in color2; color1 fills
	 * the center.
	 */
	final void drawOutlinedText( String text, int x, int y, int anchor,
												int color1, int color2 )
	{
		graphics.setColor( color2 );
		graphics.drawString( text, x - 1, y, anchor );
		graphics.drawString( text, x + 1, y, anchor );
		graphics.drawString( text, x, y - 1, anchor );
		graphics.drawString( text, x, y + 1, anchor );
		graphics.setColor( color1 );
		graphics.drawString( text, x, y, anchor );
	}

	/**
	 * Draws up to count lines from start, 22 pixels apart. The loop stops at count or lines.length
	 * but indexes start + i, so callers keep start + count within the array; the pager does this
	 * by capping scrollOffset at length - lineLimit.
	 */
	final void drawTextLines( String[] lines, int x, int y, int anchor, int start,
						int count )
	{
		int i = 0;
		while( i < count && i < lines.length )
		{
			drawColoredText( lines[start + i],
									x, y + i * 22, anchor, 0 );
			i++;
		}
	}

	/**
	 * Prints the path and returns null on failure, so callers get a null image rather than an
	 * exception.
	 */
	static Image loadImage( String path )
	{
		try
		{
			return Image.createImage( path );
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println(path);
			return null;
		}
	}

	/**
	 * Returns the shared pointBuffer rather than a new array, so a caller must copy the values
	 * before the next call overwrites them. The result is { -(x + width), y }: x 5 and width 3
	 * give { -8, y }.
	 */
	public final int[] computeOffsets( int kind, int x, int y,
											int width, int height,
											int spriteHeight )
	{
		pointBuffer[0] = 0 - x - width;
		pointBuffer[1] = y;
		return pointBuffer;
	}

	// Splits text into lines no wider than maxWidth; Latin words are kept whole, '|' forces a break
	public final String[] wrapText( String input, int maxWidth )
	{
		// lineStart is the first index of the line being built, segStart the last character
		// accepted into it, and charIdx the scan position; charIdx runs ahead only while a run of
		// ASCII letters is being measured into segWidth. An empty input skips the loop and returns
		// null.
		String[] lines = null;
		int lineStart = 0;
		int segStart = -1;
		int charIdx = -1;
		int lineWidth = 0;
		int segWidth = 0;
		while( lineStart < input.length() )
		{
			int pos;
			// Scan caught up: step to the next character, or at the end emit what remains as the
			// last line.
			if( segStart == charIdx )
			{
				segStart++;
				pos = segStart;
				charIdx = segStart;
				if( segStart > input.length() - 1 )
				{
					return appendLine( lines, input.substring( lineStart ) );
				}
			}
			else
			{
				pos = charIdx;
			}

			// Every character outside A-Z and a-z is a break point, including digits, spaces and
			// CJK text.
			if( (input.charAt( pos ) < 'A' || input.charAt( pos ) > 'Z')
					&& (input.charAt( pos ) < 'a' || input.charAt( pos ) > 'z') )
			{
				// '|' closes the line before it, and the next line starts after it: 甲乙|丙 yields 甲乙
				// and 丙.
				if( input.charAt( pos ) == '|' )
				{
					lines = appendLine( lines, input.substring( lineStart, segStart ) );
					segStart++;
					lineStart = segStart;
					lineWidth = 0;
					segStart--;
					charIdx = segStart;
					continue;
				}
				if( charIdx > segStart )
				{
					// a whole Latin word was measured
					lineWidth += segWidth;
					charIdx--;
				}
				else
				{
					// Non-letters are measured one at a time with the font paint uses.
					lineWidth += Font.getFont( 0, 0, 8 ).charWidth( input.charAt( pos ) );
				}
				// Overflow: the line ends before the item at segStart, which is measured again as
				// the first item of the next line. If each character were 12 pixels wide, maxWidth
				// 200 holds 16, and the 17th brings the width to 204 and starts a new line.
				if( lineWidth > maxWidth )
				{
					lines = appendLine( lines, input.substring( lineStart, segStart ) );
					lineStart = segStart;
					lineWidth = 0;
					segStart--;
					charIdx = segStart;
					continue;
				}
				// It fits, so accept it by moving segStart up to charIdx.
				segStart = charIdx;
				segWidth = 0;
				continue;
			}
			// Letters extend the current word; its width is added only when a non-letter or the
			// end of the text closes it, so the word moves to the next line as a whole.
			charIdx++;
			segWidth += Font.getFont( 0, 0, 8 ).charWidth( input.charAt( pos ) );
			if( charIdx <= input.length() - 1 )
			{
				continue;
			}
			// The text ends inside a word: put the word on a line of its own if it does not fit on
			// the current one.
			if( lineWidth + segWidth > maxWidth )
			{
				lines = appendLine( appendLine( lines, input.substring( lineStart, segStart ) ),
						input.substring( segStart ) );
			}
			else
			{
				lines = appendLine( lines, input.substring( lineStart ) );
			}
			break;
		}

		return lines;
	}

	/**
	 * Grows by copying into a new array one slot longer; null yields a one-element array.
	 */
	private static String[] appendLine( String[] lines, String newLine )
	{
		String[] result;
		if( lines == null )
		{
			result = new String[1];
			result[0] = newLine;
		}
		else
		{
			result = new String[lines.length + 1];
			System.arraycopy( lines, 0, result, 0, lines.length );
			result[result.length - 1] = newLine;
		}
		return result;
	}

	/**
	 * Reads nested arrays of big-endian shorts, each level prefixed by its count: bytes 00 01 00
	 * 01 00 01 00 02 00 0A 00 0B give {{{{10, 11}}}}. On any error it prints and returns what was
	 * built so far, or null if the first count failed.
	 */
	public static short[][][][] readShort4Data( String path )
	{
		short[][][][] intData = null;
		try
		{
			InputStream resourceAsStream = GameScreen.class.getResourceAsStream(path);
			DataInputStream dataInput = new DataInputStream(resourceAsStream);
			short count = dataInput.readShort();
			intData = new short[count][][][];

			for( int i = 0; i < intData.length; i++ )
			{
				count = dataInput.readShort();
				intData[i] = new short[count][][];

				for( int j = 0; j < intData[i].length; j++ )
				{
					count = dataInput.readShort();
					intData[i][j] = new short[count][];

					for( int k = 0; k < intData[i][j].length; k++ )
					{
						count = dataInput.readShort();
						intData[i][j][k] = new short[count];

						for( int l = 0; l < intData[i][j][k].length; l++ )
						{
							intData[i][j][k][l] = dataInput.readShort();
						}
					}
				}
			}

			dataInput.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println( "readShortData4 error " + path );
		}
		return intData;
	}

	final short[][] readShort2DData( String path, short skipBytes )
	{
		short[][] intData = null;
		try
		{
			InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
			DataInputStream dataInput = new DataInputStream(resourceAsStream);
			dataInput.skip( skipBytes );

			short count = dataInput.readShort();
			intData = new short[count][];

			for( int i = 0; i < intData.length; i++ )
			{
				count = dataInput.readShort();
				intData[i] = new short[count];

				for( int j = 0; j < intData[i].length; j++ )
				{
					intData[i][j] = dataInput.readShort();
				}
			}
			dataInput.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println( "read 2维 intdata error filename = " + path );
		}
		return intData;
	}

	public static short[][][] readShort3Data( String path, int skipBytes )
	{
		short[][][] intData = null;
		try
		{
			InputStream resourceAsStream = GameScreen.class.getResourceAsStream(path);
			DataInputStream dataInput = new DataInputStream(resourceAsStream);
			dataInput.skip( skipBytes );
			short count = dataInput.readShort();
			intData = new short[count][][];

			for( int i = 0; i < intData.length; i++ )
			{
				count = dataInput.readShort();
				intData[i] = new short[count][];

				for( int j = 0; j < intData[i].length; j++ )
				{
					count = dataInput.readShort();
					intData[i][j] = new short[count];

					for( int k = 0; k < intData[i][j].length; k++ )
					{
						intData[i][j][k] = dataInput.readShort();
					}
				}
			}
			dataInput.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println( "readShortData4_3 error " + path );
		}
		return intData;
	}

	/**
	 * The outer size comes from dimension1, not from the stream. Inner counts are single signed
	 * bytes, so a level holds at most 127 entries; a count byte of 0x80 or more reads as negative,
	 * the allocation throws, and the array is returned with the remaining slots null.
	 */
	public static byte[][][][] readByte4Data( String path, int skipBytes,
												int dimension1 )
	{
		byte[][][][] byteData = new byte[dimension1][][][];
		try
		{
			InputStream resourceAsStream = GameScreen.class.getResourceAsStream(path);
			DataInputStream dataInput = new DataInputStream(resourceAsStream);
			dataInput.skip( skipBytes );

			for( int i = 0; i < byteData.length; i++ )
			{
				byte[][][] block = new byte[dataInput.readByte()][][];

				for( int j = 0; j < block.length; j++ )
				{
					block[j] = new byte[dataInput.readByte()][];
					for( int k = 0; k < block[j].length; k++ )
					{
						block[j][k] = new byte[dataInput.readByte()];
						for( int l = 0; l < block[j][k].length; l++ )
						{
							block[j][k][l] = dataInput.readByte();
						}
					}
				}
				byteData[i] = block;
			}
			dataInput.close();
		}
		catch( Exception e )
		{
			e.printStackTrace();
			System.out.println("readByteData4_3 error filename =" + path);
		}
		return byteData;
	}

	// Patches palette data into a PNG read from a file
	public final Image loadCompositeImage( String pngPath, String dataPath, int x )
	{
		// Reads a buffer of 25375 bytes from the PNG and overwrites it from offset 94 with the
		// data block, so the block must end within that buffer.
		byte[] pngData = this.readRawBytes( pngPath, 25375 );
		byte[] dataBytes = this.readColorBytes( dataPath );

		for( int i = 0; i < dataBytes.length; i++ )
		{
			pngData[i + 94] = dataBytes[i];
		}
		return Image.createImage( pngData, 0, pngData.length );
	}

	// Reads a big-endian length-prefixed block
	private byte[] readColorBytes( String path )
	{
		try
		{
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
			byte[] header = new byte[4];
			for (int i = 0 ; i < 4 ; i++)
			{
				header[i] = stream.readByte();
			}
			// The big-endian length counts its own 4 bytes: a header of 00 00 00 0C leaves 8
			// payload bytes.
			int length = ((header[0] & 0xFF) << 24) | ((header[1] & 0xFF) << 16) | ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
			byte[] bs = new byte[length - 4];
			stream.read(bs);
			stream.close();
			return bs;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("getColorData err!");
			// Returns null on failure, after printing the error.
			return null;
		}
	}

	private byte[] readRawBytes( String path, int size )
	{
		try
		{
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
			// One read call fills a buffer of the given size; null comes back if the resource
			// cannot be read.
			byte[] bs = new byte[size];
			stream.read(bs);
			stream.close();
			return bs;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("getPngStream err!");
			return null;
		}
	}

	final void playMusic( int id )
	{
		// Reloads only for a new id, or for the same id when no track is loaded, so unpausing and
		// volume changes keep the current track; id 6 loads /data/6.mid.
		if (id != currentMusic || id == currentMusic && sound.trackPath == null)
		{
			currentMusic = id;
			String path = "/data/" + id + ".mid";

			sound.stop();
			try
			{
				// trackPath is set before the player is created, so after a failed load the same
				// id is not loaded again.
				sound.trackPath = path;
				sound.player = Manager.createPlayer(sound.getClass().getResourceAsStream(path), "audio/midi");
				// Realize and prefetch unless the player reports state 0, which is Player.CLOSED;
				// errors are swallowed and leave the old track stopped.
				if (sound.player != null && sound.player.getState() != 0)
				{
					sound.player.realize();
					sound.player.prefetch();
				}
				sound.applyVolume();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Fills with the color, then lays out every frame piece from buttonLayout anchored top-left,
	 * then draws the side borders and a separator line.
	 */
	public final void drawBackground( int color )
	{
		graphics.setColor( color );
		graphics.fillRect( 0, 0, 240, 320 );
		for (int i = 0; i < buttonLayout.length; i++)
		{
			drawUiButton(buttonLayout[i][0], buttonLayout[i][2], buttonLayout[i][3], 20, buttonLayout[i][1]);
		}
		graphics.setColor( 13799758 );
		graphics.fillRect( 10, 30, 5, 260 );
		graphics.setColor( 16773052 );
		graphics.fillRect( 225, 30, 5, 260 );
		graphics.fillRect( 19, 291, 202, 1 );
		graphics.setColor( 15316326 );
		graphics.fillRect( 10, 30, 3, 260 );
		graphics.fillRect( 225, 30, 3, 260 );
	}

	public final void showMessage( String[] text )
	{
		drawBackground( 16703425 );
		drawTextLines( text, 120, 120, 33, 0, text.length );
		drawBottomButton( 5 );
		drawTopButton( 6 );
	}

	public final void settingsScreen()
	{
		drawBackground( 16703425 );
		drawShadowText( "游戏设置", 120, 100, 17 );
		drawShadowText( "音量", 80, 150, 24 );
		// Bar i is lit when i is below volume, so volume 2 lights the first two bars and 4 lights
		// all four.
		for( int i = 0; i < 4; i++ )
		{
			if( i > sound.volume - 1 )
				graphics.setColor( 5855577 );
			else
				graphics.setColor( 10707203 );
			graphics.fillRect( 110 + i * 15, 151, 10, 20 );
		}
		drawUiButton( 9, 120 - frameCounter % 2 - 25, 155, 20, 2 );
		drawUiButton( 9, 180 + frameCounter % 2, 155, 24, 0 );
		drawTopButton( 6 );
	}

	final void drawUiButton( int i, int x, int y, int anchor, int transform )
	{
		drawRegionImage( uiImage, uiLayout[i][1], uiLayout[i][2], uiLayout[i][3],
							uiLayout[i][4], transform, x, y, anchor );
	}

	/**
	 * Volume stays within 0 to 4. After either key the track is reloaded only if none is loaded,
	 * then the new volume is applied and playback restarted.
	 */
	public final void adjustVolume()
	{
		if( KeyInput.isPressed( 16400 ) )
		{
			if (sound.volume > 0)
				sound.volume--;
			playMusic(currentMusic);
			this.sound.applyVolume();
			this.sound.start();
			return;
		}
		if( KeyInput.isPressed( 32832 ) )
		{
			if (sound.volume < 4)
				sound.volume++;
			this.playMusic(currentMusic);
			this.sound.applyVolume();
			this.sound.start();
		}
	}

	final void loadHelpText() {
		String[] texts = {
				"故事介绍：|这是一个少年的成长故事。主角无双从小便对梁山好汉行侠仗义、自由自在的行为感到景仰。于是，他以成为梁山好汉为目标而努力，慢慢的他将从一个菜鸟成长为一个顶天立地的大英雄。而最后他得的是……这其中的酸甜苦辣请各位玩家亲自体验。",
				"地点功能：|自家：可以查看任务历史、装备武器以及将身上多余道具进行存放。|酒馆：可以接受任务和完成任务领取奖励。|铁匠铺：如果你有足够的材料，就去锻造更好的武器吧。|杂货铺：可以买卖各种道具和材料。|赌场：可以进行赌博游戏，切莫上瘾。",
				"属性介绍：|生命：主角承受攻击的次数，生命到０则任务失败。|内力：主角可以使用必杀技的次数。|攻击：主角对敌人的攻击力。|防御：主角承受敌人攻击所抵消的伤害。|敏捷：决定主角攻击的爆击几率。",
				"状态介绍：|中毒：１０秒内生命慢慢减少２０％。|眩晕：３秒内主角无法行动。|减速：１０秒内主角移动速度减慢。|慌乱：１０秒内主角操作与实际移动相反。|封技：１０秒内主角不能使用技能。|热血：一定时间内攻击大幅度提升。|灵敏：一定时间内敏捷大幅度提升。",
				"战斗操作：|２４６８键：主角移动。|５键：普通攻击|１、３键：发动必杀技（需提前装备）。|７键：快捷使用回复体力道具（需提前装备）。|９键：快捷使用回复内力道具（需提前装备）。|左软键：进入系统菜单。|右软键：进入人物属性面板。|快捷键装备：|人物属性面板中选择技能，然后可以对技能进行装备。|人物属性面板中选择道具，可以对道具进行操作。|选择装备道具，就可以选择道具装备到对应的快捷键上。|选择查看道具，就可以使用道具合成道具和丢弃道具。|选择合成道具，再另选一样道具可以进行合成，合成结果请购买合成书做参考。" };
		// One page per text, each wrapped at 200 pixels with '|' forcing breaks; the first page
		// opens with lineLimit capped at its line count.
		helpPages = new String[ texts.length ][];

		for( int i = 0; i < texts.length; i++ )
			helpPages[i] = wrapText( texts[i], 200 );

		pageIndex = 0;
		scrollOffset = 0;
		lineLimit = 10;
		lineLimit = lineLimit > helpPages[pageIndex].length ? (byte) helpPages[pageIndex].length
								: lineLimit;
	}

	public final void drawHelp() {
		drawBackground( 16703425 );
		drawTextLines( helpPages[pageIndex], 20, 45, 20,
							scrollOffset, lineLimit );
		// The page indicator shows pageIndex + 1 over the page count, for example 1/5.
		drawShadowText((pageIndex + 1) + "/" + helpPages.length,
								120, 290, 33);
		drawUiButton(9, 80 - frameCounter % 2, 280, 6, 2);
		drawUiButton(9, 160 + frameCounter % 2, 280, 10, 0);
		if (scrollOffset != 0)
			drawUiButton(9, 120, 15 - frameCounter % 2, 17, 6);
		if (scrollOffset != helpPages[pageIndex].length
						- lineLimit)
			drawUiButton(9, 120, 305 + frameCounter % 2, 33, 5);
		drawTopButton(6);
	}

	public final void navigateHelp() {
		// Scrolling stays within 0 and length - lineLimit: a 14-line page with lineLimit 10
		// scrolls at most 4. Paging wraps at both ends and resets the scroll and lineLimit for the
		// new page.
		if( KeyInput.isPressed( 4100 ) )
		{
			scrollOffset = --scrollOffset < 0 ? (byte) 0 : scrollOffset;
			return;
		}
		if( KeyInput.isPressed( 8448 ) )
		{
			scrollOffset = ++scrollOffset > helpPages[pageIndex].length
									- lineLimit ? (byte) (helpPages[pageIndex].length - lineLimit) : scrollOffset;
			return;
		}
		if( KeyInput.isPressed( 16400 ) )
		{
			pageIndex = --pageIndex < 0 ? (byte) (helpPages.length - 1) : pageIndex;
			scrollOffset = 0;
			lineLimit = 10;
			lineLimit = lineLimit > helpPages[pageIndex].length ? (byte) helpPages[pageIndex].length
									: lineLimit;
			return;
		}
		if( KeyInput.isPressed( 32832 ) )
		{
			pageIndex = ++pageIndex > helpPages.length - 1 ? (byte) 0 : pageIndex;
			scrollOffset = 0;
			lineLimit = 10;
			lineLimit = lineLimit > helpPages[pageIndex].length ? (byte) helpPages[pageIndex].length
									: lineLimit;
		}
	}

	public final void clearHelp() {
		helpPages = null;
	}

	public final void drawBottomButton(int textOffset) {
		// Bottom-left soft-key label: the uiLayout row drawn at (36, 293), anchored top-left.
		drawUiButton(textOffset, 36, 293, 20, 0);
	}

	public final void drawTopButton(int textOffset) {
		// Bottom-right soft-key label: anchored top-right, so its right edge sits at x 204.
		drawUiButton(textOffset, 204, 293, 24, 0);
	}

	/** Terminate game */
	public final void exitGame()
	{
		// Music stops before destroyApp(true) ends the MIDlet.
		sound.stop();
		midlet.destroyApp(true);
	}

	// Overwrites an existing record or appends a new one
	public final void saveRecord(int id, byte[] data)
	{
		// Record IDs start at 1: with 2 records, id 1 or 2 is overwritten in place, while a larger
		// id appends a record that RecordStore numbers itself, which need not equal id.
		if (id <= saveStore.getRecordCount())
		{
			RmsStore store = saveStore;
			try
			{
				// The store is opened and closed around each write; on failure it is closed again
				// and the error is only printed.
				store.store = RecordStore.openRecordStore(store.name, true);
				store.store.setRecord(id, data, 0, data.length);
				store.store.closeRecordStore();
				return;
			}
			catch (Exception e)
			{
				System.out.println("setRMS ERROR");
				e.printStackTrace();
				try
				{
					store.store.closeRecordStore();
				}
				catch (Exception closed)
				{
				}
				return;
			}
		}
		RmsStore store = saveStore;
		try
		{
			store.store = RecordStore.openRecordStore(store.name, true);
			store.store.addRecord(data, 0, data.length);
			store.store.closeRecordStore();
			return;
		}
		catch (Exception e)
		{
			System.out.println("addRMS ERROR");
			e.printStackTrace();
			try
			{
				store.store.closeRecordStore();
			}
			catch (Exception closed)
			{
			}
			return;
		}
	}

	public final byte[] loadRecord(int id) {
		return saveStore.readRecord(id);
	}

	final Image loadImageFromFile( String path )
	{
		// The length-prefixed reader returns null on failure, and createImage then fails with an
		// exception.
		byte[] streamData = this.readRawImageBytes( path);
		return Image.createImage( streamData, 0,
									streamData.length );
	}

	// Reads a little-endian length-prefixed block
	private byte[] readRawImageBytes( String path)
	{
		byte[] bs = null;
		try
		{
			DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
			byte[] header = new byte[4];
			for(int i = 0; i < 4; i++)
			{
				header[i] = stream.readByte();
			}
			// Little-endian and not counting itself: a header of 0C 00 00 00 means 12 image bytes
			// follow.
			int length = ((header[3] & 0xFF) << 24) | ((header[2] & 0xFF) << 16) | ((header[1] & 0xFF) << 8) | (header[0] & 0xFF);
			bs = new byte[length];
			stream.read(bs);
			stream.close();
		}
		catch (Exception e)
		{
			System.out.println("getStream err!");
		}
		return bs;
	}

	public final Image loadCompositeImage2( String pngPath, String dataPath )
	{
		// Same data patch as loadCompositeImage, but the PNG is read whole from a length-prefixed
		// resource.
		byte[] pngData = this.readRawImageBytes( pngPath);

		byte[] dataBytes = this.readColorBytes( dataPath );
		for( int i = 0; i < dataBytes.length; i++ )
		{
			pngData[i + 94] = dataBytes[i];
		}
		return Image.createImage( pngData, 0, pngData.length );
	}

	/**
	 * A 14-pixel band: the first color shows as a 2-pixel lower edge under a 12-pixel fill, with a
	 * 1-pixel line at y + 1.
	 */
	final void drawHighlightBar( int y)
	{
		graphics.setColor( 13799758 );
		graphics.fillRect( 13, y, 214, 14 );
		graphics.setColor( 15316326 );
		graphics.fillRect( 13, y, 214, 12 );
		graphics.setColor( 16773052 );
		graphics.fillRect( 13, y + 1, 214, 1 );
	}
}
