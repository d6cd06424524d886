package Shadow;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Level 6 with Veril and the stages it opens, level 7 with Murasaki and the rising limit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends GameTest
{
	@Test
	public void test1VerilWakesFightsAndOpensTheNextStage() {
		MainPRG.kunoichiMode = false;
		startLevel(6);
		assertEquals(999, MainPRG.shurikenCount);
		wakeVeril();
		// the first 4 s of each 48 s are without flames and platforms
		assertFalse(MainPRG.flamesOn);
		assertEquals(0, game.tileMap.layers[0][19][11]);
		waitFor(() -> MainPRG.flamesOn && findSprite("FlameA") != null, 6000);
		assertEquals(5, game.tileMap.layers[0][19][11]);
		Sprite veril = findSprite("Veril");
		assertEquals(30, veril.health);
		place(21, 11);
		press(RIGHT);
		waitFor(() -> {
			press(FIRE);
			return veril.health < 30;
		}, 3000);
		assertEquals(999, MainPRG.shurikenCount);
		defeatVeril();
		toTitleMenu();
		assertEquals(2, MainPRG.musashiStage);
	}

	@Test
	public void test2AStageAheadWaitsForTheOtherCharacter() {
		// Musashi at 3 beats Veril while Kaede is at 1: stage 4 needs her at 2
		beatVeril(3, 1);
		toTitleMenu();
		assertEquals(3, MainPRG.musashiStage);
		assertEquals(1, MainPRG.kunoichiStage);
	}

	@Test
	public void test3Stage4WinGoesOnIntoLevel7() {
		beatVeril(4, 4);
		waitFor(() -> MainPRG.levelNr == 7, 20000);
		waitPlaying();
		assertEquals(4, MainPRG.stage);
		waitFor(() -> findSprite("SkeletonC") != null, 3000);
	}

	@Test
	public void test4FallingFarBelowTheRisingLimitEndsTheTry() {
		MainPRG.lives = 0;
		// a minute later the limit is 375 px higher, the player far below it
		MainPRG.levelStartTime -= 60000;
		waitFor(() -> (MainPRG.playerState & MainPRG.STATE_DEAD) != 0, 2000);
		MainPRG.lives = 1;
		continueAfterDeath();
		assertEquals(7, MainPRG.levelNr);
	}

	@Test
	public void test5MurasakiAndHerHandsFightAndFall() {
		waitFor(() -> findSprite("SkeletonC") != null, 3000);
		place(5, 12);
		waitFor(() -> MainPRG.murasakiSpawned, 3000);
		// her marker cleared every sprite before she came
		assertNull(findSprite("SkeletonC"));
		Sprite murasaki = findSprite("Murasaki");
		Sprite hand = findSprite("MurasakiHandL");
		assertNotNull(findSprite("MurasakiHandR"));
		waitFor(() -> hand.originY == MainPRG.prevPlayerY - 35, 5000);
		press(RIGHT);
		waitFor(() -> {
			press(FIRE);
			return murasaki.health < 150;
		}, 5000);
		murasaki.health = 1;
		waitFor(() -> {
			press(FIRE);
			return MainPRG.murasakiDefeated;
		}, 5000);
		dismissBanner();
		toTitleMenu();
	}

	// walks onto the bridge and answers the banner of Veril's waking
	static void wakeVeril() {
		waitFor(() -> {
			screen.keyPressed(RIGHT);
			return running("awakenVeril");
		}, 15000);
		screen.keyReleased(RIGHT);
		dismissBanner();
		assertTrue(MainPRG.verilAwake);
	}

	// Musashi at that stage, Kaede at hers, beats Veril
	static void beatVeril(int musashiStage, int kunoichiStage) {
		MainPRG.musashiStage = musashiStage;
		MainPRG.kunoichiStage = kunoichiStage;
		startLevel(6);
		wakeVeril();
		defeatVeril();
	}

	// beats Veril from the platform in front of him, once his flames hold it up
	static void defeatVeril() {
		waitFor(() -> MainPRG.flamesOn, 6000);
		place(21, 11);
		press(RIGHT);
		findSprite("Veril").health = 1;
		waitFor(() -> {
			press(FIRE);
			return MainPRG.verilDefeated;
		}, 5000);
		dismissBanner();
	}

	static void dismissBanner() {
		waitFor(() -> running("drawTextBox"), 15000);
		waitFor(() -> {
			sleep(300);
			press(FIRE);
			return !running("drawTextBox");
		}, 20000);
	}
}
