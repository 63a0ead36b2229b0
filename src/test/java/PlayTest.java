/*
 * Plays the first level through the game's own state. Helpers stage one enemy beside the player,
 * clear the road or wait for the player to settle; tests then press keys and watch GCanvas, NPC
 * and Scene fields change. npc and n read the activeNPC array and an enemy's int fields, and
 * screenX subtracts the scroll offset so sideways moves are measured on screen rather than on the
 * map. Changes to the wave are made inside Game.setUp so that no frame sees them half done.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Starting a game, playing it, and the game menu. */
public class PlayTest {
	/**
	 * Key codes for the upward attack, the downward attack and the transform.
	 */
	static final int KEY_UP_FIRE = 49, KEY_DOWN_FIRE = 55, KEY_TURN = 53;

	static Object npc(Game g, int i) {
		return ((Object[]) g.get("activeNPC"))[i];
	}

	static int n(Game g, Object npc, String field) {
		return (Integer) g.get("NPC", field, npc);
	}

	/** Leaves enemy 0 of the wave alone, dx and dy from the player. */
	static Object alone(Game g, int dx, int dy, int blood) {
		// Works on the live array, so the other slots are emptied in the game itself.
		Object[] all = (Object[]) g.get("activeNPC");
		for (int i = 1; i < all.length; i++)
			all[i] = null;
		g.set("NPC", "npcX", all[0], g.num("playerX") + dx);
		g.set("NPC", "npcY", all[0], g.num("playerY") + dy);
		g.set("NPC", "spareBlood", all[0], blood);
		// invinTime is zeroed so the staged contact can take effect without waiting out the
		// player's invincibility.
		g.set("invinTime", 0);
		g.set("drawPlayer", true);// as when the blinking ends
		return all[0];
	}

	/** Takes every enemy off the road, keeping the wave's size. */
	static void noEnemies(Game g) {
		Object[] wave = (Object[]) g.get("activeNPC");
		// A new array of nulls with the same element type and length, made by reflection because
		// NPC is loaded by the game's class loader.
		g.set("activeNPC", java.lang.reflect.Array.newInstance(wave.getClass().getComponentType(), wave.length));
	}

	/** Waits till the player walks again, pushed no more. */
	static void calm(Game g) {
		// Steady means playerState 0 and no strike under way.
		g.waitFor("player steady", () -> g.num("playerState") == 0 && !g.bool("isStriking"));
	}

	/** The player's x on the screen; the road scrolls under him. */
	static int screenX(Game g) {
		return g.num("playerX") - (Integer) g.get("Scene", "windowX", null);
	}

	@Test
	public void startLoadsTheLevelInTheBackgroundTypesTheMissionThenPlays() {
		Game g = Game.menu();
		// Starting sets PLAY and isInGame at once; the level loads on the nThread kept in th, and
		// by the time showMsg is set loaded is already true.
		g.press(Game.SELECT);
		assertEquals(Game.PLAY, g.state());
		assertTrue(g.bool("isInGame"));
		g.waitFor("mission text", () -> g.bool("showMsg"));
		assertEquals("nThread", g.get("th").getClass().getName());
		assertTrue(g.bool("loaded"));
		// Slot 40 << 3, that is 320, of Scene.allImage must have been filled by the load.
		assertNotNull("player drawn from in.bin", ((Object[]) g.get("Scene", "allImage", null))[40 << 3]);
		assertEquals(0, g.num("level"));
		String msg = (String) g.get("sceneMsg");
		assertTrue(msg.startsWith("一群路霸沿路抢劫"));
		// actCyc grows as the text types itself out, and a key press brings it to 15 or more.
		int typed = g.num("actCyc");
		g.frames(4);
		assertTrue("types out", g.num("actCyc") > typed);
		g.press(Game.SOFT_RIGHT);
		assertTrue("a key completes a line", g.num("actCyc") >= 15);
		while (g.bool("showMsg"))
			g.press(Game.SOFT_RIGHT);
		// Once the message closes, key handling and the level timer are on, with 5 blood, 20
		// enemies to go and a first wave of types 1 and 0 in turn.
		assertTrue(g.bool("keyDeal"));
		assertTrue(g.bool("timerOn"));
		assertEquals(5, g.num("playerBlood"));
		assertEquals(20, g.num("mostNpcNum"));
		for (int i = 0; i < 4; i++)
			assertEquals(i % 2 == 0 ? 1 : 0, n(g, npc(g, i), "type"));
	}

