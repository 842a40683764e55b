/*
 * Runs a two-fighter game on a full-screen canvas. The constructor starts a game thread whose
 * run() loop polls held keys through handleKeyState, advances the logic for the current screen and
 * repaints, while paint() dispatches on screenState to a single draw method. Each fighter's live
 * state is one row of the shared fighterState table: detectCombo and chooseAiMove start moves,
 * updateFighter moves and draws them inside paint, resolveCollisions and applyHit settle contact,
 * and checkRoundEnd with nextRound scores rounds. stateTimer is one frame counter that every
 * screen reuses and resets on each switch. loadFightAssets, run by the stage-name screen, must
 * finish before the fight screen draws.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so the constructor can run the game loop on its own thread. paint,
 * keyPressed, keyReleased and hideNotify are called by the platform and read or write the same
 * fields as that loop directly.
 */
public class FighterCanvas extends Canvas implements Runnable {
	/**
	 * Set by the constructor; the main menu, pause menu and congratulations screen call quitApp on
	 * it.
	 */
	protected static FighterMIDlet midlet;
	/**
	 * Holds the thread created by startThread, which executes run() on this canvas.
	 */
	protected static Thread gameThread;
	/**
	 * run() keeps looping while this is false; resetGame sets it false again.
	 */
	protected boolean stopped = false;
	/**
	 * Target frame length for run(). checkRoundEnd raises it to 300 while a knockout plays and
	 * updateFighter puts it back to 80 when that animation ends, so knockout frames last 3.75
	 * times longer.
	 */
	protected short frameDelay = 80; // ms per frame

	/**
	 * The single source behind nextRandom, shared by the AI, stage flicker and the random effect
	 * frames.
	 */
	protected Random random = new Random();
	
	/**
	 * Screen y of a grounded fighter's feet. Sprites are drawn with a BOTTOM anchor at
	 * fighterState[..][1], the ground snaps in updateFighter reset that slot to this value, and
	 * the shadow ellipse sits on it.
	 */
	protected short groundY = 140;

	protected MidiPlayer soundPlayer = null;

	protected final short stateNone = 0;
	/**
	 * Facing value kept in fighterState[..][6]. A value of 0 moves along +x with the x anchor on
	 * the sprite's left edge; this value means mirrored, facing -x, with the anchor on the right
	 * edge. drawImageWithFlip mirrors only for this value.
	 */
	protected final short flipFlag = 8192;

	/**
	 * Opponent index used before any pick and restored by resetGame.
	 */
	protected final short defaultOpponent = 5;
	protected short opponentsBeaten = 0; // opponents defeated in this run
	protected short roundNumber = 0; // round of the current match; nextRound counts from 1
	/**
	 * AI level 0, 1 or 2, shown as Easy, Normal and Hard on the main menu; chooseAiMove raises its
	 * aggression with it. resetGame leaves it unchanged.
	 */
	protected byte cpuLevel = 1;
	/**
	 * Converts elapsed milliseconds to whole seconds for the round clock, and sets the one-second
	 * lifetime of buffered combo keys.
	 */
	protected final long oneSecondMs = 1000;

	
	/**
	 * Graphics from the latest paint call. Every draw helper writes through this field instead of
	 * taking a parameter.
	 */
	protected Graphics graphics = null;

	
	/**
	 * Stage layer images for the current opponent's stage. After loadFightAssets it holds exactly
	 * one image per layer of that stage, which is why drawStage can loop to its length while
	 * indexing the per-stage layer tables.
	 */
	protected Image[] effectImages = new Image[12];

	/**
	 * Number of portraits on the character-select ring; portrait indexes wrap modulo this.
	 */
	protected final short rosterSize = 6;
	/**
	 * The screen's centre, 64 and 80, is written as literals.
	 */
	protected final short screenWidth = 128;
	/**
	 * Screen size in pixels; clips, full-screen fills and the fixed centre coordinates all assume
	 * these values.
	 */
	protected final short screenHeight = 160;

	protected final short menuStep = 4;
	/**
	 * Horizontal scroll: a fighter's screen x is its stage x plus this value. updateCamera keeps
	 * it between screenWidth - stageWidth and 0, which is -384 to 0 for these sizes; nextRound
	 * centres it at -192.
	 */
	protected short cameraX = -64;
	/**
	 * Width of the fight stage in stage coordinates; fighters are clamped to 0 through this value.
	 */
	protected short stageWidth = 512;
	/**
	 * Highlighted item, shared by the main menu (0 to 7) and the pause menu (0 to 4); resetGame
	 * sets it back to 0.
	 */
	protected short menuIndex = 0;
	/**
	 * Slide direction of the main-menu animation: +1 after moving down, -1 after moving up, and 0
	 * once a screen has been entered from the menu.
	 */
	protected short menuDirection = 1;
	/**
	 * Pixel step between menu rows; the main menu slides by lineSpacing / 7 = 2 px a frame.
	 */
	protected final short lineSpacing = 14;
	/**
	 * Item count of the main menu; menuIndex wraps at it.
	 */
	protected byte menuCount = 8;
	
	/**
	 * System face, bold style, small size, using the MIDP Font constant values.
	 */
	protected Font font = Font.getFont(0, 1, 8);
	// ui flags
	protected boolean transitioning = false;
	protected boolean paused = false;
	/**
	 * While true, every music and sound call is skipped. Both menus toggle it, and resetGame keeps
	 * it.
	 */
	protected boolean soundOff = false;

	protected final short stateStand = 1;
	protected final short stateWalkForward = 2;
	protected final short stateWalkBackward = 3;
	protected final short stateCrouch = 4;
	protected final short stateJump = 5;
	protected final short stateAttack = 6;
	protected final short stateSpecial = 7;
	protected final short stateHit = 8;
	protected final short stateKnockdown = 9;
	protected final short stateBlock = 10;
	protected final short stateDizzy = 11;
	protected final short stateWin = 12;
	protected final short stateLose = 13;

	// Main screen states
	protected short screenState = 1;

	protected final short stateOne = 1;
	protected final short stateTwo = 2;
	protected final short stateThree = 3;

	// Fight state
	protected short fightMode = 1;
	/**
	 * Fight sub-state: 0 countdown; 1 start signal, which drawPhaseOverlay turns into 2 while
	 * starting the clock; 2 fighting; 3 round result, shown until nextRound.
	 */
	protected short fightPhase = 0;

	/**
	 * Raw keyCode values as delivered to keyPressed, compared as they are without going through
	 * getGameAction.
	 */
	protected final short keyUp = -1;
	protected final short keyDown = -2;
	protected final short keyLeft = -3;
	protected final short keyRight = -4;
	protected final short keyFire = -5;

	/**
	 * Soft keys and a back key. Most screens confirm with the left soft key and return with the
	 * right soft key or back.
	 */
	protected final short keySoftLeft = -6;
	protected final short keySoftRight = -7;
	protected final short keyBack = -11;

	/**
	 * Keypad codes, equal to the MIDP Canvas KEY_NUM values, which are the character codes of the
	 * digits. During a fight the arrow keys are rewritten to 2, 4 and 6 before combos see them.
	 */
	protected final short keyNum0 = 48;
	protected final short keyNum2 = 50;
	protected final short keyNum5 = 53;
	protected final short keyNum4 = 52;
	protected final short keyNum6 = 54;
	protected final short keyNum8 = 56;
	protected final short keyNum9 = 57;

	/**
	 * Code of the latest press, after the fight-screen arrow mapping.
	 */
	protected short lastKey = 0;
	/**
	 * Set by keyPressed and cleared by keyReleased. While it is set, run() calls handleKeyState
	 * once per frame. Most screens clear it themselves so one press acts once, but fight keys
	 * leave it set and so repeat every frame while held.
	 */
	protected boolean keyPending = false;
	/**
	 * Result of the latest key comparison in detectCombo; a false value also lets it expire old
	 * keys.
	 */
	protected boolean comboMatched = false;
	/**
	 * keyPressed drops input while this is false; resetGame and loadFightAssets clear it during
	 * their rebuild.
	 */
	protected boolean ready = true;

	// Start time of the current frame
	protected long frameStart = 0;

	protected byte characterCount = 6;

	/**
	 * Sprite frames per fighter. Only the player's and the opponent's rows are filled, by
	 * loadFightAssets.
	 */
	protected Image[][] fighterFrames = new Image[characterCount][21];

	/**
	 * Per-fighter rows of 26 ints: 0 stage x anchor, 1 feet y, 2 anim, 3 frame, 4-5 frame size, 6
	 * facing, 7 super running, 8 super step, 9 saved x, 10 blink 1..4, 11 health, 12 gauge, 13
	 * attack start ms, 14 attack box on, 15-18 box x y w h on screen, 19 damage already dealt, 20
	 * effect to draw (1 spark, 2 block), 21 health trail, 22 effect frames on, 23 jump drift (1
	 * +x, 2 -x), 24 round result (1 win, 2 lose), 25 rounds won.
	 */
	protected int[][] fighterState = new int[characterCount][26];

	/**
	 * Index of the fighter the human controls, chosen on the select screen. Its row also drives
	 * the blink counter that the HUD and the flashing effects read.
	 */
	protected short playerIndex = 0;
	/**
	 * Index of the other fighter. It also selects the stage layers, stage name, stage colours and
	 * music track.
	 */
	protected short opponentIndex = defaultOpponent;

	/**
	 * Combo buffer. Key codes are stored as strings, oldest first, with their press times as
	 * strings in the parallel vector. recordComboKey keeps at most three entries, and detectCombo
	 * consumes or expires them.
	 */
	protected Vector recentKeys;
	protected Vector recentKeyTimes;

	/**
	 * Health at the start of a round. The HUD draws health / 2 pixels, so full health is a 50 px
	 * bar.
	 */
	protected final short fullHealth = 100;
	/**
	 * Gauge cap. The HUD splits it into three 10-point segments, anim 8 costs 10, and a super
	 * needs all 30.
	 */
	protected final short maxSpecial = 30;

	/**
	 * Indexed [fighter][anim], each entry listing sheet frame numbers. Anims are 0 stand, 1 and 2
	 * walk, 3 jump, 4 to 8 attacks, 9 block, 10 and 11 hit reactions, 12 knockout. frameOffsets
	 * has the same shape with one {dx, dy} per frame.
	 */
	byte[][][] frameSequences = new byte[characterCount][][]; 
	byte[][][][] frameOffsets = new byte[characterCount][][][]; 

	/**
	 * Frame counter shared by every screen: splash timing, menu slide, select spin, countdown and
	 * round result. Each screen change resets it, and either run() or the current screen's draw
	 * method advances it.
	 */
	short stateTimer = 0;
	/**
	 * Seconds left in the round: 99 at the start, and the round ends at 0. resetGame and nextRound
	 * set it to 0, and the help screen reads that value to tell whether it was opened from the
	 * main menu or from the pause menu.
	 */
	int timeLeft = 0;
	/**
	 * Help page shown, 0 to 7, wrapping in both directions.
	 */
	byte pageIndex = 0;
	/**
	 * Opponents met in this run, one slot per opponent beaten so far; resetGame fills it with -1.
	 */
	byte[] opponentOrder = new byte[5];

	/**
	 * Clock origin for timeLeft and for attack start times. Resuming from a pause adds the pause
	 * length to it, so neither value jumps.
	 */
	long fightStartMs = 0;
	/**
	 * Time the fight was paused, set by the pause keys and by hideNotify.
	 */
	long pauseStartMs = 0;

	short spareValue = 0;

	/**
	 * Logo art shared by three screens: the splash loads /cwa.png into it, the logo screen
	 * replaces it with image 15, and the main menu draws whatever that screen left.
	 */
	Image logoImage = null;
	/**
	 * Ten digit images from sheet 14, drawn by drawNumber for the clock.
	 */
	Image[] digitImages = new Image[10];
	/**
	 * Loaded during field initialisation, before the constructor body runs, so the hit spark and
	 * the stage backdrop exist for every screen.
	 */
	Image sparkImage = loadSingleImage(13);
	Image stageImage = loadSingleImage(17);

	/**
	 * Row 0 holds each fighter's small face from sheet 12, used on the ring and in the HUD. Row 1
	 * holds the first frame of each fighter's own sheet, used as the large select picture.
	 */
	Image[][] fighterPortraits = new Image[2][characterCount];

	String[] fighterNames = { "Qiqi", "Elena", "Margaret", "Emily", "Lena",
			"Ashley" };

	/**
	 * Tutorial step, an index into drawHint's table; detectCombo advances it when the started move
	 * matches the current hint.
	 */
	int hintIndex = 0;

	/**
	 * Title art for the About screen, loaded on first draw and dropped when that screen is left.
	 */
	private Image titleImage = null;
	/***********************************************************************************/

	public FighterCanvas(FighterMIDlet midlet1) {
		// Full-screen mode makes the whole 128 by 160 area drawable, which the fixed coordinates
		// throughout assume.
		setFullScreenMode(true);
		midlet = midlet1;

		soundPlayer = new MidiPlayer(midlet1);
		if (!soundOff) {
			// Closes any current player before starting the title music; every music change in
			// this class uses the same close-then-play pair.
			soundPlayer.closePlayer();
			soundPlayer.playTrack(6, 1);
		}
		// Started last, after midlet and the sound player are set, because run() begins reading
		// fields immediately.
		startThread();
	}

	// run normal game
	public void run() {
		// An exception anywhere in a frame leaves the loop; the catch prints it and calls
		// resetGame.
		try {
			while (!stopped) {
				// Start of this frame, used at the end so the loop sleeps only for the rest of
				// frameDelay.
				frameStart = nowMillis();
				// Steps the player's blink counter 1, 2, 3, 4, 1, ... once per frame. The select
				// cursor, HUD gauge, tutorial hint, super flash and stage flicker all read it.
				fighterState[playerIndex][10] = ((fighterState[playerIndex][10] < 4) ? ++fighterState[playerIndex][10] : 1);
				// Runs key handling on every frame the key is still held, not once per press.
				if (keyPending) {
					handleKeyState();
				}
				switch (screenState) {
				case 6:
					// Character-select images are loaded lazily on the game thread, before that
					// screen's repaint.
					if (fighterPortraits[0][0] == null) {
						
						// Sheet 12 holds all six small faces.
						fighterPortraits[0] = loadSpriteSheet(12, (byte) 1);
					}
					if (fighterPortraits[1][0] == null) {
						// This first pass only loads. The break skips this frame's repaint, so the
						// select screen first paints on the next frame with both portrait rows
						// ready.
						for (short i = 0; i < characterCount; i++) {
							// Mode 0 decodes only the first image of each fighter's sheet.
							fighterPortraits[1][i] = loadSpriteSheet(
									i, (byte) 0)[0];
						}
						
						break;
					}
					repaint();
					serviceRepaints();
					break;
				case 9:

					// Round over: waits 48 frames, about 3.8 s at 80 ms, while drawPhaseOverlay
					// shows the result, then starts the next round or ends the match.
					if (fightPhase == 3) {
						if (++stateTimer == 48) {
							if (!soundOff) {
								soundPlayer.closePlayer();
							}
							nextRound();
						}
					} else if (fightPhase == 2) {
						// Input first, then AI, clock, collisions and the round-end check, so a
						// hit landed this frame is counted before the ending test.
						detectCombo();
						switch (fightMode) {
						// Mode 1 is a normal fight: the AI drives only the opponent.
						case 1:
							chooseAiMove(opponentIndex);
							break;
						// Tutorial: the gauge is refilled every frame so supers and anim 8 are
						// always affordable. The opponent gets no AI move.
						case 2:
							fighterState[playerIndex][12] = maxSpecial;
							break;
						// Demo: the AI drives both fighters.
						case 3:
							chooseAiMove(opponentIndex);
							chooseAiMove(playerIndex);
							break;
						}
						// Whole seconds left: after 30500 ms it is 99 - 30 = 69. Pauses move
						// fightStartMs forward, so paused time does not count.
						timeLeft = (int) (99 - (nowMillis() - fightStartMs) / oneSecondMs);
						resolveCollisions();

						checkRoundEnd();
					} else if (fightPhase == 0) {						
						if (++stateTimer >= 24){
							fightPhase = 1;
							stateTimer = 0;
							if (!soundOff) {
								soundPlayer.closePlayer();
								soundPlayer.playTrack(opponentIndex, -1);
							}
						}
					}
					
					repaint();
					serviceRepaints();
					break;
				default:
					repaint();
					serviceRepaints();
					break;
				}
				long frameEnd = nowMillis();
				// Sleeps only the unused part of the frame: 30 ms of work at 80 ms per frame
				// sleeps 50 ms, and an overrun skips the sleep.
				if (frameEnd - frameStart < frameDelay) {
					System.gc();// 强制 JVM 回收无用内存
					Thread.sleep(frameDelay - (frameEnd - frameStart));
				}
			}
		} catch (Exception e) {
			System.out.println("The error is run()");
			e.printStackTrace();
			resetGame();
		}
	}

