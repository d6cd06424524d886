/*
 * Checks start-up, the title menu and its entries in one shared game, in name order, plus direct
 * checks of the palette swap, Sprite.hits and TileMap.getTile that need only the screen the first
 * test created. The three test7 methods run in order of their full names, before test9, which
 * closes the game and so must come last.
 */
package Shadow;

import java.util.Arrays;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The start, the title menu and its entries, and the rules they rest on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameTest
{
	@Test
	public void test1StartShowsSplashIntroThenTitle() {
		long start = System.currentTimeMillis();
		startGame("memory");
		waitFor(() -> running("showTitleAnimation"), 30000);
		// 5 s of splash, 3 s of intro and 1 s after it
		assertTrue(System.currentTimeMillis() - start >= 9000);
		press(FIRE);
		waitFor(() -> running("runTitleMenu"), 2000);
		assertEquals(5, MainPRG.menuItemCount);
		assertEquals("Start", game.menuItems[0]);
	}

	@Test
	public void test2MenuMovesOncePerPressAndWraps() {
		toTitleMenu();
		MainPRG.menuSelection = 0;
		// A key held for 500 ms still moves the selection by only one entry.
		screen.keyPressed(DOWN);
		sleep(500);
		screen.keyReleased(DOWN);
		assertEquals(1, MainPRG.menuSelection);
		// From entry 1, two ups wrap past 0 to 4, the last of the 5 entries, and one down wraps
		// back to 0.
		press(UP);
		press(UP);
		assertEquals(4, MainPRG.menuSelection);
		press(DOWN);
		assertEquals(0, MainPRG.menuSelection);
	}

	@Test
	public void test3SoundEntryFlipsTheTitleMusic() {
		toTitleMenu();
		choose("Sound");
		assertFalse(MainPRG.soundFlag);
		assertEquals("Sound off", game.menuItems[1]);
		// Sound starts off: the title music is prefetched but only starts once the entry turns
		// sound on.
		assertEquals(Player.PREFETCHED, screen.sounds[1].getState());
		press(FIRE);
		assertTrue(MainPRG.soundFlag);
		assertEquals("Sound on", game.menuItems[1]);
		assertEquals(Player.STARTED, screen.sounds[1].getState());
	}

	@Test
	public void test4AboutScrollsByItselfUntilOk() throws Exception {
		toTitleMenu();
		choose("About");
		waitFor(() -> running("showText"), 3000);
		sleep(1500);
		int[] before = pixels();
		sleep(1500);
		// Frames taken 1.5 s apart differ because About scrolls without any keys.
		assertFalse(Arrays.equals(before, pixels()));
		press(FIRE);
		waitFor(() -> !running("showText"), 2000);
		assertEquals(0, MainPRG.menuSelection);
	}

	@Test
	public void test5HelpTurnsPagesWithDownAndUp() throws Exception {
		toTitleMenu();
		choose("Help");
		waitFor(() -> running("showText"), 3000);
		sleep(1000);
		int[] first = pixels();
		sleep(1000);
		// Help stays still without keys; down shows another page, and up brings back exactly the
		// first frame.
		assertArrayEquals(first, pixels());
		press(DOWN);
		assertFalse(Arrays.equals(first, pixels()));
		press(UP);
		assertArrayEquals(first, pixels());
		press(FIRE);
		waitFor(() -> !running("showText"), 2000);
	}

	@Test
	public void test6SelectSwitchesCharacterAndKeepsStageInRange() {
		toTitleMenu();
		MainPRG.musashiStage = 2;
		choose("Start");
		waitFor(() -> running("showSelectMenu"), 3000);
		press(RIGHT);
		assertTrue(MainPRG.kunoichiMode);
		press(LEFT);
		assertFalse(MainPRG.kunoichiMode);
		press(49);
		toTitleMenu();
		choose("Start");
		waitFor(() -> running("showSelectMenu"), 3000);
		// from the saved stage 2: down stays at 2, up goes to 1
		press(DOWN);
		press(UP);
		press(FIRE);
		waitFor(() -> running("playLevel"), 5000);
		assertEquals(1, MainPRG.stage);
		waitFor(() -> !running("showDialogueCore") && !running("loadLevel"), 5000);
		press(42);
		press(35);
		toTitleMenu();
	}

	@Test
	public void test7PaletteSwapGivesALoadableImage() {
		byte[] palette = new byte[48];
		// All 16 colours become black except entry 0, whose red byte is 255; a red top-left pixel
		// also shows that the rebuilt CRC lets the image load.
		palette[0] = (byte) 255;
		screen.loadImagePalette(98, "/pics/musashi.png", palette);
		int[] rgb = new int[1];
		screen.images[98].getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void test7SpriteHitsInEitherOrder() {
		Sprite skeleton = new Sprite(0);
		skeleton.init("SkeletonA", 100, 50, 0, 0, 41, 1, 1, 0);
		// Around 100, 50 these bounds cover x 95 to 105 and y 24 to 50, so 110 to 120 starts past
		// the right edge and y 60 is below the bottom.
		skeleton.setBounds(-5, -26, 5, 0);
		assertTrue(skeleton.hits(90, 110, 40));
		assertTrue(skeleton.hits(110, 90, 40));
		assertFalse(skeleton.hits(110, 120, 40));
		assertFalse(skeleton.hits(90, 110, 60));
	}

	@Test
	public void test7TileOutsideTheMapIsMinusOne() {
		TileMap map = new TileMap(screen, 0, 0, 176, 203);
		map.loadMap("/pics/map1.MAP", 1, 2);
		assertEquals(19, map.getTile(0, 0, 0));
		assertEquals(-1, map.getTile(-4, 0, 0));
		assertEquals(-1, map.getTile(0, map.getPixelHeight(), 0));
		// A pixel equal to the map's width or height is already outside it.
		assertEquals(-1, map.getTile(map.getPixelWidth(), 0, 1));
	}

	@Test
	public void test9ExitSavesAndCloses() throws Exception {
		toTitleMenu();
		MainPRG.musashiStage = 3;
		choose("Exit");
		waitFor(() -> !game.thread.isAlive(), 5000);
		RecordStore store = RecordStore.openRecordStore("ShadowData", false);
		// After Musashi's stage is set to 3, record 1 of ShadowData must hold exactly this text.
		assertEquals("311000000000000", new String(store.getRecord(1)));
	}
}