	@Test
	public void movesOnTheRoad() throws Exception {
		Game g = Game.play();
		g.setUp(() -> noEnemies(g));
		// Waits for the starting invincibility to run out before measuring moves.
		g.waitFor("moving", () -> g.num("invinTime") == 0);
		int x = screenX(g), y = g.num("playerY");
		// Sideways moves are checked with screenX because the road may scroll instead of the
		// player moving; up and down moves use playerY.
		g.hold(Game.RIGHT, 3);
		assertTrue(screenX(g) > x);
		x = screenX(g);
		g.hold(Game.LEFT, 3);
		assertTrue(screenX(g) < x);
		g.hold(Game.UP, 3);
		assertTrue(g.num("playerY") < y);
		y = g.num("playerY");
		g.hold(Game.DOWN, 3);
		assertTrue(g.num("playerY") > y);
	}

	@Test
	public void attacksUpAndDownTakeBloodKillAndANewWaveComes() throws Exception {
		Game g = Game.play(), p = g;
		Object[] e = new Object[1];
		g.setUp(() -> {
			// The enemy stands 20 px above with 1 blood, and actNpcNum 1 makes it the only active
			// one.
			e[0] = alone(p, 0, -20, 1);
			p.set("actNpcNum", 1);
		});
		int score = g.num("score"), reward = n(g, e[0], "haveScore");
		// The upward attack takes its blood from 1 to 0; then, once keyDeal is back, it is moved
		// 20 px below and the downward attack takes it under 0, killing it.
		g.press(KEY_UP_FIRE);
		assertEquals(0, n(g, e[0], "spareBlood"));
		g.waitFor("attack over", () -> p.bool("keyDeal"));
		g.setUp(() -> alone(p, 0, 20, 0));
		g.press(KEY_DOWN_FIRE);
		assertTrue(n(g, e[0], "spareBlood") < 0);
		g.waitFor("enemy gone", () -> npc(p, 0) != e[0]);
		// The kill pays haveScore, lowers mostNpcNum from 20 to 19 and, with no enemy left active,
		// fills all four slots.
		assertEquals(score + reward, g.num("score"));
		assertEquals(19, g.num("mostNpcNum"));
		for (int i = 0; i < 4; i++)
			assertNotNull("new wave", npc(g, i));
	}

