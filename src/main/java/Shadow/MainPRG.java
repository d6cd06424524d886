/*
 * Runs a side-scrolling ninja platform game as a MIDlet on its own thread: the constructor builds
 * the GameScreen and text resources and starts the thread, and doRun steps through loading,
 * splash, intro, title animation and the title menu before saving and exiting. Choosing start
 * leads through showSelectMenu to runGameLoop, which calls playLevel until it returns false. Each
 * level frame runs updateTimer, checkGameOver, renderFrame, tick, updatePlayer, tryCollectItem,
 * updateGame and updateCamera. These methods share static state: player position, the playerState
 * bit flags, the camera offsets and two fixed sprite pools in which a slot named "NULL" counts as
 * free. The blocking loops call tick to flush the screen and serve the pause menu, where the pound
 * key throws GameException back to runGameLoop.
 */
package Shadow;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class MainPRG extends MIDlet implements Runnable
{
	private Display display;
	public GameScreen screen;
	static TextResources texts;
	Font font;
	TileMap tileMap;
	/**
	 * Created with this as its Runnable and started by the constructor, so run and the whole game
	 * sequence execute on this thread rather than the MIDlet lifecycle thread.
	 */
	public Thread thread = new Thread(this);
	Class Java_Class = this.getClass();
	public int frameCount = 0;
	Runtime runtime;
	long lastFrameTime = 0L;
	long startTime = 0L;
	boolean activeFlag = true;
	long elapsedTime = 0L;
	int frameCounter = 0;
	int frameTotal = 0;
	/**
	 * Checked by playSound before any sound plays; saveData stores it as the third save digit and
	 * loadSaveData restores it.
	 */
	static boolean soundFlag = true;
	/**
	 * When set, runTitleMenu adds the texts.get(6) item and playLevel returns to the title after
	 * the results screen.
	 */
	static boolean gameOver = false;
	/**
	 * Set by loadLevel for every level except 2, 4 and 5; it selects the tileset, decides whether
	 * tile 16 counts as solid and blocking, and what tile a collected item leaves behind.
	 */
	static boolean eboMode;
	/**
	 * Six slots cover the longest list runTitleMenu builds: start, sound, about, help, the
	 * gameOver entry and exit.
	 */
	public String[] menuItems = new String[6];
	static int menuSelection = 0;
	static int menuItemCount = 0;
	static int layoutWidth = 40;
	static int fontHeight;
	static int spareIndex = 0;
	/**
	 * Holds the save record as numbers 0 to 9 after loadSaveData subtracts the ASCII digit offset:
	 * index 0 is musashiStage, index 1 kunoichiStage and index 2 the sound flag.
	 */
	byte[] saveBytes;

	// source rectangles {x, y, width, height} of the digits in numbers.png
	static final short[][] numbers = {{0, 0, 5, 6}, {5, 0, 4, 6}, {9, 0, 5, 6}, {14, 0, 5, 6}, {19, 0, 5, 6}, {24, 0, 5, 6},
			{29, 0, 5, 6}, {34, 0, 4, 6}, {38, 0, 5, 6}, {43, 0, 5, 6}};
	/**
	 * Source rectangles {x, y, width, height} used by drawPlayer; index 0 is standing, 1 to 3
	 * walking, 4 throwing, 5 crouching or dead, 6 throwing while crouched and 7 in the air.
	 */
	static final short[][] kaedeFrames = {{0, 0, 19, 34}, {19, 0, 19, 34}, {38, 0, 17, 34}, {55, 0, 18, 34}, {73, 0, 27, 34},
			{100, 0, 21, 34}, {121, 0, 28, 34}, {149, 0, 19, 34}};
	static final short[][] musashiFrames = {{0, 0, 18, 34}, {18, 0, 15, 34}, {33, 0, 16, 34}, {49, 0, 18, 34}, {67, 0, 26, 34},
			{93, 0, 21, 34}, {114, 0, 28, 34}, {143, 0, 16, 34}};
	/**
	 * drawSprites uses indices 0 to 2 for a skeleton moving right and adds 3 for one moving left.
	 */
	static final short[][] skeletonFrames = {{0, 0, 22, 34}, {22, 0, 16, 34}, {38, 0, 20, 34}, {58, 0, 22, 34}, {80, 0, 16, 34},
			{96, 0, 20, 34}};

	static boolean kunoichiMode = false;
	static boolean levelDone;
	static boolean murasakiDefeated;
	static long actionStartTime;
	static long lastWalkTime;
	static long walkFrames;
	static long throwStartTime;
	/**
	 * Set when a throw starts so fireShuriken runs once, THROW_DELAY ms into the throw.
	 */
	static boolean throwPending;
	/**
	 * Cleared by drawPlayer once INVINCIBLE_DURATION has passed since invincibleTime; while set,
	 * checkPlayerHit ignores all contacts.
	 */
	static boolean invincible;
	/**
	 * Earned with grade A in showResults and used up at the start of the next playLevel.
	 */
	static boolean startInvincible;
	static boolean resetFlag;
	static long invincibleTime;
	static final int PLAYER_HEIGHT = 26;
	static final int PLAYER_WIDTH = 16;
	static final int TILE_SIZE = 8;
	/**
	 * Player position in world pixels at the middle of the feet; drawPlayer draws the sprite
	 * PLAYER_WIDTH/2 to the left and PLAYER_HEIGHT above it.
	 */
	static int playerX;
	static int playerY;
	/**
	 * Anchor of the current walk or jump: movement is recomputed each frame from this point and
	 * the time since actionStartTime, not added step by step.
	 */
	static int lastPlayerX;
	static int lastPlayerY;
	/**
	 * Position at the end of the previous updatePlayer; stopAtWall interpolates from it and
	 * checkPlayerHit sweeps from it to the current position.
	 */
	static int prevPlayerX;
	static int prevPlayerY;
	/**
	 * Bitwise combination of the STATE_ flags; several branches assign a single flag outright,
	 * which drops every other bit.
	 */
	static int playerState;
	/**
	 * Either FACING_RIGHT or FACING_LEFT; drawPlayer ORs it into the drawFrame flags together with
	 * DRAW_WORLD.
	 */
	static int facing;
	static int health;
	static int maxHealth;
	/**
	 * Levels run from 1 to FINAL_LEVEL; level 6 is the Veril fight and several methods test for it
	 * directly.
	 */
	static int levelNr;
	static final int FINAL_LEVEL = 7;
	static boolean verilAwake;
	static boolean flamesOn;
	static long verilAwakeTime;
	static long lastFlameTime;
	static boolean verilDefeated;
	static int itemsCollected;
	static int itemsTotal;
	static int shurikenCount;
	static int shurikenLimit;
	static int shurikenMissed;
	static int shurikensThrown;
	static boolean infiniteShurikens;
	static int enemiesKilled;
	static int totalEnemies;
	static int lives;
	/**
	 * Base of the level clock; tryCollectItem moves it 40000 ms later, which adds 40 seconds to
	 * timeLeft.
	 */
	static long levelStartTime;
	/**
	 * Level time in seconds, including timeBonus added by setupLevel.
	 */
	static long timeLimit;
	static int timeBonus;
	static int timeLeft;
	/**
	 * Percentage drawn by drawLoadingScreen; showLoading sets it just for one draw and puts -1
	 * back afterwards.
	 */
	static int loadingProgress = -1;
	static int gameState = 0;
	static int nextState = 0;
	/**
	 * Highest stage unlocked per character, persisted by saveData; stage is the one being played
	 * and picks the player palette and enemy health.
	 */
	static int kunoichiStage;
	static int musashiStage;
	static int stage;
	/**
	 * World pixel shown at the top-left corner of the play view; updateCamera eases and clamps it
	 * each frame.
	 */
	static int cameraOffsetX = 0;
	static int cameraOffsetY = 100;
	static final int MAX_SPRITES = 100;
	static final int MAX_SHURIKENS = 4;
	/**
	 * Both pools are filled once in init; playLevel clears them, and spawning or firing takes the
	 * first slot whose name is "NULL".
	 */
	static Sprite[] sprites = new Sprite[MAX_SPRITES];
	static Sprite[] projectiles = new Sprite[MAX_SHURIKENS];
	static int spriteCount = 0;
	static int projectileCount = 0;
	/**
	 * renderFrame redraws the HUD when either flag is set, and drawHud clears both.
	 */
	static boolean doRepaint = true;
	static boolean doRepaintBar = false;
	static final int WALK_SPEED = 30;
	static final int JUMP_HEIGHT = 32;
	static final int JUMP_DURATION = 800;
	/**
	 * Milliseconds after the last walk key during which a jump keeps the walking drift; init sets
	 * it to 500.
	 */
	static int runJumpWindow;
	static final int THROW_DURATION = 200;
	static final int INVINCIBLE_DURATION = 2000;
	static final int THROW_DELAY = 100;
	static final int DEATH_DELAY = 3000;
	static final int KNOCKBACK_SPEED = 10;
	static final int MUSASHI_HEALTH = 10;
	static final int ENEMY_HEIGHT = 26;
	static final int SKELETON_SPEED = 10;
	static final int WALL_WIDTH = 15;
	static final int VERIL_HEIGHT = 50;
	static final int MINIMAP_MARGIN = 4;
	static final int VERIL_LIMIT_COLUMN = 25;
	static final int MINIMAP_STEP = 5;
	static final int MURASAKI_WIDTH = 80;
	static final int MURASAKI_HEIGHT = 90;
	static final int FLOAT_AMPLITUDE = 10;
	/**
	 * Tile cell where the boss marker was found; updateEnemies stops the boss when it reaches this
	 * column.
	 */
	static int murasakiColumn;
	static int murasakiRow;
	static final int HAND_WIDTH = 46;
	static final int HAND_HEIGHT = 70;
	static int leftHandOffset;
	static int rightHandOffset;
	static boolean murasakiSpawned;
	static final int FLAME_SPEED = 30;
	static final int FLAME_FRAME_WIDTH = 8;
	static final int SHURIKEN_FRAME_WIDTH = 12;
	static final int FLAME_INTERVAL = 1500;
	static final int WINDOW_WIDTH = 96;
	static final int WINDOW_HEIGHT = 128;
	/**
	 * Ring of the last four sampled positions; recordTrail shifts the older ones down and puts the
	 * newest at index 3.
	 */
	static int[] trailX = new int[4];
	static int[] trailY = new int[4];
	static long lastTrailTime;
	static final int FACING_RIGHT = 0;
	static final int FACING_LEFT = 2;
	// flags of playerState
	static final int STATE_IDLE = 0;
	static final int STATE_WALK = 16;
	static final int STATE_JUMP = 32;
	static final int STATE_CROUCH = 64;
	static final int STATE_THROW = 128;
	static final int STATE_HURT = 256;
	static final int STATE_CLIMB = 512;
	static final int STATE_FALL = 1024;
	static final int STATE_DEAD = 2048;
	/**
	 * Draw modes passed to drawImage, drawStrip and drawFrame: DRAW_SCREEN for overlay graphics
	 * and DRAW_WORLD for level graphics.
	 */
	static final int DRAW_SCREEN = 0;
	static final int DRAW_WORLD = 1;
	/**
	 * Text index of the Veril banner; finishVerilFight adds a cutscene number from 1 to 6 to it
	 * for the story banners.
	 */
	static final int TEXT_VERIL = 47;
	/**
	 * Logical keys understood by isKeyPressed, which maps each to a game action and a numeric key.
	 */
	static final int KEY_LEFT = 1;
	static final int KEY_RIGHT = 2;
	static final int KEY_UP = 3;
	static final int KEY_DOWN = 4;
	static final int KEY_OK = 5;
	static final int KEY_ACTION = 6;
	static final int KEY_CLEAR = 7;
	static final int KEY_MENU = 8;
	/**
	 * Count of backdrop brightness images starting at slot IMG_BACKDROP; init sets it to 3, so
	 * slots 90 to 92 are used.
	 */
	static int animSteps;
	static final int IMG_MENU_CENTER = 1;
	static final int IMG_MENU_UP = 2;
	static final int IMG_MENU_DOWN = 3;
	static final int IMG_CURSOR = 4;
	static final int IMG_INFO = 5;
	static final int IMG_ICON = 6;
	static final int IMG_ARROWS = 7;
	static final int IMG_TITLE = 8;
	static final int IMG_STATUS = 15;
	static final int IMG_PORTRAIT = 16;
	static final int IMG_PORTRAIT_ALT = 17;
	static final int IMG_DIALOG = 18;
	static final int IMG_ENDING = 20;
	static final int IMG_CHARA_FULL = 22;
	static final int IMG_PLAYER = 30;
	static final int IMG_SHURIKEN = 31;
	static final int IMG_WINDOW = 34;
	static final int IMG_MURASAKI = 35;
	static final int IMG_HAND = 40;
	static final int IMG_SKELETON = 41;
	static final int IMG_VERIL = 43;
	static final int IMG_FLAME = 49;
	static final int IMG_CLOUDS = 50;
	static final int IMG_CLOUDS_LOW = 51;
	static final int IMG_NUMBERS = 55;
	/**
	 * loadLevel releases every image slot from here upward before loading the tileset into it.
	 */
	static final int IMG_TILES = 56;
	static final int IMG_BACKDROP = 90;
	static final int KIND_A = 1;
	static final int KIND_B = 2;
	static final int KIND_C = 3;
	static final int KIND_D = 4;
	static final int KIND_E = 5;
	static final int KIND_F = 6;
	static final int KIND_H = 8;
	/**
	 * Screen position of the minimap's top-left corner; showMinimap sets it and clampMinimap keeps
	 * it in range.
	 */
	int minimapX;
	int minimapY;
	String dialogueText = "";
	int dialogueX;
	int dialogueY;
	/**
	 * Milliseconds since the current dialogue started; during the first dialogueDuration ms
	 * drawSpeechBubble animates the bubble opening.
	 */
	int dialogueTime;
	int dialogueDuration = 300;

	/**
	 * A GameException that escapes the game sequence ends the MIDlet.
	 */
	public void run() {
		try {
			doRun();
		} catch (GameException e) {
			destroyApp(true);
		}
	}

	/**
	 * screen is still null here, so the body runs on construction: it creates the canvas, the
	 * display handle and the texts, then starts the game thread; startApp then only has to show
	 * the canvas.
	 */
	public MainPRG()
	{
		System.out.println("a");
		if (screen == null) {
			screen = new GameScreen(this);
			display = Display.getDisplay(this);
			texts = new TextResources(screen);
			thread.start();
		}
	}

	public void startApp()
	{
		display.setCurrent(screen);
	}

	public void pauseApp()
	{
		// The canvas is paused before the platform is notified, so the game loop stops inside
		// updateFrame's wait loop.
		screen.pause();
		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	public static void doNothing() {}

	public void quit() {
		notifyDestroyed();
	}

	public void playSound(int id, int loops, int volume) {
		if (soundFlag)
			screen.playSound(id, loops, volume);
	}

	/**
	 * Called before a full-screen overlay or the end of a level. With withScreenBuffer it resumes
	 * the canvas first, because updateFrame would otherwise keep the overlay's tick calls waiting
	 * in its pause loop, and it disables pausing while the overlay runs. Level 6 is the one level
	 * for which setupGraphics is not called here.
	 */
	public void stopLevel(boolean withScreenBuffer) {
		if (withScreenBuffer) {
			screen.resume();
			screen.pauseDisabled = true;
		}
		tileMap.freeCache();
		if (levelNr != 6)
			screen.setupGraphics(false, this);
		doRepaint = true;
	}

	/**
	 * Reverses stopLevel: with withScreenBuffer it allows pausing again and leaves the canvas
	 * paused, which the callers in checkControls undo with screen.resume right afterwards; other
	 * levels reset the view and redraw the tile map.
	 */
	public void resumeLevel(boolean withScreenBuffer) {
		if (withScreenBuffer) {
			screen.pauseDisabled = false;
			screen.pause();
		}
		if (levelNr != 6) {
			screen.resetView();
			tileMap.redraw(0, 4, 2);
		} else if (screen.graphics == null)
			screen.setupGraphics(false, this);
		doRepaint = true;
	}

	/**
	 * Keeps the map inside a MINIMAP_MARGIN border. With a 128 px screen and a 200 px map, x is
	 * held between -76 and 4; a 100 px map centred at 14 is first pulled to 4 and then pushed to
	 * 24 by the second test, so small maps end up against the right and bottom margins.
	 */
	private void clampMinimap(int mapWidth, int mapHeight) {
		if (minimapX > MINIMAP_MARGIN)
			minimapX = MINIMAP_MARGIN;
		if (minimapX + mapWidth < screen.width - MINIMAP_MARGIN)
			minimapX = screen.width - mapWidth - MINIMAP_MARGIN;
		if (minimapY > MINIMAP_MARGIN)
			minimapY = MINIMAP_MARGIN;
		if (minimapY + mapHeight < screen.height - MINIMAP_MARGIN)
			minimapY = screen.height - mapHeight - MINIMAP_MARGIN;
	}

	/**
	 * Scale is the larger of the two screen-to-map ratios, at least 1. A 100 by 20 tile map on a
	 * 128 by 128 screen gives scale 6: the 600 by 120 map is too wide, so it centres on the player
	 * and left and right move it by MINIMAP_STEP * 6 = 30 px. The loop repaints the tiles only
	 * after a move, pulses the player marker and returns on OK or ACTION.
	 */
	private void showMinimap() throws GameException {
		int scale = screen.max(screen.width / tileMap.columns, screen.height / tileMap.rows);
		if (scale < 1)
			scale = 1;

		int mapWidth = tileMap.columns * scale, mapHeight = tileMap.rows * scale;
		int interval = MINIMAP_STEP * scale;

		if (mapWidth <= screen.width && mapHeight <= screen.height) {
			minimapX = screen.centerX - mapWidth / 2;
			minimapY = screen.centerY - mapHeight / 2;
		} else {
			minimapX = screen.centerX - playerX / TILE_SIZE * scale;
			minimapY = screen.centerY - playerY / TILE_SIZE * scale;
		}

		clampMinimap(mapWidth, mapHeight);

		long startTime = screen.getTime();
		boolean update = true;
		do {
			if (update) {
				screen.fillShade(0, 0, screen.width, screen.height, 64);
				screen.fillShade(minimapX, minimapY, mapWidth, mapHeight, 255);

				for (int x = 0; x < tileMap.columns; x++) {
					for (int y = 0; y < tileMap.rows; y++) {
						// Exploration is stored per 2 by 2 tile block; unexplored blocks are drawn
						// grey, and explored tiles that are solid or blocking are drawn black on
						// the white map.
						if (tileMap.explored[x / 2][y / 2] == 0) {
							screen.fillShade(x * scale + minimapX, y * scale + minimapY, scale, scale, 128);
						} else {
							byte tile = tileMap.layers[0][x][y];
							if (isHazardTile(tile) || isSolidTile(tile))
								screen.fillShade(x * scale + minimapX, y * scale + minimapY, scale, scale, 0);
						}
					}
				}
				update = false;
			}

			long time = screen.getTime() - startTime;
			// The marker's grey level follows twice the absolute sine of the elapsed time, so it
			// pulses while the map is open.
			int j = screen.abs(screen.sin((int) (time / 10L % 360L))) * 2;
			screen.setGrayColor(j);
			screen.graphics.fillRect(playerX / TILE_SIZE * scale + minimapX - 2, playerY / TILE_SIZE * scale + minimapY - 2, 5, 5);

			tick();

			if (mapWidth > screen.width) {
				if (isKeyPressed(KEY_LEFT, true)) {
					minimapX += interval;
					update = true;
				}

				if (isKeyPressed(KEY_RIGHT, true)) {
					minimapX -= interval;
					update = true;
				}
			}

			if (mapHeight > screen.height) {
				if (isKeyPressed(KEY_UP, true)) {
					minimapY += interval;
					update = true;
				}

				if (isKeyPressed(KEY_DOWN, true)) {
					minimapY -= interval;
					update = true;
				}
			}

			clampMinimap(mapWidth, mapHeight);
		} while (!isKeyPressed(KEY_OK, true) && !isKeyPressed(KEY_ACTION, true));

		screen.setGrayColor(0);
	}

	/**
	 * The star key toggles pause at any time; OK and ACTION toggle it only while pauseDisabled is
	 * false. While paused, 1 shows help, 2 the minimap, 3 toggles sound when available, and pound
	 * resumes and throws GameException, which unwinds playLevel into runGameLoop's handler. The
	 * return value drives the wait loop in updateFrame.
	 */
	private boolean checkControls() throws GameException {
		if (screen.wasKeyPressed(Canvas.KEY_STAR) || (!screen.pauseDisabled && (isOkPressed() || isActionPressed()))) {
			screen.setKeyPressed(Canvas.KEY_STAR, false);
			if (screen.paused)
				screen.resume();
			else
				screen.pause();
		}
		if (screen.paused && !screen.pauseDisabled) {
			if (screen.wasKeyPressed(Canvas.KEY_NUM1)) {
				screen.setKeyPressed(Canvas.KEY_NUM1, false);
				stopLevel(true);
				showHelp();
				resumeLevel(true);
				screen.resume();
			}

			if (screen.wasKeyPressed(Canvas.KEY_NUM2)) {
				screen.setKeyPressed(Canvas.KEY_NUM2, false);
				stopLevel(true);
				showMinimap();
				resumeLevel(true);
				screen.resume();
			}

			if (screen.wasKeyPressed(Canvas.KEY_NUM3) && GameScreen.soundAvailable) {
				screen.setKeyPressed(Canvas.KEY_NUM3, false);
				soundFlag = !soundFlag;
				tick();
			}
			if (screen.wasKeyPressed(Canvas.KEY_POUND)) {
				screen.setKeyPressed(Canvas.KEY_POUND, false);
				screen.resume();
				throw new GameException();
			}
		}
		return screen.paused;
	}

	/**
	 * After the flush, a paused game polls checkControls every 100 ms until unpaused; the keys are
	 * then cleared so the key that ended the pause does not act in the game, and a full HUD
	 * repaint is requested.
	 */
	public void updateFrame(int frameX, int frameY, int frameW, int frameH, boolean processInput) throws GameException {
		screen.processInput = processInput;
		if (screen.processInput) {
			checkControls();
		}
		screen.flush(frameX, frameY, frameW, frameH);
		if (screen.paused && screen.processInput) {
			while (checkControls()) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException e) {}
			}
			screen.clearKeys();
			doRepaint = true;
		}
	}

	public void tick() throws GameException {
		updateFrame(0, 0, screen.width, screen.height, true);
	}

	/**
	 * Directions and OK/ACTION report true while the game-action key is held or when the numeric
	 * key was latched; with clear set, any hit clears all keys so one press acts once, while
	 * updatePlayer passes false so held movement keys keep working. The negative key codes count
	 * only under altKeyLayout for OK and ACTION, and only without it for KEY_MENU.
	 */
	private boolean isKeyPressed(int key, boolean clear) {
		boolean pressed = false;
		if (key == KEY_LEFT) {
			if (screen.keyStates[Canvas.LEFT] || screen.wasKeyPressed(Canvas.KEY_NUM4))
				pressed = true;
		}
		if (key == KEY_RIGHT) {
			if (screen.keyStates[Canvas.RIGHT] || screen.wasKeyPressed(Canvas.KEY_NUM6))
				pressed = true;
		}
		if (key == KEY_UP) {
			if (screen.keyStates[Canvas.UP] || screen.wasKeyPressed(Canvas.KEY_NUM2))
				pressed = true;
		}
		if (key == KEY_DOWN) {
			if (screen.keyStates[Canvas.DOWN] || screen.wasKeyPressed(Canvas.KEY_NUM8))
				pressed = true;
		}
		if (key == KEY_OK) {
			if (screen.keyStates[Canvas.FIRE] || screen.wasKeyPressed(Canvas.KEY_NUM5) || (screen.wasKeyPressed(-21) && GameScreen.altKeyLayout))
				pressed = true;
		}
		if (key == KEY_ACTION) {
			if (screen.keyStates[Canvas.GAME_A] || screen.wasKeyPressed(Canvas.KEY_NUM7) || (screen.wasKeyPressed(-20) && GameScreen.altKeyLayout))
				pressed = true;
		}
		if (key == KEY_MENU && screen.wasKeyPressed(-12) && !GameScreen.altKeyLayout)
			pressed = true;
		if (pressed && clear)
			screen.clearKeys();
		return pressed;
	}

	/**
	 * With the title image loaded, the top progress percent of it is revealed through the clip: 60
	 * percent of a 50 px image shows 30 rows. Otherwise a red bar of progress * 93 / 100 px fills
	 * a box, labelled with text 14 or a fixed fallback when the text table returns "NULL".
	 */
	void drawLoadingScreen() {
		int progress = loadingProgress;
		if (screen.graphics == null)
			return;
		screen.beginDraw();
		screen.setGrayColor(0);
		screen.graphics.fillRect(0, 0, screen.width, screen.height);
		if (screen.images[IMG_TITLE] != null) {
			int x = screen.centerX - screen.images[IMG_TITLE].getWidth() / 2;
			int y = screen.centerY - 35;
			screen.graphics.setClip(0, y, screen.width, screen.images[IMG_TITLE].getHeight() * progress / 100);
			screen.drawImage(IMG_TITLE, x, y, DRAW_SCREEN);
			screen.resetClip();
		} else {
			int x = screen.centerX - 47;
			int y = screen.centerY - 10;
			screen.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
			screen.setGrayColor(255);
			screen.graphics.fillRect(x, y, 93, 21);
			screen.graphics.setColor(255, 0, 0);
			screen.graphics.fillRect(x, y, progress * 93 / 100, 21);
			screen.setGrayColor(0);
			screen.graphics.drawRect(x + 1, y + 1, 90, 18);
			String s = texts.get(14);
			if (s.equals("NULL"))
				s = "Please Wait";
			screen.graphics.drawString(s, screen.centerX, y + 4, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * Draws and flushes at once so loading steps between image loads are visible, then puts the
	 * progress back to -1.
	 */
	void showLoading(int progress) {
		loadingProgress = progress;
		if (screen.graphics != null)
			drawLoadingScreen();
		screen.flush(0, 0, screen.width, screen.height);
		loadingProgress = -1;
	}

	// loads the backdrop once per brightness step into the slots after 90
	private void loadBackdropFrames(String path) throws GameException {
		screen.loadImage(IMG_BACKDROP, path);
		byte[] palette = new byte[48];
		for (int i = 1; i < animSteps; i++) {
			for (int j = 0; j < 48; j += 3) {
				int level = j * 3 + i * 250 / animSteps;
				if (level > 255)
					level = 255;
				byte b = (byte) level;
				palette[j + 2] = b;
				palette[j + 1] = b;
				palette[j] = b;
			}
			screen.loadImagePalette(IMG_BACKDROP + i, path, palette);
		}
		palette = null;
	}

	/**
	 * The full character artwork is used only by showIntro and showTitleAnimation, which doRun
	 * runs once before the menu, so the return from a game passes false.
	 */
	private void loadTitleScreen(boolean withCharacter) throws GameException {
		screen.loadImage(IMG_TITLE, "/pics/title_screen.png");
		showLoading(20);
		loadBackdropFrames("/pics/title_screen_backdrop.png");
		screen.loadSound(1, "/sound/start");
		showLoading(30);
		screen.loadImage(IMG_INFO, "/pics/info_message.png");
		showLoading(40);
		if (withCharacter)
			screen.loadImage(IMG_CHARA_FULL, "/pics/chara_full.png");
		showLoading(60);
		screen.loadImage(IMG_CURSOR, "/pics/shuriken1.png");
		showLoading(80);
		screen.loadImage(IMG_MENU_CENTER, "/pics/menu_center.png");
		screen.loadImage(IMG_MENU_UP, "/pics/menu_up.png");
		screen.loadImage(IMG_MENU_DOWN, "/pics/menu_down.png");
		screen.loadImage(IMG_ARROWS, "/pics/double_arrow.png");
	}

	/**
	 * Frees every image slot and the title music, leaving memory for loadGameAssets.
	 */
	private void releaseSprites() {
		for (int i = 0; i < screen.images.length; i++)
			screen.releaseImage(i);
		screen.releaseSound(1);
		System.gc();
	}

	// loads the player sheet, recoloured for the later stages
	private void loadPlayerSprite() {
		byte[] palette = new byte[48];
		String file;
		if (kunoichiMode)
			file = "/pics/kaede.png";
		else
			file = "/pics/musashi.png";
		if (stage == 1) {
			screen.loadImage(IMG_PLAYER, file);
		} else {
			palette[0] = 0;
			palette[5] = 0;
			palette[6] = 16;
			palette[7] = -1;
			palette[8] = 16;
			palette[33] = -1;
			palette[34] = -1;
			palette[35] = -1;
			palette[36] = -1;
			palette[37] = -1;
			palette[38] = -1;
			palette[39] = -1;
			palette[40] = -1;
			palette[41] = -1;
			palette[42] = -1;
			palette[43] = -1;
			palette[44] = -1;
			palette[45] = -1;
			palette[46] = -1;
			palette[47] = -1;
			if (stage == 2) {
				palette[9] = -101;
				palette[10] = 37;
				palette[11] = 107;
				palette[12] = -112;
				palette[13] = 92;
				palette[14] = 24;
				palette[15] = -43;
				palette[16] = 97;
				palette[17] = -85;
				palette[18] = -48;
				palette[19] = -121;
				palette[20] = 40;
				palette[21] = -10;
				palette[22] = -50;
				palette[23] = -28;
				palette[24] = -20;
				palette[25] = -71;
				palette[26] = 118;
				palette[27] = -9;
				palette[28] = 115;
				palette[29] = 66;
				palette[30] = -1;
				palette[31] = -50;
				palette[32] = -124;
			}
			if (stage == 3) {
				palette[9] = 50;
				palette[10] = -126;
				palette[11] = 88;
				palette[12] = 96;
				palette[13] = 96;
				palette[14] = 96;
				palette[15] = 84;
				palette[16] = -66;
				palette[17] = -120;
				palette[18] = -102;
				palette[19] = -104;
				palette[20] = -104;
				palette[21] = -94;
				palette[22] = -34;
				palette[23] = -64;
				palette[24] = -53;
				palette[25] = -55;
				palette[26] = -55;
				palette[27] = -111;
				palette[28] = 47;
				palette[29] = 9;
				palette[30] = -58;
				palette[31] = -128;
				palette[32] = 18;
			}
			if (stage == 4) {
				palette[9] = -101;
				palette[10] = -110;
				palette[11] = 1;
				palette[12] = 57;
				palette[13] = 57;
				palette[14] = 57;
				palette[15] = -40;
				palette[16] = -58;
				palette[17] = 0;
				palette[18] = 92;
				palette[19] = 92;
				palette[20] = 92;
				palette[21] = -1;
				palette[22] = -10;
				palette[23] = 95;
				palette[24] = 126;
				palette[25] = 126;
				palette[26] = 126;
				palette[27] = -9;
				palette[28] = -109;
				palette[29] = 107;
				palette[30] = -2;
				palette[31] = -28;
				palette[32] = -70;
			}
			if (kunoichiMode) {
				palette[3] = 0;
				palette[4] = 33;
				palette[5] = 33;
			} else {
				palette[3] = 114;
				palette[4] = 33;
				palette[5] = 92;
				palette[9] = 33;
				palette[10] = 107;
				palette[11] = -108;
				palette[15] = 107;
				palette[16] = -75;
				palette[17] = -34;
				palette[21] = -75;
				palette[22] = -1;
				palette[23] = -1;
			}
			screen.loadImagePalette(IMG_PLAYER, file, palette);
		}
		palette = null;
		System.gc();
	}

	/**
	 * Sound slots 2 to 7 loaded here are the ids passed to playSound elsewhere: 2 level start, 3
	 * level end, 4 game end, 5 enemy death, 6 player hit and 7 secret item.
	 */
	private void loadGameAssets() throws GameException {
		screen.loadSound(2, "/sound/levelstart");
		screen.loadSound(3, "/sound/levelend");
		screen.loadSound(4, "/sound/endgame");
		screen.loadSound(5, "/sound/enemy_death");
		screen.loadSound(6, "/sound/chara_hit");
		screen.loadSound(7, "/sound/secret");
		showLoading(10);
		screen.loadImage(IMG_STATUS, "/pics/status_screen.png");
		screen.loadImage(IMG_NUMBERS, "/pics/numbers.png");
		showLoading(20);
		loadPlayerSprite();
		screen.loadImage(IMG_INFO, "/pics/info_message.png");
		if (kunoichiMode)
			screen.loadImage(IMG_SHURIKEN, "/pics/shuriken2.png");
		else
			screen.loadImage(IMG_SHURIKEN, "/pics/shuriken1.png");
		showLoading(50);
	}

	private void unloadLevel() {
		if (tileMap != null) {
			tileMap.dispose();
			tileMap = null;
		}
		for (int i = 0; i < screen.images.length; i++)
			screen.releaseImage(i);
		System.gc();
	}

	/**
	 * Graphics must exist before the font is read. viewBottom is height - 17, which leaves the
	 * bottom strip for the 16 px HUD drawn by drawHud. Both sprite pools are allocated once here
	 * and reused for every level.
	 */
	private void init() throws GameException {
		runtime = Runtime.getRuntime();
		screen.initialize();
		screen.setupGraphics(true, this);
		screen.setImagePath("/images");
		font = screen.graphics.getFont();
		screen.beginDraw();
		screen.viewLeft = 0;
		screen.viewTop = 0;
		screen.viewRight = screen.width;
		screen.viewBottom = screen.height - 35 + 18;
		runJumpWindow = 500;
		animSteps = 3;
		fontHeight = screen.graphics.getFont().getHeight();
		loadTitleScreen(true);
		showLoading(95);
		for (int i = 0; i < MAX_SPRITES; i++)
			sprites[i] = new Sprite(screen.getTime());
		for (int i = 0; i < MAX_SHURIKENS; i++)
			projectiles[i] = new Sprite(screen.getTime());
	}

	/**
	 * Converts world x to screen x; toScreenY does the same vertically.
	 */
	int toScreenX(int x) {
		return x + screen.viewLeft - cameraOffsetX;
	}

	int toScreenY(int y) {
		return y + screen.viewTop - cameraOffsetY;
	}

	/**
	 * left, right, top and bottom are offsets from the sprite origin, so a skeleton with bounds
	 * -5..5 at x = 100 and camera 90 spans 5..15 on screen and counts as visible while any part
	 * overlaps the view.
	 */
	private boolean isOnScreen(Sprite obj) {
		int left = obj.x + obj.left - cameraOffsetX;
		int right = obj.x + obj.right - cameraOffsetX;
		int top = obj.y + obj.top - cameraOffsetY;
		int bottom = obj.y + obj.bottom - cameraOffsetY;
		return right >= 0 && bottom >= 0 && left <= screen.viewRight - screen.viewLeft && top <= screen.viewBottom - screen.viewTop;
	}

	/**
	 * With flames the sheet is shifted 15 px left so a 19 px wide body shows, and an extra 11-row
	 * strip below the 49-row body is filled from sheet rows 38 to 48.
	 */
	private void drawVerilImage(int image, int x, int y) {
		int offsetX;
		int clipWidth;
		if (flamesOn) {
			offsetX = -15;
			clipWidth = 19;
		} else {
			offsetX = 0;
			clipWidth = 15;
		}
		screen.graphics.setClip(x, y, clipWidth, 49);
		screen.drawImage(image, x + offsetX, y, DRAW_WORLD);
		if (!flamesOn)
			return;
		screen.graphics.setClip(x, y + 49, 15, 11);
		screen.drawImage(image, x + 4, y + 11, DRAW_WORLD);
	}

	private void drawVeril(Sprite obj) {
		drawVerilImage(obj.imageId, toScreenX(obj.x) - 7, toScreenY(obj.y));
	}

	/**
	 * Once defeated, the boss is hidden every other 500 ms measured from obj.startTime.
	 */
	private void drawMurasaki(Sprite obj) {
		// blinks once defeated
		if (murasakiDefeated && (screen.getTime() - obj.startTime) / 500L % 2L == 0L)
			return;
		int image = obj.imageId;
		int x = toScreenX(obj.x) - MURASAKI_WIDTH / 2;
		int y = toScreenY(obj.y);
		screen.drawStrip(image, x, y, 0, MURASAKI_WIDTH, DRAW_WORLD);
	}

	/**
	 * The hand rectangle is filled with a solid colour, then an 8 px arm column is tiled from the
	 * tileset: the left hand's column sits at its right edge and the right hand's at its left
	 * edge. Each segment shows tileset pixels x 48 to 55 or 56 to 63, y 8 to 15.
	 */
	private void drawMurasakiHand(Sprite obj) {
		int x = toScreenX(obj.x) - HAND_WIDTH / 2;
		int y = toScreenY(obj.y);
		screen.graphics.setClip(x, y, HAND_WIDTH, HAND_HEIGHT);
		screen.resetPaint();
		screen.graphics.setColor(8413184);
		screen.graphics.fillRect(x, y, HAND_WIDTH, HAND_HEIGHT);
		int top = y;
		int bottom = y + HAND_HEIGHT;
		int armX;
		if (obj.name == "MurasakiHandL")
			armX = x + HAND_WIDTH - TILE_SIZE;
		else
			armX = x;
		// The last segment is shortened by min: a 70 px hand gets eight 8 px pieces and a 6 px
		// one.
		for (int segmentY = top; segmentY < bottom; segmentY += TILE_SIZE) {
			screen.graphics.setClip(armX, segmentY, TILE_SIZE, screen.min(TILE_SIZE, bottom - segmentY));
			if (obj.name == "MurasakiHandL")
				screen.drawImage(tileMap.imageId, armX - TILE_SIZE * 6, segmentY - TILE_SIZE, DRAW_WORLD);
			else
				screen.drawImage(tileMap.imageId, armX - TILE_SIZE * 7, segmentY - TILE_SIZE, DRAW_WORLD);
		}
	}

	/**
	 * The phase runs 0 to 719 with time / 10, so the brightness pulse uses the sine only over the
	 * first 180 steps and stays on the base image for the other 540. The 64 px tiles scroll one
	 * pixel per 10 ms diagonally and wrap every 64 px.
	 */
	private void drawBackdrop(int x, int y, int w, int h, long time) {
		int phase = (int) (time / 10L % 720L);
		int wave;
		if (phase >= 0 && phase < 180) {
			wave = screen.sin(phase);
			if (wave < 0)
				wave = 0;
		} else {
			wave = 0;
		}
		int image = IMG_BACKDROP + wave * animSteps / 108;
		int startX = x - (int) (time / 10L % 64L);
		for (int ty = y + (int) (time / 10L % 64L) - 64; ty < y + h; ty += 64) {
			for (int tx = startX; tx < x + w; tx += 64)
				screen.drawImage(image, tx, ty, DRAW_WORLD);
		}
	}

	/**
	 * Window sprites are anchored at their bottom centre; each visible one clips to its own
	 * rectangle and paints the moving backdrop and clouds behind the window image.
	 */
	private void drawWindows(long time) {
		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite obj = sprites[i];
			if (obj.name != "NULL" && isOnScreen(obj) && obj.name.equals("Window")) {
				int x = toScreenX(obj.x) - WINDOW_WIDTH / 2;
				int y = toScreenY(obj.y) - WINDOW_HEIGHT;
				screen.graphics.setClip(x, y, WINDOW_WIDTH, WINDOW_HEIGHT);
				drawBackdrop(x, y, WINDOW_WIDTH, WINDOW_HEIGHT, time);
				drawClouds(x, x + WINDOW_WIDTH, time);
				screen.drawImage(obj.imageId, x, y, DRAW_WORLD);
			}
		}
	}

	/**
	 * Skeleton frames cycle 0, 1, 2, 1 at 30 * time / 16000, about 533 ms per frame; frames 1 and
	 * 2 shift 2 px and frame 4 shifts 4 px to line up the narrower images.
	 */
	private void drawSprites(long time) {
		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite obj = sprites[i];
			if (obj.name != "NULL" && isOnScreen(obj)) {
				if (obj.name.startsWith("Skeleton")) {
					int frame = (int) (time * 30L / 16000L % 4L);
					if (frame == 3)
						frame = 1;
					if (obj.speedX < 0)
						frame += 3;
					int shift = 0;
					if (frame == 1)
						shift = 2;
					if (frame == 2)
						shift = 2;
					if (frame == 4)
						shift = 4;
					screen.drawFrame(obj.imageId, toScreenX(obj.x) - 5 + shift, toScreenY(obj.y) - ENEMY_HEIGHT, frame, skeletonFrames, DRAW_WORLD);
				}
				if (obj.name == "Veril")
					drawVeril(obj);
				if (obj.name == "FlameA") {
					int frame = (int) (time / 200L % 3L);
					screen.drawStrip(obj.imageId, toScreenX(obj.x) - 4, toScreenY(obj.y), frame, FLAME_FRAME_WIDTH, DRAW_WORLD);
				}
				if (obj.name == "Murasaki")
					drawMurasaki(obj);
				if (obj.name.startsWith("MurasakiHand"))
					drawMurasakiHand(obj);
			}
		}
	}

	private void drawPlayer(long time) {
		int frame = 0;
		if ((playerState & STATE_DEAD) != 0)
			frame = 5;
		// Expiry is handled while drawing, so invincibility ends on the first frame drawn after
		// INVINCIBLE_DURATION.
		if (time - invincibleTime > INVINCIBLE_DURATION)
			invincible = false;
		// blinking while invincible
		if (invincible && frame == 0) {
			// The test reduces to time > invincibleTime: after a normal hit the sprite blinks
			// every 200 ms, while the 20 second start bonus, whose invincibleTime lies in the
			// future, blinks every 400 ms until then.
			if (time - invincibleTime - INVINCIBLE_DURATION > -INVINCIBLE_DURATION) {
				if (time / 200L % 2L == 0L)
					return;
			} else if (time / 400L % 2L == 0L) {
				return;
			}
		}
		// Frames are chosen by priority through the frame == 0 checks: dead, throwing, airborne,
		// crouching, then walking.
		if ((playerState & STATE_THROW) != 0 && frame == 0) {
			if ((playerState & STATE_CROUCH) != 0)
				frame = 6;
			else
				frame = 4;
		}
		if ((playerState & (STATE_FALL | STATE_JUMP)) != 0 && frame == 0)
			frame = 7;
		if ((playerState & STATE_CROUCH) != 0 && frame == 0)
			frame = 5;
		// Walk frames advance every 233 ms from the walk start and run 1, 2, 3, 0.
		if ((playerState & STATE_WALK) != 0 && frame == 0)
			frame = ((int) (time - actionStartTime) * 30 / 7000 + 1) % 4;
		int x = toScreenX(playerX) - PLAYER_WIDTH / 2;
		int y = toScreenY(playerY) - PLAYER_HEIGHT;
		if (kunoichiMode)
			screen.drawFrame(IMG_PLAYER, x, y, frame, kaedeFrames, facing | DRAW_WORLD);
		else
			screen.drawFrame(IMG_PLAYER, x, y + 2, frame, musashiFrames, facing | DRAW_WORLD);
	}

	/**
	 * Kaede's shuriken has one 16 px frame per direction; Musashi's spins through three 12 px
	 * frames every 100 ms.
	 */
	private void drawShuriken(long time) {
		for (int i = 0; i < MAX_SHURIKENS; i++) {
			Sprite proj = projectiles[i];
			if (proj.name != "NULL") {
				int x = toScreenX(proj.x);
				int y = toScreenY(proj.y);
				if (kunoichiMode) {
					if (proj.speedX > 0)
						screen.drawStrip(proj.imageId, x, y, 0, 16, DRAW_WORLD);
					else
						screen.drawStrip(proj.imageId, x, y, 1, 16, DRAW_WORLD);
				} else {
					int frame = (int) (time / 100L % 3L);
					screen.drawStrip(proj.imageId, x, y, frame, SHURIKEN_FRAME_WIDTH, DRAW_WORLD);
				}
			}
		}
	}

	public void idle() {}

	/**
	 * Two cloud layers scroll at different speeds, one pixel per 50 ms and per 100 ms, for
	 * parallax; the loop stops at one tile past the view width or at right, whichever is smaller.
	 */
	private void drawClouds(int left, int right, long time) {
		int end = screen.min(screen.viewRight - screen.viewLeft + 64, right);
		for (int x = left - 64; x < end; x += 64)
			screen.drawImage(IMG_CLOUDS, (int) (time / 50L % 64L) + x, screen.viewTop, DRAW_WORLD);
		for (int x = left - 64; x < end; x += 64)
			screen.drawImage(IMG_CLOUDS_LOW, (int) (time / 100L % 64L) + x, screen.viewTop + 11, DRAW_WORLD);
	}

	private void drawBackground(long currentTime) {
		tileMap.draw(cameraOffsetX, cameraOffsetY, 0);
	}

	// draws horizontal lines (and vertical ones for a spacing of 1)
	private void drawForegroundEffects(int spacing, int r, int g, int b, boolean fullScreen) {
		int left;
		int right;
		int top;
		int bottom;
		if (fullScreen) {
			left = 0;
			right = screen.width;
			top = 0;
			bottom = screen.height;
		} else {
			left = screen.viewLeft;
			right = screen.viewRight;
			top = screen.viewTop;
			bottom = screen.viewBottom;
		}
		if (spacing < 1)
			spacing = 1;
		screen.graphics.setColor(r, g, b);
		if (spacing == 1) {
			spacing = 2;
			for (int x = left; x < right; x += spacing)
				screen.graphics.drawLine(x, top, x, bottom);
		}
		for (int y = top; y < bottom; y += spacing)
			screen.graphics.drawLine(left, y, right, y);
	}

	/**
	 * Bit 1 of flags, used by waitFrames, dims the scene and hides shurikens. Drawing errors from
	 * the tile map are swallowed so one bad frame does not end the level. The HUD is redrawn only
	 * when a repaint flag is set.
	 */
	void renderFrame(int flags) {
		long currentTime = screen.getTime();
		try {
			drawBackground(currentTime);
		} catch (Exception e) {}

		if ((flags & 1) != 0)
			drawForegroundEffects(2, 80, 80, 80, true);

		screen.graphics.setColor(255, 0, 0);
		drawPlayer(currentTime);
		drawSprites(currentTime);
		if ((flags & 1) == 0)
			drawShuriken(currentTime);

		screen.resetClip();
		if ((playerState & STATE_DEAD) != 0)
			drawForegroundEffects(7 - (int) (currentTime - actionStartTime) * 7 / DEATH_DELAY, 0, 0, 0, false);

		if (doRepaint || doRepaintBar) {
			drawHud(true);
		}
		endFrame();
	}

	/**
	 * During the opening animation the two halves slide apart from the centre: with halfWidth 40
	 * at 150 ms of 300, open is 20, the left clip shows image columns 0 to 19 and the right clip
	 * columns 60 to 79.
	 */
	void drawSpeechBubble() {
		screen.graphics.setFont(screen.smallFont);

		int halfWidth = screen.images[IMG_INFO].getWidth() / 2;
		if (dialogueTime < dialogueDuration) {
			int open = halfWidth * dialogueTime / dialogueDuration;
			if (open > halfWidth)
				open = halfWidth;

			screen.graphics.setClip(dialogueX - open, 0, open, screen.height + 1);
			screen.drawImage(IMG_INFO, dialogueX - open, dialogueY, DRAW_SCREEN);

			screen.graphics.setClip(dialogueX, 0, open, screen.height + 1);
			screen.drawImage(IMG_INFO, dialogueX - halfWidth * 2 + open, dialogueY, DRAW_SCREEN);

			screen.graphics.setClip(dialogueX - open, 0, open * 2, screen.height + 1);
			screen.setGrayColor(0);
			screen.drawText(0, dialogueX, dialogueY + 6, dialogueText);
			screen.resetClip();
		} else {
			screen.drawImage(IMG_INFO, dialogueX - halfWidth, dialogueY, DRAW_SCREEN);
			screen.setGrayColor(0);
			screen.drawText(0, dialogueX, dialogueY + 6, dialogueText);
		}
	}

	/**
	 * Runs until duration plus the opening time has passed or, when not forced, until OK or ACTION
	 * is pressed after the opening; it returns true only for a key press. A duration of 0 shows
	 * just the 300 ms opening.
	 */
	boolean showDialogueCore(String text, int x, int y, int duration, boolean forceDuration) throws GameException {
		boolean finished = false;

		System.out.println(text);
		dialogueText = text;
		dialogueX = x;
		dialogueY = y - screen.images[IMG_INFO].getHeight() / 2;
		long startTime = screen.getTime();
		do {
			dialogueTime = (int) (screen.getTime() - startTime);

			if (screen.graphics != null) {
				drawSpeechBubble();
			}

			tick();

			if (!forceDuration && dialogueTime > dialogueDuration) {
				if (isKeyPressed(KEY_OK, true))
					finished = true;
				if (isKeyPressed(KEY_ACTION, true))
					finished = true;
			}

		} while (!finished && dialogueTime < duration + dialogueDuration);
		dialogueText = "";
		return finished;
	}

	boolean showTimedDialogue(String text, int x, int y, int duration) throws GameException {
		return showDialogueCore(text, x, y, duration, false);
	}

	/**
	 * Centred; forceDuration decides whether a key can end it, as askContinue uses to let the
	 * player accept.
	 */
	boolean showDialogueWait(String text, int duration, boolean forceDuration) throws GameException {
		return showDialogueCore(text, screen.centerX, screen.centerY, duration, forceDuration);
	}

	/**
	 * Centred and not skippable.
	 */
	boolean showDialogueDefault(String text, int duration) throws GameException {
		return showDialogueCore(text, screen.centerX, screen.centerY, duration, true);
	}

	/**
	 * Wraps both ways: with 5 items, down from 4 goes to 0 and up from 0 goes to 4.
	 */
	void handleMenuNav() {
		if (isKeyPressed(KEY_DOWN, true)) {
			if (menuSelection + 1 < menuItemCount)
				menuSelection++;
			else
				menuSelection = 0;
		}

		if (isKeyPressed(KEY_UP, true)) {
			if (menuSelection > 0)
				menuSelection--;
			else
				menuSelection = menuItemCount - 1;
		}
	}

	/**
	 * Pixels walked at 30 px per second, 1000 ms giving 30; speed is not used.
	 */
	int walkDistance(long elapsed, int speed) {
		return (int) elapsed * WALK_SPEED / 1000;
	}

	// height of a jump after the given time
	int easeOut(long elapsed) {
		if (elapsed < JUMP_DURATION)
			return screen.sin((int) (elapsed * 180L / JUMP_DURATION % 360L)) * JUMP_HEIGHT / 100;
		return (int) (JUMP_DURATION - elapsed) * JUMP_HEIGHT / 200;
	}

	/**
	 * Floor tiles for isGroundAt and the minimap; tile 16 counts only in eboMode.
	 */
	private boolean isSolidTile(int tile) {
		if (tile == 16 && !eboMode)
			return false;
		return tile == 4 || tile == 5 || tile == 6 || tile == 15 || tile == 16 || tile == 17 || tile == 18;
	}

	/**
	 * isBlockedAt treats these tiles as walls; the same tile 16 rule as isSolidTile applies.
	 */
	private boolean isHazardTile(int tile) {
		if (tile == 16 && !eboMode)
			return false;
		return tile == 3 || tile == 15 || tile == 16 || tile == 17 || tile == 18 || tile == 19 || tile == 20;
	}

	// moves the player back along his last step until he is clear of walls
	private void stopAtWall(int offsetX) {
		boolean blocked = false;
		int step;
		for (step = 0; step < 100 && !blocked; step++) {
			if (isBlockedAt((prevPlayerX * (100 - step) + playerX * step) / 100 + offsetX, (prevPlayerY * (100 - step) + playerY * step) / 100)) {
				step--;
				blocked = true;
			}
		}

		playerX = (prevPlayerX * (100 - step) + playerX * step) / 100;
		playerY = (prevPlayerY * (100 - step) + playerY * step) / 100;
	}

	private void setJumpHeight(int height) {
		playerY = lastPlayerY - height;
	}

	/**
	 * Probes start at margin + distance ahead of the anchor and step back 8 px: for distance 20
	 * they are at 26, 18 and 10 px. Any blocked probe ends the walk, and stopAtWall then trims the
	 * step taken from prevPlayerX.
	 */
	private void movePlayerX(int distance) {
		int dir;
		if (facing == FACING_LEFT)
			dir = -1;
		else
			dir = 1;

		int margin = 6;
		boolean hitWall = false;
		for (int i = 0; distance - i > 0; i += 8) {
			if (isBlockedAt(lastPlayerX + dir * (margin + distance - i), playerY)) {
				playerState &= ~STATE_WALK;
				hitWall = true;
			}
		}

		playerX = lastPlayerX + dir * distance;
		if (hitWall)
			stopAtWall(dir * margin);
	}

	/**
	 * With no free slot nothing is fired and no shuriken is spent. The star starts 8 px ahead at
	 * 18 px above the feet, or 13 when crouched; Kaede's moves at 100 with damage 2, Musashi's at
	 * 50 with damage 3, both using image slot 31.
	 */
	private void fireShuriken(long currentTime) {
		if (shurikenCount <= 0)
			return;

		for (int i = 0; i < MAX_SHURIKENS; i++) {
			Sprite proj = projectiles[i];
			if (proj.name == "NULL") {
				int dir = 1;
				if (facing == FACING_LEFT)
					dir = -1;

				int h = 18;
				if ((playerState & STATE_CROUCH) != 0)
					h = 13;
				int x = playerX + 8 * dir;
				int y = playerY - h;

				if (kunoichiMode) {
					proj.init("shuriken", x, y + 2, 100 * dir, 0, 31, 0, 2, currentTime);
				} else {
					proj.init("shuriken", x, y, 100 * dir / 2, 0, 31, 0, 3, currentTime);
				}

				if (!infiniteShurikens)
					shurikenCount--;
				shurikensThrown++;
				doRepaintBar = true;
				return;
			}
		}
	}

	/**
	 * Takes the first free slot; if all 100 are busy, or the name matches no branch, nothing
	 * spawns. Skeletons get health stage + 3 and speed -10; SkeletonB adds 3 health, damage 2 and
	 * speed -13, SkeletonC adds 6, damage 3 and speed -15. Adding TILE_SIZE puts the feet on the
	 * bottom of the marker tile.
	 */
	private void spawnSprite(String name, int x, int y) {
		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite obj = sprites[i];
			if (obj.name == "NULL") {
				if (name.startsWith("Skeleton")) {
					obj.setBounds(-5, -ENEMY_HEIGHT, 5, 0);
					int spriteHealth = stage + 3;
					int damage = 1;
					int speed = -SKELETON_SPEED;

					if (name.equals("SkeletonB")) {
						spriteHealth += 3;
						damage = 2;
						speed = speed * 4 / 3;
					}

					if (name.equals("SkeletonC")) {
						spriteHealth += 6;
						damage = 3;
						speed = speed * 3 / 2;
					}

					obj.init(name, x, y + TILE_SIZE, speed, 0, IMG_SKELETON, spriteHealth, damage, screen.getTime());
				}

				if (name == "Veril") {
					obj.init(name, x, y + TILE_SIZE, 0, 0, IMG_VERIL, 30 * stage, 3, screen.getTime());
					obj.setBounds(-7, 0, 7, VERIL_HEIGHT);
				}

				if (name == "Murasaki") {
					obj.init(name, x, y, 0, 0, IMG_MURASAKI, 150, 3, screen.getTime());
					obj.setBounds(-MURASAKI_WIDTH / 2, 0, MURASAKI_WIDTH / 2, MURASAKI_HEIGHT);
				}

				if (name.startsWith("MurasakiHand")) {
					if (name == "MurasakiHandL") {
						leftHandOffset = 0;
						// Hands ignore the given x and start half a hand width in from the map
						// edges.
						obj.init(name, HAND_WIDTH / 2, y, 0, 0, IMG_HAND, 0, 2, screen.getTime());
					}
					if (name == "MurasakiHandR") {
						rightHandOffset = 0;
						obj.init(name, TILE_SIZE * tileMap.columns - HAND_WIDTH / 2, y, 0, 0, IMG_HAND, 0, 2, screen.getTime());
					}
					obj.setBounds(-HAND_WIDTH / 2, 0, HAND_WIDTH / 2, HAND_HEIGHT);
				}

				if (name == "FlameA") {
					obj.init(name, x, y, 0, FLAME_SPEED, IMG_FLAME, 0, 1, screen.getTime());
					obj.setBounds(-2, 3, 2, 6);
				}

				if (name == "Window") {
					obj.init(name, x, y + TILE_SIZE, 0, 0, IMG_WINDOW, 0, 1, screen.getTime());
					obj.setBounds(-WINDOW_WIDTH / 2, -WINDOW_HEIGHT, WINDOW_WIDTH / 2, 0);
				}

				return;
			}
		}
	}

	/**
	 * Reads keys without clearing for held movement, advances throw, walk, jump and fall from
	 * actionStartTime, then checks enemy contact. moving records whether anything happened; if
	 * nothing did, every state bit except crouch is dropped.
	 */
	private void updatePlayer() {
		long currentTime = screen.getTime();
		boolean moving = false;
		boolean jumpRequested = false;

		// A throw on the ground restarts the action timer and stops walking, so the player stands
		// still while throwing; in the air the jump timing is left alone.
		if (isKeyPressed(KEY_OK, false) && (playerState & STATE_THROW) == 0) {
			throwStartTime = currentTime;
			if ((playerState & (STATE_FALL | STATE_JUMP)) == 0) {
				actionStartTime = currentTime;
				playerState &= ~STATE_WALK;
			}
			playerState |= STATE_THROW;
			throwPending = true;
			moving = true;
		}

		// In the air direction keys do nothing; crouched they only turn. Continuing the same
		// direction moves by the time since the walk began, while a new direction starts a fresh
		// walk anchored at the current x.
		if (isKeyPressed(KEY_LEFT, false) && (playerState & STATE_THROW) == 0) {
			if ((playerState & (STATE_FALL | STATE_JUMP)) == 0) {
				if ((playerState & STATE_CROUCH) != 0) {
					facing = FACING_LEFT;
				} else {
					if ((playerState & STATE_WALK) != 0 && facing == FACING_LEFT) {
						movePlayerX(walkDistance(currentTime - actionStartTime, WALK_SPEED));
					} else {
						facing = FACING_LEFT;
						playerState = STATE_WALK;
						actionStartTime = currentTime;
						lastPlayerX = playerX;
					}
					lastWalkTime = currentTime;
					walkFrames = 0L;
				}
			}
			moving = true;
		}

		if (isKeyPressed(KEY_RIGHT, false) && (playerState & STATE_THROW) == 0) {
			if ((playerState & (STATE_FALL | STATE_JUMP)) == 0) {
				if ((playerState & STATE_CROUCH) != 0) {
					facing = FACING_RIGHT;
				} else {
					if ((playerState & STATE_WALK) != 0 && facing == FACING_RIGHT) {
						movePlayerX(walkDistance(currentTime - actionStartTime, WALK_SPEED));
					} else {
						facing = FACING_RIGHT;
						playerState = STATE_WALK;
						actionStartTime = currentTime;
						lastPlayerX = playerX;
					}
					lastWalkTime = currentTime;
					walkFrames = 0L;
				}
			}
			moving = true;
		}

		// Cleared after reading so one press gives one jump; from a crouch it stands up instead.
		if (isKeyPressed(KEY_UP, true)) {
			if ((playerState & STATE_CROUCH) != 0) {
				playerState = STATE_IDLE;
			} else {
				jumpRequested = true;
			}
			moving = true;
		}

		if (isKeyPressed(KEY_DOWN, false)) {
			if ((playerState & (STATE_FALL | STATE_JUMP)) == 0) {
				playerState |= STATE_CROUCH;
			}
			moving = true;
		}
		// Frames since the last walk key; together with lastWalkTime it decides whether a jump
		// keeps the walking drift.
		walkFrames += 1L;
		if (isKeyPressed(KEY_ACTION, false) || jumpRequested) {
			if ((playerState & (STATE_FALL | STATE_JUMP)) == 0) {
				playerState &= ~STATE_CROUCH;
				playerState |= STATE_JUMP;
				// a jump right after walking keeps the horizontal movement
				if (currentTime - lastWalkTime < runJumpWindow || walkFrames < 5L)
					playerState |= STATE_WALK;
				actionStartTime = currentTime;
				lastPlayerX = playerX;
				lastPlayerY = playerY;
			}
			moving = true;
		}

		// The star leaves THROW_DELAY ms into the throw and the pose ends after THROW_DURATION.
		if ((playerState & STATE_THROW) != 0) {
			long elapsed = currentTime - throwStartTime;
			if (elapsed > THROW_DELAY && throwPending) {
				fireShuriken(currentTime);
				throwPending = false;
			}
			if (elapsed > THROW_DURATION) {
				playerState &= ~STATE_THROW;
			}
			moving = true;
		}

		// ~STATE_FALL keeps the jump bit, so this test is true whenever STATE_JUMP is set, falling
		// or not. The first 400 ms rise along easeOut; after that STATE_FALL takes over using the
		// same timer.
		if ((playerState & STATE_JUMP & (~playerState | ~STATE_FALL)) != 0) {
			long elapsed = currentTime - actionStartTime;
			if (elapsed < 400L) {
				setJumpHeight(easeOut(elapsed));

				if ((playerState & STATE_WALK) != 0)
					movePlayerX(walkDistance(elapsed, WALK_SPEED));
				moving = true;
			} else {
				playerState |= STATE_FALL;
			}
		}

		// Walking off a ledge starts a fall with the timer backdated by JUMP_DURATION, so easeOut
		// begins in its linear drop at height 0: 100 ms later the player is 16 px lower.
		if (!isGroundAt(playerX, playerY, PLAYER_WIDTH) && (playerState & (STATE_FALL | STATE_JUMP)) == 0) {
			playerState |= STATE_FALL;
			lastPlayerX = playerX;
			lastPlayerY = playerY;
			actionStartTime = currentTime - JUMP_DURATION;
			moving = true;
		}

		if ((playerState & STATE_FALL) != 0) {
			long elapsed = currentTime - actionStartTime;
			int height = easeOut(elapsed);
			playerY = lastPlayerY - height;

			// A ledge fall starts with elapsed at JUMP_DURATION, so only jumps drift sideways
			// here.
			if ((playerState & STATE_WALK) != 0 && elapsed < JUMP_DURATION) {
				int offset;
				if ((playerState & STATE_JUMP) != 0)
					offset = 0;
				else
					offset = JUMP_DURATION;
				movePlayerX(walkDistance(elapsed - offset, WALK_SPEED));
			}

			// Scans downward in tile steps from the jump apex, or the start height for a ledge
			// fall, to the first floor under the player, then lands once the drop reaches that
			// depth. A jump back onto the starting floor finds it at 0 and lands at 800 ms.
			int landingY;
			if ((playerState & STATE_JUMP) != 0)
				landingY = -JUMP_HEIGHT;
			else
				landingY = 0;
			while (!isGroundAt(playerX, lastPlayerY + landingY, PLAYER_WIDTH)) {
				landingY += TILE_SIZE;
			}

			if (-height >= landingY) {
				playerY = lastPlayerY + landingY / TILE_SIZE * TILE_SIZE;
				moving = false;
			} else {
				moving = true;
			}
		}

		// Keeps only the crouch bit and resets the action timer, leaving the player idle or
		// crouched.
		if (!moving) {
			playerState &= STATE_CROUCH;
			actionStartTime = 0L;
		}

		checkPlayerHit(currentTime);
		// Saved after the collision check so the next frame sweeps from here.
		prevPlayerX = playerX;
		prevPlayerY = playerY;
	}

	/**
	 * Spins without tick, so nothing is flushed and pause and keys are not handled meanwhile.
	 */
	void busyWait(long duration) {
		long start = screen.getTime();
		while (screen.getTime() - start < duration) {}
	}

	void endFrame() {}

	// upper limit of the camera in the last level, rising with time
	private int getRisingLimit() {
		return tileMap.toPixelY(79) - (int) ((screen.getTime() - levelStartTime) / 160L);
	}

	/**
	 * The target centres on the player 13 px higher, looks a sixth of the width ahead in the
	 * facing direction, drops 13 px when crouched and rises a fifth of the height in level 6.
	 * Jumps aim at the midpoint of take-off and current height. Each call halves the distance:
	 * from 0 toward 100 it goes 50, 75, 87, which is why playLevel calls it 100 times up front.
	 */
	private void updateCamera() {
		int screenW = screen.viewRight - screen.viewLeft;
		int screenH = screen.viewBottom - screen.viewTop;

		int focusX = playerX;
		int focusY = playerY;

		if ((playerState & STATE_JUMP) != 0)
			focusY = (lastPlayerY + playerY) / 2;

		int camX = focusX - screenW / 2;
		int camY = focusY - screenH / 2 - 13;

		if (levelNr == 6)
			camY -= screenH / 5;

		if (facing == FACING_RIGHT)
			camX += screenW / 6;
		if (facing == FACING_LEFT)
			camX -= screenW / 6;

		if ((playerState & STATE_CROUCH) != 0)
			camY += 13;

		cameraOffsetX = (cameraOffsetX + camX) / 2;
		cameraOffsetY = (cameraOffsetY + camY) / 2;

		if (levelNr == FINAL_LEVEL && !murasakiSpawned) {
			int limit = getRisingLimit();
			if (cameraOffsetY > limit)
				cameraOffsetY = limit;
		}

		if (cameraOffsetX < 0)
			cameraOffsetX = 0;
		if (cameraOffsetY < 0)
			cameraOffsetY = 0;

		if (cameraOffsetX > tileMap.getPixelWidth() - screenW)
			cameraOffsetX = tileMap.getPixelWidth() - screenW;

		if (cameraOffsetY > tileMap.getPixelHeight() - screenH)
			cameraOffsetY = tileMap.getPixelHeight() - screenH;
	}

	private int getTileAtPlayer() {
		return tileMap.getTile(playerX, playerY, 0);
	}

	/**
	 * Probes the centre and both edges: x = 100, size 16 checks 93, 100 and 107.
	 */
	private boolean isGroundAt(int x, int y, int size) {
		int tile = tileMap.getTile(x, y, 0);
		int tile2 = tileMap.getTile(x - size / 2 + 1, y, 0);
		int tile3 = tileMap.getTile(x + size / 2 - 1, y, 0);
		return isSolidTile(tile) || isSolidTile(tile2) || isSolidTile(tile3);
	}

	/**
	 * Probes 2 and 14 px above the given point, so the player is stopped by walls at foot and body
	 * height.
	 */
	private boolean isBlockedAt(int x, int y) {
		int tile = tileMap.getTile(x, y - 2, 0);
		int tile2 = tileMap.getTile(x, y - 14, 0);
		return isHazardTile(tile) || isHazardTile(tile2);
	}

	/**
	 * The origin moves with the sprite so later motion continues from the pushed position.
	 */
	private void knockback(Sprite spriteObj, int dir, long currentTime) {
		spriteObj.resetMotion(currentTime);
		spriteObj.x += 3 * dir;
		spriteObj.originX = spriteObj.x;
	}

	/**
	 * Only the first sprite in pool order whose hit test matches takes damage; Veril counts only
	 * while awake. Killed skeletons are freed, while Veril and Murasaki stay in the pool with a
	 * defeat flag for the level logic. Survivors are pushed 3 px in the shot's direction, and
	 * Veril and Murasaki then get speed 10 against it. true means the shot is used up.
	 */
	private boolean checkHit(int x1, int x2, int y, int damage, int knockbackDir, long currentTime) {
		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite obj = sprites[i];
			if (!obj.name.equals("NULL")
					&& (obj.name.startsWith("Skeleton") || obj.name.equals("Murasaki") || obj.name.equals("Veril") && verilAwake)
					&& obj.hits(x1, x2, y)) {
				obj.health -= damage;

				if (obj.health <= 0) {
					enemiesKilled++;
					playSound(5, 1, 90);
					if (obj.name.equals("Veril")) {
						verilDefeated = true;
					} else {
						if (obj.name.equals("Murasaki")) {
							for (int j = 0; j < MAX_SPRITES; j++) {
								if (sprites[j].name.startsWith("MurasakiHand"))
									sprites[j].name = "NULL";
							}
							murasakiDefeated = true;
							return true;
						}
						obj.name = "NULL";
					}
				} else {
					knockback(obj, screen.sign(knockbackDir), currentTime);
					if (obj.name.equals("Veril") || obj.name == "Murasaki") {
						obj.speedX = -screen.sign(knockbackDir) * KNOCKBACK_SPEED;
						obj.resetMotion(currentTime);
						obj.originX = obj.x;
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * The box spans the player's movement since the previous frame, widened by the sprite bounds
	 * scaled by 1/2, or 2/3 for hands, plus 9 px sideways and 19 px up (8 crouched). For a
	 * skeleton with bounds -5..5 and -26..0 the origin must lie strictly within minX - 11 to maxX
	 * + 11 and minY - 19 to maxY + 13. One hit per frame, then INVINCIBLE_DURATION of protection.
	 */
	private boolean checkPlayerHit(long currentTime) {
		int minX = 0, minY = 0, maxX = 0, maxY = 0;
		boolean isFirstRound = true;
		if (invincible)
			return false;

		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite obj = sprites[i];
			if (obj.name != "NULL" && !obj.name.equals("Window") && isOnScreen(obj)) {
				if (isFirstRound) {
					if (prevPlayerX < playerX) {
						minX = prevPlayerX;
						maxX = playerX;
					} else {
						maxX = prevPlayerX;
						minX = playerX;
					}

					if (prevPlayerY < playerY) {
						minY = prevPlayerY;
						maxY = playerY;
					} else {
						maxY = prevPlayerY;
						minY = playerY;
					}

					isFirstRound = false;
				}

				int mul1;
				int mul2;
				if (obj.name.startsWith("MurasakiHand")) {
					mul1 = 2;
					mul2 = 3;
				} else {
					mul1 = 1;
					mul2 = 2;
				}

				int left = minX - obj.right * mul1 / mul2 - 8 - 1;
				int right = maxX - obj.left * mul1 / mul2 + 8 + 1;
				int top;
				if ((playerState & STATE_CROUCH) != 0)
					top = minY - obj.bottom * mul1 / mul2 - 8;
				else
					top = minY - obj.bottom * mul1 / mul2 - 19;
				int bottom = maxY - obj.top * mul1 / mul2;

				if (obj.x < right && obj.x > left && obj.y < bottom && obj.y > top) {
					// Murasaki and the hands are not pushed back; other sprites move away from the
					// player.
					if (!obj.name.startsWith("Murasaki"))
						knockback(obj, screen.sign(obj.x - playerX), currentTime);
					invincible = true;
					health -= obj.damage;
					doRepaintBar = true;
					playSound(6, 1, 90);
					invincibleTime = currentTime;

					if (obj.name == "FlameA")
						obj.name = "NULL";

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A star more than 20 px past either side of the view is freed and counted as a miss. The hit
	 * segment covers the whole distance moved this frame plus 3 px at each end, whichever way it
	 * flies.
	 */
	private void updateShurikens(long currentTime) {
		if (screen.paused)
			return;

		for (int i = 0; i < MAX_SHURIKENS; i++) {
			Sprite proj = projectiles[i];
			if (proj.name != "NULL") {
				if (toScreenX(proj.x) < screen.viewLeft - 20 || toScreenX(proj.x) > screen.viewRight + 20) {
					proj.name = "NULL";
					shurikenMissed++;
				}
				int oldX = proj.x;

				proj.update(currentTime);
				int d;
				if (oldX < proj.x)
					d = -6;
				else
					d = 6;
				int half = d / 2;

				if (checkHit(oldX + half, proj.x - half, proj.y, proj.damage, proj.speedX, currentTime)) {
					proj.name = "NULL";
				}
			}
		}
	}

	/**
	 * Samples at most every 200 ms, so the four entries cover about 800 ms of movement.
	 */
	private void recordTrail(int x, int y, long currentTime) {
		if (currentTime - lastTrailTime < 200L)
			return;
		lastTrailTime = currentTime;

		for (int i = 0; i < 3; i++) {
			trailX[i] = trailX[i + 1];
			trailY[i] = trailY[i + 1];
		}

		trailX[3] = x;
		trailY[3] = y;
	}

	// first x between x1 and x2 that has no floor below it
	private int findFreeTile(int x1, int x2, int y) {
		if (x1 == x2) {
			return x1;
		}
		if (x1 < x2) {
			for (int i = x1; i < x2; i++) {
				if (!isSolidTile(tileMap.getTile(i, y, 0))) {
					return i;
				}
			}
			return x2;
		}
		for (int i = x1; i > x2; i--) {
			if (!isSolidTile(tileMap.getTile(i, y, 0))) {
				return i;
			}
		}
		return x2;
	}

	/**
	 * After the boss falls no sprite moves, but the per-type rules below still run. Sprites are
	 * processed in pool order.
	 */
	private void updateEnemies(long currentTime) {
		if (screen.paused)
			return;

		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite obj = sprites[i];
			if (obj.name != "NULL") {
				int oldX = obj.x;

				if (!murasakiDefeated)
					obj.update(currentTime);
				if (obj.name.startsWith("Skeleton")) {
					// turn around at the edge of the floor
					int ahead;
					// The probe is 6 px ahead for a skeleton moving right and at its origin for
					// one moving left.
					if (obj.speedX > 0) {
						ahead = 6;
					} else {
						ahead = -6;
						ahead += 6;
					}

					int tile = tileMap.getTile(obj.x + ahead, obj.y, 0);
					// A probe outside the map sets the skeleton's health to 0; one facing a gap
					// turns around and restarts from the first point without floor between its old
					// and new probe.
					if (tile == -1) {
						obj.health = 0;
					} else if (!isSolidTile(tile)) {
						obj.speedX *= -1;
						obj.resetMotion(currentTime);
						obj.originX = findFreeTile(oldX + ahead, obj.x + ahead, obj.y) - ahead;
						obj.originY = obj.y;
					}
				}

				if (obj.name == "FlameA" && obj.y > tileMap.toPixelX(21))
					obj.name = "NULL";

				if (obj.name == "Veril") {
					int limitX = tileMap.toPixelX(VERIL_LIMIT_COLUMN);
					if (obj.x < limitX) {
						obj.originX = limitX;
						obj.x = obj.originX;
						obj.speedX = 0;
					}

					int slow;
					if (verilAwake)
						slow = 1;
					else
						slow = 2;
					// Veril bobs by FLOAT_AMPLITUDE; while asleep the cycle takes twice as long
					// and the swing is halved.
					obj.y = obj.originY + screen.sin((int) (currentTime / (slow * 5) % 360L)) * FLOAT_AMPLITUDE / slow / 100;

					if (verilAwake) {
						// Flames stay off for the first 4 s of every 48 s since waking, and the
						// floor tiles follow each frame.
						if ((int) ((currentTime - verilAwakeTime) / 4000) % 12 == 0)
							flamesOn = false;
						else
							flamesOn = true;
						setFloorTiles(flamesOn);
					}
				}

				if (obj.name == "Murasaki" && !murasakiDefeated) {
					obj.y = obj.originY + screen.sin((int) (currentTime / 10L % 360L)) * FLOAT_AMPLITUDE / 100;
					int limitX = tileMap.toPixelX(murasakiColumn);
					// The boss is stopped and pinned at murasakiColumn once it reaches it from
					// either side.
					if (obj.x < limitX && obj.speedX < 0 || obj.x > limitX && obj.speedX > 0) {
						obj.originX = limitX;
						obj.x = obj.originX;
						obj.speedX = 0;
					}
				}

				if (obj.name.startsWith("MurasakiHand")) {
					if (obj.name == "MurasakiHandL")
						obj.x = -HAND_WIDTH / 2 + TILE_SIZE * 2;
					else
						obj.x = TILE_SIZE * tileMap.columns + HAND_WIDTH / 2 - TILE_SIZE * 2;

					// Hands stay 2 tiles in from the map edge and swing up to 3 tiles inward while
					// the sine is positive.
					int wave = screen.sin((int) (currentTime / 10L % 360L));
					if (wave > 0) {
						int dir;
						if (obj.name == "MurasakiHandL")
							dir = 1;
						else
							dir = -1;

						obj.x = obj.x + dir * (wave * TILE_SIZE * 3 / 100);
					}

					// Deep in the negative half of the swing, and 1800 ms after obj.startTime, a
					// hand re-aims 35 px above the player's last position.
					if (wave < -20 && currentTime - obj.startTime > 1800L) {
						obj.originY = prevPlayerY - 35;
						obj.resetMotion(currentTime);
					}
				}
			}
		}
	}

	private void idleStep() {}

	// turns the spawn markers near the camera into sprites
	private void spawnLevelSprites() {
		int screenW = screen.viewRight - screen.viewLeft;
		int screenH = screen.viewBottom - screen.viewTop;

		int startX = cameraOffsetX - TILE_SIZE * 2;
		if (startX < 0)
			startX = 0;
		int endX = cameraOffsetX + TILE_SIZE * 2 + screenW;
		if (endX > tileMap.getPixelWidth())
			endX = tileMap.getPixelWidth();

		int startY = cameraOffsetY - TILE_SIZE * 2;
		if (startY < 0)
			startY = 0;
		int endY = cameraOffsetY + TILE_SIZE * 2 + screenH;
		if (endY > tileMap.getPixelHeight())
			endY = tileMap.getPixelHeight();

		for (int x = startX; x < endX; x += TILE_SIZE) {
			for (int y = startY; y < endY; y += TILE_SIZE) {
				int id = tileMap.getTile(x, y, tileMap.layerCount() - 1);

				if (id > 0) {
					int pixelX = x / TILE_SIZE * TILE_SIZE;
					int pixelY = y / TILE_SIZE * TILE_SIZE;

					if (levelNr == FINAL_LEVEL) {
						if (id == 28 && !murasakiSpawned)
							spawnSprite("SkeletonC", pixelX, pixelY);
						if (id == 29 && playerY < tileMap.toPixelY(20)) {
							// Before the boss loads, all sprites are dropped and the skeleton
							// image and tile cache freed, which is why this must run before the
							// three boss spawns.
							for (int i = 0; i < MAX_SPRITES; i++) {
								sprites[i].name = "NULL";
							}
							screen.releaseImage(IMG_SKELETON);
							System.gc();
							tileMap.freeCache();

							loadMurasakiSprite();
							murasakiColumn = x / TILE_SIZE;
							murasakiRow = y / TILE_SIZE;

							murasakiSpawned = true;
							spawnSprite("Murasaki", pixelX, pixelY);
							spawnSprite("MurasakiHandL", pixelX, pixelY);
							spawnSprite("MurasakiHandR", pixelX, pixelY);
						}
					}

					if (levelNr == 6 && id == 28)
						spawnSprite("Veril", pixelX, pixelY);
					if (levelNr < 6 && id == 28) {
						if (levelNr >= 1 && levelNr <= 3)
							spawnSprite("SkeletonA", pixelX, pixelY);
						if (levelNr == 4 || levelNr == 5)
							spawnSprite("SkeletonB", pixelX, pixelY);
					}
					tileMap.setTile(0, x, y, tileMap.layerCount() - 1);
				}
			}
		}
		long currentTime = screen.getTime();
		// While flames are on in level 6, one flame drops every FLAME_INTERVAL ms at column
		// random(14) + 13.
		if (levelNr == 6 && flamesOn && currentTime - lastFlameTime > FLAME_INTERVAL) {
			lastFlameTime = currentTime;
			spawnSprite("FlameA", tileMap.toPixelX((int) screen.random(14L) + 13), 0);
		}
	}

	/**
	 * Writes tile 5, a solid tile, or 0 into fixed cells of layer 0: row 11 columns 19 to 22, row
	 * 14 columns 15 to 18, 24 and 25, row 17 columns 19 to 21 and row 20 columns 16 and 17.
	 */
	private void setFloorTiles(boolean value) {
		int t;
		if (value)
			t = 5;
		else
			t = 0;

		for (byte x = 19; x <= 22; x++)
			tileMap.layers[0][x][11] = (byte) t;
		for (byte x = 15; x <= 18; x++)
			tileMap.layers[0][x][14] = (byte) t;
		tileMap.layers[0][24][14] = (byte) t;
		tileMap.layers[0][25][14] = (byte) t;
		for (byte x = 19; x <= 21; x++)
			tileMap.layers[0][x][17] = (byte) t;
		tileMap.layers[0][16][20] = (byte) t;
		tileMap.layers[0][17][20] = (byte) t;
	}

	/**
	 * For 3 s row 6, columns 13 to 27, and the floor cells flash between tile 5 and 0 every 300 ms
	 * while the player is held idle; the state is restored, the banner shown, and Veril woken and
	 * moved to y = 40.
	 */
	private void awakenVeril() throws GameException {
		Sprite veril = findSprite("Veril");
		int playerStatePrev = playerState;
		playerState = STATE_IDLE;
		long start = screen.getTime();
		long current;

		do {
			current = screen.getTime();
			byte b = (byte) (current / 300L % 2L * 5L);
			for (int x = 13; x <= 27; x++)
				tileMap.layers[0][x][6] = b;
			if (b == 5)
				setFloorTiles(true);
			else
				setFloorTiles(false);
			renderFrame(0);
			tick();
		} while (current - start < 3000L);
		for (int x = 13; x <= 27; x++)
			tileMap.layers[0][x][6] = 0;
		playerState = playerStatePrev;

		showBanner(texts.get(TEXT_VERIL));
		verilAwake = true;
		verilAwakeTime = screen.getTime();

		veril.originY = TILE_SIZE * 5;
		veril.y = veril.originY;
	}

	/**
	 * Returns null if no slot has the name; awakenVeril and finishVerilFight use the result
	 * without a check, so a Veril sprite must exist when they run.
	 */
	private Sprite findSprite(String name) {
		for (int i = 0; i < MAX_SPRITES; i++) {
			Sprite obj = sprites[i];
			if (obj.name.equals(name))
				return obj;
		}
		return null;
	}

	/**
	 * Draws one 24 px column of the box from IMG_INFO: the top 8 rows come from image rows 0 to 7,
	 * each middle band from rows 8 to 15, and the bottom from rows 16 to 23, taken from image
	 * columns clipOffset - imageOffset onward.
	 */
	private void drawBar(int x, int y, int width, int height, int imageOffset, int clipOffset) {
		screen.graphics.setClip(x + clipOffset, y, 24, 8);
		screen.drawImage(IMG_INFO, x + imageOffset, y, DRAW_SCREEN);
		for (int iy = 1; iy < height / 8 - 1; iy++) {
			screen.graphics.setClip(x + clipOffset, y + iy * 8, 24, 8);
			screen.drawImage(IMG_INFO, x + imageOffset, y + (iy - 1) * 8, DRAW_SCREEN);
		}
		screen.graphics.setClip(x + clipOffset, y + height - 8, 24, 8);
		screen.drawImage(IMG_INFO, x + imageOffset, y + height - 24, DRAW_SCREEN);
	}

	/**
	 * Shows the text two wrapped lines per page, one character per tick, then waits for OK with a
	 * blinking marker. Pausing is disabled meanwhile, and the screen is blanked and a full HUD
	 * repaint requested at the end.
	 */
	private void drawTextBox(int x, int y, int width, int height, String text) throws GameException {
		int arrowX = x + width - 24, arrowY = y + height - 16;

		int wrapWidth = width - 10;
		// s1 starts the page, s2 ends its first line and s3 its second; the next page starts at
		// s3.
		int s1 = 0;
		int s2 = findLineBreak(text, s1, wrapWidth);
		int s3 = findLineBreak(text, s2, wrapWidth);

		screen.pauseDisabled = true;

		do {
			drawBar(x, y, width, height, 0, 0);
			drawBar(x, y, width, height, 1, 1);

			for (int ix = 0; ix < width - 48; ix += 24) {
				drawBar(x, y, width, height, ix, ix + 24);
				drawBar(x, y, width, height, ix + 1, ix + 25);
			}

			drawBar(x, y, width, height, width - 100, width - 24);
			drawBar(x, y, width, height, width - 101, width - 25);

			screen.resetClip();
			screen.setGrayColor(0);

			for (int i = s1 + 1; i <= s2; i++) {
				screen.graphics.drawSubstring(text, s1, i - s1, x + 6, y + 6, Graphics.LEFT | Graphics.TOP);
				tick();
			}
			if (s2 + 1 < text.length()) {
				for (int i = s2 + 1; i <= s3; i++) {
					screen.graphics.drawSubstring(text, s2, i - s2, x + 6, y + 18, Graphics.LEFT | Graphics.TOP);
					tick();
				}
			}

			// blinking prompt until the player confirms
			do {
				if (screen.getTime() / 1000L % 3L == 0L) {
					screen.setGrayColor(255);
					screen.graphics.fillRect(arrowX, arrowY, 8, 8);
				} else {
					screen.setGrayColor(0);
					screen.graphics.fillRect(arrowX, arrowY, 8, 8);
					screen.graphics.setColor(255, 0, 0);
					screen.graphics.drawLine(arrowX + 2, arrowY + 1, arrowX + 5, arrowY + 1);
					screen.graphics.drawLine(arrowX + 2, arrowY + 2, arrowX + 2, arrowY + 2);
					screen.graphics.drawLine(arrowX + 2, arrowY + 3, arrowX + 5, arrowY + 3);
					screen.graphics.drawLine(arrowX + 5, arrowY + 4, arrowX + 5, arrowY + 4);
					screen.graphics.drawLine(arrowX + 2, arrowY + 5, arrowX + 5, arrowY + 5);
				}

				screen.setGrayColor(0);
				tick();
			} while (!isKeyPressed(KEY_OK, true));

			s1 = s3;
			s2 = findLineBreak(text, s1, wrapWidth);
			s3 = findLineBreak(text, s2, wrapWidth);
		} while (s1 < text.length());

		screen.resetClip();
		screen.fillShade(0, 0, screen.width, screen.height, 0);
		screen.pauseDisabled = false;
		doRepaint = true;
	}

	/**
	 * Box spanning the screen width less 10 px, 48 px high, 2 px above the bottom edge.
	 */
	private void showBanner(String text) throws GameException {
		int w = screen.width - 10;
		int h = 48;
		drawTextBox(screen.centerX - w / 2, screen.height - h - 2, w, h, text);
	}

	/**
	 * Enemies and camera keep moving and the scene is drawn dimmed without shurikens, but the
	 * player is not updated.
	 */
	private void waitFrames(int duration) throws GameException {
		long start = screen.getTime();
		long current;
		do {
			current = screen.getTime();
			renderFrame(1);
			tick();
			updateEnemies(current);
			updateCamera();
		} while (current - start < duration);
	}

	/**
	 * Parks the player, ends the flames, lowers Veril three tiles and lets the scene run 5 s. Then
	 * the stage advances: only when the character was on its highest unlocked stage does that
	 * unlock rise. Stage 4 also needs the other character at stage 2 or more, and reaching it
	 * unlocks 4 for both.
	 */
	private void finishVerilFight() throws GameException {
		playerX = tileMap.toPixelX(21);
		playerY = tileMap.toPixelY(11);
		verilAwake = false;
		flamesOn = false;

		Sprite veril = findSprite("Veril");
		int baseY = veril.originY;
		veril.originY = baseY + TILE_SIZE * 3;
		setFloorTiles(true);

		for (int i = 0; i < MAX_SPRITES; i++) {
			if (sprites[i].name == "FlameA") {
				sprites[i].name = "NULL";
			}
		}

		waitFrames(5000);
		stage++;

		// Example: Musashi at stage 3 with Kaede at 1 becomes stage 4, falls back to 3 since 1 <
		// 2, and keeps musashiStage 3.
		if (kunoichiMode && stage - 1 == kunoichiStage || !kunoichiMode && stage - 1 == musashiStage) {
			if (kunoichiMode) {
				if (stage == 4 && musashiStage < stage - 2)
					stage--;
				kunoichiStage = stage;
			} else {
				if (stage == 4 && kunoichiStage < stage - 2)
					stage--;
				musashiStage = stage;
			}
			if (stage == 4) {
				kunoichiStage = 4;
				musashiStage = 4;
			}
		}

		int cutSceneToPlay = -1;
		// A lead of more than one stage over the other character picks cutscene 2 or 3; in the
		// example above 3 - 1 = 2, and since Kaede is not ahead, scene 3 is shown.
		if (stage - musashiStage > 1 && kunoichiMode || stage - kunoichiStage > 1 && !kunoichiMode) {
			if (kunoichiStage > musashiStage)
				cutSceneToPlay = 2;
			else
				cutSceneToPlay = 3;
		}

		if (cutSceneToPlay == -1) {
			if (stage == 2)
				cutSceneToPlay = 4;
			if (stage == 3)
				cutSceneToPlay = 5;
			if (stage == 4)
				cutSceneToPlay = 6;
			if (stage == 5)
				cutSceneToPlay = 1;
		}

		if (cutSceneToPlay != -1)
			showBanner(texts.get(TEXT_VERIL + cutSceneToPlay));

		// levelDone ends playLevel's loop without results; Veril's slot is freed only now, after
		// the banner.
		levelDone = true;
		veril.name = "NULL";
	}

	/**
	 * Shots and enemies update first so a kill this frame is seen below. In level 6 the fight ends
	 * once Veril falls, and Veril wakes when column 25 comes within screen width - 24 px of the
	 * camera's left edge.
	 */
	private void updateGame() throws GameException {
		long currentTime = screen.getTime();

		updateShurikens(currentTime);
		updateEnemies(currentTime);

		if (levelNr == 6) {
			if (verilDefeated) {
				finishVerilFight();
				return;
			}
			if (VERIL_LIMIT_COLUMN * TILE_SIZE - cameraOffsetX < screen.width - 24 && !verilAwake)
				awakenVeril();
		}
		spawnLevelSprites();
	}

	// tile 7 in front of the player ends the level
	private boolean isAtExit() {
		int offsetX;
		if (facing == FACING_RIGHT)
			offsetX = 8;
		else
			offsetX = -8;

		int checkX = playerX + offsetX;
		int checkY = playerY - 3 * TILE_SIZE / 2;

		for (int i = -2; i <= 2; i++) {
			if (tileMap.getTile(checkX + TILE_SIZE * i, checkY, 0) == 7)
				return true;
		}
		return false;
	}

	/**
	 * Looks 8 px ahead at 4 and 12 px above the feet; both cells may hold tile 21 but count as one
	 * item. The item becomes tile 0, or tile 16 outside eboMode, where 16 is neither floor nor
	 * wall. It gives 50 shurikens unless infinite, and 40 more seconds.
	 */
	private void tryCollectItem() {
		boolean collected = false;
		int replacer;
		if (eboMode)
			replacer = 0;
		else
			replacer = 16;

		int checkX = playerX - 8;
		if (facing == FACING_RIGHT)
			checkX += 16;
		int checkY = playerY - TILE_SIZE / 2;

		if (tileMap.getTile(checkX, checkY, 0) == 21) {
			tileMap.setTile(replacer, checkX, checkY, 0);
			collected = true;
		}
		int upperY = checkY - TILE_SIZE;
		if (tileMap.getTile(checkX, upperY, 0) == 21) {
			tileMap.setTile(replacer, checkX, upperY, 0);
			collected = true;
		}

		if (collected) {
			itemsCollected++;
			playSound(7, 1, 100);
			if (!infiniteShurikens)
				shurikenCount += 50;
			levelStartTime += 40000L;
			tileMap.dirty = true;
			doRepaintBar = true;
		}
	}

	/**
	 * Shows the remaining lives, then counts 9 down to 0 one second each; OK or ACTION after a
	 * bubble opens accepts, and running out returns false.
	 */
	private boolean askContinue() throws GameException {
		showDialogueDefault(texts.get(19) + " (" + lives + ")", 1000);
		for (int i = 9; i >= 0; i--) {
			if (showDialogueWait(texts.get(20) + " " + i, 1000, false))
				return true;
		}
		return false;
	}

	private void loadVerilSprite() {
		screen.releaseImage(IMG_VERIL);
		screen.loadImage(IMG_VERIL, "/pics/veril.png");
	}

	private void loadMurasakiSprite() {
		screen.loadImage(IMG_MURASAKI, "/pics/murasaki.png");
	}

	/**
	 * Variant A is the plain sheet. B and C go through a 16-entry palette sharing entries 2 and 3
	 * and differing in entries 1 and 2.
	 */
	private void loadSkeletonSprite(int id, String subId) {
		byte[] tab = new byte[48];

		String file = "/pics/skeleton.png";

		screen.releaseImage(id);
		if (subId.equals("A")) {
			screen.loadImage(id, file);
			return;
		}
		for (int i = 0; i < tab.length; i++)
			tab[i] = 0x00;
		tab[(3 * 3) + 0] = (byte) 255;
		tab[(3 * 3) + 1] = (byte) 255;
		tab[(3 * 3) + 2] = (byte) 255;

		tab[(2 * 3) + 1] = (byte) 160;

		if (subId.equals("B")) {
			tab[(1 * 3) + 0] = (byte) 160;
			tab[(2 * 3) + 0] = (byte) 255;
		}

		if (subId.equals("C")) {
			tab[(1 * 3) + 2] = (byte) 160;
			tab[(2 * 3) + 2] = (byte) 255;
		}
		screen.loadImagePalette(id, file, tab);
	}

	/**
	 * Replaces the tileset and map for levelNr. Outside eboMode every tile 16 is removed, so there
	 * it appears only where an item was collected. Levels other than 6 load a skeleton palette
	 * chosen by level number, separately from the spawn type chosen in spawnLevelSprites; level 6
	 * loads Veril and the flame image instead.
	 */
	private void loadLevel() throws GameException {
		if (levelNr != 2 && levelNr != 4 && levelNr != 5)
			eboMode = true;
		else
			eboMode = false;

		for (int i = IMG_TILES; i < screen.images.length; i++)
			screen.releaseImage(i);
		if (tileMap != null)
			tileMap.dispose();
		tileMap = null;

		tileMap = new TileMap(screen, screen.viewLeft, screen.viewTop, screen.viewRight, screen.viewBottom);

		showLoading(70);

		if (eboMode)
			tileMap.loadTileset("/pics/tile1.png", IMG_TILES);
		else
			tileMap.loadTileset("/pics/tile2.png", IMG_TILES);
		showLoading(80);

		tileMap.loadMap("/pics/map" + levelNr + ".MAP", levelNr, 2);
		showLoading(85);

		if (eboMode)
			tileMap.setBackground((short) 3, 8939008);
		else
			tileMap.setBackground((short) 22, 10375732);

		if (!eboMode) {
			for (int mx = 0; mx < tileMap.columns; mx++) {
				for (int my = 0; my < tileMap.rows; my++) {
					if (tileMap.layers[0][mx][my] == 16)
						tileMap.layers[0][mx][my] = 0;
				}
			}
		}

		tileMap.setView(0, 0, 0);
		showLoading(90);

		if (levelNr != 6) {
			if (levelNr <= 2)
				loadSkeletonSprite(IMG_SKELETON, "A");
			if (levelNr == 3 || levelNr == 4)
				loadSkeletonSprite(IMG_SKELETON, "B");
			if (levelNr == 5 || levelNr == 7)
				loadSkeletonSprite(IMG_SKELETON, "C");
		} else {
			loadVerilSprite();
			screen.releaseImage(IMG_FLAME);
			screen.loadImage(IMG_FLAME, "/pics/flame.png");
		}
	}

	/**
	 * Puts every stored position copy on the start point from setupLevel so the first frame's
	 * walk, collision sweep and wall check begin there.
	 */
	void resetLevelState() {
		throwPending = false;
		invincible = false;
		resetFlag = false;
		lastPlayerX = playerX;
		lastPlayerY = playerY;
		prevPlayerX = playerX;
		prevPlayerY = playerY;
		playerState = STATE_IDLE;
		facing = FACING_RIGHT;
		health = maxHealth;
	}

	/**
	 * Seconds left are timeLimit minus whole seconds elapsed: 300 with 61.5 s elapsed gives 239.
	 * The HUD updates only when the value changes, and the clock stops on death.
	 */
	private void updateTimer(long currentTime) {
		if ((playerState & STATE_DEAD) != 0)
			return;

		int t = (int) (timeLimit - (currentTime - levelStartTime) / 1000L);
		if (t != timeLeft) {
			timeLeft = t;
			doRepaintBar = true;
		}
	}

	/**
	 * Health, an exact zero on the clock, or in the final level falling too far below the rising
	 * limit kills the player. Death records actionStartTime, which drives the death overlay and
	 * the DEATH_DELAY in playLevel, and cancels the earned bonuses.
	 */
	private void checkGameOver() {
		long currentTime = screen.getTime();

		if ((playerState & STATE_DEAD) != 0)
			return;
		if (health <= 0 || timeLeft == 0 || playerY - getRisingLimit() > screen.height + 26 && !murasakiSpawned && levelNr == FINAL_LEVEL) {
			playerState = STATE_DEAD;
			actionStartTime = currentTime;
			infiniteShurikens = false;
			invincible = false;
			doRepaint = true;
			timeBonus = 0;
		}
	}

	/**
	 * Shows why the player died, then offers a continue while lives remain; true replays the same
	 * level, since levelNr has not advanced.
	 */
	private boolean handleDeath(long currentTime) throws GameException {
		playSound(4, 1, 100);
		if (health <= 0)
			showDialogueDefault(texts.get(21), 3000);
		else if (timeLeft == 0)
			showDialogueDefault(texts.get(22), 3000);

		if (lives > 0 && askContinue()) {
			screen.stopSound(4);
			lives--;
			doRepaint = true;
			return true;
		}
		showDialogueDefault(texts.get(18), 3000);
		screen.stopSound(4);
		return false;
	}

	/**
	 * Prints a fixed number of digits with leading zeros, each advancing by its own width: 42 with
	 * 3 digits draws 0, 4, 2 and advances 15 px.
	 */
	void drawNumber(int x, int y, int value, int digits) {
		for (int n = digits; n > 0; n--) {
			int m = 1;
			for (int counter = 0; counter < n - 1; counter++)
				m *= 10;

			int num = value / m % 10;
			screen.drawFrame(IMG_NUMBERS, x, y, num, numbers, DRAW_SCREEN);
			x += numbers[num][2];
		}
	}

	/**
	 * With full set the 16 px bar is rebuilt from three clipped pieces of the status image; the
	 * values are redrawn each time. Items are drawn as single digit frames. Health fills health *
	 * 32 / maxHealth px, so 5 of 10 gives 16.
	 */
	void drawHud(boolean full) {
		int y = screen.height - 16;
		if (full) {
			screen.setGrayColor(255);
			screen.graphics.drawLine(10, y, screen.width - 2, y);
			screen.setGrayColor(103);
			screen.graphics.drawLine(10, screen.height - 1, screen.width - 2, screen.height - 1);
			screen.setGrayColor(198);
			screen.graphics.fillRect(10, y + 1, screen.width - 12, 14);
			int imageWidth = screen.images[IMG_STATUS].getWidth();
			screen.graphics.setClip(0, y, 10, 16);
			screen.drawImage(IMG_STATUS, 0, y, DRAW_SCREEN);
			screen.graphics.setClip(screen.width - 2, y, 2, 16);
			screen.drawImage(IMG_STATUS, screen.width - imageWidth, y, DRAW_SCREEN);
			screen.graphics.setClip(screen.centerX - 17, y, 34, 16);
			screen.drawImage(IMG_STATUS, screen.centerX - 27, y, DRAW_SCREEN);
			screen.graphics.setClip(0, 0, screen.width, screen.height);
		}

		screen.setGrayColor(198);
		int x = 0;
		screen.graphics.fillRect(x + 14, y + 5, 14, 8);
		drawNumber(x + 14, y + 3, timeLeft, 3);

		int itemsX = screen.centerX - 2;
		screen.drawFrame(IMG_NUMBERS, itemsX, y + 2, itemsCollected, numbers, DRAW_SCREEN);
		screen.drawFrame(IMG_NUMBERS, itemsX + 9, y + 2, itemsTotal, numbers, DRAW_SCREEN);
		screen.resetClip();

		int shurikenX = screen.width - 30;
		screen.graphics.fillRect(shurikenX, y + 2, 28, 9);
		drawNumber(shurikenX + 14, y + 4, shurikenCount, 3);
		if (kunoichiMode)
			screen.drawStrip(IMG_SHURIKEN, shurikenX - screen.abs(shurikenCount % 3), y + 4, 0, 16, DRAW_SCREEN);
		else
			screen.drawStrip(IMG_SHURIKEN, shurikenX + 1, y + 2, shurikenCount % 3, SHURIKEN_FRAME_WIDTH, DRAW_SCREEN);

		int barX = screen.centerX - 16;
		screen.resetClip();
		screen.graphics.fillRect(barX, y + 11, 32, 3);
		screen.graphics.setColor(204, 85, 85);
		screen.graphics.fillRect(barX, y + 11, health * 32 / maxHealth, 3);

		doRepaint = false;
		doRepaintBar = false;
	}

	/**
	 * Sets time, item count, shuriken supply and start position for levelNr. Kaede gets three
	 * times the shurikens and 6 health against Musashi's 10, timeBonus is added to the clock, and
	 * infinite shurikens, from level 6 on or earned with grade B, show 999.
	 */
	private void setupLevel() {
		murasakiSpawned = false;
		if (levelNr >= 6)
			infiniteShurikens = true;
		switch (levelNr) {
			case 1:
				shurikenLimit = 10 * 3;
				timeLimit = 300L;
				itemsTotal = 3;
				playerX = tileMap.toPixelX(2);
				playerY = tileMap.toPixelY(5);
				break;
			case 2:
				shurikenLimit = 20 * 3 + 10;
				timeLimit = 700L;
				itemsTotal = 7;
				playerX = tileMap.toPixelX(7);
				playerY = tileMap.toPixelY(57);
				break;
			case 3:
				shurikenLimit = 10 * 10;
				timeLimit = 700L;
				itemsTotal = 9;
				playerY = tileMap.toPixelY(9);
				playerX = tileMap.toPixelX(28);
				break;
			case 4:
				shurikenLimit = 10 * 20 + 50;
				timeLimit = 999L;
				itemsTotal = 9;
				playerX = tileMap.toPixelX(4);
				playerY = tileMap.toPixelY(8);
				break;
			case 5:
				shurikenLimit = 10 * 20 + 50;
				timeLimit = 999L;
				itemsTotal = 9;
				playerX = tileMap.toPixelX(85);
				playerY = tileMap.toPixelY(5);
				break;
			case 6:
				timeLimit = 300L;
				itemsTotal = 0;
				playerX = tileMap.toPixelX(2);
				playerY = tileMap.toPixelY(6);
				lastFlameTime = screen.getTime();
				verilAwake = false;
				flamesOn = false;
				verilDefeated = false;
				break;
			case 7:
				timeLimit = 300L;
				itemsTotal = 0;
				playerX = tileMap.toPixelX(2);
				playerY = tileMap.toPixelY(78);
				break;
			default:
				break;
		}

		if (kunoichiMode) {
			shurikenLimit *= 3;
			maxHealth = 6;
		} else {
			maxHealth = MUSASHI_HEALTH;
		}
		timeLimit += timeBonus;

		if (infiniteShurikens)
			shurikenLimit = 999;
	}

	/**
	 * The shown value counts up to the real one: at progress 500 an 80 percent score shows 50%.
	 */
	private void drawScoreLine(String label, int x, int y, int progress, int percent) {
		screen.drawTextLeft(0, x, y, label);
		if (percent < progress / 10) {
			screen.drawTextLeft(0, x + 60, y, percent + "%");
		} else {
			screen.drawTextLeft(0, x + 60, y, progress / 10 + "%");
		}
	}

	/**
	 * Bonuses are reset first, so whatever grade is earned here lasts only the next level. After a
	 * 2 s fade, each score counts up over 5 s and stays 5 s; the total then picks grade S to E and
	 * its reward.
	 */
	private void showResults() throws GameException {
		long start = screen.getTime();
		infiniteShurikens = false;
		invincible = false;
		timeBonus = 0;
		playerState = STATE_IDLE;
		long prev;

		do {
			prev = screen.getTime();
			renderFrame(0);
			drawForegroundEffects(4 - (int) (prev - start) * 4 / 2000, 80, 80, 80, true);
			tick();
		} while (prev - start < 2000L);

		playSound(3, 1, 100);

		screen.fillShade(0, 0, screen.width, screen.height, 80);
		tick();
		screen.setGrayColor(0);

		showDialogueDefault(texts.get(23), 3000);

		screen.fillShade(0, 0, screen.width, screen.height, 0);
		tick();
		screen.setGrayColor(0);

		int scoreTime = (int) (timeLeft * 100 / timeLimit);
		int sHealth = health * 100 / maxHealth;
		int sEnemies = enemiesKilled * 100 / totalEnemies;
		int sItems = itemsCollected * 100 / itemsTotal;
		int sShurikensThrown;
		if (shurikensThrown != 0)
			sShurikensThrown = 100 - shurikenMissed * 100 / shurikensThrown;
		else
			sShurikensThrown = 100;

		long finishTime = screen.getTime();

		int scoreX = screen.centerX - 43;
		int lineHeight = screen.max(12, fontHeight);
		int i;
		do {
			// progress reaches 1000 after 5000 ms.
			i = (int) (screen.getTime() - finishTime) / 5;
			if (i > 1000)
				i = 1000;

			int shade = i * 255 / 1000;
			screen.fillShade(0, 0, screen.width, screen.height, shade);
			screen.setGrayColor(0);

			int n = screen.centerY - 30;
			drawScoreLine(texts.get(24), scoreX, n, i, scoreTime);
			n += lineHeight;
			drawScoreLine(texts.get(25), scoreX, n, i, sHealth);
			n += lineHeight;
			drawScoreLine(texts.get(26), scoreX, n, i, sEnemies);
			n += lineHeight;
			drawScoreLine(texts.get(27), scoreX, n, i, sItems);
			n += lineHeight;
			drawScoreLine(texts.get(28), scoreX, n, i, sShurikensThrown);
			n += lineHeight;
			tick();
		} while (i != 1000);
		busyWait(5000L);

		screen.stopSound(3);

		// Example: time 50, health 80, enemies 60, items 100 and accuracy 90 give 50 + 160 + 60 +
		// 300 + 90 = 660, plus 300 for all items, 960, grade A.
		int score = scoreTime + sHealth * 2 + sEnemies + sItems * 3 + sShurikensThrown;
		if (sItems == 100)
			score += 300;
		if (sHealth == 100)
			score += 100;
		if (sEnemies == 100)
			score += 100;
		if (sShurikensThrown == 100)
			score += 100;

		screen.fillShade(0, 0, screen.width, screen.height, 0);
		tick();

		String g = texts.get(29);
		if (score >= 1000) {
			showDialogueDefault(g + ": S", 3000);
			showDialogueDefault(texts.get(30) + " +1", 2000);
			lives++;
		}
		if (score >= 800 && score < 1000) {
			showDialogueDefault(g + ": A", 3000);
			showDialogueDefault(texts.get(31), 2000);
			startInvincible = true;
		}
		if (score >= 650 && score < 800) {
			showDialogueDefault(g + ": B", 3000);
			showDialogueDefault(texts.get(32), 2000);
			infiniteShurikens = true;
		}
		if (score >= 500 && score < 650) {
			showDialogueDefault(g + ": C", 3000);
			showDialogueDefault(texts.get(33) + " +150", 2000);
			timeBonus = 150;
		}
		if (score >= 300 && score < 500) {
			showDialogueDefault(g + ": D", 3000);
			showDialogueDefault(texts.get(33) + " +50", 2000);
			timeBonus = 50;
		}
		if (score < 300) {
			showDialogueDefault(g + ": E", 3000);
			showDialogueDefault(texts.get(34), 2000);
		}
	}

	// number of spawn markers in the object layer
	private int countMarkers() {
		int count = 0;
		int layer = tileMap.layerCount() - 1;
		for (int sy = 0; sy < tileMap.rows; sy++) {
			for (int sx = 0; sx < tileMap.columns; sx++) {
				if (tileMap.layers[layer][sx][sy] > 0) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Returns true to play again, either the next level or a retry of this one after a continue,
	 * and false to go back to the title. Sprite slots are cleared first. countMarkers must run
	 * before spawning consumes markers. setupLevel sets the start position that resetLevelState
	 * anchors.
	 */
	private boolean playLevel() throws GameException {
		long start = screen.getTime();
		// Clearing both pools before loadLevel drops sprites from a previous attempt.
		for (int i = 0; i < MAX_SPRITES; i++) {
			sprites[i].clear(start);
		}
		for (int i = 0; i < MAX_SHURIKENS; i++) {
			projectiles[i].clear(start);
		}

		screen.resetView();

		loadLevel();
		totalEnemies = countMarkers();

		setupLevel();
		resetLevelState();
		itemsCollected = 0;
		shurikenCount = shurikenLimit;
		shurikensThrown = 0;
		shurikenMissed = 0;
		enemiesKilled = 0;
		levelStartTime = screen.getTime();

		// Lets the halving camera settle on the start point before the first frame.
		for (int i = 0; i < 100; i++) {
			updateCamera();
		}

		timeLeft = (int) timeLimit;

		doRepaint = true;
		screen.flush(0, 0, screen.width, screen.height);

		playSound(2, 1, 100);
		showDialogueDefault(texts.get(15) + " " + levelNr, 500);

		long current = screen.getTime();
		// Restarts the clock after the intro dialogue so its time is not charged.
		levelStartTime = current;

		resumeLevel(false);
		screen.pauseDisabled = false;
		levelDone = false;
		murasakiDefeated = false;
		if (startInvincible) {
			startInvincible = false;
			invincible = true;
			// Backdated so drawPlayer's expiry test passes after 20000 ms from now.
			invincibleTime = current + 20000L - INVINCIBLE_DURATION;
		}

		do {
			long now = screen.getTime();

			updateTimer(now);
			checkGameOver();

			if (screen.graphics != null) {
				// Drawing and tick errors are swallowed so the loop keeps running.
				try {
					renderFrame(0);
				} catch (Exception e) {}
			}

			try {
				tick();
			} catch (NullPointerException e) {}

			if ((playerState & STATE_DEAD) == 0) {
				updatePlayer();
				tryCollectItem();
			}

			updateGame();
			updateCamera();

			if (isKeyPressed(KEY_MENU, true)) {
				return false;
			}
			// The level ends DEATH_DELAY ms after death, leaving time for the death overlay.
			if ((playerState & STATE_DEAD) != 0 && now - actionStartTime > DEATH_DELAY) {
				stopLevel(false);
				screen.pauseDisabled = true;
				return handleDeath(now);
			}
		} while (!isAtExit() && !levelDone && !murasakiDefeated);

		stopLevel(false);
		screen.pauseDisabled = true;
		// Beating the boss shows the final banner and returns to the title.
		if (murasakiDefeated) {
			waitFrames(5000);
			showBanner(texts.get(54));
			return false;
		}
		levelNr++;

		// A normal exit shows results and plays the next level. After the Veril fight, stage 5 is
		// stepped back to 4 and play continues in level 7; other stages return to the title.
		if (!levelDone) {
			showResults();
			if (gameOver) {
				showDialogueWait(texts.get(46), 3000, false);
				return false;
			}
			return true;
		}
		if (stage != 5)
			return false;
		stage--;
		return true;
	}

	/**
	 * Swaps title assets for game assets and starts level 1 with one life. A GameException from
	 * the pause menu lands in the catch and frees the level. Stages are capped at 4, which keeps
	 * each save value a single digit, then the title assets are reloaded.
	 */
	private void runGameLoop() throws GameException {
		screen.stopSound(1);
		releaseSprites();
		loadGameAssets();
		gameState = 0;
		lives = 1;
		levelNr = 1;

		infiniteShurikens = false;
		invincible = false;
		timeBonus = 0;
		screen.pauseDisabled = false;

		try {
			while (playLevel()) {}
		} catch (GameException e) {
			tileMap.freeCache();
			unloadLevel();
			screen.setupGraphics(false, this);
		}

		if (kunoichiStage > 4)
			kunoichiStage = 4;
		if (musashiStage > 4)
			musashiStage = 4;

		screen.pauseDisabled = true;

		unloadLevel();

		saveData();

		loadTitleScreen(false);
	}

	/**
	 * Tiles the backdrop on a 48 by 32 grid with alternate columns 16 px lower, scrolling
	 * diagonally one pixel per 100 ms and wrapping every 96 px; brightness pulses as in
	 * drawBackdrop.
	 */
	void scrollBackground() {
		long currentTime = screen.getTime();
		int shift = (int) (currentTime / 100L % 96L);
		int startX = -shift;
		int startY = -shift - 32;

		int wave = screen.sin((int) (currentTime / 10L % 360L));
		if (wave < 0)
			wave = 0;
		int id = IMG_BACKDROP + wave * animSteps / 108;

		for (int y = startY; y < screen.height; y += 32) {
			int m = 1;
			for (int x = startX; x < screen.width; x += 48) {
				if (x + 48 >= 0 && y + 48 >= 0)
					screen.drawImage(id, x, y + 8 * (m + 1), DRAW_SCREEN);
				m *= -1;
			}
		}
	}

	/**
	 * The frame is the top piece, center pieces repeated to cover menuItemCount rows of
	 * fontHeight, a clipped last piece and the bottom piece. The texts.get(6) entry, compared by
	 * reference, is hidden one 200 ms phase in three. The cursor swings beside the selected row.
	 */
	void drawMenuList(int x, int y, boolean showCursor) {
		long currentTime = screen.getTime();
		int top = y;
		int partHeight = screen.images[IMG_MENU_CENTER].getHeight();
		screen.drawImage(IMG_MENU_UP, x, y, DRAW_SCREEN);
		y += 8;
		int filled;
		for (filled = 0; filled < menuItemCount * fontHeight - partHeight; filled += partHeight) {
			screen.drawImage(IMG_MENU_CENTER, x, y, DRAW_SCREEN);
			y += partHeight;
		}
		int rest = menuItemCount * fontHeight - filled + 1;
		screen.graphics.setClip(0, y, screen.width, rest);
		screen.drawImage(IMG_MENU_CENTER, x, y, DRAW_SCREEN);
		screen.resetClip();
		int bottomY = top + 8 + menuItemCount * fontHeight / 2 * 2 + 1;
		screen.drawImage(IMG_MENU_DOWN, x, bottomY, DRAW_SCREEN);

		int textY = top + 8;
		for (int i = 0; i < menuItemCount; i++) {
			if (menuItems[i] != texts.get(6) || currentTime / 200L % 3L > 0L)
				screen.drawText(1, x + 30, textY, menuItems[i]);
			textY += fontHeight;
		}
		if (showCursor) {
			int swing = screen.sin((int) (currentTime / 2L % 360L)) / 30;
			screen.drawStrip(IMG_CURSOR, x - swing - 14, top + 8 + fontHeight * menuSelection, (int) (currentTime / 100L % 3L), SHURIKEN_FRAME_WIDTH, DRAW_SCREEN);
			screen.resetClip();
		}
	}

	void drawMenuLogo() {
		int offsetY = screen.sin((int) (screen.getTime() / 10L % 360L)) / 20;
		screen.drawImage(IMG_TITLE, screen.width / 2 - screen.images[IMG_TITLE].getWidth() / 2, screen.height / 16 + offsetY, DRAW_SCREEN);
	}

	// end of the line of text starting at start that fits into width
	private int findLineBreak(String text, int start, int width) {
		Font font = screen.graphics.getFont();
		int l = text.length();

		int n = start + 15;
		int pos = -1;
		do {
			if (n >= l)
				return l;

			if (text.charAt(n) == ' ' && n != start) {
				pos = n;
				if (pos < text.length() - 2)
					pos++;
			}
			n++;
		} while (font.stringWidth(text.substring(start, n)) < width);

		if (pos >= 0)
			return pos;

		int k1 = start;
		int last;
		do {
			last = k1;
			k1++;
		} while (font.stringWidth(text.substring(start, k1)) < width);
		return last;
	}

	void showText(String fileName, boolean scrollable, boolean showVersion) throws GameException {
		if (!screen.resourceExists(fileName)) {
			System.out.println("Error: " + fileName);
			return;
		}

		showTimedDialogue(texts.get(14), screen.centerX, screen.centerY, 0);

		String[] text = texts.loadLines(fileName);

		if (showVersion) {
			text[7] = text[7] + getAppProperty("MIDlet-Version");
		}

		// first pass counts the wrapped lines, second pass fills them
		String[] wrapLines = new String[1];
		// Wrapped lines are counted first, then the array is made at that size and filled on the
		// second pass.
		for (int pass = 0; pass < 2; pass++) {
			int count = 0;
			for (int line = 0; line < text.length; line++) {
				int pos = 0;
				do {
					int end = findLineBreak(text[line], pos, screen.width - 10);
					if (pass > 0)
						wrapLines[count] = text[line].substring(pos, end);
					pos = end;
					count++;
				} while (pos < text[line].length());
			}

			if (pass == 0) {
				wrapLines = new String[count];
			}
		}

		int lineHeight = screen.graphics.getFont().getHeight();
		int pageHeight = screen.height / lineHeight * lineHeight;
		int scrollTime = 800;
		long startTime = screen.getTime();
		// The last line can scroll to 30 px above the bottom: 40 lines of 12 px on a 128 px screen
		// give 382.
		int maxScroll = wrapLines.length * lineHeight - screen.height + 30;
		int baseScroll = 0;
		int speed;
		if (!scrollable)
			speed = 1;
		else
			speed = 0;
		int scroll = -1;

		do {
			long current = screen.getTime();
			int previous = scroll;
			scroll = (int) (speed * (current - startTime) * lineHeight / scrollTime) + baseScroll;

			if (scroll < 0 || scroll > maxScroll) {
				if (scroll > maxScroll)
					scroll = maxScroll;
				if (scroll < 0)
					scroll = 0;
				speed = 0;
				startTime = current;
				baseScroll = scroll;
			}

			if (scrollable) {
				if (isKeyPressed(KEY_DOWN, true)) {
					startTime = current;
					baseScroll = scroll + pageHeight;
				}
				if (isKeyPressed(KEY_UP, true)) {
					startTime = current;
					baseScroll = scroll - pageHeight;
				}
			}

			// Redrawn only when the offset changed; lines partly off screen are drawn unless
			// altKeyLayout is set.
			if (previous != scroll) {
				screen.fillShade(0, 0, screen.width, screen.height, 128);
				screen.setGrayColor(0);
				for (int i = 0; i < wrapLines.length; i++) {
					int lineY = i * lineHeight - scroll;
					if (lineY >= 0 && lineY < screen.height - lineHeight || !GameScreen.altKeyLayout && lineY > -lineHeight && lineY < screen.height)
						screen.graphics.drawString(wrapLines[i], 5, lineY, Graphics.LEFT | Graphics.TOP);
				}
			}

			tick();

			Thread.yield();
		} while (!isKeyPressed(KEY_OK, true) || isOkPressed() || isActionPressed());
		text = null;
		wrapLines = null;
		System.gc();
	}

	void showAbout() throws GameException {
		showText("/game_about.txt", false, true);
	}

	void showHelp() throws GameException {
		showText("/game_help.txt", true, false);
	}

	/**
	 * Stages 1 to 4 map to texts 35 to 38; any other value gives "NULL".
	 */
	private String getStageName(int stageNr) {
		if (stageNr >= 1 && stageNr <= 4)
			return "(" + texts.get(34 + stageNr) + ")";
		return "NULL";
	}

	/**
	 * clipRect narrows the clip: without increase only the top 6 rows of the arrow image show,
	 * without decrease only the rows from y + 7, and with neither nothing.
	 */
	private void drawStageArrows(int x, int y, boolean canDecrease, boolean canIncrease) {
		screen.graphics.setClip(0, y, screen.width, 13);
		if (!canIncrease) {
			screen.graphics.clipRect(0, y, screen.width, 6);
		}
		if (!canDecrease) {
			screen.graphics.clipRect(0, y + 7, screen.width, 6);
		}
		screen.drawImage(IMG_ARROWS, x, y, DRAW_SCREEN);
		screen.resetClip();
	}

	/**
	 * Left or right switches character, up and down pick a start stage between 1 and that
	 * character's highest unlock, and OK starts a 1 s fade after which stage is set and true
	 * returned. The ACTION key leaves with false and the saved unlocks untouched.
	 */
	private boolean showSelectMenu() throws GameException {
		long confirmTime = 0L;
		int mx = screen.centerX;
		int halfWidth = screen.images[IMG_INFO].getWidth() / 2;

		int kunoichiStageBak = kunoichiStage;
		int musashiStageBak = musashiStage;

		if (screen.height < 100) {
			scrollBackground();
			showDialogueDefault(texts.get(39), 1500);
		}

		do {
			long current = screen.getTime();
			int selectedSide;
			if (kunoichiMode)
				selectedSide = 1;
			else
				selectedSide = 0;

			scrollBackground();

			int sy = screen.sin((int) (current / 10L % 360L)) / 30;
			int listY = screen.height - 55;
			menuItems[2] = "";

			menuItemCount = 3;
			menuItems[0] = texts.get(40);
			menuItems[1] = getStageName(musashiStageBak);
			drawMenuList(screen.width / 4 - 30, listY + sy * (1 - selectedSide), false);
			menuItems[0] = " " + texts.get(41);
			menuItems[1] = " " + getStageName(kunoichiStageBak);
			drawMenuList(screen.width * 3 / 4 - 30, listY + sy * selectedSide, false);

			if (current / 500L % 3L > 0L) {
				if (kunoichiMode)
					drawStageArrows(screen.width * 3 / 4 - 6, listY + sy + 36, kunoichiStageBak > 1, kunoichiStageBak < kunoichiStage);
				else
					drawStageArrows(screen.width / 4 - 6, listY + sy + 36, musashiStageBak > 1, musashiStageBak < musashiStage);
			}

			int titleY = 5;
			if (screen.height >= 100) {
				screen.drawImage(IMG_INFO, mx - halfWidth, titleY, DRAW_SCREEN);
				screen.drawText(0, mx, titleY + 6, texts.get(39));
			}

			if (confirmTime == 0L) {
				if (isKeyPressed(KEY_LEFT, true) || isKeyPressed(KEY_RIGHT, true))
					kunoichiMode = !kunoichiMode;
				if (isKeyPressed(KEY_UP, true)) {
					if (kunoichiMode) {
						if (--kunoichiStageBak < 1)
							kunoichiStageBak = 1;
					} else if (--musashiStageBak < 1) {
						musashiStageBak = 1;
					}
				}
				if (isKeyPressed(KEY_DOWN, true)) {
					if (kunoichiMode) {
						kunoichiStageBak++;
						if (kunoichiStageBak > kunoichiStage)
							kunoichiStageBak = kunoichiStage;
					} else {
						musashiStageBak++;
						if (musashiStageBak > musashiStage)
							musashiStageBak = musashiStage;
					}
				}
			} else {
				if (current - confirmTime > 1000L) {
					if (kunoichiMode)
						stage = kunoichiStageBak;
					else
						stage = musashiStageBak;
					return true;
				}
				drawForegroundEffects(7 - (int) (current - confirmTime) * 6 / 1000, 0, 0, 0, true);
			}

			tick();

			if (isKeyPressed(KEY_OK, true) || isActionPressed())
				confirmTime = screen.getTime();
		} while (!isKeyPressed(KEY_ACTION, true) && !isOkPressed());

		return false;
	}

	void showNotice(String title, String message) {}

	/**
	 * Both this and isOkPressed read screen.isKeyDown(0).
	 */
	boolean isActionPressed() {
		return screen.isKeyDown(0);
	}

	boolean isOkPressed() {
		return screen.isKeyDown(0);
	}

	/**
	 * The list is rebuilt each frame so the sound label and the gameOver entry follow the current
	 * state, and the chosen entry is matched by its text. Starting a game runs the stage select
	 * and runGameLoop, then restarts the title music.
	 */
	void runTitleMenu() throws GameException {
		boolean exit = false;
		long startTime = screen.getTime();

		playSound(1, -1, 100);
		playSound(1, -1, 100);
		while (!exit) {
			int t = 0;
			menuItems[t] = texts.get(2);
			t++;
			if (GameScreen.soundAvailable) {
				String state;
				if (soundFlag)
					state = texts.get(9);
				else
					state = texts.get(10);
				menuItems[t] = texts.get(8) + " " + state;
				t++;
			}
			menuItems[t] = texts.get(4);
			t++;
			menuItems[t] = texts.get(5);
			t++;
			if (gameOver) {
				menuItems[t] = texts.get(6);
				t++;
			}
			menuItems[t] = texts.get(7);
			t++;

			menuItemCount = t;
			scrollBackground();

			int listY;
			if (screen.height < 120) {
				listY = 0;
			} else {
				drawMenuLogo();
				listY = screen.height - (menuItemCount + 1) * fontHeight - 8;
			}

			drawMenuList(screen.centerX - 30, listY, true);

			if (screen.height > 90 || (screen.getTime() - startTime) / 1000L % 3L == 0L) {
				showNotice(texts.get(12), texts.get(45));
			}

			tick();

			Thread.yield();
			handleMenuNav();

			if (!isKeyPressed(KEY_OK, true) && !isActionPressed())
				continue;

			String chosen = menuItems[menuSelection];
			if (chosen.equals(texts.get(2))) {
				if (showSelectMenu())
					runGameLoop();
				playSound(1, -1, 100);
			}
			if (chosen.startsWith(texts.get(8))) {
				soundFlag = !soundFlag;
				if (soundFlag)
					playSound(1, -1, 100);
				else
					screen.stopSound(1);
			}
			if (chosen.equals(texts.get(4))) {
				showAbout();
				menuSelection = 0;
			}
			if (chosen.equals(texts.get(5))) {
				showHelp();
				menuSelection = 0;
			}
			if (chosen.equals(texts.get(6))) {}
			if (chosen.equals(texts.get(7)))
				exit = true;
		}
	}

	/**
	 * On screens 100 px tall or less the prompt hides one 500 ms phase in four; the loop ends on
	 * OK.
	 */
	void showTitleAnimation() throws GameException {
		boolean exit = false;
		int imageX = screen.centerX, halfWidth = screen.images[IMG_INFO].getWidth() / 2;

		int promptY = screen.height / 5 * 4;
		if (promptY > screen.height - 20)
			promptY = screen.height - 20;

		// the moving backdrop is only needed when the artwork does not cover the screen
		boolean fillBackground = !(screen.images[IMG_CHARA_FULL].getWidth() >= screen.width && screen.images[IMG_CHARA_FULL].getHeight() >= screen.height);

		long startTime = screen.getTime();

		do {
			long ct = screen.getTime() - startTime;
			if (fillBackground) {
				scrollBackground();
			}
			screen.drawImage(IMG_CHARA_FULL, screen.centerX - screen.images[IMG_CHARA_FULL].getWidth() / 2, 0, DRAW_SCREEN);

			if (screen.height > 100)
				screen.drawImage(IMG_TITLE, screen.centerX - screen.images[IMG_TITLE].getWidth() / 2, screen.height / 3, DRAW_SCREEN);
			if (screen.height > 100 || ct / 500L % 4L > 0L) {
				int y = screen.sin((int) (ct / 10L % 360L)) / 40;
				screen.drawImage(IMG_INFO, imageX - halfWidth, promptY + y, DRAW_SCREEN);
				screen.drawText(0, imageX, promptY + y + 6, texts.get(11));
			}

			tick();

			Thread.yield();

			if (isKeyPressed(KEY_OK, true))
				exit = true;

		} while (!exit);
	}

	/**
	 * Record 1 holds ASCII digits, created with defaults when the store is empty. The first two
	 * digits become the stage unlocks and the third the sound setting.
	 */
	void loadSaveData() {
		String saveGameData = "111000000000000";

		if (screen.openStore("ShadowData")) {
			if (screen.getRecordCount() == 0)
				screen.writeRecord("", "111000000000000");

			try {
				saveGameData = screen.readRecord(1);
				System.out.println("Load saved data: " + saveGameData);
			} catch (Exception e) {}
			saveBytes = saveGameData.getBytes();
			// stored as ASCII digits
			for (int i = 0; i < saveBytes.length; i++) {
				saveBytes[i] -= 48;
			}
		}

		musashiStage = saveBytes[0];
		kunoichiStage = saveBytes[1];

		if (saveBytes[2] == 0)
			soundFlag = false;
		else
			soundFlag = true;
	}

	/**
	 * getNextRecordID serves as a check that the store is open; if it throws, nothing is written.
	 * Record 1 is written as ASCII digits, then the bytes are turned back into numbers for later
	 * saves.
	 */
	void saveData() {
		saveBytes[0] = (byte) musashiStage;
		saveBytes[1] = (byte) kunoichiStage;

		if (soundFlag)
			saveBytes[2] = 1;
		else
			saveBytes[2] = 0;

		int recordId;
		try {
			screen.recordStore.getNextRecordID();
			recordId = 1;
		} catch (Exception e) {
			return;
		}

		try {
			for (int t = 0; t < saveBytes.length; t++) {
				saveBytes[t] += 48;
			}

			for (int t = 0; t < saveBytes.length; t++) {
				System.out.print(saveBytes[t] + ", ");
			}
			System.out.println("");

			screen.recordStore.setRecord(recordId, saveBytes, 0, saveBytes.length);
			for (int t = 0; t < saveBytes.length; t++) {
				saveBytes[t] -= 48;
			}
		} catch (RecordStoreNotOpenException reN) {
		} catch (InvalidRecordIDException reID) {
		} catch (RecordStoreException re) {
		}
	}

	void closeStore() {
		try {
			screen.recordStore.closeRecordStore();
		} catch (Exception e) {}
	}

	void deleteSaveData() {
		try {
			RecordStore.deleteRecordStore("ShadowData");
		} catch (Exception e) {}
	}

	/**
	 * progress runs 0 to 1000 over 3 s. The background darkens from grey 200, and each logo row is
	 * offset by a sine wave whose amplitude shrinks to zero, so the logo settles; a 1 s pause
	 * follows.
	 */
	public void showIntro() throws GameException {
		int logoWidth = screen.images[IMG_CHARA_FULL].getWidth();
		boolean fillBackground = !(screen.images[IMG_CHARA_FULL].getWidth() >= screen.width && screen.images[IMG_CHARA_FULL].getHeight() >= screen.height);

		long startTime = screen.getTime();
		int logoX = screen.centerX - screen.images[IMG_TITLE].getWidth() / 2;

		int progress = 0;
		do {
			int shade = 200 - progress / 5;
			if (fillBackground) {
				screen.setGrayColor(shade);
				screen.graphics.fillRect(0, 0, screen.width, screen.height);
			}
			screen.drawImage(IMG_CHARA_FULL, screen.centerX - logoWidth / 2, 0, DRAW_SCREEN);
			progress = (int) (screen.getTime() - startTime) / 3;
			int dy;
			if (screen.height > 100)
				dy = screen.height / 3;
			else
				dy = 10;

			// the logo settles line by line from a fading wave
			for (int y = 0; y < screen.images[IMG_TITLE].getHeight(); y++) {
				screen.graphics.setClip(0, dy + y, screen.width, 1);
				screen.drawImage(IMG_TITLE, logoX + (1000 - progress) * screen.sin((progress * 360 / 1000 + y * 10) % 360) / 2000, dy, DRAW_SCREEN);
			}

			screen.resetClip();
			tick();
		} while (progress < 1000);
		screen.setGrayColor(0);
		busyWait(1000L);
	}

	void waitForInput() {}

	/**
	 * A load failure prints the path and skips the splash. Over 1 s the image opens vertically
	 * from the centre; below it every second row repeats an image row, mirrored, with a sine
	 * offset whose divisor falls from 20 to 5 downward, so the ripple grows.
	 */
	void showSplashImage(String sourcePath, int duration) throws GameException {
		int revealTime = 1000;
		Image image;
		try {
			image = Image.createImage(sourcePath);
		} catch (IOException e) {
			System.out.println("Error: " + sourcePath);
			return;
		}

		long time = screen.getTime();
		int dx = screen.centerX - image.getWidth() / 2, dy = screen.centerY;
		screen.setGrayColor(0);
		screen.graphics.fillRect(0, 0, screen.width, screen.height);

		do {
			int elapsed = (int) (screen.getTime() - time);
			int reveal = elapsed * 1000 / revealTime;
			if (reveal > 1000)
				reveal = 1000;

			int half = image.getHeight() * reveal / 1050;
			screen.graphics.fillRect(0, dy - half, screen.width, half * 2 + 2);
			screen.graphics.setClip(0, dy - half, screen.width, half);
			screen.graphics.drawImage(image, dx, dy - half, Graphics.LEFT | Graphics.TOP);

			// wavy mirror image below the logo
			for (int y = 0; y < half; y += 2) {
				screen.graphics.setClip(0, dy + y, screen.width, 1);
				screen.graphics.drawImage(image, dx + screen.sin((elapsed / 4 + y * 100) % 360) / (20 - y * 16 / half),
						dy - half + y * 2 + 1, Graphics.LEFT | Graphics.TOP);
			}

			screen.resetClip();

			tick();

		} while (screen.getTime() - time < duration);
		image = null;
		System.gc();
	}

	/**
	 * Save data must load before the title menu, since the menu and stage select read soundFlag
	 * and the stage unlocks; after the menu exits, settings are saved and the store closed before
	 * the MIDlet ends.
	 */
	public void doRun() throws GameException {
		init();
		loadSaveData();

		showSplashImage("/microforum_logo.png", 5000);

		waitForInput();

		showIntro();

		showTitleAnimation();

		runTitleMenu();

		saveData();
		closeStore();

		releaseSprites();

		notifyDestroyed();
	}
}
