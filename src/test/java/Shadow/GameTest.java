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

	// starts the game if needed and goes on to the title menu
	static void toTitleMenu() {
		if (game == null)
			startGame("memory");
		waitFor(() -> {
			if (running("showTitleAnimation"))
				press(FIRE);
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