	@Test
	public void imagesOnTheMapScrollWithTheRoad() throws Exception {
		Game g = Game.play();
		// The object is painted at map position 100, 50 while windowX is 40, then windowX is
		// restored inside the same pause so the running game never paints with it.
		Image screen = Image.createImage(176, 208);
		short[] tile = { ((short[][]) g.get("Scene", "bgTileID", null))[0][0] };
		Class[] types = { Graphics.class, short[].class, short[].class, short[].class };
		g.setUp(() -> {
			Object windowX = g.get("Scene", "windowX", null);
			g.set("Scene", "windowX", null, 40);
			try {
				g.call("Scene", "paintObjs", types, new Object[] { screen.getGraphics(), tile, new short[] { 100 }, new short[] { 50 } });
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			g.set("Scene", "windowX", null, windowX);
		});
		int[] at = new int[1];
		// Samples one pixel just inside the expected spot: 100 − 40 gives 60, so column 61, and 50
		// − windowY + 1 gives the row.
		screen.getRGB(at, 0, 1, 61, 51 - (Integer) g.get("Scene", "windowY", null), 1, 1);
		assertNotEquals("drawn where the road has scrolled to", 0xffffffff, at[0]);
	}

	@Test
	public void transformsAndBack() throws Exception {
		Game g = Game.play();
		g.setUp(() -> noEnemies(g));
		// The transform sets isStrapState at once and turnStrapping while it runs; transformed
		// gives image 20 and hitAreaX 50, and changing back gives 19 and 8.
		g.press(KEY_TURN);
		assertTrue(g.bool("isStrapState"));
		g.waitFor("transformed", () -> !g.bool("turnStrapping"));
		assertEquals(20, g.num("imageID"));
		assertEquals(50, g.num("hitAreaX"));
		g.press(KEY_TURN);
		assertFalse(g.bool("isStrapState"));
		g.waitFor("back", () -> !g.bool("turnStrapping"));
		assertEquals(19, g.num("imageID"));
		assertEquals(8, g.num("hitAreaX"));
	}

	@Test
	public void hitLosesBloodDiesComesBackWhileCoinsRemainThenGameOver() throws Exception {
		Game g = Game.play();
		// An enemy 10 px to the right with blood 2 touches the player, and one hit takes his blood
		// from 5 to 4.
		g.setUp(() -> alone(g, 10, 0, 2));
		g.waitFor("hit", () -> g.num("playerBlood") == 4);
		calm(g);
		g.setUp(() -> {
			alone(g, 10, 0, 2);
			// Dying with coins left costs one coin and brings him back with full blood 5.
			g.set("playerBlood", 0);
		});
		g.waitFor("dead", () -> g.bool("playerDead"));
		g.waitFor("back again", () -> g.num("coinNum") == 1 && g.num("playerBlood") == 5);
		assertFalse(g.bool("playerDead"));
		calm(g);
		g.setUp(() -> {
			alone(g, 10, 0, 2);
			g.set("playerBlood", 0);
			// With no coins the death ends the game: noCoin is set, and the game returns to MENU
			// with isInGame off, level reset to -1 and the first item's start-game label back.
			g.set("coinNum", 0);
		});
		g.waitFor("dead", () -> g.bool("playerDead"));
		assertTrue("game over shown", g.bool("noCoin"));
		g.waitState(Game.MENU);
		assertFalse(g.bool("isInGame"));
		g.frames(2);
		assertEquals("开始游戏", ((String[]) g.get("LOGO_MENU"))[0]);
		assertEquals(-1, g.num("level"));
	}

	@Test
	public void gameMenuContinuesTogglesSoundHelpsAndReturns() {
		Game g = Game.play();
		// The left soft key opens the game menu, whose first item now reads as continue, and
		// pressing it again resumes play.
		g.press(Game.SOFT_LEFT);
		assertEquals(Game.MENU, g.state());
		assertEquals("继续游戏", ((String[]) g.get("MENU_MENU"))[0]);
		g.press(Game.SOFT_LEFT);
		assertEquals(Game.PLAY, g.state());

		// Item 1 toggles sound and item 2 opens help; item 3 asks about returning, where
		// SOFT_RIGHT declines, SELECT asks again and SOFT_LEFT confirms, ending the session.
		g.press(Game.SOFT_LEFT);
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		g.waitFor("sound on", () -> "音效: 开".equals(((String[]) g.get("MENU_MENU"))[1]));
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		assertEquals(Game.HELP, g.state());
		g.press(Game.SOFT_RIGHT);
		assertEquals(Game.MENU, g.state());
		assertTrue(g.bool("isInGame"));

		g.press(Game.DOWN);
		g.press(Game.SELECT);
		assertEquals(Game.ASKRETURN, g.state());
		g.press(Game.SOFT_RIGHT);
		assertEquals(Game.MENU, g.state());
		assertTrue(g.bool("isInGame"));
		g.press(Game.SELECT);
		g.press(Game.SOFT_LEFT);
		assertFalse(g.bool("isInGame"));
		assertEquals(-1, g.num("level"));
		assertEquals("开始游戏", ((String[]) g.get("LOGO_MENU"))[0]);
	}

	@Test
	public void gameMenuExitsAfterConfirmation() {
		Game g = Game.play();
		g.press(Game.SOFT_LEFT);
		// UP from item 0 wraps to the exit item.
		g.press(Game.UP);
		g.press(Game.SELECT);
		assertEquals(Game.ASKEXIT, g.state());
		// press is not used, because its frame wait could not finish once the MIDlet is destroyed.
		g.display().keyPressed(Game.SOFT_LEFT);
		g.waitFor("destroyed", () -> g.get("HMIDlet", "instance", null) == null);
	}
}
