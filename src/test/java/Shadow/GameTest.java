package Shadow;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs MainPRG as the phone starts it, in MicroEmulator's Headless mode inside the test JVM
 * (one game per JVM), and presses keys through GameScreen.
 */
abstract class GameTest
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	static MainPRG game;
	static GameScreen screen;

	static void startGame(String rms) {
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "--propertiesjad", "src/test/resources/shadow.jad", "Shadow.MainPRG"});
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MainPRG, 10000);
		game = (MainPRG) MIDletBridge.getCurrentMIDlet();
		screen = game.screen;
	}

	// starts the game if needed and goes on to the title menu, leaving a level
	static void toTitleMenu() {
		if (game == null)
			startGame("memory");
		waitFor(() -> {
			if (running("showTitleAnimation"))
				press(FIRE);
			if (playing()) {
				press(42);
				press(35);
			}
			return running("runTitleMenu") && !running("showText") && !running("showSelectMenu") && !running("runGameLoop");
		}, 30000);
	}

	// whether the game thread is inside the MainPRG method of that name
	static boolean running(String method) {
		for (StackTraceElement e : game.thread.getStackTrace())
			if (e.getClassName().equals("Shadow.MainPRG") && e.getMethodName().equals(method))
				return true;
		return false;
	}

	static void waitFor(BooleanSupplier condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	static void press(int keyCode) {
		screen.keyPressed(keyCode);
		screen.keyReleased(keyCode);
		sleep(200);
	}

	// from the title menu into level 1 with the character and stage chosen so far
	static void startLevel() {
		toTitleMenu();
		choose("Start");
		waitFor(() -> running("showSelectMenu"), 3000);
		press(FIRE);
		waitFor(() -> running("playLevel"), 5000);
		waitPlaying();
	}

	// level n, reached by dying in level 1 and continuing into it
	static void startLevel(int n) {
		startLevel();
		MainPRG.health = 0;
		waitFor(() -> running("handleDeath"), 10000);
		MainPRG.levelNr = n;
		continueAfterDeath();
	}

	// OK in the countdown after a death: the level starts again
	static void continueAfterDeath() {
		waitFor(() -> running("askContinue"), 10000);
		waitFor(() -> {
			press(FIRE);
			return !running("askContinue");
		}, 15000);
		waitPlaying();
	}

	// in the loop of a level
	static boolean playing() {
		return running("playLevel") && !running("loadLevel") && !running("showDialogueCore") && !running("handleDeath") && !running("showResults")
				&& !running("drawTextBox") && !running("waitFrames") && !running("awakenVeril");
	}

	// until the level has been playing for 300 ms on end
	static void waitPlaying() {
		long[] since = {System.currentTimeMillis()};
		waitFor(() -> {
			if (!playing())
				since[0] = System.currentTimeMillis();
			return System.currentTimeMillis() - since[0] > 300;
		}, 40000);
	}

	// the player's feet on the top edge of that cell, standing
	static void place(int column, int row) {
		MainPRG.playerState = 0;
		MainPRG.playerX = MainPRG.lastPlayerX = MainPRG.prevPlayerX = column * 8;
		MainPRG.playerY = MainPRG.lastPlayerY = MainPRG.prevPlayerY = row * 8;
		sleep(100);
	}

	static void hold(int keyCode, long ms) {
		screen.keyPressed(keyCode);
		sleep(ms);
		screen.keyReleased(keyCode);
	}

	static Sprite findSprite(String name) {
		for (int i = 0; i < MainPRG.MAX_SPRITES; i++)
			if (MainPRG.sprites[i].name.equals(name))
				return MainPRG.sprites[i];
		return null;
	}

	static void choose(String entry) {
		while (!game.menuItems[MainPRG.menuSelection].startsWith(entry))
			press(DOWN);
		press(FIRE);
	}

	// what the canvas shows now
	static int[] pixels() throws Exception {
		Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
		buffer.setAccessible(true);
		Image image = (Image) buffer.get(screen);
		int[] rgb = new int[screen.width * screen.height];
		image.getRGB(rgb, 0, screen.width, 0, 0, screen.width, screen.height);
		return rgb;
	}
}