	// main function for paint
	public void paint(Graphics g) {
		try {
			// Stored so every helper can draw through the field.
			this.graphics = g;

			g.setFont(font);

			// While a transition runs it replaces the screen's own draw; the target screen is
			// drawn once drawTransition clears the flag.
			if (transitioning) {
				drawTransition();
				return;
			}
			switch (screenState) {
			case 1:
				drawSplash();
				break;
			case 2:
				drawLogoFade();
				break;
			case 3:
				drawMainMenu();
				break;
			case 4:
				drawHelpPage();
				break;
			case 5:
				drawAboutScreen("Fighting Rose", "1.0");
				break;
			case 6:
				drawCharacterSelect();
				break;
			case 7:
				drawVersusScreen();
				break;
			case 8:
				drawStageName();
				break;
			case 9:
				// Stage first, then the opponent, then the player, so the player is drawn on top.
				// updateFighter also advances each fighter's animation and position, so the fight
				// advances one step per paint.
				drawStage();
				updateFighter(opponentIndex);
				updateFighter(playerIndex);
				// Hit effects are drawn after both bodies so a spark shows in front of either
				// fighter.
				if (fighterState[opponentIndex][20] != 0) {
					drawHitEffect(opponentIndex);
				}
				if (fighterState[playerIndex][20] != 0) {
					drawHitEffect(playerIndex);
				}
				// HUD and phase text come last; drawPhaseOverlay may also change fightPhase.
				drawFightHud();
				drawPhaseOverlay();
				break;
			case 10:
				drawPauseMenu();
				break;
			case 11:
				drawPauseScreen();
				break;
			case 12:
				drawCongratulations();

				break;
			case 13:
				drawLoading();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// pause the fight when the canvas is hidden
	public void hideNotify() {
		// Only an active fight pauses here, because other screens have no running clock. The pause
		// start is kept so that resuming can shift fightStartMs.
		if (screenState == 9 && fightPhase == 2) {
			keyPending = false;
			pauseStartMs = nowMillis();
			screenState = 11;
			if (!soundOff) {
				soundPlayer.closePlayer();
			}
		}
	}

	/**
	 * Also resets the clip to the full screen, which later unclipped drawing relies on.
	 */
	protected void clearScreen(int color) {
		graphics.setColor(color);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	protected void drawLoading() {
		clearScreen(0x0000);
		graphics.setColor(0x00ff00);
		// Anchored by its bottom-right corner, 2 px inside the screen corner.
		graphics.drawString("Loading...", 126, 158, Graphics.BOTTOM
				| Graphics.RIGHT);
	}

	/**
	 * Splash made of four logo pieces animated by stateTimer, one step per paint; at step 69 it
	 * hands over to the logo screen.
	 */
	protected void drawSplash() {
		// Each row is {source x, source y, width, height, dx, dy}: a width by height piece cut
		// from the logo image at the source point and shown at (5 + dx, 56 + dy). The array is
		// rebuilt on each call, so the animated dx and dy depend only on stateTimer.
		int[][] pieces = { { 0, 15, 85, 13, 16, 0 }, { 92, 0, 16, 14, 16, 0 },
				{ 0, 0, 89, 15, 14, 0 }, { 0, 28, 118, 10, 0, 70 } };
		int x = 5, y = 56;
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (null == logoImage) {	
			// Loaded straight from a PNG path, unlike the numbered resources.
			logoImage = loadImageResource("/cwa.png");
		}
		for (int i = 0; i < pieces.length; i++) {
			// Piece 1 slides right 5 px a frame while stateTimer is 19 to 32, giving dx 21 to 86.
			// Outside that window, -500 puts it off the screen.
			if (i == 1) {
				if (stateTimer > 18 && stateTimer < 33) {
					pieces[i][4] = pieces[i][4] + (stateTimer - 18) * 5;
				} else {
					pieces[i][4] = -500;
				}
			} else if (i == 3) {
				// Drops for 41..46: 41 gives 25 + 36*3 = 133, 46 gives 28, then it rests at 25.
				if (stateTimer > 40 && stateTimer < 47) {
					pieces[i][5] = 25 + (7 - (stateTimer - 40))
							* (7 - (stateTimer - 40)) * 3;
				} else if (stateTimer >= 47) {
					pieces[i][5] = 25;
				} else {
					pieces[i][5] = -500;
				}
			}
			// The clip limits drawing to the piece, and shifting the whole image by minus the
			// source point lines that piece up with the clip.
			graphics.setClip(x + pieces[i][4], y + pieces[i][5],
					pieces[i][2], pieces[i][3]);
			drawImageAt(logoImage, x - pieces[i][0]+pieces[i][4], y - pieces[i][1]+pieces[i][5],
					Graphics.TOP | Graphics.LEFT);
			// Piece 0 is first covered in black and then uncovered from the middle. At stateTimer
			// 8 the cover starts 3 px lower and is 13 - 6 = 7 px tall; from 12 on nothing is
			// covered.
			if (i == 0) {
				if (stateTimer < 5) {
					graphics.fillRect(x + pieces[i][4], y + pieces[i][5],
							pieces[i][2], pieces[i][3]);
				} else if (stateTimer >= 5 && stateTimer < 13) {
					graphics.fillRect(x + pieces[i][4], y + pieces[i][5] + (stateTimer - 5),
							pieces[i][2], pieces[i][3] - (stateTimer - 5)*2);
				}
			} else if (i == 12) {
				if (stateTimer < 10) {
					graphics.setColor(0+0x14000000*(10-stateTimer));
					graphics.fillRect(0, 0, screenWidth, screenHeight);
				}
			} else if (i == 3) {
				// After the last piece the clip is reset. From stateTimer 61, black bars close in
				// from both sides, each 128 * (t - 60) / 16 wide: 32 px at 64.
				graphics.setClip(0, 0, screenWidth, screenHeight);
				if (stateTimer > 60 && stateTimer < 69) {
					graphics.fillRect(0, 0, screenWidth * (stateTimer - 60) / 16,
							screenHeight);
					graphics.fillRect(screenWidth - screenWidth * (stateTimer - 60)
							/ 16, 0, screenWidth * (stateTimer - 60) / 16,
							screenHeight);
				} else if (stateTimer == 69) {
					graphics.fillRect(0, 0, screenWidth * (stateTimer - 60) / 16,
							screenHeight);
					graphics.fillRect(screenWidth - screenWidth * (stateTimer - 60)
							/ 16, 0, screenWidth * (stateTimer - 60) / 16,
							screenHeight);
					// At 69 each bar is 72 px, together covering the 128 px screen. The logo image
					// is released and the logo screen starts with a fresh counter.
					logoImage = null;
					stateTimer = 0;
					screenState = 2;
				}
			}
		}
		// The splash advances one step per paint, so its timing follows the game loop's repaint
		// rate.
		stateTimer++;
	}

	protected void drawLogoFade() {
		// holdFrames 4 means five paints: the counter reaches 5 on the fifth call and the main
		// menu takes over.
		int holdFrames = 4, x = 0, y = 15;
		if (logoImage == null) {
			// The image stays loaded after this screen because the main menu draws the same field.
			logoImage = loadSingleImage(15);
		}
		clearScreen(0x0000);
		drawImageAt(logoImage, x, y , Graphics.TOP | Graphics.LEFT);
		if(++stateTimer > holdFrames) {
			stateTimer = 0;
			System.gc();
			Thread.yield();
			screenState = 3;
		} 

	}

	protected void drawCongratulations() {
		drawBackground();
		graphics.setColor(0xffffff);
		graphics.drawString("Congratulations", 64, 10, Graphics.TOP
				| Graphics.HCENTER);
		graphics.drawString("Thank you for your ", 64, 28, Graphics.TOP
				| Graphics.HCENTER);
		graphics.drawString("participating！", 64, 58, Graphics.TOP
				| Graphics.HCENTER);
		graphics.drawString("Presented by (Example Studio)", 64, 76, Graphics.TOP
				| Graphics.HCENTER);
		// Exit on the left and Menu on the right, matching the keys handled for this screen.
		drawSoftKeys(4, 3);
	}

	/**
	 * Draws the logo and a one-row menu window at the bottom that slides between items after each
	 * up or down press.
	 */
	protected void drawMainMenu() {
		clearScreen(0x0000);
		String[] menuItems = { "Fight ", "Tutorial", "Beauties Show", "Help",
				"Level:", "Sound:", "About", "Quit" };
		// Only a 13 px band at y 146 is visible. Three rows are drawn (previous, current and next)
		// so that during a slide one can leave while another enters.
		int x = 0, y = 146, w = screenWidth, h = 13, slideFrames = 7;
		// 14 / 7 = 2 px of slide per frame.
		short offset = (short) (lineSpacing / slideFrames);
		graphics.drawImage(this.logoImage, 0,
				15, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(x, y, w, h);
		menuItems[4] = cpuLevel == 0 ? "Level: Easy"
				: cpuLevel == 1 ? "Level: Normal" : "Level: Hard";
		menuItems[5] = soundOff ? "Sound: off" : "Sound: on";
		graphics.setFont(font);
		// The row before the current item, wrapping: menuIndex 0 gives 7.
		short firstRow = (short) ((menuIndex - 1) < 0 ? menuCount - 1
				: menuIndex - 1);
		// At stateTimer 0 after moving down, the rows are shifted down 14 px so the old item still
		// fills the band. Each frame removes 2 px until, at 7, the new item sits in the band.
		int shift = -menuDirection * lineSpacing + menuDirection * stateTimer
				* offset;
		for (int i = 0; i < 3; i++) {
			graphics.setColor(0x00ff00);
			// With shift 0 the rows land at y 132, 146 and 160, so only the middle row falls in
			// the clip band. The item index wraps past the end: row 7 plus 1 gives 0.
			graphics
					.drawString(
							menuItems[((i + firstRow) > (menuCount - 1) ? (i
									+ firstRow - menuCount) : (i + firstRow))],
							x + w / 2, y + h / 2 - 21 + i * lineSpacing
									- shift + 1, Graphics.TOP
									| Graphics.HCENTER);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Counting stops once the slide is done.
		if (stateTimer < slideFrames) {
			stateTimer++;
		}
	}

	/**
	 * Covers the screen with twelve black bars that start 160 / 12 = 13 px apart and are i +
	 * stateTimer wide, so they thicken on each paint. Once stateTimer passes 12 the flag clears
	 * and the target screen draws.
	 */
	protected void drawTransition() {
		int cols = 12;
		int cellWidth = screenHeight / cols;
		graphics.setColor(0x000000);
		for (int i = 0; i < cols; i++) {
			graphics.fillRect(i * cellWidth, 0, i
					+ stateTimer, screenHeight);
		}
		if (++stateTimer > cols) {
			
			transitioning = false;
			stateTimer = 0;
			System.gc();
			Thread.yield();
		}
	}

	/**
	 * Rotating ring of six faces with the selected fighter's large picture in the middle; arrow
	 * presses start a four-paint spin.
	 */
	protected void drawCharacterSelect() {
		int centerX = 64, centerY = 92, ringWidth = 118, ringHeight = 80;
		// Four keyframes of six {dx, dy} offsets from the ring centre. Keyframe 0 is the rest
		// pose, with slot 0 at the front at (0, 32). dy is scaled by 4 / 3 when drawn.
		int[][][] positionTable = {
				{ { 0, 32 }, { -40, 20 }, { -32, -24 }, { 0, -32 }, { 32, -24 }, { 40, 20 } },
				{ { -9, 29 }, { -47, 18 }, { -25, -26 }, { 8, -30 }, { 44, -16 }, { 27, 24 } },
				{ { -18, 25 }, { -52, 0 }, { -16, -28 }, { 16, -28 }, { 52, 0 }, { 18, 25 } },
				{ { -27, 24 }, { -44, -16 }, { -8, -30 }, { 25, -26 }, { 47, 18 }, { 9, 29 } } };
		drawBackground();
		// 专门修饰的选中人物轮廓
		graphics.setColor(0xff0000);
		graphics.drawArc(centerX - ringWidth / 2 - 2, centerY - ringHeight / 2 - 3,
				ringWidth + 4, ringHeight + 8, 0, 360);
		graphics.setColor(0xff0000);
		graphics.drawArc(centerX - ringWidth / 2 + 4, centerY - ringHeight / 2 + 2,
				ringWidth - 8, ringHeight - 8, 0, 360);
		// Arrow keys set stateTimer to +4 or -4, and each paint steps it one toward 0, playing the
		// spin.
		stateTimer = (stateTimer > 0 ? --stateTimer : (stateTimer < 0 ? ++stateTimer
				: stateTimer));
		// While spinning backwards, the faces are taken one index further on, so the keyframes
		// turn the other way.
		int shift = stateTimer < 0 ? 1 : 0;
		// 第一个坐标为图片相对中心的横轴坐标，第二个坐标为纵坐标，参照原点为中点，正方向为与坐标轴相同
		for (int i = 0; i < rosterSize; i++) {
			// Slot i shows fighter (shift + i + playerIndex) % 6, so at rest the front slot shows
			// the selected fighter.
			Image currentImage = fighterPortraits[0][(shift + i + playerIndex)
					% rosterSize];
			// Keyframe abs(stateTimer + 4) % 4: starting from +4 the paints use 3, 2, 1, 0;
			// starting from -4 they use 1, 2, 3, 0.
			int x = centerX + positionTable[absValue(stateTimer + 4) % 4][i][0];
			int y = centerY + positionTable[absValue(stateTimer + 4) % 4][i][1] * 4 / 3;
			
			drawImageAt(currentImage, x, y, Graphics.BOTTOM | Graphics.HCENTER);
		}
		// Large picture of the selected fighter at the ring centre.
		drawImageAt(fighterPortraits[1][playerIndex], centerX, centerY + 12, Graphics.BOTTOM | Graphics.HCENTER);
		
		// At rest, a yellow frame pulses around the front slot, growing 1 px per side for each
		// blink step from 1 to 4.
		if (stateTimer == 0) {
			graphics.setColor(0xffff00);
			graphics.drawRect(centerX + positionTable[0][0][0] - 8 - fighterState[playerIndex][10], centerY + positionTable[0][0][1] * 4 / 3 - 16
							- fighterState[playerIndex][10], 
							15+2 * fighterState[playerIndex][10], 16+2 * fighterState[playerIndex][10]
							);
		}
		graphics.setColor(0xffffff);
		graphics.drawString("Choose beautiful girls：", 2, 2, Graphics.TOP
				| Graphics.LEFT);
		drawSoftKeys(1, 2);
	}

	protected void drawBackground() {
		graphics.drawImage(stageImage, 64, 80, Graphics.VCENTER
				| Graphics.HCENTER);
	}

	/**
	 * Versus card screen shown between the stage name and the fight.
	 */
	protected void drawVersusScreen() {
		
		// Everything is drawn on the first call only. The next 15 calls just count, and the 16th
		// switches to the fight screen.
		if (stateTimer == 0) {
			int boxWidth = 24, boxHeight = 44;
			drawBackground();
			
			graphics.setColor(0xffffff);
			// Each card is clipped to its frame so a wider sprite frame cannot spill outside it.
			graphics.setClip(30 - boxWidth / 2,
					80 - boxHeight - 2, boxWidth+4, boxHeight+4);
			drawImageAt(fighterFrames[playerIndex][0],
					screenWidth / 4, 80 - boxHeight, Graphics.TOP
							| Graphics.HCENTER);
			graphics.drawRect(30 - boxWidth / 2, 80
					- boxHeight - 2, boxWidth+3, boxHeight+3);

			graphics.setColor(0xffffff);
			graphics.setClip(3 * screenWidth / 4 - boxWidth / 2-2, 80 - boxHeight - 2, boxWidth+4,
					boxHeight+4);
			// The opponent's card is mirrored to face the player.
			drawImageWithFlip(fighterFrames[opponentIndex][0], 3 * screenWidth / 4+1, 80 - boxHeight+1,
					Graphics.TOP | Graphics.HCENTER, flipFlag);
			graphics.drawRect(3 * screenWidth / 4 - boxWidth / 2-2, 80
					- boxHeight - 2, boxWidth+3, boxHeight+3);
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.setColor(0xffffff);
			graphics.drawString(
					"VS",
					screenWidth / 2,
					52,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(
					fighterNames[playerIndex],
					screenWidth / 4,
					80 + boxHeight / 2 - 4,
					Graphics.TOP | Graphics.HCENTER);
			graphics.drawString(
					fighterNames[opponentIndex],
					3 * screenWidth / 4,
					80 + boxHeight / 2 - 4,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (++stateTimer >= 16) {
			stateTimer = 0;
			screenState = 9;
		}
	}

	/**
	 * Stage-name screen; it is also where the fight assets get loaded.
	 */
	protected void drawStageName() {
		// Indexed by opponentIndex because the stage belongs to the opponent.
		String[] stageNames = { "China Restaurant", "Hawaii", "Club",
				"Hollywood Theater", "Tending Room", "Special Army's Barrack" };
		drawBackground();
		
		 // The first call loads all fight assets, which blocks this paint. Later calls show the
		 // stage name, and after 17 calls the versus screen follows.
		 if (stateTimer == 0)
        {
			loadFightAssets();
        }else {
			graphics.setColor(0xffffff);
			graphics.drawString(
					stageNames[opponentIndex],
					64,
					80, Graphics.BOTTOM
							| Graphics.HCENTER);
		}
		if (++stateTimer > 16) {
			screenState = 7;
			stateTimer = 0;
		}
	}
	
	protected void drawAboutScreen(String title, String version) {
		int[] size = {0,15,85,13};
        if(null == titleImage) {
        	titleImage = loadImageResource("/cwa.png");
        }
    	graphics.setColor(0x00000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);   
        graphics.setColor(0xffff00);
        graphics.drawString(title, 64, 80 - size[3] / 2 - 8 - 32, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("Version: " + version, 64, 80 - size[3] / 2 - 8 - 16, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.drawString("www.studio.example", 64, 80 - size[3] / 2 - 8 - 0, Graphics.BOTTOM | Graphics.HCENTER);
        // Clips to the piece and shifts the image so only that cut shows, centred 4 px below the
        // screen centre.
        graphics.setClip(64 - size[2] / 2, 80 - size[3] / 2 + 4, size[2], size[3]);
        graphics.drawImage(titleImage, 64 - size[2] / 2 - size[0], 80 - size[3] / 2 - size[1] + 4, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("Copyright Example Studio Ltd", 64, 80 + size[3] / 2 + 16 + 0, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("All Rights Reserved", 64, 80 + size[3] / 2 + 16 + 16, Graphics.TOP | Graphics.HCENTER);
    }

	protected void drawHelpPage() {
		// Eight pages of lines. On each page the first line is the title and the last is the page
		// label.
		String pages[][] = { { "Introduction", "Six beautiful girls are",
				"fighting enthusiastic-", "ally!Seething, charm-",
				"ing and erogenous!...", "Page 1/8" },
				{ "Operation", "Forward:6   Kick:8", "Jump:2       Defense:4",
						"Punch:5   Backward:4", "Page 2/8", },
				{ fighterNames[0], "Throwing Plates:0+5",
						"Half-moon Flash:0+8", "Bur Kick: 0+0+5",
						"Super Combo:0+0+8", "Page 3/8", },
				{ fighterNames[1], "Second Transfer:0+5", "Kill Shot:0+8",
						"Pounce:0+0+5", "Super Combo:0+0+8", "Page 4/8", },
				{ fighterNames[2], "Sneak Kourbash-", "Attack: 0+5",
						"Queen's Hard Knee:", "0+8", "Crazy Kou-",
						"rbash:0+0+5", "Super Combo:0+0+8", "Page 5/8" },
				{ fighterNames[3], "Hip Strike:0+5", "Heart Glamour:0+8",
						"Flash Dancing:0+0+5", "Super Combo:0+0+8",
						"Page 6/8", },
				{ fighterNames[4], "Fatal Needle:", "0+5",
						"Profound Injection:", "0+8", "Crazy Needles:0+0+5",
						"Super Combo:0+0+8", "Page 7/8", },
				{ fighterNames[5], "Shot:0+5", "Saber Onrush:0+8",
						"Bazooka Attack:", "0+0+5", "Super Combo:0+0+8",
						"Page 8/8", }, };
		drawBackground();
		
		for (short i = 0; i < pages[pageIndex].length; i++) {
			// Only the page label is red.
			graphics.setColor((i == pages[pageIndex].length - 1) ? 0xff0000
					: 0xffffff);
			// The title and page label are centred and the rest are left-aligned at x 5. Lines
			// step down 14 px from y 18, and the label sits at y 146; page 5's last body line
			// lands at 116.
			graphics.drawString(pages[pageIndex][i], (i == pages[pageIndex].length - 1 || i == 0) ? 64 : 5, (i == pages[pageIndex].length - 1) ? 146 : 18 + i * 14, Graphics.TOP | ((i == pages[pageIndex].length - 1 || i == 0) ? Graphics.HCENTER
							: Graphics.LEFT));
		}
	}

	protected void drawSoftKeys(int leftLabelIndex, int rightLabelIndex) {
		// Index 0 is an empty label, so passing 0 leaves that side blank.
		String[] labels = { "", "OK", "Back", "Menu", "Exit" };
		graphics.setColor(0xffffff);
		graphics.drawString(labels[leftLabelIndex], 2,
				158, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString(labels[rightLabelIndex], 126,
				158, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Draws the opponent's stage: colour bands, then parallax layers at three scroll rates. A
	 * super or a knockout replaces all of it with a flash.
	 */
	protected void drawStage() {
		// For each stage, then each layer, the {x, y} of every copy of that layer's image. y is
		// measured below the play-area top, and x lies within one repeat unit.
		short[][][][] positions = {
				{ { { 0, 16 }, { 73, 16 } },
						{ { -28, 0 }, { 0, 0 }, { 50, 0 }, { 100, 0 } },
						{ { 59, 18 } },
						{ { 0, 47 }, { 41, 42 }, { 79, 45 } },
						{ { 6, 53 }, { 32, 50 }, { 96, 48 } },
						{ { 20, 52 }, { 111, 52 } } },
				{ { { 0, 80 }, { 16, 80 }, { 32, 80 }, { 48, 80 }, { 64, 80 },
						{ 80, 80 }, { 96, 80 }, { 112, 80 } },
						{ { 0, 60 }, { 32, 60 }, { 64, 60 }, { 96, 60 } },
						{ { 68, 19 } }, { { 0, 30 }, { 97, 25 } },
						{ { 2, 63 } }, { { 16, 5 } }, { { 32, 38 } },
						{ { 22, 111 }, { 108, 76 } }, { { 84, 44 } } },
				{ { { 73, 38 } }, { { 42, 14 } }, { { 18, 28 } },
						{ { 4, 49 } }, { { 23, 22 } },
						{ { 0, 0 }, { 86, 14 } }, { { 105, 62 } },
						{ { 20, 67 }, { 76, 71 }, { 81, 68 }, { 102, 73 } },
						{ { 8, 104 }, { 93, 68 }, { 112, 74 } } },
				{ { { 0, 0 }, { 32, 0 }, { 64, 0 }, { 96, 0 } },
						{ { 5, 0 }, { 16, -3 } },
						{ { 100, -3 }, { 112, 0 } }, { { 51, 69 } },
						{ { 0, 85 }, { 25, 80 }, { 66, 81 }, { 102, 87 } },
						{ { 4, 62 }, { 27, 62 }, { 84, 62 }, { 106, 62 } } },
				{ { { 1, 55 }, { 24, 55 }, { 46, 55 }, { 68, 55 },
						{ 90, 55 }, { 112, 55 } },
						{ { 0, 1 }, { 43, 1 }, { 86, 1 } },
						{ { 2, 44 }, { 75, 44 } },
						{ { 0, 74 }, { 8, 74 }, { 16, 74 }, { 24, 74 },
								{ 32, 74 }, { 40, 74 }, { 48, 74 },
								{ 56, 74 }, { 64, 74 }, { 72, 74 },
								{ 80, 74 }, { 88, 74 }, { 96, 74 },
								{ 104, 74 }, { 112, 74 }, { 120, 74 } } },
				{ { { 0, 53 }, { 64, 53 } }, { { 0, 64 }, { 64, 64 } },
						{ { 0, 35 }, { 17, 9 }, { 25, 14 }, { 75, 2 },
								{ 68, 17 }, { 95, 12 } },
						{ { 43, 31 }, { 49, 33 }, { 105, 31 } },
						{ { 4, 68 }, { 20, 66 }, { 77, 66 } },
						{ { 51, 63 }, { 90, 68 }, { 97, 63 }, { 115, 63 } } } };
		// Image width per layer, used only to skip copies that lie wholly off screen.
		short[][] effectWidth = {
				{ 55, 50, 11, 50, 13, 15 },
				{ 16, 32, 35, 23, 58, 33, 9, 16, 9 },
				{ 48, 40, 34, 34, 14, 20, 19, 11, 10 },
				{ 32, 13, 14, 26, 27, 17 }, { 19, 42, 51, 8 },
				{ 64, 64, 36, 15, 13, 12 } };
		// {a, b} per stage: layers below a scroll at cameraX / 6, layers above b at the full
		// cameraX, and the rest at cameraX / 3. With cameraX at -192, the three rates shift by
		// -32, -192 and -64.
		short[][] effectLayer = { { 3, 3 }, { 2, 3 }, { 0, 10 }, { 2, 2 },
				{ 0, 0 }, { 1, 3 } };
		// Near layers that can flicker out. When drawing reaches one of them while the blink
		// counter is 1 and nextRandom(4) returns 1, drawStage returns, so that layer and every
		// later one is skipped for the frame.
		short[][] effectAtBottom = { { 12 }, { 12 }, { 12 }, { 0 }, { 20 },
				{ 20 } };
		// Solid colours per stage, painted as horizontal bands before any layer.
		int[][] backgroundColor = {
				{ 13600894, 8997956 },
				{ 90821, 2718925, 4951763, 7250651, 7250651, 30866,
						559511, 1087142, 2664376 },
				{ 5457472, 3684408, 4210752, 3684408 },
				{ 531755, 3168353, 4023934, 5076861, 1389382, 6260636 },
				{ 4682863 }, { 5941503, 11369101 } };
		// Each row has one more entry than the same stage's colour row. Band j spans bandY[j]
		// to bandY[j + 1] below p0, and the clip keeps the bands inside the play area.
		int[][] bandY = { { 0, 62, 160 },
				{ 0, 9, 15, 22, 31, 35, 38, 41, 49, 160 },
				{ 0, 69, 71, 125, 160 }, { 0, 50, 52, 58, 59, 75, 160 },
				{ 0, 160 }, { 0, 87, 160 } };

		clearScreen(0x0000);

		// Top of the play area. The HUD uses the strip above it and the gauges the strip below,
		// and the play area is 128 px tall.
		int p0 = 24;

		// Both fighters nudge the camera and are clamped to the stage before anything is drawn.
		updateCamera(playerIndex);
		updateCamera(opponentIndex);

		// While either fighter runs a super, the play area flashes black on blink steps 1 and 4
		// and red on 2 and 3, and no layers are drawn.
		if (fighterState[playerIndex][7] == 1
				|| fighterState[opponentIndex][7] == 1) {
			graphics.setColor(fighterState[playerIndex][10] % 4 < 2 ? 0x000000
					: 0xff0000);
			graphics.fillRect(0, p0, screenWidth, 128);
			return;
		}

		// During a knockout, even frames of anim 12 whiten the play area instead of drawing the
		// stage.
		if ((fighterState[playerIndex][2] == 12 && modulo(
				fighterState[playerIndex][3], 2) == 0)
				|| (fighterState[opponentIndex][2] == 12 && modulo(
						fighterState[opponentIndex][3], 2) == 0)) {
			graphics.setColor(0xffffff);
			graphics.fillRect(0, p0, screenWidth, 128);
			return;
		}

		graphics.setClip(0, p0, screenWidth, 128);
		for (short j = 0; j < backgroundColor[opponentIndex].length; j++) {
			graphics.setColor(backgroundColor[opponentIndex][j]);
			graphics.fillRect(0, p0 + bandY[opponentIndex][j], screenWidth, p0
					+ bandY[opponentIndex][j + 1]
					- bandY[opponentIndex][j]);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// Layers draw back to front in index order; the three branches differ only in scroll rate
		// and repeat count.
		for (short j = 0; j < effectImages.length; j++) {
			if (j < effectLayer[opponentIndex][0]) {
				for (short k = 0; k < positions[opponentIndex][j].length; k++) {
					for (short i = 0; i < 2; i++) {
						// A copy is drawn when its left or right edge lies strictly inside the
						// screen. Far and middle layers repeat twice, 128 px apart.
						if ((((cameraX / 6 + i * screenWidth)
								+ positions[opponentIndex][j][k][0]) < screenWidth && ((cameraX / 6 + i
								* screenWidth)
								+ positions[opponentIndex][j][k][0]) > 0)
								|| (((cameraX / 6 + i * screenWidth)
										+ positions[opponentIndex][j][k][0]
										+ effectWidth[opponentIndex][j] < screenWidth) && ((cameraX / 6 + i
										* screenWidth)
										+ positions[opponentIndex][j][k][0]
										+ effectWidth[opponentIndex][j] > 0))) {
							drawImageAt(
									effectImages[j],
									(cameraX / 6 + i * screenWidth)
											+ positions[opponentIndex][j][k][0],
									p0 + positions[opponentIndex][j][k][1],
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			} else if (j > effectLayer[opponentIndex][1]) {
				for (short k = 0; k < positions[opponentIndex][j].length; k++) {
					// Near layers repeat four times, covering the whole 512 px stage.
					for (short i = 0; i < 4; i++) {
						// The flicker test sits inside the copy loops, so it can cut a layer
						// partway through.
						for (short m = 0; m < effectAtBottom[opponentIndex].length; m++) {
							if (j == effectAtBottom[opponentIndex][m]
									&& fighterState[playerIndex][10] == 1
									&& nextRandom(3 + 1) == 1) {
								return;
							}
						}
						if (((cameraX + i * screenWidth
								+ positions[opponentIndex][j][k][0]) < screenWidth && (cameraX + i
								* screenWidth
								+ positions[opponentIndex][j][k][0]) > 0)
								|| ((cameraX + i * screenWidth
										+ positions[opponentIndex][j][k][0]
										+ effectWidth[opponentIndex][j] < screenWidth) && (cameraX + i
										* screenWidth
										+ positions[opponentIndex][j][k][0]
										+ effectWidth[opponentIndex][j] > 0))) {
							drawImageAt(
									effectImages[j],
									cameraX + i * screenWidth
											+ positions[opponentIndex][j][k][0],
									p0 + positions[opponentIndex][j][k][1],
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			} else {
				for (short k = 0; k < positions[opponentIndex][j].length; k++) {
					for (short i = 0; i < 2; i++) {
						if ((((cameraX / 3 + i * screenWidth)
								+ positions[opponentIndex][j][k][0]) < screenWidth && ((cameraX / 3 + i
								* screenWidth)
								+ positions[opponentIndex][j][k][0]) > 0)
								|| (((cameraX / 3 + i * screenWidth)
										+ positions[opponentIndex][j][k][0]
										+ effectWidth[opponentIndex][j] < screenWidth) && ((cameraX / 3 + i
										* screenWidth)
										+ positions[opponentIndex][j][k][0]
										+ effectWidth[opponentIndex][j] > 0))) {
							drawImageAt(
									effectImages[j],
									(cameraX / 3 + i * screenWidth)
											+ positions[opponentIndex][j][k][0],
									p0 + positions[opponentIndex][j][k][1],
									Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		
	}

	/**
	 * Moves the camera to follow the fighters and clamps the fighter's anchor to the stage.
	 */
	protected void updateCamera(short fighterIndex) {
		
		// Only the player drags the camera: 6 px a frame toward an anchor that has left the
		// screen.
		if ((fighterIndex == playerIndex) && ((fighterState[fighterIndex][0] + cameraX) < 0)) {
			cameraX += 6;
		}
		if ((fighterIndex == playerIndex) && ((fighterState[fighterIndex][0] + cameraX) > screenWidth)) {
			cameraX -= 6;
		}
		// The fighter's right edge on screen is anchor + width when facing right and the anchor
		// itself when mirrored. Past the screen edge the camera scrolls 4 px; within 2 px of the
		// stage end (cameraX -382 or less) it pins at -384 and the fighter is put at the end.
		if (((fighterState[fighterIndex][6] == 0) ? ((fighterState[fighterIndex][0]
				+ fighterState[fighterIndex][4] + cameraX))
				: (fighterState[fighterIndex][0] + cameraX)) > screenWidth) {
			
			if (cameraX <= (screenWidth - stageWidth + 2)) {
				cameraX = (short) (screenWidth - stageWidth);
				fighterState[fighterIndex][0] = ((fighterState[fighterIndex][6] == 0) ? (stageWidth - fighterState[fighterIndex][4])
						: stageWidth);
			} else {
				cameraX -= 4;
			}
		} else if (((fighterState[fighterIndex][6] == 0) ? (cameraX + fighterState[fighterIndex][0])
				: (cameraX - fighterState[fighterIndex][4] + fighterState[fighterIndex][0])) <= 0) {
			// Left edge at or past the screen's left side. If cameraX has reached 0, the camera
			// pins there and the fighter goes to stage x 0, or to its own width when mirrored so
			// its left edge is 0; otherwise the camera scrolls 4 px.
			if (cameraX >= 0) {
				cameraX = 0;
				fighterState[fighterIndex][0] = ((fighterState[fighterIndex][6] == 0) ? 0
						: fighterState[fighterIndex][4]);
			} else {
				cameraX += 4;
			}
		}

		// Final clamp on the anchor so the body stays on the stage, plus a one-sided camera clamp
		// chosen by facing.
		if (fighterState[fighterIndex][6] == 0) {
			if (fighterState[fighterIndex][0] <= 0) {
				fighterState[fighterIndex][0] = 0;
			} else if (fighterState[fighterIndex][0] >= (stageWidth - fighterState[fighterIndex][4])) {
				fighterState[fighterIndex][0] = (stageWidth - fighterState[fighterIndex][4]);
			}
			if (cameraX >= 0) {
				cameraX = 0;
			}
		} else {
			if (fighterState[fighterIndex][0] <= fighterState[fighterIndex][4]) {
				fighterState[fighterIndex][0] = fighterState[fighterIndex][4];
			} else if (fighterState[fighterIndex][0] >= stageWidth) {
				fighterState[fighterIndex][0] = stageWidth;
			}
			if (cameraX <= (screenWidth - stageWidth)) {
				cameraX = (short) (screenWidth - stageWidth);
			}
		}
	}

	// advance and draw one fighter's animation frame
	protected void updateFighter(short fighterIndex) {
		// Horizontal step for each jump frame, per fighter: 75 px in total over the nine jump
		// frames, or 57 for the two lighter rows. It applies only when a jump drift is set.
		short[][] jumpSteps = {
				{ 7, 7, 9, 9, 11, 9, 9, 7, 7 },
				{ 7, 7, 9, 9, 11, 9, 9, 7, 7 },
				{ 5, 5, 7, 7, 9, 7, 7, 5, 5 },
				{ 7, 7, 9, 9, 11, 9, 9, 7, 7 },
				{ 5, 5, 7, 7, 9, 7, 7, 5, 5 },
				{ 7, 7, 9, 9, 11, 9, 9, 7, 7 }, };
		// +1 when facing right and -1 when mirrored; attack motion and effect offsets are
		// multiplied by it.
		int direction = (fighterState[fighterIndex][6] == 0) ? 1 : -1;
		// The frame index has run past the end of the anim. A knockout holds its last frame and
		// ends the round; any other anim returns to standing with its attack box and jump drift
		// cleared.
		if (fighterState[fighterIndex][3] >= frameSequences[fighterIndex][fighterState[fighterIndex][2]].length) {
			if (fighterState[fighterIndex][2] == 12) {
				// Phase 3 begins here rather than in checkRoundEnd, so the result waits for the
				// whole knockout; frameDelay goes back to 80.
				fightPhase = 3;
				frameDelay = 80;
				fighterState[fighterIndex][3] = frameSequences[fighterIndex][fighterState[fighterIndex][2]].length - 1;
			} else {
				// After a walk, the single stand frame takes that walk's first dx, so standing
				// carries the walk's drift for one frame. After any other anim its dx is 0.
				if (fighterState[fighterIndex][2] == 1) {
					frameOffsets[fighterIndex][0][0][0] = frameOffsets[fighterIndex][1][0][0];
				} else if (fighterState[fighterIndex][2] == 2) {
					frameOffsets[fighterIndex][0][0][0] = frameOffsets[fighterIndex][2][0][0];
				} else {
					frameOffsets[fighterIndex][0][0][0] = 0;
				}
			
				fighterState[fighterIndex][3] = 0;
				fighterState[fighterIndex][2] = 0;
				// Sentinel start time, larger than any elapsed time in a 99 s round (99000 ms). In
				// resolveCollisions a standing fighter therefore counts as having started later
				// than an attacker.
				fighterState[fighterIndex][13] = 500000;
				fighterState[fighterIndex][23] = 0;
				setFighterBox(fighterIndex, 0, 0, 0, 0, 0);
		
			}
		}
		// Width and height of the frame about to be drawn; the camera, collisions and hit effects
		// read these.
		fighterState[fighterIndex][4] = fighterFrames[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][fighterState[fighterIndex][3]]]
				.getWidth();
		fighterState[fighterIndex][5] = fighterFrames[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][fighterState[fighterIndex][3]]]
				.getHeight();

		// Attacks, hits and knockouts move relative to facing, and jumps use jumpSteps according
		// to the drift. Stand and walk dx is applied in stage x directly, so anim 1 always moves
		// -x and anim 2 +x.
		if (fighterState[fighterIndex][2] >= 4) {
			fighterState[fighterIndex][0] += frameOffsets[fighterIndex][fighterState[fighterIndex][2]][fighterState[fighterIndex][3]][0]
					* direction;
		} else if (fighterState[fighterIndex][2] == 3) {
			switch (fighterState[fighterIndex][23]) {
			case 1:
				fighterState[fighterIndex][0] += jumpSteps[fighterIndex][fighterState[fighterIndex][3]];
				break;
			case 2:
				fighterState[fighterIndex][0] -= jumpSteps[fighterIndex][fighterState[fighterIndex][3]];
				break;
			}
		} else {
			fighterState[fighterIndex][0] += frameOffsets[fighterIndex][fighterState[fighterIndex][2]][fighterState[fighterIndex][3]][0];
		}
		// A right-facing fighter is kept between 0 and stageWidth minus the opponent's width. A
		// mirrored one is kept at least its own width plus the opponent's width from 0.
		if (fighterState[fighterIndex][6] == 0) {
			fighterState[fighterIndex][0] = ((fighterState[fighterIndex][0] <= 0) ? 0
					: ((fighterState[fighterIndex][0] >= (stageWidth - fighterState[opponentOf(fighterIndex)][4])) ? stageWidth
							- fighterState[opponentOf(fighterIndex)][4]
							: fighterState[fighterIndex][0]));

		} else {
			fighterState[fighterIndex][0] = ((fighterState[fighterIndex][0] <= (fighterState[fighterIndex][4] + fighterState[opponentOf(fighterIndex)][4]) ? (fighterState[fighterIndex][4] + fighterState[opponentOf(fighterIndex)][4])
					: fighterState[fighterIndex][0]));
		}

		// dy applies in every anim. The ground snaps below correct whatever height an anim's dy
		// values leave.
		fighterState[fighterIndex][1] += frameOffsets[fighterIndex][fighterState[fighterIndex][2]][fighterState[fighterIndex][3]][1];

		// A jump ends on the ground. Anims 11 and 12 have 13 frames, so their frame 5 snaps to the
		// ground and the rest play there.
		if (fighterState[fighterIndex][2] == 3
				&& fighterState[fighterIndex][3] == frameSequences[fighterIndex][fighterState[fighterIndex][2]].length - 1) {
			fighterState[fighterIndex][1] = groundY;
		}

		if (fighterState[fighterIndex][2] == 11
				&& fighterState[fighterIndex][3] == frameSequences[fighterIndex][fighterState[fighterIndex][2]].length - 8) {
			fighterState[fighterIndex][1] = groundY;
		}

		if (fighterState[fighterIndex][2] == 12
				&& fighterState[fighterIndex][3] == frameSequences[fighterIndex][fighterState[fighterIndex][2]].length - 8) {
			fighterState[fighterIndex][1] = groundY;
		}

		// Standing always keeps the feet on the ground.
		if (fighterState[fighterIndex][2] == 0) {
			fighterState[fighterIndex][1] = groundY;
		}

		// When both fighters are standing, walking or jumping and a right-facing fighter's centre
		// has passed the other's, both turn round. Moving each anchor by its width keeps the
		// sprites in place, because the anchor switches to the other edge.
		if (fighterState[fighterIndex][2] <= 3
				&& fighterState[opponentOf(fighterIndex)][2] <= 3
				&& (fighterState[fighterIndex][6] == 0 ? (fighterState[fighterIndex][0]
						+ fighterState[fighterIndex][4] / 2)
						: (fighterState[fighterIndex][0] - fighterState[fighterIndex][4] / 2)) > (fighterState[opponentOf(fighterIndex)][6] == 0 ? (fighterState[opponentOf(fighterIndex)][0] + fighterState[opponentOf(fighterIndex)][4] / 2)
						: (fighterState[opponentOf(fighterIndex)][0] - fighterState[opponentOf(fighterIndex)][4] / 2))
				&& fighterState[fighterIndex][6] == 0) {
			fighterState[fighterIndex][6] = flipFlag;
			fighterState[fighterIndex][0] += fighterState[fighterIndex][4];
			fighterState[opponentOf(fighterIndex)][6] = 0;
			fighterState[opponentOf(fighterIndex)][0] -= fighterState[opponentOf(fighterIndex)][4];
			direction = (fighterState[fighterIndex][6] == 0) ? 1 : -1;
		}
		
		// Shadow ellipse on groundY that shrinks as the fighter rises: 14 by 5 px on the ground
		// and 10 by 3 px at 32 px up.
		graphics.setColor(0x666666);
		graphics.fillArc(fighterState[fighterIndex][0] + cameraX + direction
				* fighterState[fighterIndex][4] / 2 - (6 - (groundY - fighterState[fighterIndex][1]) / 8 + 2), groundY - (3
				- (groundY - fighterState[fighterIndex][1]) / 16 + 1), 6
				- (groundY - fighterState[fighterIndex][1]) / 8 + 8, 3
				- (groundY - fighterState[fighterIndex][1]) / 16 + 2, 0, 360);

		// Drawn at stage x plus cameraX. y needs no camera term because there is no vertical
		// scroll.
		drawImageWithFlip(
				fighterFrames[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][fighterState[fighterIndex][3]]],
				fighterState[fighterIndex][0] + cameraX,
				fighterState[fighterIndex][1],
				Graphics.BOTTOM
						| ((fighterState[fighterIndex][6] == 0) ? Graphics.LEFT
								: Graphics.RIGHT), fighterState[fighterIndex][6]);
		
		int effectFrame = 0;
		int effectShift = -100;
		int effectRise = -100;
		// For the extra effect frame: effectFrame is its sheet frame number, effectShift the shift
		// along the facing, and effectRise the rise above the feet. Values are set per fighter and
		// anim, often per frame.
		if (fighterState[fighterIndex][22] == 1) {
			// Effect frames show only while [22] is 1. A move start sets it; drawHitEffect clears
			// it once an attack box is used, and setFighterAction replaces it with its last
			// argument. Every drawFighterAndHitbox call also makes the effect frame the active
			// attack box, so these frames are what hit.
			switch (fighterIndex) {
			case 0:
				switch (fighterState[fighterIndex][2]) {
				case 6:
					effectFrame = 15;
					// Moves 24 px forward per frame: frame 2 sits 48 px ahead.
					effectShift = 24 * fighterState[fighterIndex][3];
					effectRise = 24;
					drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					break;
				case 7:
					if (fighterState[fighterIndex][3] > 0) {
						// Frames 1 and 2 show sheet frame 13 and frames 3 and 4 show 14; for frame
						// 3, (3 + 1) / 2 - 1 + 13 = 14.
						effectFrame = (fighterState[fighterIndex][3] + 1) / 2 - 1 + 13;
						effectShift = (effectFrame == 13) ? 1 : 29;
						effectRise = (effectFrame == 13) ? 22 : 7;
						drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					}
					break;
				}
				break;
			case 1:
				switch (fighterState[fighterIndex][2]) {
				case 6:
					if (fighterState[fighterIndex][3]>0){
						effectFrame = 14;
						// Starts at frame 1, 36 px ahead, and moves 18 px a frame.
						effectShift = (fighterState[fighterIndex][3]+1) * 18;
						effectRise = 26;
						drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
				}
					break;
				case 8:
					// The first three frames drop sheet frame 16 from 96 to 64 to 32 px above the
					// feet. Later frames slide frame 15 forward 16 px each.
					if (fighterState[fighterIndex][3] < 3) {
						effectFrame = 16;
						effectShift = 15;
						effectRise = (3 - fighterState[fighterIndex][3]) * 32;
					} else {
						effectFrame = 15;
						effectShift = (fighterState[fighterIndex][3] - 2) * 16;
						effectRise = 6;
					}
					drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					break;
				}
				break;
			case 2:
				switch (fighterState[fighterIndex][2]) {
				case 6:
					// Frames 0 to 2 show frame 16 just behind the fighter; later frames show frame
					// 13 42 px ahead.
					effectFrame = (fighterState[fighterIndex][3] / 3 == 0)?16:13;
                    effectShift = (effectFrame == 16)? -6 : 42;
                    effectRise = (effectFrame == 16)? 13: 1;
					drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					break;
				case 8:
					// Switches between frames 14 and 15 every two animation frames.
					effectFrame = 14 + modulo(fighterState[fighterIndex][3]/2, 2);
					effectShift = (effectFrame == 14)? -1:-2;
					effectRise = (effectFrame == 14)? 3:22;
					drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					break;
				}
				break;
			case 3:
				switch (fighterState[fighterIndex][2]) {
				case 6:
					effectFrame = 12;
					effectShift =17;
					effectRise = 6;
					drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					break;
				case 7:
					 // A random frame, 10 or 11, at a random height of 20 to 29 px, placed 10 px
					 // further ahead each frame.
					 effectFrame = (10 + nextRandom(2));
                     effectShift = (fighterState[fighterIndex][3] * 10);
                     effectRise = (20 + nextRandom(10));
                     drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					break;
				case 8:
					effectFrame = 16;
					effectShift = -16;
					effectRise = 0;
					// A full-height beam 22 px ahead that widens by 10 px a frame. setColor
					// ignores the top byte, so the colour is 0xFFFFFF minus 255 / (frame + 1):
					// 0xFFFF00 at frame 0 and 0xFFFF80 at frame 1.
					graphics.setColor(0xCCFFFFFF - (255 / (fighterState[fighterIndex][3] + 1)));
					graphics.fillRect((fighterState[fighterIndex][0] + cameraX) + direction * 22 - 5 * fighterState[fighterIndex][3], 0, 10 * fighterState[fighterIndex][3], screenHeight);
		            // The beam itself becomes the attack box: at frame 2 it spans 20 px centred on
		            // the point 22 px ahead.
		            setFighterBox(fighterIndex, 1, (fighterState[fighterIndex][0] + cameraX) + direction * 22 - 5 * fighterState[fighterIndex][3], 0, 10 * fighterState[fighterIndex][3], screenHeight);
		            graphics.setClip(0, 0, screenWidth, screenHeight);
		            
					break;
				}
				break;
			case 4:
				switch (fighterState[fighterIndex][2]) {
				case 6:
					// Frames 0 and 1 show frame 10 at 16 px; from frame 2, frame 13 moves 18 px a
					// frame.
					if(fighterState[fighterIndex][3] > 1){
						effectFrame = 13 ;
				        effectShift = fighterState[fighterIndex][3] * 18;
						effectRise = 24;
						drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					}else{
						effectFrame = 10;
						effectShift = 16;
						effectRise = 10;
						drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
				    }
					break;
				case 7:
					// Repeats every three frames: frame 14 high above, then frame 12 ahead for two
					// frames.
					switch (fighterState[fighterIndex][3] % 3){
					case 0:
						effectFrame = 14;
						effectShift = 0;
						effectRise = 40;
						break;	
					case 1:
					case 2:
						effectFrame = 12;
						effectShift = 28;
						effectRise = 24;
						break;	
						
					}
					drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					break;
				case 8:
					// Repeats every four frames: frame 10 close in, then frame 13 at 36, 54 and 72
					// px.
					switch (fighterState[fighterIndex][3] % 4){
					case 0:
						effectFrame = 10;
						effectShift = 16;
						effectRise = 10;
						break;	
					case 1:
					case 2:
					case 3:
						effectFrame = 13;
						effectShift = (fighterState[fighterIndex][3] % 4 + 1) * 18;
						effectRise = 24;
						break;	
					}
					 drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					break;
				}
				break;
			case 5:
				switch (fighterState[fighterIndex][2]) {
				case 6:
					// Frames 0 and 1 show frame 15 at 24 px; from frame 2, frame 19 moves 18 px a
					// frame.
					if(fighterState[fighterIndex][3]>1){
						effectFrame = 19 ;
						effectShift = fighterState[fighterIndex][3] * 18;
						effectRise = 33;
						drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					}else{
						effectFrame = 15;
						effectShift = 24;
						effectRise = 32;
						drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					}
					break;
				case 7:
					// Only frames 1, 2, 4, 6 and 7 have an effect; the other frames draw only the
					// fighter.
					switch (fighterState[fighterIndex][3]){
					case 1:
					case 2:
						effectFrame = 13;
		                effectShift = 20;
		                effectRise = 0;
		                drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
						break;
					case 4:
						effectFrame = 14;
						effectShift = 10;
						effectRise = 18;
						drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
						break;
					case 6:
					case 7:
						effectFrame = 13;
	                    effectShift = 25;
	                    effectRise = -20;
	                    drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
	                    break;
					}
					break;
				case 8:
					// Frame 0 has no effect and frame 1 shows frame 20. From frame 2 on, two
					// effects are drawn: a randomly placed frame cycling through 16, 17 and 18,
					// and frame 7 moving 18 px a frame. Each call replaces the attack box, so the
					// second one counts.
					switch (fighterState[fighterIndex][3]){
					case 0 :
						break;
					case 1:
					    effectFrame = 20;
					    effectShift = 39;
					    effectRise = 24;
						drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
						break;
					default:
					    // (f - 2) % 3 + 16: frame 2 gives 16, frame 4 gives 18, and frame 5 gives
					    // 16 again.
					    effectFrame = (fighterState[fighterIndex][3] - 2) % 3 + 16;
                        effectShift = 13 + nextRandom(13);
                        effectRise = -3;
                        drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
					    effectFrame = 7;
                        effectShift = (fighterState[fighterIndex][3] * 18);
                        effectRise = 28;
                        drawFighterAndHitbox(fighterIndex, direction, effectFrame, effectShift, effectRise);
                        break;
					}
					break;
				}
				break;
			}
		}
		// Advanced after drawing; an index past the end is handled at the top of the next call.
		fighterState[fighterIndex][3]++;

		// Super sequence: the fighter plays the anims in its specialSequences row one after
		// another. Each frame it is placed 1.25 opponent widths from the opponent's anchor,
		// against its own facing: 30 px for a 24 px wide opponent.
		if (fighterState[fighterIndex][7] == 1) {
			short[][] specialSequences = {
					{ 0, 4, 5, 6, 6, 7, 5, 8 }, { 0, 4, 5, 4, 5, 4, 5, 7 },
					{ 0, 4, 5, 4, 4, 4, 6, 7 }, { 0, 5, 6, 5, 4, 5, 4, 8 },
					{ 0, 4, 5, 6, 4, 5, 4, 8 }, { 0, 6, 4, 7, 5, 8, 6, 8 }, };
			fighterState[fighterIndex][0] = (fighterState[opponentOf(fighterIndex)][0] - direction
					* (fighterState[opponentOf(fighterIndex)][4] + fighterState[opponentOf(fighterIndex)][4] / 4));

			// This test runs right after the increment and before the next call's reset, so a
			// finished anim moves on to the next step instead of standing. Each step restarts with
			// effects on and damage allowed again.
			if (fighterState[fighterIndex][3] == frameSequences[fighterIndex][fighterState[fighterIndex][2]].length) {
				fighterState[fighterIndex][3] = 0;
				fighterState[fighterIndex][19] = 0;
				fighterState[fighterIndex][22] = 1;
				fighterState[fighterIndex][8]++;
				// After the eighth entry the fighter returns to its saved x and stands, and the
				// opponent is knocked into anim 11.
				if (fighterState[fighterIndex][8] == specialSequences[fighterIndex].length) {
					fighterState[fighterIndex][7] = 0;
					fighterState[fighterIndex][8] = 0;
					fighterState[fighterIndex][2] = 0;
					fighterState[fighterIndex][0] = fighterState[fighterIndex][9];
					fighterState[fighterIndex][19] = 0;

					fighterState[opponentOf(fighterIndex)][2] = 11;
					fighterState[opponentOf(fighterIndex)][3] = 0;
				} else {
					fighterState[fighterIndex][2] = specialSequences[fighterIndex][fighterState[fighterIndex][8]];
				}
			}
		}
	}

	// draws an extra effect frame next to the fighter and records it as the attack box
	protected void drawFighterAndHitbox(int fighterIndex, int direction, int effectFrame, int effectShift, int effectRise) {
		// Places the effect image effectShift along the facing and effectRise above the feet,
		// using the same mirroring and anchor as the body.
		drawImageWithFlip(
				fighterFrames[fighterIndex][effectFrame],
				fighterState[fighterIndex][0]
						+ cameraX
						+ direction * effectShift,
				fighterState[fighterIndex][1] - effectRise,
				Graphics.BOTTOM
						| ((fighterState[fighterIndex][6] == 0) ? Graphics.LEFT
								: Graphics.RIGHT), fighterState[fighterIndex][6]);
		// Stores the same rectangle as the active attack box, as a left-edge box in screen
		// coordinates, which is how resolveCollisions builds body boxes. A mirrored image is
		// anchored by its right edge, so its width is subtracted to find the left edge.
		setFighterBox(fighterIndex, 1,
				fighterState[fighterIndex][6] == 0 ? (fighterState[fighterIndex][0]
						+ cameraX + direction * effectShift)
						: (fighterState[fighterIndex][0]
								+ cameraX + direction * effectShift - fighterFrames[fighterIndex][effectFrame]
								.getWidth()),
				fighterState[fighterIndex][1] - effectRise - fighterFrames[fighterIndex][effectFrame].getHeight(),
				fighterFrames[fighterIndex][effectFrame].getWidth(),
				fighterFrames[fighterIndex][effectFrame].getHeight());
	}

	protected void drawHint() {
		// Entries line up with detectCombo's nine patterns in order; the last, blank entry shows
		// once all nine are done. The prompt text is green on blink steps 3 and 4 and yellow
		// otherwise.
		String[] hintTable = { " 4", " 6", " 2", " 5", " 8", " 0, 5",
				" 0, 8", " 0, 0, 5", " 0, 0, 8", " " };
		graphics.setColor(0x000000);
		// A black strip behind the prompt keeps it readable over the stage.
		graphics.fillRect(0, 64, screenWidth, 16);
		graphics.setColor(fighterState[playerIndex][10] > 2 ? 0x00ff00 : 0xffff00);
		graphics.drawString("Please press:" + hintTable[hintIndex], 64,
				65, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Shows the spark or block mark stored in [20] for one frame. With an attack box active it
	 * goes at the box centre; otherwise it goes at the sprite frame's own hit area from
	 * attackBoxesTable, if that frame has one.
	 */
	protected void drawHitEffect(short fighterIndex) {
		byte x = 0;
		byte y = 1;
		byte width = 2;
		byte height = 3;	
		// Indexed [fighter][sheet frame], each entry {x, y, w, h} of a hit area inside that frame:
		// x along the facing from the anchor, y from the frame's top. A height of 0 means the
		// frame has none.
		short[][][] attackBoxesTable = {	
			{
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 28, 0, 13, 16 },
				{ 19, 0, 11, 22 }, { 19, 0, 14, 23 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 },
			},
			{
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 19, 0, 11, 22 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 21, 0, 8, 16 },
				{ 0, 0, 0, 0 }, { 41, 0, 12, 19 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, 
			},
			{
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 26, 0, 11, 19 }, { 17, 1, 9, 25 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 25, 0, 13, 22 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			},
			{
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 26, 0, 22, 23 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 16, 5, 8, 20 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 27, 0, 16, 19 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			},
			{
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 20, 0, 17, 25 }, { 0, 0, 0, 0 }, { 29, 0, 11, 13 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
			},
            {
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 26, 14, 17, 15 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 17, 0, 12, 15 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 22, 0, 13, 25 },
				{ 28, 0, 7, 35 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
				{ 0, 0, 0, 0 },
            },
			} ;
		int direction = (fighterState[fighterIndex][6] == 0) ? 1 : -1;
		// updateFighter has already advanced [3], so one less gives the frame just drawn, floored
		// at 0.
		int boxIndex = (fighterState[fighterIndex][3] - 1 < 0 ? 0
				: fighterState[fighterIndex][3] - 1);

		// With an attack box, the mark goes at its centre.
		if (fighterState[fighterIndex][14] == 1) {
			if (fighterState[fighterIndex][20] == 1) {
				drawHitSpark(fighterState[fighterIndex][15]
						+ fighterState[fighterIndex][17] / 2,
						fighterState[fighterIndex][16]
								+ fighterState[fighterIndex][18] / 2);
			} else if (fighterState[fighterIndex][20] == 2) {
				drawShadow(fighterState[fighterIndex][15]
						+ fighterState[fighterIndex][17] / 2,
						fighterState[fighterIndex][16]
								+ fighterState[fighterIndex][18] / 2,
						0xCCCCCCCC);
			}
			// Using an attack box ends it, and clearing [22] stops any further effect frames for
			// the rest of the move.
			fighterState[fighterIndex][14] = 0;
			fighterState[fighterIndex][22] = 0;
		
		} else if (attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][height] != 0) {
			// The mark is placed at the far edge of the frame's hit area (x + w along the facing),
			// at half its height.
			if (fighterState[fighterIndex][20] == 1) {
				drawHitSpark(
						cameraX
								+ fighterState[fighterIndex][0]
								+ direction
								* attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][x]
								+ direction
								* attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][width],
						fighterState[fighterIndex][1]
								- fighterState[fighterIndex][5]
								+ attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][y]
								+ attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][height]
								/ 2);
			} else if (fighterState[fighterIndex][20] == 2) {
				drawShadow(
						cameraX
								+ fighterState[fighterIndex][0]
								+ direction
								* attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][x]
								+ direction
								* attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][width],
						fighterState[fighterIndex][1]
								- fighterState[fighterIndex][5]
								+ attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][y]
								+ attackBoxesTable[fighterIndex][frameSequences[fighterIndex][fighterState[fighterIndex][2]][boxIndex]][height]
								/ 2, 0x66666666);
			}
		}
		// An effect lasts one frame; showing another needs a new collision.
		fighterState[fighterIndex][20] = 0;
	}

	/**
	 * Centres the spark image on the point. The sound call pair here is onPause then onStart;
	 * drawShadow uses onPause then onCreate.
	 */
	protected void drawHitSpark(int x, int y) {
		drawImageAt(sparkImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
		if (!soundOff) {
			soundPlayer.onPause();
			soundPlayer.onStart();
		}
	}

	protected void drawShadow(int x, int y, int alphaColor) {
		graphics.setColor(alphaColor);
		// setColor ignores the top byte, so 0xCCCCCCCC draws as grey 0xCCCCCC. The mark is a 12 by
		// 18 ellipse around the point.
		graphics.fillArc(x - 6, y - 8, 12, 18, 0, 360);
		if (!soundOff) {
			soundPlayer.onPause();
			soundPlayer.onCreate();
		}
	}

	/**
	 * Draws both health bars with their red damage trails, both gauges with segment ticks, the two
	 * faces, round-win markers and the clock.
	 */
	protected void drawFightHud() {
		// Health bars go at the top and gauges at the bottom. The opponent's bars are mirrored and
		// fill from the right.
		int hpWidth1 = 53, hpHeight = 6;
		int hpX1 = 0, hpY1 = 17;
		int hpWidth2 = 53, hpHeight2 = 6;
		int hpX2 = screenWidth - hpWidth2 - 1, hpY2 = 17;

		int powWidth1 = 53, powHeight = 5;
		int powX1 = 0, powY1 = screenHeight - powHeight - 2;
		int powWidth2 = 53, powHeight2 = 5;
		int powX2 = screenWidth - powWidth2 - 1, powY2 = screenHeight - powHeight2 - 2;

		// Each trail drops by 1 per paint and never goes below 0.
		fighterState[playerIndex][21]--;
		fighterState[playerIndex][21] = (fighterState[playerIndex][21] <= 0 ? 0
				: fighterState[playerIndex][21]);
		fighterState[opponentIndex][21]--;
		fighterState[opponentIndex][21] = (fighterState[opponentIndex][21] <= 0 ? 0
				: fighterState[opponentIndex][21]);

		graphics.setColor(0xff0000);
		// Red shows health plus trail, then yellow covers the current health. With 80 health and a
		// trail of 6, 43 px of red lies under 40 px of yellow, leaving 3 px of red.
		graphics.fillRect(hpX1 + 2, hpY1 + 2,
				(fighterState[playerIndex][11] + fighterState[playerIndex][21]) / 2, hpHeight - 3);		
		// Right-aligned: the bar's right end stays at x 126 (74 - 1 + 53).
		graphics.fillRect(
				hpX2 - 1 + hpWidth2
						- (fighterState[opponentIndex][11] + fighterState[opponentIndex][21])
						/ 2, hpY2 + 2, (fighterState[opponentIndex][11] + fighterState[opponentIndex][21]) / 2,
				hpHeight2 - 3);
		
		graphics.setColor(0xffff00);
		graphics.fillRect(hpX1 + 2, hpY1 + 2,
				fighterState[playerIndex][11] / 2, hpHeight - 3);
		
		graphics.fillRect(hpX2 - 1 + hpWidth2 - fighterState[opponentIndex][11]
				/ 2, hpY2 + 2, fighterState[opponentIndex][11] / 2,
				hpHeight2 - 3);

		graphics.setColor(0xffffff);
		graphics.drawRoundRect(hpX1, hpY1, hpWidth1, hpHeight, 2, 2);
		graphics.drawRoundRect(hpX2, hpY2, hpWidth2, hpHeight2, 2, 2);
		
		graphics.setColor(0x441BDC);
		// A full gauge fills 50 px; 15 points give 25 px.
		graphics.fillRect(powX1 + 2, powY1 + 2, fighterState[playerIndex][12]
				* (powWidth1 - 3) / maxSpecial, powHeight - 3);
		graphics.fillRect(powX2 + powWidth2 - fighterState[opponentIndex][12]
				* (powWidth2 - 3) / maxSpecial - 1, powY2 + 2,
				fighterState[opponentIndex][12] * (powWidth2 - 3) / maxSpecial,
				powHeight2 - 3);

		graphics.setColor(0x000000);
		// Black ticks at 16 and 33 px into each gauge mark the 10-point segments.
		graphics.drawLine(powX1 + 2 + (powWidth1 - 3) * 1 / 3, powY1 + 1,
				powX1 + 2 + (powWidth1 - 3) * 1 / 3, powY1 + 1 + powHeight - 2);
		graphics.drawLine(powX1 + 2 + (powWidth1 - 3) * 2 / 3, powY1 + 1,
				powX1 + 2 + (powWidth1 - 3) * 2 / 3, powY1 + 1 + powHeight - 2);
		graphics.drawLine(powX2 + 2 + (powWidth2 - 3) * 1 / 3, powY2 + 1,
				powX2 + 2 + (powWidth2 - 3) * 1 / 3, powY2 + 1 + powHeight2
						- 2);
		graphics.drawLine(powX2 + 2 + (powWidth2 - 3) * 2 / 3, powY2 + 1,
				powX2 + 2 + (powWidth2 - 3) * 2 / 3, powY2 + 1 + powHeight2
						- 2);

		graphics.setColor(0xffffff);
		graphics.drawRoundRect(powX1, powY1, powWidth1, powHeight, 2, 2);
		graphics.drawRoundRect(powX2, powY2, powWidth2, powHeight2, 2, 2);
		// Full segments repaint in the fill colour on blink step 1 and in a lighter colour
		// otherwise, so they flash.
		graphics.setColor(fighterState[playerIndex][10] == 1 ? 0x441BDC
				: 0x66FFCC);		
		// One 16 px block per 10 gauge points, placed 17 px apart.
		for (int i = 0; i < fighterState[playerIndex][12] / 10; i++) {
			graphics.fillRect(powX1 + 2 + i
					* ((powWidth1 - 3) / 3 + 1), powY1 + 2,
					(powWidth1 - 3) / 3, powHeight - 3);
		}		
		for (int i = 0; i < fighterState[opponentIndex][12] / 10; i++) {
			graphics.fillRect(powX2 + powWidth2 - i
					* ((powWidth2 - 3) / 3 + 1)
					- ((powWidth2 - 3) / 3 + 1), powY2 + 2,
					(powWidth2 - 3) / 3, powHeight2 - 3);
		}

		// Faces are clipped to 16 by 16 px boxes in the top corners; the opponent's face is
		// mirrored.
		graphics.setClip(0, 0, 16, 16);
		drawImageAt(
				fighterPortraits[0][playerIndex],
				1 + 7,
				0, Graphics.TOP
						| Graphics.HCENTER);
		graphics.setClip(111, 0, 16, 16);
		drawImageWithFlip(
				fighterPortraits[0][opponentIndex],
				119, 0,
				Graphics.TOP | Graphics.HCENTER, flipFlag);
		graphics.setClip(0, 0, screenWidth, screenHeight);		
		graphics.setColor(0xff0000);
		// One 4 px red square per round won, under each health bar, moving inward from each side.
		for (int i = 0; i < fighterState[playerIndex][25]; i++) {			
			graphics.fillRect(hpX1 + i * 6, hpY1 + hpHeight + 2, 4, 4);
		}
		for (int i = 0; i < fighterState[opponentIndex][25]; i++) {			
			graphics.fillRect(123
					- i * 6, hpY2 + hpHeight2 + 2, 4, 4);
		}
				
		// drawNumber draws leftward from x, so the last digit sits at 64.
		drawNumber(graphics, timeLeft, (timeLeft < 100 ? 64 : 60 + 8), 16);
	}

	/**
	 * Pause menu: the five items with the current one highlighted.
	 */
	protected void drawPauseMenu() {
		String[] menuItems = { "Back to game", "Back to menu", "Sound:",
				"Help", "Exit" };
		drawBackground();
		menuItems[2] = soundOff ? "Sound:off" : "Sound:on";
		graphics.setColor(0xff0000);
		// Draws every item in red, then draws the selected one again in white on top.
		for (short i = 0; i < menuItems.length; i++) {
			graphics.drawString(menuItems[i], 64, 20 + i * 18,
					Graphics.TOP | Graphics.HCENTER);
		}
		graphics.setColor(0xffffff);
		graphics.drawString(menuItems[menuIndex], 64, 20 + menuIndex
				* 18, Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(1, 2);
	}

	/**
	 * Plain pause screen; only Back resumes from it.
	 */
	protected void drawPauseScreen() {
		drawBackground();
		graphics.setColor(0xffffff);
		graphics.drawString("Pause……", 64, 80 - 12,
				Graphics.TOP | Graphics.HCENTER);
		drawSoftKeys(0, 2);
	}

	/**
	 * Draws digits from right to left: 69 draws 9 at x and 6 at x - 7. Zero or a negative number
	 * draws nothing. In MIDP an anchor of 0 means top-left.
	 */
	protected void drawNumber(Graphics g, int number, int x, int y) {
		int count = 0;
		while (number > 0) {
			// For a positive number modulo matches %, so the digit drawn is number % 10.
			drawImageAt(digitImages[(number >= 10) ? modulo(
					number, 10) : number], x - count * 7, y, 0);
			number /= 10;
			count++;
		}
	}

	/**
	 * Draws the text for the current fight phase and moves some phases forward, so this paint call
	 * changes game state.
	 */
	protected void drawPhaseOverlay() {
		switch (fightPhase) {
		case 0:
			graphics.setColor(0xff0000);
			graphics.drawString("Ready……", 64, 74,
					Graphics.BOTTOM | Graphics.HCENTER);
			// 3 - stateTimer / 8 counts 3, 2, 1 over the 24 countdown frames.
			graphics.drawString((3 - (stateTimer / 8)) + "", 64, 80 + 8,
					Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case 1:
			// The clock starts on the first paint after the countdown, so the countdown does not
			// use round time.
			fightPhase = 2;
			fightStartMs = nowMillis();
			stateTimer = 0;
			break;
		case 2:
			if (fightMode == 2) {
				drawHint();
			}
			break;
		case 3:
			int cardWidth = 32;
			int cardHeight = 48;
			// Phase 3 has three parts: result text for the first 24 frames; a winner card until
			// frame 36 if the match is decided; then a black screen until run() starts the next
			// round at 48.
			if (stateTimer < 24) {
				// run() increments stateTimer before painting, so the first result paint sees 1
				// and the round win is counted there exactly once.
				if (stateTimer == 1) {
					if (fighterState[playerIndex][24] == 2) {
						fighterState[opponentIndex][25]++;
					} else if (fighterState[playerIndex][24] == 1) {
						fighterState[playerIndex][25]++;
					}					
				}
				graphics.setColor(0xff0000);
				String resultText = null;
				// Any result other than 1 for the player reads as a loss.
				if (fighterState[playerIndex][24] == 1) {
					resultText = "You win!";
				} else {
					resultText = "You lose!";
				}
				graphics.drawString(resultText, 64, 74,
						Graphics.BOTTOM | Graphics.HCENTER);
			} else if (stateTimer > 36) {
				clearScreen(0x000000);
			} else if (fighterState[playerIndex][25] == 2
					|| fighterState[opponentIndex][25] == 2) {
				// Two round wins decide the match, so the winner's card is shown.
				drawBackground();
				graphics.setColor(0xffffff);
				graphics.drawRect((screenWidth - cardWidth) / 2 - 2, 36, cardWidth + 3, cardHeight + 3);
				graphics.setColor(0xffff00);
				graphics.fillRect((screenWidth - cardWidth) / 2, 38, cardWidth, cardHeight);
				graphics.setClip((screenWidth - cardWidth) / 2+1, 39, cardWidth-2, cardHeight-2);
				drawImageAt(
						fighterFrames[(fighterState[playerIndex][24] == 1) ? playerIndex
								: opponentIndex][0],
						(screenWidth - cardWidth) / 2 + cardWidth / 2, 42,
						Graphics.TOP | Graphics.HCENTER);
				graphics.setClip(0, 0, screenWidth, screenHeight);
				graphics.setColor(0xff0000);
				String resultText = (fighterState[playerIndex][24] == 1 ? (fighterNames[playerIndex]
						+ ":win") : (fighterNames[opponentIndex] + ":win"));
				graphics.drawString(resultText, 64, 80 + cardHeight / 2,
						Graphics.TOP | Graphics.HCENTER);
			} else {
				// Undecided match: skips the card and jumps straight to the black part.
				stateTimer = 37;
			}
			break;
		}
	}

	/**
	 * With active set to 1, resolveCollisions tests this box instead of the fighter's body; the
	 * coordinates are screen pixels.
	 */
	protected void setFighterBox(int fighterIndex, int active, int attackX, int attackY, int attackW, int attackH) {
		fighterState[fighterIndex][14] = active;
		fighterState[fighterIndex][15] = attackX;
		fighterState[fighterIndex][16] = attackY;
		fighterState[fighterIndex][17] = attackW;
		fighterState[fighterIndex][18] = attackH;
	}

	/**
	 * Deals the attacker's damage for its current anim and fills both gauges; it acts at most once
	 * per move.
	 */
	protected void applyHit(short fighterIndex) {
		// Damage per fighter for anims 4 to 9, indexed by anim - 4.
		byte[][] attackDamage = { { 6, 10, 14, 20, 30, 30 },
				{ 8, 8, 16, 18, 30, 32 }, { 6, 10, 12, 22, 32, 32 },
				{ 8, 12, 16, 20, 28, 30 }, { 8, 10, 16, 18, 30, 28 },
				{ 6, 8, 18, 22, 32, 32 }, };
		if ((fighterState[fighterIndex][2] - 4 >= 0)
				&& (fighterState[fighterIndex][2] - 4 < attackDamage[fighterIndex].length)) {
			// [19] limits each move to one hit; the move-start paths clear it again.
			if (fighterState[fighterIndex][19] == 0) {
				fighterState[fighterIndex][19] = 1;
				// Half the table value is dealt. A value of 20 removes 10 health and, unless the
				// defender is out, adds 10 to the red trail; the attacker gains 20 / 8 = 2 gauge
				// and the defender 20 / 4 = 5, both capped at 30.
				fighterState[opponentOf(fighterIndex)][11] -= attackDamage[fighterIndex][fighterState[fighterIndex][2] - 4] / 2;
				fighterState[opponentOf(fighterIndex)][11] = (fighterState[opponentOf(fighterIndex)][11] <= 0 ? 0
						: fighterState[opponentOf(fighterIndex)][11]);
				fighterState[opponentOf(fighterIndex)][21] += (fighterState[opponentOf(fighterIndex)][11] <= 0 ? 0
						: attackDamage[fighterIndex][fighterState[fighterIndex][2] - 4] / 2);
				fighterState[fighterIndex][12] += attackDamage[fighterIndex][fighterState[fighterIndex][2] - 4] / 8;
				fighterState[fighterIndex][12] = (fighterState[fighterIndex][12] >= maxSpecial ? maxSpecial
						: fighterState[fighterIndex][12]);
				fighterState[opponentOf(fighterIndex)][12] += attackDamage[fighterIndex][fighterState[fighterIndex][2] - 4] / 4;
				fighterState[opponentOf(fighterIndex)][12] = (fighterState[opponentOf(fighterIndex)][12] >= maxSpecial ? maxSpecial
						: fighterState[opponentOf(fighterIndex)][12]);
			}
		}
	}

	/**
	 * Decides a round by time-out or knockout, recording each side's result in [24].
	 */
	protected void checkRoundEnd() {
		// Time-out: the player needs strictly more health, so a tie goes to the opponent.
		if (timeLeft <= 0) {
			if (fighterState[playerIndex][11] > fighterState[opponentIndex][11]) {
				fighterState[playerIndex][24] = 1;
				fighterState[opponentIndex][24] = 2;
			} else {
				fighterState[playerIndex][24] = 2;
				fighterState[opponentIndex][24] = 1;
			}
			fightPhase = 3;
			stateTimer = 0;
		} else if (fighterState[playerIndex][11] <= 0) {
			fighterState[playerIndex][24] = 2;
			fighterState[opponentIndex][24] = 1;
			// A knockout starts anim 12 only once and not while a super runs; phase 3 follows from
			// updateFighter when that anim ends.
			if (fighterState[playerIndex][7] == 0
					&& fighterState[opponentIndex][7] == 0
					&& fighterState[playerIndex][2] != 12) {
				setFighterAction(playerIndex, 12, 0, 0, 0, 0, 0);
				// Knockout frames last 300 ms each until updateFighter restores 80.
				frameDelay = 300;
				stateTimer = 0;
			}
		} else if (fighterState[opponentIndex][11] <= 0) {
			fighterState[playerIndex][24] = 1;
			fighterState[opponentIndex][24] = 2;
			if (fighterState[opponentIndex][7] == 0
					&& fighterState[playerIndex][7] == 0
					&& fighterState[opponentIndex][2] != 12) {
				setFighterAction(opponentIndex, 12, 0, 0, 0, 0, 0);
				frameDelay = 300;
				stateTimer = 0;
			}
		}
	}

	/**
	 * Picks a random opponent other than the player and records it in the run's opponent list.
	 */
	protected void pickOpponent() {
		opponentIndex = (short) nextRandom(characterCount);
		while (opponentIndex == playerIndex) {
			opponentIndex = (short) nextRandom(characterCount);
		}

		// One slot per opponent beaten in this run (opponentsBeaten 0..4). Together they cover the
		// five other fighters, so the fifth pick has exactly one possible answer.
		opponentOrder[opponentsBeaten] = (byte) opponentIndex;
		// Re-rolls the newest slot whenever it repeats an earlier slot or is the player, then
		// rescans; opponentIndex ends up holding that slot's value.
		for (short i = 0; i <= opponentsBeaten; i++) {
			for (short j = 0; j < i; j++) {
				if ((opponentOrder[i] == opponentOrder[j])
						|| (opponentOrder[i] == playerIndex)) {
					opponentIndex = (short) nextRandom(characterCount);
					opponentOrder[i] = (byte) opponentIndex;
					i = 0;
				}
			}
		}
	}

	/**
	 * Records the press for the game thread; input is dropped while assets are rebuilding.
	 */
	public void keyPressed(int keyCode) {
		if (!ready)
			return;
		// During a fight the arrows become keypad codes, so combo patterns need only one set of
		// codes: up is 2, left 4 and right 6.
		if (screenState == 9) {
			if (keyCode == keyUp) {
				keyCode = keyNum2;
			}
			if (keyCode == keyLeft) {
				keyCode = keyNum4;
			}
			if (keyCode == keyRight) {
				keyCode = keyNum6;
			}		
		}
		lastKey = (short) keyCode;
		// Consumed on the game thread by handleKeyState.
		keyPending = true;
	}

	/**
	 * Any release ends the held key and removes the player's jump drift, so a jump in progress
	 * stops drifting sideways.
	 */
	public void keyReleased(int keyCode) {
		keyPending = false;
		fighterState[playerIndex][23] = 0;
	}

	/**
	 * Applies lastKey to the current screen: menu moves, screen changes, pausing and combo
	 * recording.
	 */
	protected void handleKeyState() {
		// Presses during a transition wait: keyPending stays set and the key is handled once the
		// transition ends.
		if (transitioning)
			return;
		switch (screenState) {
		case 3:
			// Clearing here makes each press act once on this screen.
			keyPending = false;
			switch (lastKey) {
			// Up and down move the selection with wrap-around and restart the slide.
			case keyDown:
				menuIndex = ((menuIndex >= (menuCount - 1)) ? 0
						: ++menuIndex);
				menuDirection = 1;
				stateTimer = 0;
				break;
			case keyUp:
				menuIndex = (short) ((menuIndex <= 0) ? (menuCount - 1)
						: --menuIndex);
				menuDirection = -1;
				stateTimer = 0;
				break;
			case keyFire:
			case keySoftLeft:
				switch (menuIndex) {
				case 0:
					// Shows the loading screen at once: repaint plus serviceRepaints paints state
					// 13 before the state changes again, and then the transition bars play into
					// the target screen.
					screenState = 13;
					repaint();
					serviceRepaints();
					transitioning = true;
					screenState = 6;
					// Fight, tutorial and demo differ only in fightMode, which run() reads to
					// decide who drives each side.
					fightMode = 1;
					stateTimer = 0;
					menuDirection = 0;
					break;
				case 1:
					screenState = 13;
					repaint();
					serviceRepaints();
					transitioning = true;
					screenState = 6;
					fightMode = 2;
					stateTimer = 0;
					menuDirection = 0;
					break;
				case 2:
					screenState = 13;
					repaint();
					serviceRepaints();
					transitioning = true;
					screenState = 6;
					fightMode = 3;
					stateTimer = 0;
					menuDirection = 0;
					break;
				case 3:
					screenState = 13;
					repaint();
					serviceRepaints();
					transitioning = true;
					screenState = 4;
					break;
				case 4:
					// Cycles Easy, Normal, Hard, then Easy again.
					cpuLevel = (byte) ((cpuLevel >= 2) ? 0
							: ++cpuLevel);
					break;
				case 5:
					soundOff = !soundOff;
					// Switching off also stops the title track that may still be playing.
					if (soundOff) {
						soundPlayer.closePlayer();
					}
					break;
				case 6:
					screenState = 13;
					repaint();
					serviceRepaints();
					transitioning = true;
					screenState = 5;
					break;
				case 7:
					midlet.quitApp();
					break;
				}
				System.gc();
				Thread.yield();
				break;
			}
			// A second pass on the same key plays the menu sound: one call pair for confirming,
			// another for moving.
			switch (lastKey) {
			case keyFire:
			case keySoftLeft:
				if (!soundOff) {
					soundPlayer.onPause();
					soundPlayer.onResume();
				}
				break;
			case keyUp:
			case keyDown:
				if (!soundOff) {
					soundPlayer.onPause();
					soundPlayer.onDestroy();
				}
				break;
			}
			break;
		case 4:
			keyPending = false;
			switch (lastKey) {
			case keyUp:
				// Pages wrap from 0 to 7 in both directions.
				pageIndex = (byte) ((pageIndex <= 0) ? 7
						: --pageIndex);
				break;
			case keyDown:
				pageIndex = ((pageIndex >= 7) ? 0 : ++pageIndex);
				break;
			case keySoftRight:
			case keyBack:
				transitioning = true;
				// timeLeft is 0 when help was opened from the main menu, after resetGame, so Back
				// returns there. A round paused from the pause menu has time left, so Back returns
				// to the pause menu.
				if (timeLeft == 0) {
					resetGame();
				} else {
					screenState = 10;
				}
				break;
			}
			switch (lastKey) {
			case keyUp:
			case keyDown:
			case keyLeft:
			case keyRight:
				if (!soundOff) {
					soundPlayer.onPause();
					soundPlayer.onDestroy();
				}
				break;
			case keySoftRight:
			case keyBack:
				if (!soundOff) {
					soundPlayer.onPause();
					soundPlayer.onResume();
				}
				break;
			}
			break;
		case 5:
			keyPending = false;
			switch (lastKey) {
			case keySoftRight:
			case keyBack:
				titleImage = null;
				transitioning = true;
				resetGame();
				break;
			}
			break;
		case 6:
			keyPending = false;
			switch (lastKey) {
			case keySoftLeft:
			case keyFire:
				// Confirm: shows loading, picks the opponent and goes to the stage-name screen,
				// whose first paint loads the fight assets.
				screenState = 13;
				drawLoading();
				repaint();
				serviceRepaints();
				screenState = 8;
				pickOpponent();
				logoImage = null;
				stateTimer = 0;
				System.gc();
				Thread.yield();
				break;
			case keyRight:
			case keyDown:
				// Drops any frames held for the fighter being left before the selection changes.
				for (short i = 0; i < fighterFrames[playerIndex].length; i++) {
					fighterFrames[playerIndex][i] = null;
				}
				// Right or down selects the previous fighter and spins the ring backwards; left or
				// up selects the next one and spins it forwards.
				playerIndex = (short) ((playerIndex <= 0) ? (characterCount - 1)
						: --playerIndex);
				stateTimer = -4;
				break;
			case keyLeft:
			case keyUp:
				for (short i = 0; i < fighterFrames[playerIndex].length; i++) {
					fighterFrames[playerIndex][i] = null;
				}
				playerIndex = ((playerIndex >= characterCount - 1) ? 0
						: ++playerIndex);
				stateTimer = 4;
				break;
			case keyBack:
			case keySoftRight:
				transitioning = true;
				resetGame();
				break;
			}
			switch (lastKey) {
			case keyBack:
			case keySoftRight:
			case keySoftLeft:
				if (!soundOff) {
					soundPlayer.onPause();
					soundPlayer.onResume();
				}
				break;
			case keyUp:
			case keyDown:
			case keyLeft:
			case keyRight:
				if (!soundOff) {
					soundPlayer.onPause();
					soundPlayer.onDestroy();
				}
				break;
			}
			break;
		case 9:
			// Fight keys count only while fighting. During the countdown and result they are
			// ignored, and keyPending stays set.
			if (fightPhase != 2)
				return;
			switch (lastKey) {
			// Both soft keys pause and stop the music: the right one opens the pause menu, the
			// left one the plain pause screen.
			case keySoftRight:
				keyPending = false;
				pauseStartMs = nowMillis();
				transitioning = true;
				screenState = 10;
				if (!soundOff) {
					soundPlayer.closePlayer();
				}
				break;
			case keySoftLeft:
				keyPending = false;
				pauseStartMs = nowMillis();
				transitioning = true;
				screenState = 11;
				if (!soundOff) {
					soundPlayer.closePlayer();
				}
				break;
			default:
				// keyPending is not cleared here, so a held key is recorded again on every frame.
				recordComboKey();
				break;
			}
			break;
		case 10:
			keyPending = false;
			switch (lastKey) {
			case keyUp:
				menuIndex = ((menuIndex <= 0) ? 4 : --menuIndex);
				break;
			case keyDown:
				menuIndex = ((menuIndex >= 4) ? 0 : ++menuIndex);
				break;
			case keySoftLeft:
			case keyFire:
				switch (menuIndex) {
				case 0:
					transitioning = true;
					// Moves the clock origin forward by the pause length: a 5000 ms pause moves
					// fightStartMs forward 5000 ms, so timeLeft resumes where it stopped.
					fightStartMs += nowMillis() - pauseStartMs;
					screenState = 9;
					if (!soundOff) {
						soundPlayer.closePlayer();
						soundPlayer.playTrack(opponentIndex, -1);
					}
					break;
				case 1:
					transitioning = true;
					resetGame();
					break;
				case 2:
					// Music stays off here because pausing closed it; resuming plays it again only
					// if sound is on.
					soundOff = !soundOff;
					break;
				case 3:
					transitioning = true;
					// Help opened from here returns here, because timeLeft is non-zero.
					screenState = 4;
					break;
				case 4:
					midlet.quitApp();
					break;
				}
				break;
			case keySoftRight:
			case keyBack:
				transitioning = true;
				fightStartMs += nowMillis() - pauseStartMs;
				screenState = 9;
				if (!soundOff) {
					soundPlayer.closePlayer();
					soundPlayer.playTrack(opponentIndex, -1);
				}
				break;
			}
			switch (lastKey) {
			case keyUp:
			case keyDown:
			case keyLeft:
			case keyRight:
				if (!soundOff) {
					soundPlayer.onPause();
					soundPlayer.onDestroy();
				}
				break;
			case keyBack:
			case keySoftRight:
			case keySoftLeft:
				if (!soundOff) {
					soundPlayer.onPause();
					soundPlayer.onResume();
				}
				break;
			}
			break;
		case 11:
			keyPending = false;
			switch (lastKey) {
			case keySoftRight:
			case keyBack:
				transitioning = true;
				fightStartMs += nowMillis() - pauseStartMs;
				screenState = 9;
				if (!soundOff) {
					soundPlayer.closePlayer();
					soundPlayer.playTrack(opponentIndex, -1);
				}
				break;
			}
			break;
		case 12:
			keyPending = false;
			switch (lastKey) {
			case keySoftRight:
			case keyFire:
				transitioning = true;
				resetGame();
				break;
			case keySoftLeft:
				midlet.quitApp();
				break;
			}
			break;
		}
	}

	/**
	 * Buffers a fight key for detectCombo, or steers a jump already in progress.
	 */
	protected void recordComboKey() {
		// During a jump, 4 and 6 set the drift direction instead of being buffered: 4 drifts -x
		// and 6 drifts +x.
		if (fighterState[playerIndex][2] == 3) {
			switch (lastKey) {
			case keyNum4:
				fighterState[playerIndex][23] = 2;
				break;
			case keyNum6:
				fighterState[playerIndex][23] = 1;
				break;
			}
		} else {
			// Codes and times are stored as strings and parsed back by detectCombo.
			recentKeys.addElement(intToString(lastKey));
			recentKeyTimes.addElement(longToString(nowMillis()));
		}
		// Keeps only the newest three entries, the length of the longest pattern.
		if (recentKeys.size() > 3) {
			recentKeys.removeElementAt(0);
			recentKeyTimes.removeElementAt(0);
		}
	}

	/**
	 * Picks one AI move per frame for the given fighter. It chooses a decision code from the
	 * fighter's own health band, the opponent's anim and the distance between them, then applies
	 * overrides for being cornered or far apart; the move takes effect only if the fighter is
	 * standing.
	 */
	protected void chooseAiMove(short fighterIndex) {
		// moveSpread (1..3) widens the random move choice. reachMargin widens the close band: first
		// round, Normal, nobody beaten gives 12 + 20 + 0 + 10 = 42. Each nextRandom(threshold) == 1
		// test succeeds about 1 in threshold. Normal, first round, first opponent gives 12 - 1 - 3
		// - 0 = 8. Hard, third round, four beaten gives the lowest value, 12 - 3 - 6 - 1 = 2.
		short decision = 0, moveSpread = (short) (1 + cpuLevel), reachMargin = (short) (12 + roundNumber
				* 20 + opponentsBeaten * 10 + cpuLevel * 10), threshold = (short) (12
				- roundNumber - cpuLevel * 3 - opponentsBeaten / 3);

		// Decisions map to anims: 0 stand, 1 and 2 walks chosen by facing, 3 jump, 4 to 9 the
		// anims of the same number (8 costs 10 gauge), 10 and above a super. The outer switch is
		// the health band, where [11] / 20 is 0-1 for 0 to 39, 2-3 for 40 to 79 and 4-5 for 80 to
		// 100. The inner switch is the opponent's anim.
		switch (fighterState[fighterIndex][11] / 20) {
		case 0:
		case 1:
			// Opponent standing.
			switch (fighterState[opponentOf(fighterIndex)][2]) {
			case 0:
				// Close means the gap is at most both widths plus reachMargin. Far means at least both
				// widths plus 8 * reachMargin. Anything between is middle distance. The same three
				// bands repeat in every branch below.
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4]
						+ reachMargin) {
					// Close: a chance each to attack (5 plus 0 to moveSpread - 1), attack harder,
					// or walk; otherwise stand.
					if (nextRandom(threshold) == 1) {
						decision = (short) (5 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread * 2));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin * 8) {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else {
						decision = 6;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = 0;
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);// 足够远则靠近对方
					}
				}
				break;
			// Opponent walking: jumps or attacks when close, follows from far away.
			case 1:
			case 2:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4]
						+ reachMargin) {
					if (nextRandom(threshold * 2) == 1) {
						decision = 3;
					} else if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else if (fighterState[opponentOf(fighterIndex)][2] == 2) {
						decision = 2;
					} else {
						decision = 1;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = (short) (5 + nextRandom(2 * moveSpread));
					} else {
						decision = 0;
					}
				}
				break;
			// Opponent jumping.
			case 3:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else if (nextRandom(threshold) == 1) {
						decision = 6;
					} else {
						decision = 0;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					}
				}
				break;
			// Opponent in a light attack (4 or 5): attacks back when close, walks otherwise.
			case 4:
			case 5:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4]
						+ reachMargin) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread + 1));
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (7 + nextRandom(moveSpread));
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread * 2));
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					}
				}
				break;
			// Opponent in anim 6.
			case 6:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4]
						+ reachMargin) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (7 + nextRandom(moveSpread * 2));
					} else if (nextRandom(threshold / 2) == 1) {
						// Reached only if nextRandom(threshold / 2) returned 1. threshold / 2 is 1
						// when threshold is 2 or 3, and nextRandom(1) is always 0, so at those
						// levels this jump is never chosen.
						decision = 3;
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (8 + nextRandom(moveSpread));
					} else {
						decision = 0;
					}
				} else {
					if (nextRandom(2) == 1) {
						decision = 3;
					} else {
						decision = 9;
					}
				}
				break;
			case 7:				
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (7 + nextRandom(moveSpread * 2));
					} else if (nextRandom(threshold / 2) == 1) {
						decision = 3;
					}else{
						decision = 9;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (8 + nextRandom(moveSpread));
					} else {
						decision = 0;
					}
				} else {// 正常距离
					if (nextRandom(2) == 1) {
						decision = 3;
					}else{
						decision = 9;
					}
				}
				break;
			// Opponent in anim 8: tries a super (decision 10) about once in 3 * threshold frames,
			// otherwise blocks.
			case 8:
				if (nextRandom(3 * threshold) == 1) {
					decision = 10;
				} else {
					decision = 9;
				}
				break;
			// Opponent hit or blocking: walks or stands with even odds.
			case 9:
			case 10:
			case 11:
				if (nextRandom(2) == 1) {
					decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
							: 2);
				} else {
					decision = 0;
				}
				break;
			}
			break;
		// Mid health: the same structure with different odds.
		case 2:
		case 3:
			switch (fighterState[opponentOf(fighterIndex)][2]) {
			case 0:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4]
						+ reachMargin) {
					if (nextRandom(threshold * 2) == 1) {
						decision = (short) (5 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread + 1));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin * 8) {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else if (nextRandom(threshold) == 1) {
						decision = 6;
					} else {
						decision = 0;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = 6;
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);// 足够远则靠近对方
					}
				}
				break;
			case 1:
			case 2:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin)) {
					if (nextRandom(threshold * 2) == 1) {
						decision = 3;
					} else if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = 0;
					} else if (fighterState[opponentOf(fighterIndex)][2] == 2) {
						decision = 2;
					} else {
						decision = 1;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = (short) (5 + nextRandom(2 * moveSpread));
					} else {
						decision = 0;
					}
				}
				break;
			case 3:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold) == 1) {
						// A second roll picks an attack on 1 and a walk otherwise.
						switch (nextRandom(threshold)) {
						case 1:
							decision = (short) (6 + nextRandom(moveSpread));
							break;
						default:
							decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
									: 2);
							break;
						}
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8) {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					} else {
						decision = 0;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					}
				}
				break;
			case 4:
			case 5:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = 3;
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = 6;
					} else if (nextRandom(threshold) == 1) {
						decision = 9;
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					}
				} else {// 正常距离
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread + 1));
					} else if (nextRandom(4 * threshold) == 1) {
						decision = 11;
					} else {
						decision = 9;
					}
				}
				break;
			case 6:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread * 2));
					} else {
						// When mirrored this yields 0, standing, rather than a jump.
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 3
								: 0);
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = 9;
					} else if (nextRandom(threshold) == 1) {
						decision = 3;
					} else {
						decision = 0;
					}
				} else {// 正常距离
					if (nextRandom(threshold) == 1) {
						decision = 3;
					} else {
						decision = 9;
					}
				}
				break;
			case 7:
			case 8:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread + 1));
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 3
								: 9);
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = 9;
					} else if (nextRandom(threshold) == 1) {
						decision = 3;
					} else {
						decision = 0;
					}
				} else {// 正常距离
					if (nextRandom(threshold) == 1) {
						decision = 3;
					} else {
						decision = 9;
					}
				}
				break;
			case 9:
				if (nextRandom(threshold) == 1) {
					decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
							: 1);
				} else {
					decision = 6;
				}
				break;
				
			case 10:
			case 11:
				if (nextRandom(threshold) == 1) {
					decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
							: 2);
				} else {
					decision = 0;
				}
				break;
			}
			break;
		// High health.
		case 4:
		case 5:

			switch (fighterState[opponentOf(fighterIndex)][2]) {
			case 0:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold * 2) == 1) {
						decision = (short) (5 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) (5 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8) {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else {
						decision = 0;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = 0;
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					}
				}
				break;
			case 1:
			case 2:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold * 2) == 1) {
						decision = 3;
					} else if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8) {
					if (nextRandom(threshold) == 1) {
						decision = 0;
					} else if (fighterState[opponentOf(fighterIndex)][2] == 2) {
						decision = 2;
					} else {
						decision = 1;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = (short) (5 + nextRandom(2 * moveSpread));
					} else {
						decision = 0;
					}
				}
				break;
			case 3:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8) {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					} else if (nextRandom(threshold) == 1) {
						decision = 6;
					} else {
						decision = 0;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
								: 2);
					} else {
						decision = (short) ((fighterState[fighterIndex][6] == 0) ? 2
								: 1);
					}
				}
				break;
			case 4:
			case 5:
				if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin) {
					// Close to a light attack, a high-health fighter answers with 4 plus 0 to 2 *
					// moveSpread - 1, tested at threshold / 2.
					if (nextRandom(threshold / 2) == 1) {
						decision = (short) (4 + nextRandom(2 * moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= fighterState[opponentOf(fighterIndex)][4] + fighterState[fighterIndex][4] + reachMargin * 8) {
					if (nextRandom(threshold) == 1) {
						decision = 0;
					} else if (fighterState[opponentOf(fighterIndex)][6] == 0) {
						decision = 2;
					} else {
						decision = 1;
					}
				} else {
					if (nextRandom(threshold) == 1) {
						decision = 6;
					} else if (fighterState[opponentOf(fighterIndex)][6] == 0) {
						decision = 1;
					} else {
						decision = 2;
					}
				}
				break;
			case 6:
				if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) <= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (7 + nextRandom(moveSpread));
					} else if (nextRandom(threshold) == 1) {
						decision = 3;
					} else {
						decision = 0;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread));
					} else {
						decision = 0;
					}
				} else {
					if (nextRandom(2) == 1) {
						decision = 3;
					} else {
						decision = (short) ((nextRandom(2) == 1) ? 6 : 9);
					}
				}
				break;
			case 7:	
				if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) <= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread + 1));
					} else if (nextRandom(threshold) == 1) {
						decision = 3;
					} else {
						decision = 9;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (8 + nextRandom(moveSpread));
					} else {
						decision = 0;
					}
				} else {
					if (nextRandom(2) == 1) {
						decision = 3;
					} else {
						decision = (short) ((nextRandom(moveSpread) == 1) ? 6 : 9);
					}
				}
				break;
			case 8:
				if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) <= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (6 + nextRandom(moveSpread + 1));
					} else if (nextRandom(threshold) == 1) {
						decision = 3;
					} else {
						decision = 9;
					}
				} else if (absValue(fighterState[opponentOf(fighterIndex)][0]
						- fighterState[fighterIndex][0]) >= (fighterState[opponentOf(fighterIndex)][4]
						+ fighterState[fighterIndex][4] + reachMargin * 8)) {
					if (nextRandom(threshold) == 1) {
						decision = (short) (8 + nextRandom(moveSpread));
					} else {
						decision = 9;
					}
				} else {
					if (nextRandom(2) == 1) {
						decision = 3;
					} else {
						decision = (short) ((nextRandom(moveSpread) == 1) ? 6 : 9);
					}
				}
				break;
				
			case 9:
			case 10:
			case 11:
				if (nextRandom(2) == 1) {
					decision = (short) ((fighterState[fighterIndex][6] == 0) ? 1
							: 2);
				} else {
					decision = 0;
				}
				break;
			}
			break;
		}

		/* cornered near the stage edge */
		if (fighterState[fighterIndex][11] > 0) {
			// Cornered override: while it still has health and is close to the opponent, a fighter
			// within 10 px of the screen's left edge (facing right, screen x) or of the stage's
			// right end (mirrored, stage x) attacks with 6 or 7, jumps, or uses 4 or 5.
			if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) <= fighterState[opponentOf(fighterIndex)][4]
					+ fighterState[fighterIndex][4] + reachMargin) {
				switch (fighterState[fighterIndex][6]) {
				case 0:
					if ((fighterState[fighterIndex][0] + cameraX) <= 10) {
						if (nextRandom(3) == 1) {
							decision = (short) (6 + nextRandom(2));
						} else if (nextRandom(3) == 1) {
							decision = 3;
						} else {
							decision = (short) (4 + nextRandom(2));
						}
					}
					break;
				case flipFlag:
					if ((fighterState[fighterIndex][0]) >= (stageWidth - 10)) {
						if (nextRandom(3) == 1) {
							decision = (short) (6 + nextRandom(2));
						} else if (nextRandom(3) == 1) {
							decision = 3;
						} else {
							decision = (short) (4 + nextRandom(2));
						}
					}
					break;
				}
			}
		}

		/* too far apart: walk towards the opponent */
		if (absValue(fighterState[opponentOf(fighterIndex)][0] - fighterState[fighterIndex][0]) >= 128) {
			// Far override: 128 px or more between the anchors always means walking toward the
			// opponent.
			decision = (short) (fighterState[fighterIndex][6] == 0 ? 2 : 1);
		}

		// While the other fighter runs a super, no move is taken.
		if (fighterState[opponentOf(fighterIndex)][7] == 1)
			return;
	
		// A jump gets a random drift from 1 to 3 unless one is already set.
		if (decision == 3) {
			fighterState[fighterIndex][23] = ((fighterState[fighterIndex][23] == 0) ?
				(1 + nextRandom(3)):
				fighterState[fighterIndex][23]);
			
		}
		if (fighterState[fighterIndex][2] == 0) {
			// Decisions only take effect from stand (anim 0); otherwise this frame's decision is
			// dropped. 10 and above need exactly 30 gauge for the sequence, else anim 7. [9] keeps
			// the AI's own x for the return.
			if (decision >= 10) {
				if (fighterState[fighterIndex][12] == maxSpecial) {
					fighterState[fighterIndex][7] = 1;
					fighterState[fighterIndex][8] = 0;
					fighterState[fighterIndex][9] = fighterState[fighterIndex][0];
					fighterState[fighterIndex][19] = 1;
					fighterState[fighterIndex][12] = fighterState[fighterIndex][12]
							- maxSpecial;
				} else {
					fighterState[fighterIndex][2] = 7;
				}
			} else if (decision == 8) {
				if (fighterState[fighterIndex][12] >= 10) {
					fighterState[fighterIndex][2] = 8;
					fighterState[fighterIndex][12] -= 10;
				} else {
					fighterState[fighterIndex][2] = 6;
				}
			} else if (decision == 1) {
				// Decision 1: facing right it walks -x, or +x while the opponent is in anims 4 to
				// 9; when mirrored it always walks -x.
				fighterState[fighterIndex][2] = ((fighterState[fighterIndex][6] == 0) ? ((fighterState[opponentOf(fighterIndex)][2] > 3 && fighterState[opponentOf(fighterIndex)][2] < 10) ? 2
						: 1)
						: 1);
			} else if (decision == 2) {
				// Decision 2 is the mirror case: +x, switching to -x for a mirrored fighter while
				// the opponent is in anims 4 to 9.
				fighterState[fighterIndex][2] = ((fighterState[fighterIndex][6] == flipFlag) ? ((fighterState[opponentOf(fighterIndex)][2] > 3 && fighterState[opponentOf(fighterIndex)][2] < 10) ? 1
						: 2)
						: 2);
			} else {
				fighterState[fighterIndex][2] = decision;
				// Attacks record their start time for collision priority; other moves take the
				// 500000 sentinel.
				if (decision > 3 && decision < 10) {
					fighterState[fighterIndex][13] = (int) (nowMillis() - fightStartMs);
				} else {
					fighterState[fighterIndex][13] = 500000;
				}
			}

			// Every new move restarts at frame 0, with effects on and damage allowed.
			fighterState[fighterIndex][3] = 0;
			fighterState[fighterIndex][22] = 1;
			fighterState[fighterIndex][19] = 0;
		}
	}

	/**
	 * Settles contact for this frame between the player and the opponent, comparing bodies and
	 * active attack boxes in screen pixels.
	 */
	protected void resolveCollisions() {
		// Dispatches on which sides have an active attack box ([14]). A side without one is tested
		// by its body rectangle: left edge plus cameraX, top at feet y minus height.
		switch (fighterState[playerIndex][14]) {
		case 0:
			switch (fighterState[opponentIndex][14]) {
			// Neither side has a box and the bodies overlap: whoever has the earlier attack start
			// time ([13], which is 500000 when not attacking) wins the exchange.
			case 0:
				/* body against body */
				if (boxesOverlap( 
						(short) (cameraX + (fighterState[playerIndex][6] == 0 ? (fighterState[playerIndex][0]
								) : (fighterState[playerIndex][0] - fighterState[playerIndex][4]))),
						(short) (fighterState[playerIndex][1] - fighterState[playerIndex][5]),					
						(short) fighterState[playerIndex][4],
						(short) fighterState[playerIndex][5],
						(short) (cameraX + (fighterState[opponentIndex][6] == 0 ? (fighterState[opponentIndex][0] 
								) : (fighterState[opponentIndex][0] - fighterState[opponentIndex][4]))),
						(short) (fighterState[opponentIndex][1] - fighterState[opponentIndex][5]),						
						(short) fighterState[opponentIndex][4],
						(short) fighterState[opponentIndex][5])) {
					if (fighterState[playerIndex][13] < fighterState[opponentIndex][13]) {						
						// The player started first and is attacking (anims 4 to 8).
						if ((fighterState[playerIndex][2] >= 4 && fighterState[playerIndex][2] < 9)) {
							if (fighterState[opponentIndex][2] < 9) {							
								// Against a non-blocking opponent the higher anim id wins, and an
								// idle opponent (anims 0 to 3) always loses; otherwise both take
								// damage.
								if (fighterState[playerIndex][2] >= fighterState[opponentIndex][2]) {
									/* player hits */
									applyHit(playerIndex);						
									// Defender reaction: anims 4 and 5 cause 10 on the ground or
									// 11 in the air, while anims 6 and up always cause 11. The
									// attacker keeps its anim and frame and shows a spark.
									setFighterAction(opponentIndex, (fighterState[playerIndex][2] < 6) ? ((fighterState[opponentIndex][1]
											< (groundY) ? 11 : 10)) : 11, 0, 0,
											fighterState[playerIndex][7] == 1 ? 1
													: 0, 0, 0);
									setFighterAction(playerIndex, fighterState[playerIndex][2],
											fighterState[playerIndex][3], 0,
											fighterState[playerIndex][7] == 1 ? 1
													: 0, 1, 0);
									
								} else {
									/* both hit */
									applyHit(playerIndex);	
									applyHit(opponentIndex);										
									setFighterAction(
											opponentIndex,
											(fighterState[opponentIndex][1] < (groundY) ? 11
													: 10), 0, 0,
											fighterState[opponentIndex][7] == 1 ? 1
													: 0, 1, 0);
									setFighterAction(
											playerIndex,
											(fighterState[playerIndex][1] < (groundY) ? 11
													: 10), 0, 0,
											fighterState[playerIndex][7] == 1 ? 1
													: 0, 1, 0);
					
								}
							} else if (fighterState[opponentIndex][2] == 9) {
								// The opponent is blocking: the player drops to standing with a
								// block mark, and the blocker slides back 5 px.
								setFighterAction(playerIndex, 0, 0, 0, 0, 2, 0);
								fighterState[opponentIndex][0] += fighterState[opponentIndex][6] == 0 ? -5
										: 5;				
							}
						} else if (fighterState[playerIndex][2] == 9) {
							setFighterAction(opponentIndex, 0, 0, 0, 0, 2, 0);
							fighterState[playerIndex][0] += fighterState[playerIndex][6] == 0 ? -5
									: 5;					
						} else if (fighterState[playerIndex][2] >= 0 && fighterState[playerIndex][2] < 4) {
							if (fighterState[opponentIndex][2] >= 4 && fighterState[opponentIndex][2] < 9) {		
								if (fighterState[opponentIndex][2] >= fighterState[playerIndex][2]) {
									/* opponent hits */
									applyHit(opponentIndex);									
									setFighterAction(playerIndex, (fighterState[opponentIndex][2] < 6) ? ((fighterState[playerIndex][1]
											< (groundY) ? 11 : 10)) : 11, 0, 0,
											fighterState[opponentIndex][7] == 1 ? 1
													: 0, 0, 0);
									setFighterAction(opponentIndex, fighterState[opponentIndex][2],
											fighterState[opponentIndex][3], 0,
											fighterState[opponentIndex][7] == 1 ? 1
													: 0, 1, 0);
									
								} else {
									/* both hit */
									applyHit(playerIndex);	
									applyHit(opponentIndex);										
									setFighterAction(
											opponentIndex,
											(fighterState[opponentIndex][1] < (groundY) ? 11
													: 10), 0, 1,
											fighterState[opponentIndex][7] == 1 ? 1
													: 0, 1, 0);
									setFighterAction(
											playerIndex,
											(fighterState[playerIndex][1] < (groundY) ? 11
													: 10), 0, 1,
											fighterState[playerIndex][7] == 1 ? 1
													: 0, 1, 0);
								
								}
							}
						}
					} else if (fighterState[opponentIndex][13] < fighterState[playerIndex][13]) {
						// The opponent started first: the same rules with the roles swapped.
						if (fighterState[opponentIndex][2] >= 4 && fighterState[opponentIndex][2] < 9) {
							if (fighterState[playerIndex][2] < 9) {
								if (fighterState[opponentIndex][2] >= fighterState[playerIndex][2]) {
									/* opponent hits */
									applyHit(opponentIndex);							
									setFighterAction(playerIndex, (fighterState[opponentIndex][2] < 6) ? ((fighterState[playerIndex][1]
											< (groundY) ? 11 : 10)) : 11, 0, 0,
											fighterState[opponentIndex][7] == 1 ? 1
													: 0, 0, 0);
									setFighterAction(opponentIndex, fighterState[opponentIndex][2],
											fighterState[opponentIndex][3], 0,
											fighterState[opponentIndex][7] == 1 ? 1
													: 0, 1, 0);
																	
								} else {
									/* both hit */
									applyHit(playerIndex);	
									applyHit(opponentIndex);										
									setFighterAction(opponentIndex, (fighterState[opponentIndex][1] < (groundY) ? 11 : 10), 0, 0, (fighterState[opponentIndex][7] == 1 ? 1 : 0), 1, 0);
									setFighterAction(playerIndex, (fighterState[playerIndex][1] < (groundY) ? 11 : 10), 0, 0, (fighterState[playerIndex][7] == 1 ? 1: 0), 1, 0);
						
								}
							} else if (fighterState[playerIndex][2] == 9) {
								setFighterAction(opponentIndex, 0, 0, 0, 0, 2, 0);
								fighterState[playerIndex][0] += fighterState[playerIndex][6] == 0 ? -5 : 5;			
							}
						} else if (fighterState[opponentIndex][2] == 9) {
							setFighterAction(playerIndex, 0, 0, 0, 0, 2, 0);
							fighterState[opponentIndex][0] += fighterState[opponentIndex][6] == 0 ? -5 : 5;						
						} else if (fighterState[opponentIndex][2] >= 0 && fighterState[opponentIndex][2] < 4) {
							if (fighterState[playerIndex][2] >= 4 && fighterState[playerIndex][2] < 9) {
								/* player hits */
								applyHit(playerIndex);						
								setFighterAction(opponentIndex, (fighterState[playerIndex][2] < 6) ? ((fighterState[opponentIndex][1]
										< (groundY) ? 11 : 10)) : 11, 0, 0,
										fighterState[playerIndex][7] == 1 ? 1
												: 0, 0, 0);
								setFighterAction(playerIndex, fighterState[playerIndex][2],
										fighterState[playerIndex][3], 0,
										fighterState[playerIndex][7] == 1 ? 1
												: 0, 1, 0);
				
							}
						}
					} else if (fighterState[opponentIndex][13] == fighterState[playerIndex][13]) {						
						// Equal start times, as when both are idle at 500000: an attacker hits an
						// idle side, and two attackers trade.
						if (fighterState[playerIndex][2] >= 4 && fighterState[playerIndex][2] < 9) {							
							if (fighterState[opponentIndex][2] < 4) {
								/* player hits */
								applyHit(playerIndex);							
								setFighterAction(opponentIndex, (fighterState[playerIndex][2] < 6) ? ((fighterState[opponentIndex][1]
										< (groundY) ? 11 : 10)) : 11, 0, 0,
										fighterState[playerIndex][7] == 1 ? 1
												: 0, 0, 0);
								setFighterAction(playerIndex, fighterState[playerIndex][2], fighterState[playerIndex][3],
										 0, fighterState[playerIndex][7] == 1 ? 1 : 0, 1, 0);
								
							} else if (fighterState[opponentIndex][2] >= 4 && fighterState[opponentIndex][2] < 9) {								
								/* both hit */
								applyHit(playerIndex);	
								applyHit(opponentIndex);							
								setFighterAction(opponentIndex, (fighterState[opponentIndex][1] < (groundY) ? 11 : 10), 0, 0, (fighterState[opponentIndex][7] == 1 ? 1 : 0), 1, 0);
								setFighterAction(playerIndex, (fighterState[playerIndex][1] < (groundY) ? 11 : 10), 0, 0, (fighterState[playerIndex][7] == 1 ? 1: 0), 1, 0);
	
							}
						} else if (fighterState[playerIndex][2] < 4) {
							// Two idle bodies push apart 5 px each.
							if (fighterState[opponentIndex][2] < 4) {								
								fighterState[opponentIndex][0] += (fighterState[opponentIndex][6] == 0 ? -5 : 5);
								fighterState[playerIndex][0] += (fighterState[playerIndex][6] == 0 ? -5 : 5);
								
							} else if (fighterState[opponentIndex][2] >= 4
									&& fighterState[opponentIndex][2] < 9) {								
								/* opponent hits */
								applyHit(opponentIndex);							
								setFighterAction(playerIndex, (fighterState[opponentIndex][2] < 6) ? (fighterState[playerIndex][1]
										< (groundY) ? 11: 10) : 11, 0, 0,
										fighterState[opponentIndex][7] == 1 ? 1
												: 0, 0, 0);
								setFighterAction(opponentIndex, fighterState[opponentIndex][2],
										fighterState[opponentIndex][3], 0,
										fighterState[opponentIndex][7] == 1 ? 1
												: 0, 1, 0);
								
							}
						}
					}
				}
				break;
			// Only the opponent has a box: the player's body is tested against it.
			case 1:
				/* player body against opponent attack box */
				if (boxesOverlap( 
						(short) (cameraX + (fighterState[playerIndex][6] == 0 ?fighterState[playerIndex][0]
								 : fighterState[playerIndex][0]- fighterState[playerIndex][4])), 
						(short) (fighterState[playerIndex][1] - fighterState[playerIndex][5]),				
						(short) fighterState[playerIndex][4],
						(short) fighterState[playerIndex][5],
						(short) fighterState[opponentIndex][15],
						(short) fighterState[opponentIndex][16],						
						(short) fighterState[opponentIndex][17],
						(short) fighterState[opponentIndex][18])) {
					// Whichever started first, the box hits the player unless the player is
					// blocking (anim 9); a blocking player slides back while the opponent shows a
					// block mark.
					if (fighterState[playerIndex][13] <= fighterState[opponentIndex][13]) {
						if (fighterState[playerIndex][2] > 3 && fighterState[playerIndex][2] < 9) {
							applyHit(opponentIndex);						
							setFighterAction(playerIndex, 11, 0, 0,
									fighterState[playerIndex][7] == 1 ? 1 : 0,
									0, 0);
							setFighterAction(opponentIndex, fighterState[opponentIndex][2],
									fighterState[opponentIndex][3], 1,
									fighterState[opponentIndex][7] == 1 ? 1 : 0,
									1, 0);
						
						} else if (fighterState[playerIndex][2] == 9) {
							setFighterAction(opponentIndex, fighterState[opponentIndex][2],
									fighterState[opponentIndex][3], 1,
									fighterState[opponentIndex][7] == 1 ? 1 : 0,
									2, 0);
							fighterState[playerIndex][0] += fighterState[playerIndex][6] == 0 ? -5
									: 5;
						} else if (fighterState[playerIndex][2] >= 0 && fighterState[playerIndex][2] < 4) {
							applyHit(opponentIndex);						
							setFighterAction(playerIndex, 11, 0, 0,
									fighterState[playerIndex][7] == 1 ? 1 : 0,
									0, 0);
							setFighterAction(opponentIndex, fighterState[opponentIndex][2],
									fighterState[opponentIndex][3], 1,
									fighterState[opponentIndex][7] == 1 ? 1 : 0,
									1, 0);
				
						}
					} else if (fighterState[playerIndex][13] > fighterState[opponentIndex][13]) {
						if (fighterState[playerIndex][2] < 9) {
							applyHit(opponentIndex);							
							setFighterAction(playerIndex, 11, 0, 0,
									fighterState[playerIndex][7] == 1 ? 1 : 0,
									0, 0);
							setFighterAction(opponentIndex, fighterState[opponentIndex][2],
									fighterState[opponentIndex][3], 1,
									fighterState[opponentIndex][7] == 1 ? 1 : 0,
									1, 0);
				
						} else if (fighterState[playerIndex][2] == 9) {
							setFighterAction(opponentIndex, fighterState[opponentIndex][2],
									fighterState[opponentIndex][3], 0,
									fighterState[opponentIndex][7] == 1 ? 1 : 0,
									2, 0);
							fighterState[playerIndex][0] += fighterState[playerIndex][6] == 0 ? -5
									: 5;
						}
					}
				} else if (boxesOverlap( 
						(short) (cameraX + (fighterState[playerIndex][6] == 0 ?fighterState[playerIndex][0]
								 : fighterState[playerIndex][0]- fighterState[playerIndex][4])), 
						(short) (fighterState[playerIndex][1] - fighterState[playerIndex][5]),					
						(short) fighterState[playerIndex][4],
						(short) fighterState[playerIndex][5],
						(short) (cameraX + (fighterState[opponentIndex][6] == 0 ? (fighterState[opponentIndex][0]
								 ) : (fighterState[opponentIndex][0] - fighterState[opponentIndex][4]))),
						(short) (fighterState[opponentIndex][1] - fighterState[opponentIndex][5]),						
						(short) fighterState[opponentIndex][4],
						(short) fighterState[opponentIndex][5])) {
					/* body against body */
					if (fighterState[playerIndex][2] > 3 && fighterState[playerIndex][2] < 9) {
						// The box missed but the bodies touch: an attacking player hits, while an
						// idle player and the opponent push apart.
						applyHit(playerIndex);					
						setFighterAction(opponentIndex, 11, 0, 0,
								fighterState[playerIndex][7] == 1 ? 1 : 0, 0, 0);
						setFighterAction(playerIndex, fighterState[playerIndex][2],
								fighterState[playerIndex][3], 1,
								fighterState[playerIndex][7] == 1 ? 1
										: 0, 1, 0);
					
					} else if (fighterState[playerIndex][2] != 9 && fighterState[playerIndex][2] >= 0 && fighterState[playerIndex][2] < 4) {
						fighterState[opponentIndex][0] += fighterState[opponentIndex][6] == 0 ? -5
								: 5;
						fighterState[playerIndex][0] += fighterState[playerIndex][6] == 0 ? -5
								: 5;
					}
				}

				break;
			}
			break;
		// Only the player has a box, or both do.
		case 1:
			switch (fighterState[opponentIndex][14]) {
            case 0:
                /* player attack box against opponent body */
                if (boxesOverlap((short)fighterState[playerIndex][15], 
						(short)fighterState[playerIndex][16], 
						(short)fighterState[playerIndex][17], 
						(short)fighterState[playerIndex][18], 
                        (short)(cameraX + (fighterState[opponentIndex][6] == 0 ? (fighterState[opponentIndex][0]) : (fighterState[opponentIndex][0] - fighterState[opponentIndex][4]))),
                        (short)(fighterState[opponentIndex][1] - fighterState[opponentIndex][5]),
                        (short)fighterState[opponentIndex][4],
                        (short)fighterState[opponentIndex][5]
						)
                ) {
                    // Both sides of the time test give the same outcome: the box hits unless the
                    // opponent blocks.
                    if (fighterState[opponentIndex][13] <= fighterState[playerIndex][13]) {
                        if (fighterState[opponentIndex][2] < 9) {
                            applyHit(playerIndex);
                            setFighterAction(opponentIndex, 11, 0, 0, fighterState[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                            setFighterAction(playerIndex, fighterState[playerIndex][2], fighterState[playerIndex][3], 1, fighterState[playerIndex][7] == 1 ? 1 : 0, 1, 0);                            
                        } else if (fighterState[opponentIndex][2] == 9) {
                            setFighterAction(playerIndex, fighterState[playerIndex][2], fighterState[playerIndex][3], 1, fighterState[playerIndex][7] == 1 ? 1 : 0, 2, 0);
                            fighterState[opponentIndex][0] += fighterState[opponentIndex][6] == 0 ? -5 : 5;
                        }
                    } else if (fighterState[playerIndex][13] < fighterState[opponentIndex][13]) {
                        if (fighterState[opponentIndex][2] < 9) {
                            applyHit(playerIndex);
                            setFighterAction(opponentIndex, 11, 0, 0, fighterState[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                            setFighterAction(playerIndex, fighterState[playerIndex][2], fighterState[playerIndex][3], 1, fighterState[playerIndex][7] == 1 ? 1 : 0, 1, 0);                            
                        } else if (fighterState[opponentIndex][2] == 9) {
                            setFighterAction(playerIndex, fighterState[playerIndex][2], fighterState[playerIndex][3], 1, fighterState[playerIndex][7] == 1 ? 1 : 0, 2, 0);
                            fighterState[opponentIndex][0] += fighterState[opponentIndex][6] == 0 ? -5 : 5;
                        }
                    }
                }
                else if (boxesOverlap((short)(cameraX + (fighterState[playerIndex][6] == 0 ? (fighterState[playerIndex][0]) : (fighterState[playerIndex][0] - fighterState[playerIndex][4]))),
						(short)(fighterState[playerIndex][1] - fighterState[playerIndex][5]), 
						(short)fighterState[playerIndex][4],
						(short)fighterState[playerIndex][5], 
                        (short)(cameraX + (fighterState[opponentIndex][6] == 0 ? (fighterState[opponentIndex][0]) : (fighterState[opponentIndex][0] - fighterState[opponentIndex][4]))), 
                        (short)(fighterState[opponentIndex][1] - fighterState[opponentIndex][5]),
						(short)fighterState[opponentIndex][4],
						(short)fighterState[opponentIndex][5])
				) {
                    /* body against body */
                    if (fighterState[opponentIndex][2] > 3 && fighterState[opponentIndex][2] < 9) {
                        // The bodies touch while the box misses: an attacking opponent hits,
                        // otherwise the player is pushed back.
                        applyHit(opponentIndex);
                        setFighterAction(playerIndex, 11, 0, 0, fighterState[opponentIndex][7] == 1 ? 1 : 0, 0, 0);
                        setFighterAction(opponentIndex, fighterState[opponentIndex][2], fighterState[opponentIndex][3], 1, fighterState[opponentIndex][7] == 1 ? 1 : 0, 1, 0);                        
                    } else if (fighterState[opponentIndex][2] != 9 && fighterState[opponentIndex][2] >= 0 && fighterState[opponentIndex][2] < 4) {
                        fighterState[playerIndex][0] += fighterState[playerIndex][6] == 0 ? -5 : 5;
                    }
                }
                break;
            // Both boxes active.
            case 1:
                /* both attack boxes overlap */
                if (boxesOverlap((short)fighterState[playerIndex][15], 
						(short)fighterState[playerIndex][16], 
						(short)fighterState[playerIndex][17], 
						(short)fighterState[playerIndex][18], 
                        (short)fighterState[opponentIndex][15],
                        (short)fighterState[opponentIndex][16],
                        (short)fighterState[opponentIndex][17],
                        (short)fighterState[opponentIndex][18])
                ) {
                    // A clash: neither takes damage, each keeps its move and shows a spark, and
                    // each moves 3 + 3 + 5 = 11 px back from the two calls and the extra shove.
                    setFighterAction(opponentIndex, fighterState[opponentIndex][2], fighterState[opponentIndex][3], 1, 0, 1, 0);
                    setFighterAction(playerIndex, fighterState[playerIndex][2], fighterState[playerIndex][3], 1, 0, 1, 0);
                    fighterState[opponentIndex][0] += fighterState[opponentIndex][6] == 0 ?-5:5;
                    fighterState[playerIndex][0] += fighterState[playerIndex][6] == 0 ?-5:5;                    
                } else if (boxesOverlap((short)fighterState[playerIndex][15], 
						(short)fighterState[playerIndex][16], 
						(short)fighterState[playerIndex][17], 
						(short)fighterState[playerIndex][18], 
                        (short)(cameraX + (fighterState[opponentIndex][6] == 0 ? (fighterState[opponentIndex][0]) : (fighterState[opponentIndex][0] - fighterState[opponentIndex][4]))), 
                        (short)(fighterState[opponentIndex][1] - fighterState[opponentIndex][5]),
						(short)fighterState[opponentIndex][4],
						(short)fighterState[opponentIndex][5])
				) {
                    // The player's box reaches the opponent's body.
                    applyHit(playerIndex);                  
                    setFighterAction(opponentIndex, 11, 0, 0, fighterState[playerIndex][7] == 1 ? 1 : 0, 0, 0);
                    setFighterAction(playerIndex, fighterState[playerIndex][2], fighterState[playerIndex][3], 1, fighterState[playerIndex][7] == 1 ? 1 : 0, 1, 0);                    
                }else if (boxesOverlap((short)(cameraX + (fighterState[playerIndex][6] == 0 ? (fighterState[playerIndex][0]) : (fighterState[playerIndex][0] - fighterState[playerIndex][4]))),
						(short)(fighterState[playerIndex][1] - fighterState[playerIndex][5]),
						(short)fighterState[playerIndex][4],
						(short)fighterState[playerIndex][5], 
                        (short)fighterState[opponentIndex][15],
                        (short)fighterState[opponentIndex][16],
                        (short)fighterState[opponentIndex][17],
                        (short)fighterState[opponentIndex][18])
                ) {                	
                    applyHit(opponentIndex);                  
                    setFighterAction(playerIndex, 11, 0, 0, fighterState[opponentIndex][7] == 1 ? 1 : 0, 0, 0);
                    setFighterAction(opponentIndex, fighterState[opponentIndex][2], fighterState[opponentIndex][3], 1, fighterState[opponentIndex][7] == 1 ? 1 : 0, 1, 0);                    
                } else if (boxesOverlap((short)(cameraX + (fighterState[playerIndex][6] == 0 ? (fighterState[playerIndex][0]) : (fighterState[playerIndex][0] - fighterState[playerIndex][4]))), 
						(short)(fighterState[playerIndex][1] - fighterState[playerIndex][5]),
						(short)fighterState[playerIndex][4],
						(short)fighterState[playerIndex][5],
                        (short)(cameraX + (fighterState[opponentIndex][6] == 0 ? (fighterState[opponentIndex][0]) : (fighterState[opponentIndex][0] - fighterState[opponentIndex][4]))),
                        (short)(fighterState[opponentIndex][1] - fighterState[opponentIndex][5]),
						(short)fighterState[opponentIndex][4],
						(short)fighterState[opponentIndex][5])
				) {
                    fighterState[opponentIndex][0] += fighterState[opponentIndex][6] == 0 ?-5:5;
                    fighterState[playerIndex][0] += fighterState[playerIndex][6] == 0 ?-5:5;
                }
                break;
			}
			break;
		}
	}

	/**
	 * Forces one fighter into an anim and frame and sets its contact flags.
	 */
	protected void setFighterAction(short fighterIndex, int animId, int frameIndex, int attackBox, int specialFlag, int hitEffect, int drawEffects) {
		// Writes the anim, frame, attack-box flag, damage guard [19], effect [20] and
		// effect-frames flag [22] for one fighter.
		fighterState[fighterIndex][2] = animId;
		fighterState[fighterIndex][3] = frameIndex;
		fighterState[fighterIndex][14] = attackBox;
		fighterState[fighterIndex][19] = specialFlag;
		fighterState[fighterIndex][20] = hitEffect;
		fighterState[fighterIndex][22] = drawEffects;
		// Every call also pushes both fighters 3 px backward against their facing, so a contact
		// settled with two calls moves each fighter 6 px.
		fighterState[fighterIndex][0] += (fighterState[fighterIndex][6] == 0 ? -3 : 3);
		fighterState[opponentOf(fighterIndex)][0] += fighterState[opponentOf(fighterIndex)][6] == 0 ? -3 : 3;
	}

	protected boolean boxesOverlap(short ax, short ay, short aw, short ah, short bx, short by, short bw, short bh) {
		// Edges are inclusive, so boxes that only touch count: x 0 with width 10 meets a box
		// starting at x 10.
		boolean touching = false;
		if (((ax + aw) >= bx) && (ax <= (bx + bw))
				&& ((ay + ah) >= by) && (ay <= (by + bh))) {
			touching = true;
		}
		return touching;
	}

	protected void startThread() {
		gameThread = new Thread(this);
		gameThread.start(); // Calls the run() method
	}

	/**
	 * Returns to the menus with fresh tables and no loaded fight art.
	 */
	protected void resetGame() {
		// Input is ignored until the rebuild finishes.
		ready = false;
		stopped = false;
		frameDelay = 80;
		opponentsBeaten = 0;
		roundNumber = 0;
		
		for (short i = 0; i < effectImages.length; i++) {
			effectImages[i] = null;
		}
		effectImages = new Image[100];
		
		cameraX = -64;
		stageWidth = 512;
		menuIndex = 0;
		menuDirection = 1;

		paused = false;

		// Goes back to the logo screen, which reloads the image the main menu draws. cpuLevel and
		// soundOff are not touched, so the menu settings survive.
		screenState = 2;
		fightMode = 1;
		fightPhase = 0;
		// The next tutorial starts again from the first hint.
		hintIndex = 0;

		lastKey = 0;
		keyPending = false;
		comboMatched = false;

		frameStart = 0;
		for (short i = 0; i < fighterFrames.length; i++) {
			fighterFrames[i] = null;
		}
		fighterFrames = new Image[characterCount][100];
		for (short i = 0; i < fighterState.length; i++) {
			fighterState[i] = null;
		}
		fighterState = new int[characterCount][26];
		playerIndex = 0;
		opponentIndex = defaultOpponent;
		for (short i = 0; i < frameSequences.length; i++) {
			frameSequences[i] = null;
		}
		frameSequences = new byte[characterCount][][];
		for (short i = 0; i < frameOffsets.length; i++) {
			frameOffsets[i] = null;
		}
		frameOffsets = new byte[characterCount][][][];

		stateTimer = 0;
		timeLeft = 0;
		pageIndex = 0;
		for (short i = 0; i < opponentOrder.length; i++) {
			// -1 marks empty slots, since no fighter has that index.
			opponentOrder[i] = -1;
		}

		fightStartMs = 0;
		pauseStartMs = 0;

		spareValue = 0;

		logoImage = null;
		for (short i = 0; i < digitImages.length; i++) {
			digitImages[i] = null;
		}
		digitImages = new Image[10];
	
		for (short i = 0; i < fighterPortraits.length; i++) {
			for (short j = 0; j < fighterPortraits[i].length; j++) {
				fighterPortraits[i][j] = null;
			}
		}
		fighterPortraits = new Image[2][characterCount];

		ready = true;

	}

	/**
	 * Loads everything one match needs and places the fighters for round 1.
	 */
	protected void loadFightAssets() {
		// Called from the stage-name screen's first paint; input is dropped until it ends.
		ready = false;
		
		// References are dropped first so the old images can be collected before new ones are
		// decoded.
		for (short i = 0; i < effectImages.length; i++) {
			effectImages[i] = null;
		}
	
		for (short i = 0; i < fighterFrames.length; i++) {
			fighterFrames[i] = null;
		}

		for (short i = 0; i < fighterState.length; i++) {
			fighterState[i] = null;
		}

		for (short i = 0; i < frameSequences.length; i++) {
			frameSequences[i] = null;
		}

		for (short i = 0; i < frameOffsets.length; i++) {
			frameOffsets[i] = null;
		}

		for (short i = 0; i < fighterPortraits.length; i++) {
			for (short j = 0; j < fighterPortraits[i].length; j++) {
				fighterPortraits[i][j] = null;
			}
		}
	
		for (short i = 0; i < digitImages.length; i++) {
			digitImages[i] = null;
		}
	
		logoImage = null;
		fighterFrames = new Image[characterCount][21];
		// Only the two fighters in this match are decoded.
		fighterFrames[opponentIndex] = loadSpriteSheet(opponentIndex, (byte) 1);
		fighterFrames[playerIndex] = loadSpriteSheet(playerIndex, (byte) 1);
		
		effectImages = new Image[12];
		// Sheets 6 to 11 hold the stage layers, one sheet per opponent.
		effectImages = loadSpriteSheet(6 + opponentIndex,(byte) 1);
		
		fighterPortraits = new Image[2][characterCount];
		fighterPortraits[0] = loadSpriteSheet(12,(byte) 1);
	
		digitImages = new Image[10];
		digitImages = loadSpriteSheet(14,(byte) 1);
	
		
		frameSequences = new byte[characterCount][][];
		frameOffsets = new byte[characterCount][][][];
		// Fills only the two fighters' animation rows.
		loadFighterData();

		// A fresh table also clears the rounds won, so each match starts at 0 to 0.
		fighterState = new int[characterCount][26];
		for (short i = 0; i < characterCount; i++) {
			for (short j = 0; j < fighterState[i].length; j++) {
				fighterState[i][j] = 0;
			}
		}

		// New combo buffers for this match.
		recentKeys = new Vector(5);
		recentKeyTimes = new Vector(5);

		roundNumber = 0;
		stateTimer = 0;
		keyPending = false;
		// roundNumber goes from 0 to 1 and the fighters are placed.
		nextRound();
		
		ready = true;
	}

	/**
	 * Resets health and positions for a new round, or ends the match when one side has two round
	 * wins.
	 */
	protected void nextRound() {
		stateTimer = 0;
		fightPhase = 0;
		timeLeft = 0;
		roundNumber++;
		// Centres the camera: -(512 - 128) / 2 = -192.
		cameraX = (short) (-(stageWidth - screenWidth) / 2);

		// The player starts at stage x 204, screen x 12, facing right; the opponent starts at 308,
		// screen x 116, mirrored so that point is its right edge.
		fighterState[playerIndex][0] = ((stageWidth - screenWidth) / 2 + 12
				);
		fighterState[playerIndex][1] = groundY;
		fighterState[playerIndex][2] = 0;
		fighterState[playerIndex][3] = 0;
		fighterState[playerIndex][6] = 0;
		fighterState[playerIndex][11] = fullHealth;
		fighterState[playerIndex][24] = 0;

		fighterState[opponentIndex][0] = ((stageWidth + screenWidth) / 2 - 12
				);
		fighterState[opponentIndex][1] = groundY;
		fighterState[opponentIndex][2] = 0;
		fighterState[opponentIndex][3] = 0;
		fighterState[opponentIndex][6] = flipFlag;
		fighterState[opponentIndex][11] = fullHealth;
		fighterState[opponentIndex][24] = 0;

		// Rounds won carry over between rounds, and two wins end the match. A player win that
		// raises opponentsBeaten to five shows the congratulations screen; otherwise a new
		// opponent is picked and the stage-name screen reloads the assets.
		if (fighterState[playerIndex][25] >= 2) {
			opponentsBeaten++;
			if (opponentsBeaten >= 5) {
				timeLeft = 0;
				screenState = 12;
			} else {
				pickOpponent();
				screenState = 8;
				transitioning = true;
			}
		} else if (fighterState[opponentIndex][25] >= 2) {
			// Losing the match returns to the menus through resetGame.
			transitioning = true;
			resetGame();
		}

	}

	/**
	 * Installs the animation tables for the player and the opponent.
	 */
	protected void loadFighterData() {
		// indexSequences[fighter][anim] lists sheet frame numbers for anims 0..12. offsetSequences
		// has the same shape with a {dx, dy} per frame, and both lengths must match for every
		// anim.
		byte[][][] indexSequences = { { { 0x01 }, { 0x01, 0x02 },
				{ 0x01, 0x02 }, { 0x00, 0x03, 0x03, 0x03, 0x03, 0x03, 0x03,
						0x03, 0x03 }, { 0x07, 0x07, 0x07 },
				{ 0x08, 0x08, 0x08 }, { 0x04, 0x04, 0x04, 0x04, 0x04, 0x04 },
				{ 0x05, 0x0b, 0x0b, 0x0a, 0x0a }, { 0x05, 0x05, 0x09, 0x09,
						0x09, 0x09 }, { 0x0c, 0x0c, 0x0c },
				{ 0x06, 0x06, 0x06 },
				{ 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10,
						0x10, 0x10, 0x10 },
				{ 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10, 0x10,
						0x10, 0x10, 0x10 } },
				{ { 0x01 }, { 0x01, 0x02 }, { 0x01, 0x02 },
						{ 0x00, 0x09, 0x09, 0x09, 0x09, 0x09, 0x09, 0x09, 0x09 },
						{ 0x0b, 0x0b, 0x0b }, { 0x04, 0x04, 0x04 },
						{ 0x07, 0x03, 0x03, 0x03, 0x03, 0x03 },
						{ 0x0d, 0x0d, 0x0d, 0x0d, 0x0d, 0x0d },
						{ 0x0a, 0x0a, 0x0a, 0x08, 0x08, 0x08, 0x08, 0x08, },
						{ 0x06, 0x06, 0x06 }, { 0x05, 0x05, 0x05 },
						{ 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c,
								0x0c, 0x0c, 0x0c, 0x0c },
						{ 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c,
								0x0c, 0x0c, 0x0c, 0x0c } },
				{ { 0x01 }, { 0x01, 0x02 }, { 0x01, 0x02 },
						{ 0x00, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b },
						{ 0x04, 0x04, 0x04 }, { 0x08, 0x08, 0x08 },
						{ 0x07, 0x07, 0x07, 0x03, 0x03, 0x03 },
						{ 0x05, 0x05, 0x05, 0x05, 0x05, 0x05 },
						{ 0x09, 0x09, 0x0a, 0x0a, 0x09, 0x09, 0x0a },
						{ 0x07, 0x07, 0x07 }, { 0x06, 0x06, 0x06 },
						{ 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c,
								0x0c, 0x0c, 0x0c, 0x0c },
						{ 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c, 0x0c,
								0x0c, 0x0c, 0x0c, 0x0c } },
				{ { 0x01 }, { 0x01, 0x02 }, { 0x01, 0x02 },
						{ 0x00, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08, 0x08},
						{ 0x0d, 0x0d, 0x0d }, { 0x05, 0x05, 0x05 },
						{ 0x09, 0x09, 0x09, 0x09, 0x09, 0x09 },
						{ 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06 },
						{ 0x04, 0x04, 0x04, 0x04, 0x04, 0x04, 0x04 },
						{ 0x07, 0x07, 0x07 }, { 0x0e, 0x0e, 0x0e },
						{ 0x0e, 0x0e, 0x0e, 0x0e, 0x0f, 0x0f, 0x0f, 0x0f, 0x0f,
								0x0f, 0x0f, 0x0f, 0x0f },
						{ 0x0e, 0x0e, 0x0e, 0x0e, 0x0f, 0x0f, 0x0f, 0x0f, 0x0f,
								0x0f, 0x0f, 0x0f, 0x0f } },
				{ { 0x01 }, { 0x00, 0x02 }, { 0x00, 0x02 },
						{ 0x00, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05 },
						{ 0x06, 0x06, 0x06 }, { 0x04, 0x04, 0x04 },
						{ 0x00, 0x00, 0x07, 0x07, 0x07, 0x07 },
						{ 0x08, 0x09, 0x09, 0x08, 0x09, 0x09, 0x00 },
						{ 0x00, 0x07, 0x07, 0x07, 0x00, 0x07, 0x07, 0x07 },
						{ 0x09, 0x09, 0x09 }, { 0x03, 0x03, 0x03 },
						{ 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b,
								0x0b, 0x0b, 0x0b, 0x0b },
						{ 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b, 0x0b,
								0x0b, 0x0b, 0x0b, 0x0b } },
				{ { 0x01 }, { 0x01, 0x02 }, { 0x01, 0x02 },
						{ 0x00, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06, 0x06 },
						{ 0x08, 0x08, 0x08 }, { 0x04, 0x04, 0x04 },
						{ 0x00, 0x09, 0x09, 0x09, 0x09, 0x09 },
						{ 0x0c, 0x0c, 0x0c, 0x0b, 0x0b, 0x04, 0x04, 0x04 },
						{ 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a, 0x0a },
						{ 0x02, 0x02, 0x02 }, { 0x03, 0x03, 0x03 },
						{ 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05,
								0x05, 0x05, 0x05, 0x05 },
						{ 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05, 0x05,
								0x05, 0x05, 0x05, 0x05 } },

		};
		/*******************************************************************************************************************************/
		byte[][][][] offsetSequences = {
				{ { { 0, 0 } }, { { -4, 0 }, { -3, 0 } }, { { 4, 0 }, { 3, 0 } },
						{ { 0, 0 }, { 0, -20 }, { 0, -12 }, { 0, -8 }, { 0, -8 }, { 0, 0 }, { 0, 12 }, { 0, 16 }, { 0, 20 } },
						{ { 6, 0 }, { 0, 0 }, { -6, 0 } }, { { 6, 0 }, { 0, 0 }, { -6, 0 } },
						{ { 6, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { -6, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { 8, 0 }, { 16, 0 }, { 24, 0 }, { 24, 0 }, { 16, 0 }, { 8, 0 } },
						{ { -4, 0 }, { 2, 0 }, { -2, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
						{ { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 },
								{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 },
								{ 0, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 } } },
				{ { { 0, 0 } }, { { -4, 0 }, { -3, 0 } }, { { 4, 0 }, { 3, 0 } },
						{ { 0, 0 }, { 0, -20 }, { 0, -12 }, { 0, -8 }, { 0, -8 }, { 0, 0 }, { 0, 12 }, { 0, 16 }, { 0, 20 } },
						{ { 6, 0 }, { 0, 0 }, { -6, 0 } }, { { 8, 0 }, { 0, 0 }, { -8, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { 6, -16 }, { 16, 0 }, { 12, 0 }, { 12, 0 }, { 6, 0 }, { 0, 16 } },
						{ { 0, -24 }, { 0, -16 }, { 0, -12 }, { 0, 0 }, { 0, 6 }, { 0, 6 }, { 0, 12 }, { 0, 16 } },
						{ { -4, 0 }, { 2, 0 }, { -2, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
						{ { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 },
								{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 },
								{ 0, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 } } },
				{ { { 0, 0 } }, { { -4, 0 }, { -3, 0 } }, { { 4, 0 }, { 3, 0 } },
						{ { 0, 0 }, { 0, -20 }, { 0, -12 }, { 0, -8 }, { 0, -8 }, { 0, 0 }, { 0, 12 }, { 0, 16 }, { 0, 20 } },
						{ { 2, 0 }, { -2, 0 }, { 0, 0 } }, { { 2, 0 }, { -2, 0 }, { 0, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { 8, 0 }, { 16, 0 }, { 24, 0 }, { 24, 0 }, { 8, 0 }, { 0, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -6, 0 }, { 3, 0 }, { -3, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
						{ { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 },
								{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 },
								{ 0, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 } } },
				{ { { 0, 0 } }, { { -4, 0 }, { -3, 0 } }, { { 4, 0 }, { 3, 0 } },
						{ { 0, 0 }, { 0, -20 }, { 0, -12 }, { 0, -8 }, { 0, -8 }, { 0, 0 }, { 0, 12 }, { 0, 16 }, { 0, 20 } },
						{ { 2, 0 }, { -2, 0 }, { 0, 0 } }, { { 2, 0 }, { -2, 0 }, { 0, 0 } },
						{ { 0, 0 }, { 8, 0 }, { 16, 0 }, { 24, 0 }, { 16, 0 }, { 0, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -6, 0 }, { 3, 0 }, { -3, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
						{ { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 },
								{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 },
								{ 0, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 } } },
				{ { { 0, 0 } }, { { -5, 0 }, { -3, 0 } }, { { 5, 0 }, { 3, 0 } },
						{ { 0, 0 }, { 0, -20 }, { 0, -12 }, { 0, -8 }, { 0, -8 }, { 0, 0 }, { 0, 12 }, { 0, 16 }, { 0, 20 } },
						{ { 6, 0 }, { 0, 0 }, { -6, 0 } }, { { 6, 0 }, { 0, 0 }, { -6, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { 0, 0 }, { 12, 0 }, { 0, 0 }, { -12, 0 }, { 12, 0 }, { 0, 0 }, { -12, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -4, 0 }, { 2, 0 }, { -2, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
						{ { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 },
								{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 },
								{ 0, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 } } },
				{ { { 0, 0 } }, { { -5, 0 }, { -3, 0 } }, { { 5, 0 }, { 3, 0 } },
						{ { 0, 0 }, { 0, -20 }, { 0, -12 }, { 0, -8 }, { 0, -8 }, { 0, 0 }, { 0, 12 }, { 0, 16 }, { 0, 20 } },
						{ { 6, 0 }, { -6, 0 }, { 0, 0 } }, { { 2, -24 }, { 0, 0 }, { -2, 24 } },
						{ { 2, 0 }, { 0, 0 }, { -4, 0 }, { -2, 0 }, { 0, 0 }, { 0, 0 } },
						{ { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, -24 }, { 0, 0 }, { 0, 24 } },
						{ { 0, 0 }, { -4, 0 }, { -8, 0 }, { -16, 0 }, { -8, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -6, 0 }, { 3, 0 }, { -3, 0 } }, { { -6, 0 }, { 3, 0 }, { -3, 0 } },
						{ { -5, -12 }, { -8, -8 }, { -8, -4 }, { -5, 12 }, { -5, 12 }, { -2, -4 }, { 0, 4 }, { 0, -2 }, { 0, 2 },
								{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 } },
						{ { -5, -24 }, { -8, -16 }, { -8, -8 }, { -5, 24 }, { -5, 24 }, { -2, 0 }, { 0, -8 }, { 0, 8 }, { 0, -4 },
								{ 0, 4 }, { 0, 0 }, { 0, 0 }, { 0, 0 } } } };
		// The tables are rebuilt on every call, so the stand-frame dx that updateFighter rewrites
		// lasts only until the next load. Every jump row's dy values, -20 -12 -8 -8 0 +12 +16 +20,
		// sum to 0, so a jump ends at the height it started.
		frameSequences[playerIndex] = indexSequences[playerIndex];
		frameSequences[opponentIndex] = indexSequences[opponentIndex];

		frameOffsets[playerIndex] = offsetSequences[playerIndex];
		frameOffsets[opponentIndex] = offsetSequences[opponentIndex];
	}

	/**
	 * Matches buffered keys against the move patterns and starts the matched move for the player.
	 */
	protected void detectCombo() {
		// Player input is ignored while the opponent runs a super.
		if (fighterState[opponentIndex][7] == 1)
			return;
		// Patterns are keypad codes. Pattern i (1-based) is: 1 "4", 2 "6", 3 "2", 4 "5", 5 "8", 6
		// "0 5", 7 "0 8", 8 "0 0 5", 9 "0 0 8". All six fighters use the same rows.
		short[][][] inputSequences = { { { keyNum4 }, { keyNum6 }, { keyNum2 },
				{ keyNum5 }, { keyNum8 },
				{ keyNum0, keyNum5 },
				{ keyNum0, keyNum8 },
				{ keyNum0, keyNum0, keyNum5 },
				{ keyNum0, keyNum0, keyNum8 } },
				{ { keyNum4 }, { keyNum6 }, { keyNum2 },
						{ keyNum5 }, { keyNum8 },
						{ keyNum0, keyNum5 },
						{ keyNum0, keyNum8 },
						{ keyNum0, keyNum0, keyNum5 },
						{ keyNum0, keyNum0, keyNum8 } },
				{ { keyNum4 }, { keyNum6 }, { keyNum2 },
						{ keyNum5 }, { keyNum8 },
						{ keyNum0, keyNum5 },
						{ keyNum0, keyNum8 },
						{ keyNum0, keyNum0, keyNum5 },
						{ keyNum0, keyNum0, keyNum8 } },
				{ { keyNum4 }, { keyNum6 }, { keyNum2 },
						{ keyNum5 }, { keyNum8 },
						{ keyNum0, keyNum5 },
						{ keyNum0, keyNum8 },
						{ keyNum0, keyNum0, keyNum5 },
						{ keyNum0, keyNum0, keyNum8 } },
				{ { keyNum4 }, { keyNum6 }, { keyNum2 },
						{ keyNum5 }, { keyNum8 },
						{ keyNum0, keyNum5 },
						{ keyNum0, keyNum8 },
						{ keyNum0, keyNum0, keyNum5 },
						{ keyNum0, keyNum0, keyNum8 } },
				{ { keyNum4 }, { keyNum6 }, { keyNum2 },
						{ keyNum5 }, { keyNum8 },
						{ keyNum0, keyNum5 },
						{ keyNum0, keyNum8 },
						{ keyNum0, keyNum0, keyNum5 },
						{ keyNum0, keyNum0, keyNum8 } } };
		// Patterns are tried from 9 down to 1 against the oldest buffered keys. A mismatch at the
		// first position ends the j loop and a match empties the buffer, so only the start is
		// compared: a buffer of 0, 0, 5 fails 9 on its last key and matches 8. A pattern longer
		// than the buffer is skipped and leaves comboMatched as it was.
		for (short i = (short) (inputSequences[playerIndex].length); i >= 1; i--) {
			for (short j = 0; j <= recentKeys.size()
					- inputSequences[playerIndex][i - 1].length; j++) {
				for (short k = 0; k < inputSequences[playerIndex][i - 1].length; k++) {
					if (inputSequences[playerIndex][i - 1][k] == parseIntValue((String) (recentKeys
							.elementAt(j + k)))) {
						comboMatched = true;
					} else {
						comboMatched = false;
						break;
					}
				}
				if (!comboMatched) {
					break;
				}
				// The move starts only from standing; a match made while the player is busy is
				// still consumed.
				if (fighterState[playerIndex][2] == 0) {
					// Pattern 9 gives a super if the gauge is full, emptying it, and anim 7
					// otherwise.
					if (i == inputSequences[playerIndex].length) {
						if (fighterState[playerIndex][12] == maxSpecial) {
							fighterState[playerIndex][7] = 1;
							fighterState[playerIndex][8] = 0;
							fighterState[playerIndex][9] = fighterState[playerIndex][0];
							fighterState[playerIndex][19] = 1;
							fighterState[playerIndex][12] = 0;
						} else {
							fighterState[playerIndex][2] = 7;
						}
					} else {
						// Pattern 8 spends 10 gauge on anim 8, or falls back to anim 6.
						if (i == 8) {
							if (fighterState[playerIndex][12] >= 10) {
								fighterState[playerIndex][2] = 8;
								fighterState[playerIndex][12] -= 10;
							} else {
								fighterState[playerIndex][2] = 6;
							}
						} else if (i == 1) {
							// Key 4 facing right blocks (anim 9) when the opponent is past anim 2
							// and otherwise walks -x; when mirrored it walks -x. Key 6 is the
							// mirror case.
							fighterState[playerIndex][2] = ((fighterState[playerIndex][6] == 0) ? ((fighterState[opponentIndex][2] > 2) ? 9
									: 1)
									: 1);
						} else if (i == 2) {
							fighterState[playerIndex][2] = ((fighterState[playerIndex][6] == flipFlag) ? ((fighterState[opponentIndex][2] > 2) ? 9
									: 2)
									: 2);
						} else if (fighterState[opponentIndex][7] != 1) {
							// The other patterns start the anim with the same number: 3 jump, and
							// 4 to 7.
							fighterState[playerIndex][2] = i;
						}
						// Attack start time for collision priority; walks, blocks and jumps get
						// the 500000 sentinel.
						if (i > 3 && i < 10) {
							fighterState[playerIndex][13] = (int) (nowMillis() - fightStartMs);
						} else {
							fighterState[playerIndex][13] = 500000;
						}
					}

					fighterState[playerIndex][3] = 0;
					fighterState[playerIndex][22] = 1;
					fighterState[playerIndex][19] = 0;
					// The tutorial moves on when the started anim is the one its current hint asks
					// for: hint 3, " 5", expects anim 4.
					if (hintIndex == (fighterState[playerIndex][2] - 1)) {
						hintIndex++;
					}
				}
				recentKeys.removeAllElements();
				recentKeyTimes.removeAllElements();
			}
		}
		// With no match, keys older than one second are dropped: a key pressed 1200 ms ago gives
		// 1200 - 1000 > 0.
		if (!comboMatched) {
			for (short i = 0; i < recentKeyTimes.size(); i++) {
				if (nowMillis() - parseLongValue((String) (recentKeyTimes.elementAt(i)))
						- oneSecondMs > 0) {
					recentKeys.removeElementAt(i);
					recentKeyTimes.removeElementAt(i);
				}
			}
		}
	}

	// the other fighter
	protected short opponentOf(short fighterIndex) {
		return (fighterIndex == playerIndex) ? opponentIndex : playerIndex;
	}

	// 读取当前时间
	protected long nowMillis() {
		return System.currentTimeMillis();
	}

	// abs(val)
	protected int absValue(int x) {
		return (x < 0) ? -x : x;
	}

	// mod(val, base)
	protected int modulo(int x, int y) {
		// Truncating remainder, the same as x % y: modulo(-7, 2) is -1. A y of 0 throws.
		return (x - (x / y) * y);
	}
	// int number to String
	protected String intToString(int x) {
		return Integer.toString(x);
	}

	// long number to String
	protected String longToString(long x) {
		return Long.toString(x);
	}

	// String to int
	protected int parseIntValue(String strVal) {
		return Integer.parseInt(strVal);
	}

	// String to long
	protected long parseLongValue(String strVal) {
		return Long.parseLong(strVal);
	}

	// 生成一个指定范围的随机数
	protected int nextRandom(int range) {
		// Masking the sign bit keeps the value non-negative, so the result is 0 to range - 1.
		// nextRandom(1) is always 0, and a range of 0 throws.
		return (random.nextInt() & Integer.MAX_VALUE) % range;
	}

	/**
	 * Loads a plain image from a resource path.
	 */
	protected Image loadImageResource(String path) {
  		Image image = null;
        // On any failure it prints the error and returns null.
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            System.out.println("The error code is 11.\n " + e.toString());
            return null;
        }
        return image;
	}

	protected void drawImageAt(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	protected void drawImageWithFlip(Image img, int x, int y, int anchor, int flip) {		
		// Only flipFlag (mirrored) and 0 draw anything; any other flag draws nothing. The anchor
		// applies to the mirrored region.
		switch (flip) {
		case flipFlag:
			graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
				Sprite.TRANS_MIRROR, x, y, anchor);
			break;
		case 0:
			graphics.drawImage(img, x, y, anchor);
			break;
		}
	}
	
	/**
	 * Decodes the images stored back to back in numbered resource "/imageID", all of them or only
	 * the first.
	 */
	protected Image[] loadSpriteSheet(int imageID, byte spriteState) {
		// imgArrayLength[id] is the byte size of resource "/id", and frameSizes[id] lists the
		// sizes of the images stored back to back in it. For sheet 6, 585 + 234 + 243 + 342 + 305
		// + 309 = 2018.
		int[] imgArrayLength = { 6654, 6809, 6910, 6743, 5497, 7083, 2018, 2930,
				2333, 1727, 1242, 2118, 1762, 521, 1650, 4352, 1559, 4144 };
		int[][] frameSizes = {
				{ 419, 441, 420, 393, 439, 389, 403, 473, 441, 488, 476, 409, 402, 253, 250, 198, 360 },
				{ 432, 450, 438, 458, 429, 462, 438, 469, 454, 401, 449, 435, 387, 421, 230, 238, 218 },
				{ 477, 501, 442, 487, 491, 474, 473, 470, 476, 403, 437, 375, 377, 202, 214, 218, 193, 200 },
				{ 437, 465, 457, 419, 505, 506, 433, 486, 423, 435, 235, 208, 229, 502, 444, 379, 180 },
				{ 361, 411, 395, 431, 497, 401, 436, 445, 392, 435, 231, 369, 248, 180, 265, },
				{ 409, 347, 393, 443, 409, 342, 373, 213, 403, 450, 516, 470, 459, 237, 235, 212, 237, 268, 272, 200, 195 },
				{ 585, 234, 243, 342, 305, 309 },
				{ 361, 281, 300, 226, 503, 545, 230, 246, 238 },
				{ 315, 247, 305, 301, 216, 311, 226, 210, 202 },
				{ 533, 239, 238, 226, 191, 300 },
				{ 155, 525, 392, 170 },
				{ 384, 786, 213, 167, 282, 286 },
				{ 262, 306, 304, 281, 308, 301 },
				{ 521 },
				{ 178, 173, 158, 156, 185, 157, 155, 174, 155, 159 },
				{ 4352 },
				{ 1559 },
				{ 4144 } };
		// Mode 0 decodes only the first image; any other value decodes all of them.
		int frameCount = (spriteState == 0) ? 1 : frameSizes[imageID].length;
		Image[] frames = new Image[frameCount];

		int fileOffset = 0;
		byte[] currentImgArray = new byte[imgArrayLength[imageID]];
		InputStream image = null;

		try {
			image = this.getClass().getResourceAsStream(
						"/" + imageID);

			// resource bytes are stored shifted by 5
			for (int i = 0; i < imgArrayLength[imageID]; i++) {
				currentImgArray[i] = (byte) (image.read() - 5);
			}

			for (int i = 0; i < frameCount; i++) {
				// Each image is a slice starting at the running offset: sheet 14's second digit
				// starts at byte 178.
				frames[i] = Image.createImage(currentImgArray, fileOffset,
						frameSizes[imageID][i]);
				fileOffset += frameSizes[imageID][i];
			}

			image.close();
			image = null;
			currentImgArray = null;
			System.gc();
			Thread.yield();

		} catch (Exception ex) {
			// On an exception the array is returned holding only the images decoded before it,
			// with the rest null.
			System.out.println("createImage1:" + imageID + ".png");
			ex.printStackTrace();
		}
		return frames;
	}

	protected Image loadSingleImage(int imageID) {
		// Uses the same tables and decoding as loadSpriteSheet but returns only the first image,
		// or null if anything fails. Field initialisers use it for the spark and the backdrop, and
		// the logo screen uses it for image 15.
		Image frame = null;
		int[] imgArrayLength = { 6654, 6809, 6910, 6743, 5497, 7083, 2018,
				2930, 2333, 1727, 1242, 2118, 1762, 521, 1650, 4352, 1559,
				4144 };
		int[][] frameSizes = {
				{ 419, 441, 420, 393, 439, 389, 403, 473, 441, 488, 476, 409, 402, 253, 250, 198, 360 },
				{ 432, 450, 438, 458, 429, 462, 438, 469, 454, 401, 449, 435, 387, 421, 230, 238, 218 },
				{ 477, 501, 442, 487, 491, 474, 473, 470, 476, 403, 437, 375, 377, 202, 214, 218, 193, 200 },
				{ 437, 465, 457, 419, 505, 506, 433, 486, 423, 435, 235, 208, 229, 502, 444, 379, 180 },
				{ 361, 411, 395, 431, 497, 401, 436, 445, 392, 435, 231, 369, 248, 180, 265, },
				{ 409, 347, 393, 443, 409, 342, 373, 213, 403, 450, 516, 470, 459, 237, 235, 212, 237, 268, 272, 200, 195 },
				{ 585, 234, 243, 342, 305, 309 },
				{ 361, 281, 300, 226, 503, 545, 230, 246, 238 },
				{ 315, 247, 305, 301, 216, 311, 226, 210, 202 },
				{ 533, 239, 238, 226, 191, 300 },
				{ 155, 525, 392, 170 },
				{ 384, 786, 213, 167, 282, 286 },
				{ 262, 306, 304, 281, 308, 301 },
				{ 521 },
				{ 178, 173, 158, 156, 185, 157, 155, 174, 155, 159 },
				{ 4352 },
				{ 1559 },
				{ 4144 } };

		int fileOffset = 0;
		byte[] currentImgArray = new byte[imgArrayLength[imageID]];
		InputStream image = null;
		try {
			image = this.getClass().getResourceAsStream(
					"/" + imageID);

			for (int i = 0; i < imgArrayLength[imageID]; i++) {
				currentImgArray[i] = (byte) (image.read() - 5);
			}
			// Only the first slice is decoded.
			frame = Image.createImage(currentImgArray, fileOffset,
					frameSizes[imageID][0]);
			image.close();
			image = null;
			currentImgArray = null;
			System.gc();
			Thread.yield();

		} catch (Exception ex) {
			System.out.println("createImage2:" + imageID + ".png");
			ex.printStackTrace();
		}
		return frame;
	}
}
