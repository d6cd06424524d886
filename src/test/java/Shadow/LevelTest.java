/*
 * Plays one shared game through levels 1 to 3 and then a fresh level 1, each test picking up where
 * the previous one left off, so the methods must run in name order and testA, which sorts after
 * test9, comes last. Tests set the player's cell with place, drive keys with press and hold, and
 * set MainPRG's static fields to force outcomes such as perfect stats or zero health.
 */
package Shadow;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** Levels 1 to 5: moving, throwing, skeletons, items, the exit and results, death, pause, stages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest extends GameTest
{
	@Test
	public void test1StartShowsLevelOneWithItsHud() throws Exception {
		startLevel();

		assertEquals(1, MainPRG.levelNr);
		assertEquals(3, MainPRG.itemsTotal);
		assertEquals(30, MainPRG.shurikenCount);
		assertEquals(10, MainPRG.health);
		assertTrue(MainPRG.timeLeft > 290);
		// the HUD's white top line
		assertEquals(0xFFFFFF, pixels()[(screen.height - 16) * screen.width + 20] & 0xFFFFFF);
	}

	@Test
	public void test2MoveFallLandJumpCrouchAndWall() {
		// Column 8, row 5 puts the feet at 64, 40 on a ledge; 0.8 s of walking right must pass x
		// 60 and carry the player off the ledge to the ground at y 200.
		place(8, 5);
		hold(RIGHT, 800);
		assertTrue(MainPRG.playerX > 60);
		// off the ledge and down onto the ground
		waitFor(() -> MainPRG.playerY == 200 && MainPRG.playerState == 0, 3000);
		assertTrue(MainPRG.cameraOffsetX > 0);
		int top = 200;
		press(UP);
		// Samples the height every 80 ms for 0.8 s; the highest point must be at least 28 px above
		// the ground's 200.
		for (int i = 0; i < 10; i++, sleep(80))
			top = Math.min(top, MainPRG.playerY);
		assertTrue(top <= 172);
		waitFor(() -> MainPRG.playerY == 200 && MainPRG.playerState == 0, 2000);
		screen.keyPressed(DOWN);
		sleep(200);
		assertEquals(MainPRG.STATE_CROUCH, MainPRG.playerState);
		screen.keyReleased(DOWN);
		press(UP);
		sleep(1000);
		// Starting from x 24, a second of walking left must stop between 8 and 15.
		place(3, 25);
		hold(LEFT, 1000);
		assertTrue(MainPRG.playerX >= 8 && MainPRG.playerX < 16);
	}

	@Test
	public void test3ThrowFliesUntilItLeavesTheView() {
		place(4, 5);
		int count = MainPRG.shurikenCount;
		press(RIGHT);
		press(FIRE);
		assertEquals(count - 1, MainPRG.shurikenCount);
		assertEquals("shuriken", MainPRG.projectiles[0].name);
		// Sprite.clear sets the literal "NULL", so == matches once the shuriken has left the view,
		// and that throw counts as one miss.
		waitFor(() -> MainPRG.projectiles[0].name == "NULL", 5000);
		assertEquals(1, MainPRG.shurikenMissed);
	}

	@Test
	public void test4SkeletonsWalkTurnHurtAndDie() {
		place(22, 25);
		waitFor(() -> skeletonAt(168) != null && skeletonAt(200) != null, 2000);
		// the one on the ledge turns at its edge
		Sprite ledge = skeletonAt(168);
		waitFor(() -> ledge.speedX > 0, 3000);
		// touching one hurts and makes the player blink
		Sprite skeleton = skeletonAt(200);
		// The player's own column touches the skeleton; five columns to the right, 40 px, leaves
		// room to turn left and throw.
		place(skeleton.x / 8, 25);
		waitFor(() -> MainPRG.health < 10 && MainPRG.invincible, 1000);
		place(skeleton.x / 8 + 5, 25);
		press(LEFT);
		waitFor(() -> {
			press(FIRE);
			sleep(300);
			return skeleton.name == "NULL";
		}, 5000);
		assertEquals(1, MainPRG.enemiesKilled);
		// Full health again, so the grade tests that follow start from known stats.
		MainPRG.health = 10;
	}

	static Sprite skeletonAt(int y) {
		for (int i = 0; i < MainPRG.MAX_SPRITES; i++)
			if (MainPRG.sprites[i].name == "SkeletonA" && MainPRG.sprites[i].y == y)
				return MainPRG.sprites[i];
		return null;
	}

	@Test
	public void test5ItemGivesShurikensAndTime() {
		place(12, 25);
		int count = MainPRG.shurikenCount;
		long start = MainPRG.levelStartTime;
		hold(RIGHT, 600);
		waitFor(() -> MainPRG.itemsCollected == 1, 1000);
		assertEquals(count + 50, MainPRG.shurikenCount);
		// The item moves levelStartTime 40000 ms later, giving 40 s more, and clears its tile at
		// column 14, row 24.
		assertEquals(start + 40000, MainPRG.levelStartTime);
		assertEquals(0, game.tileMap.layers[0][14][24]);
	}

	@Test
	public void test6ExitShowsResultsRewardsAndGoesOn() {
		// Every item, full health, every enemy and no throws give grade S.
		MainPRG.itemsCollected = 3;
		MainPRG.health = 10;
		MainPRG.enemiesKilled = MainPRG.totalEnemies;
		MainPRG.shurikensThrown = 0;
		place(35, 25);
		hold(RIGHT, 600);
		waitFor(() -> running("showResults"), 2000);
		waitFor(() -> MainPRG.levelNr == 2 && playing(), 40000);
		// grade S gives a life
		assertEquals(2, MainPRG.lives);
		assertEquals(7, MainPRG.itemsTotal);
	}

	@Test
	public void test7GradeCGivesTimeToTheNextLevel() {
		// no items or kills, full health, no misses: about 600, grade C
		MainPRG.itemsCollected = 0;
		MainPRG.enemiesKilled = 0;
		MainPRG.health = 10;
		MainPRG.shurikensThrown = 0;
		place(17, 5);
		hold(RIGHT, 600);
		waitFor(() -> MainPRG.levelNr == 3 && playing(), 40000);
		// Level 3's limit is expected to be 700 plus 150 from grade C.
		assertEquals(700 + 150, MainPRG.timeLimit);
	}

	@Test
	public void test8DeathContinuesOnceThenEndsTheGame() {
		// With one life left, the continue uses it up and restarts level 3 at full health; dying
		// again with no lives returns to the title menu.
		MainPRG.lives = 1;
		MainPRG.health = 0;
		continueAfterDeath();
		assertEquals(0, MainPRG.lives);
		assertEquals(3, MainPRG.levelNr);
		assertEquals(MainPRG.maxHealth, MainPRG.health);
		MainPRG.health = 0;
		waitFor(() -> running("runTitleMenu") && !running("runGameLoop"), 40000);
	}

	@Test
	public void test9PauseMinimapHelpSoundAndLeave() {
		startLevel();
		// These are keypad codes: 42 is star, 35 pound, and 49 to 51 the digits 1 to 3; star
		// pauses, and a digit picks an entry from the pause menu.
		press(42);
		assertTrue(screen.paused);
		press(50);
		waitFor(() -> running("showMinimap"), 2000);
		int x = game.minimapX;
		press(RIGHT);
		assertTrue(game.minimapX < x);
		press(FIRE);
		waitFor(() -> !running("showMinimap"), 2000);
		assertFalse(screen.paused);
		press(42);
		press(49);
		waitFor(() -> running("showHelp"), 2000);
		sleep(1000);
		press(FIRE);
		waitFor(() -> !running("showHelp"), 3000);
		boolean sound = MainPRG.soundFlag;
		press(42);
		press(51);
		assertEquals(!sound, MainPRG.soundFlag);
		press(35);
		toTitleMenu();
	}

	@Test
	public void testAStagesRecolourAndKaedeIsTripled() {
		MainPRG.musashiStage = 2;
		MainPRG.kunoichiMode = false;
		startLevel();
		assertEquals(2, MainPRG.stage);
		int[] rgb = new int[1];
		screen.images[MainPRG.IMG_PLAYER].getRGB(rgb, 0, 1, 0, 0, 1, 1);
		assertEquals(0, rgb[0] & 0xFFFFFF);
		press(42);
		press(35);
		toTitleMenu();
		choose("Start");
		waitFor(() -> running("showSelectMenu"), 3000);
		// Right picks Kaede, whose 90 shurikens are three times the 30 seen in test1.
		press(RIGHT);
		press(FIRE);
		waitPlaying();
		assertEquals(6, MainPRG.maxHealth);
		assertEquals(90, MainPRG.shurikenCount);
		press(FIRE);
		assertEquals(2, MainPRG.projectiles[0].damage);
	}
}
