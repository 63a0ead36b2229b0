/*
 * Checks the boot sequence, the sound question, exiting from the main menu, and pausing during
 * play, driving the app through the emulator's MIDletAccess and asserting on GCanvas and HMIDlet
 * fields and on the record stores.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, the sound question, exit, and pause and resume. */
public class StartTest {

	@Test
	public void startShowsLogoReadsStoresThenAsksForSound() throws Exception {
		Game g = Game.launch();
		// Paused after launch, the state is LOGO with the canvas shown; startApp then reaches
		// ASKSOUND with exactly the stores S, N and level present, no player name and an empty top
		// list.
		assertEquals(Game.LOGO, g.state());
		g.waitShown(g.canvas());
		assertNotNull("logo picture", g.get("imgGameLogo"));
		assertNull("no error alert", g.get("HMIDlet", "alert", null));
		g.access.startApp();
		g.waitState(Game.ASKSOUND);
		assertEquals(new HashSet<String>(Arrays.asList("S", "N", "level")), new HashSet<String>(Arrays.asList(RecordStore.listRecordStores())));
		assertEquals("", g.get("playerName"));
		assertNull(((String[][]) g.get("allRecords"))[0][0]);
	}

	@Test
	public void soundYesTurnsItOnAndNoLeavesItOff() {
		Game g = Game.start();
		// SOFT_LEFT answers yes, while Game.menu answers no with SOFT_RIGHT.
		g.press(Game.SOFT_LEFT);
		g.waitState(Game.MENU);
		assertTrue(g.bool("isSound"));
		assertEquals("音效: 开", ((String[]) g.get("LOGO_MENU"))[1]);
		assertEquals("开始游戏", ((String[]) g.get("LOGO_MENU"))[0]);

		g = Game.menu();
		assertFalse(g.bool("isSound"));
		assertEquals("音效: 关", ((String[]) g.get("LOGO_MENU"))[1]);
	}

	@Test
	public void exitAsksThenDestroysTheMidlet() {
		Game g = Game.menu();
		// UP wraps from item 0 to the exit item, 5; SOFT_RIGHT declines and the MIDlet stays.
		g.press(Game.UP);
		assertEquals(5, g.num("menuNo"));
		g.press(Game.SELECT);
		assertEquals(Game.ASKEXIT, g.state());
		g.press(Game.SOFT_RIGHT);
		assertEquals(Game.MENU, g.state());
		assertNotNull(g.get("HMIDlet", "instance", null));
		g.press(Game.SELECT);
		assertEquals(Game.ASKEXIT, g.state());
		g.display().keyPressed(Game.SOFT_LEFT);
		g.waitFor("destroyed", () -> g.get("HMIDlet", "instance", null) == null);
	}

	@Test
	public void pauseStopsPaintingAndTheClockAndResumeGoesOn() throws Exception {
		Game g = Game.play();
		// an interruption in play: another screen comes up, and the game menu opens
		g.display().setCurrent(new Form("call"));
		g.waitState(Game.MENU);
		assertTrue(g.bool("isInGame"));
		// startTime must later move forward by at least the 600 ms paused and by no more than the
		// time since the canvas was hidden, so the level clock leaves out the pause.
		long hidden = ((Long) g.get("pauseTime")).longValue();
		long start = ((Long) g.get("startTime")).longValue();
		// pauseApp sets pauseGame, and the frame counter then stays still.
		g.access.pauseApp();
		assertTrue(g.bool("pauseGame"));
		int loop = g.num("loop");
		// ensures the app stays paused for at least 600 ms, the lower bound the startTime check
		// below relies on.
		Thread.sleep(600);
		assertEquals(loop, g.num("loop"));
		g.access.startApp();
		g.waitShown(g.canvas());
		g.frames(2);
		long moved = ((Long) g.get("startTime")).longValue() - start;
		assertTrue("clock held for the pause: " + moved, moved >= 600 && moved <= System.currentTimeMillis() - hidden);
		assertEquals(Game.MENU, g.state());
	}
}
