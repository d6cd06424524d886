package Shadow;

import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

/** What the game saves is read back by the next start. */
public class SaveTest extends GameTest
{
	@Test
	public void soundOffAndStageSurviveARestart() throws Exception {
		// the window keeps record stores under the user's home: a new one for this test
		System.setProperty("user.home", Files.createTempDirectory("shadow").toString());
		startGame("file");
		toTitleMenu();
		MainPRG.kunoichiStage = 2;
		choose("Sound");
		choose("Exit");
		waitFor(() -> !game.thread.isAlive(), 5000);
		MainPRG.soundFlag = true;
		MainPRG.kunoichiStage = 1;
		startGame("file");
		toTitleMenu();
		assertFalse(MainPRG.soundFlag);
		assertEquals("Sound off", game.menuItems[1]);
		assertEquals(2, MainPRG.kunoichiStage);
	}
}
