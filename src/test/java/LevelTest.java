/*
 * Drives whole levels. killLast stages one remaining enemy below the player and fires down, clear
 * then waits for gatePass and the next-level alert, and buy answers that alert and skips the new
 * mission text. Payment is switched through MicroEmulator's SMS Connection, and the @After method
 * turns it off again so one test's purchase does not carry into the next. stored reads the first
 * int of a record store, or -1 when the store is empty, so tests can check which level was saved.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Levels cleared and bought, the cheats, and a new high score. */
public class LevelTest {
	/**
	 * Key code sent to bring up the cheat offer in play.
	 */
	static final int KEY_WELL = 35;

	@After
	public void unpaid() {
		Connection.setPaid(false);
	}

	/** Kills the last enemy the level has left. */
	static void killLast(Game g, String left) throws Exception {
		// Waits for the player to be steady first, otherwise a push or strike in progress could
		// move him away from the staged enemy.
		PlayTest.calm(g);
		Object[] e = new Object[1];
		g.setUp(() -> {
			// Enemy 0 sits 20 px below with no blood left, and the counter named by left is set to
			// 1, so this kill is the level's last.
			e[0] = PlayTest.alone(g, 0, 20, 0);
			g.set(left, 1);
		});
		g.press(PlayTest.KEY_DOWN_FIRE);
		// The enemy counts as gone once slot 0 holds another object or null.
		g.waitFor("enemy gone", () -> PlayTest.npc(g, 0) != e[0]);
	}

	/** Clears the level and waits for the offer of the next one. */
	static Alert clear(Game g, String left) throws Exception {
		killLast(g, left);
		assertTrue(g.bool("gatePass"));
		// Sixteen frames let the clear sequence run before SELECT is pressed to bring up the
		// offer.
		g.frames(16);
		g.press(Game.SELECT);
		g.waitFor("offer", () -> g.current() instanceof Alert);
		return (Alert) g.current();
	}

	/** Buys the next level and plays it; returns its mission text. */
	static String buy(Game g, int level) {
		g.command("nextGate");
		g.waitFor("mission text", () -> g.bool("showMsg"));
		assertEquals(level, g.num("level"));
		String mission = (String) g.get("sceneMsg");
		while (g.bool("showMsg"))
			g.press(Game.SOFT_RIGHT);
		return mission;
	}

	static int stored(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			// Reads record 1 as an int; an empty store gives -1, which the tests take as nothing
			// saved.
			return rs.getNumRecords() == 0 ? -1 : new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readInt();
		} finally {
			rs.closeRecordStore();
		}
	}

	@Test
	public void levelClearedAddsTimeBonusAndOffersTheNextLevelWhichOnlyAPaidBuyLoads() throws Exception {
		Game g = Game.play();
		int score = g.num("score");
		Alert offer = clear(g, "mostNpcNum");
		assertTrue(offer.getString().contains("2元"));
		assertEquals("买关", ((Command) g.get("GCanvas", "nextGate", g.canvas())).getLabel());
		// Takes away the fixed 870 the test expects besides the bonus; the rest must be a multiple
		// of 550 above 350 × 550, for example 193050 = 351 × 550.
		int bonus = g.num("score") - score - 870;
		assertTrue("time bonus " + bonus, bonus > 350 * 550 && bonus % 550 == 0);
		assertEquals(Game.ASKNEXTGATE, g.state());

		// Unpaid, answering the offer loads nothing: the game returns to the menu with level still
		// 0 and the level store empty.
		g.command("nextGate");
		g.waitShown(g.canvas());
		g.frames(2);
		assertEquals(Game.MENU, g.state());
		assertEquals(0, g.num("level"));
		assertEquals(-1, stored("level"));

		// Paid now: from the menu SELECT resumes play, and a second SELECT brings the offer back,
		// which buy then accepts.
		Connection.setPaid(true);
		g.press(Game.SELECT);
		assertEquals(Game.PLAY, g.state());
		g.press(Game.SELECT);
		g.waitFor("offer", () -> g.current() instanceof Alert);
		assertTrue(buy(g, 1).startsWith("一群强盗"));
		assertEquals(1, stored("level"));
		// The second level (index 1) has no bosses.
		assertEquals(0, g.num("bossNpcNum"));
	}

	@Test
	public void thirdLevelHasJumpCellsAndTheLastTwoLevelsBosses() throws Exception {
		Game g = Game.play();
		Connection.setPaid(true);
		clear(g, "mostNpcNum");
		buy(g, 1);
		clear(g, "mostNpcNum");
		buy(g, 2);
		// The wave is kept aside and restored after the jump, so the level's enemies come back
		// once the jump has been seen.
		Object[] wave = (Object[]) g.get("activeNPC");
		g.setUp(() -> PlayTest.noEnemies(g));
		// With the road empty the player reaches a jump cell; the test takes playerState 6
		// together with imageID 27 as the jump.
		g.waitFor("jump", () -> g.num("playerState") == 6 && g.num("imageID") == 27);
		g.set("activeNPC", wave);
		// Each row holds a level index, then the boss type, blood and image expected in both of
		// that level's first two slots.
		int[][] bosses = { { 2, 4, 20, 28 }, { 3, 5, 30, 11 } };
		for (int[] b : bosses) {
			// Level 2's bosses are checked where they appear; before level 3's, level 2 is cleared
			// by its boss counter and level 3 is bought.
			if (b[0] == 3) {
				clear(g, "bossNpcNum");
				buy(g, 3);
			}
			killLast(g, "mostNpcNum");
			for (int i = 0; i < 2; i++) {
				Object boss = PlayTest.npc(g, i);
				assertEquals(b[1], PlayTest.n(g, boss, "type"));
				assertEquals(b[2], PlayTest.n(g, boss, "spareBlood"));
				assertEquals(b[3], PlayTest.n(g, boss, "imageID"));
			}
			// Only two bosses come, so the third slot stays empty.
			assertNull(PlayTest.npc(g, 2));
		}
	}

	@Test
	public void cheatsOpenOnlyWhenPaidAndWork() throws Exception {
		Game g = Game.play();
		// Unpaid first: the cheat offer appears, the purchase fails without opening the cheat
		// menu, and a new alert replaces the first.
		g.press(KEY_WELL);
		g.waitFor("offer", () -> g.current() instanceof Alert);
		assertEquals(Game.ASKMIJI, g.state());
		Object first = g.current();
		g.command("b_miji");
		assertFalse(g.bool("showCipherMenu"));
		assertFalse(g.bool("isBuyMiji"));
		// Requires a different alert object, not the first one still showing.
		g.waitFor("offer again", () -> g.current() instanceof Alert && g.current() != first);
		g.command("b_back");
		g.frames(2);
		assertEquals(Game.PLAY, g.state());

		// Paid: the purchase sets isBuyMiji and opens the cheat menu at item 0; items 0 and 1 turn
		// on infinite lives and invincibility, item 2 closes the menu, and SELECT resumes play.
		Connection.setPaid(true);
		g.press(KEY_WELL);
		g.waitFor("offer", () -> g.current() instanceof Alert);
		g.command("b_miji");
		assertTrue(g.bool("isBuyMiji"));
		g.frames(2);
		assertEquals(Game.MENU, g.state());
		assertTrue(g.bool("showCipherMenu"));
		assertEquals(0, g.num("menuNo"));
		g.press(Game.SELECT);
		assertTrue(g.bool("lifeInfinite"));
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		assertTrue(g.bool("invincible"));
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		assertFalse(g.bool("showCipherMenu"));
		g.press(Game.SELECT);
		assertEquals(Game.PLAY, g.state());

		PlayTest.calm(g);
		// With infinite lives a death costs no coin, so coinNum is still 2 after the player comes
		// back.
		g.setUp(() -> {
			PlayTest.alone(g, 10, 0, 2);
			g.set("playerBlood", 0);
		});
		g.waitFor("dead", () -> g.bool("playerDead"));
		g.waitFor("back again", () -> !g.bool("playerDead"));
		assertEquals(2, g.num("coinNum"));

		// Forcing actNpcNum to 1 makes this kill bring a new wave, whose four enemies the test
		// expects at blood 1 with the cheats on.
		g.set("actNpcNum", 1);
		killLast(g, "actNpcNum");
		for (int i = 0; i < 4; i++)
			assertEquals(1, PlayTest.n(g, PlayTest.npc(g, i), "spareBlood"));

		// Once bought, the cheat key skips the offer.
		g.press(KEY_WELL);
		assertEquals("bought once, the cheats open at once", Game.MENU, g.state());
		assertTrue(g.bool("showCipherMenu"));
	}

	/** Plays till game over with a score, up to the name form. */
	static Form gameOver(Game g) throws Exception {
		// Zero blood and zero coins make this death final; score 1234 with a matching strScore
		// puts it on the empty top list, which brings up the name form.
		PlayTest.calm(g);
		g.setUp(() -> {
			PlayTest.alone(g, 10, 0, 2);
			g.set("playerBlood", 0);
			g.set("coinNum", 0);
			g.set("score", 1234);
			g.set("strScore", "001234");
		});
		g.waitFor("name form", () -> g.current() instanceof Form);
		assertEquals(Game.REPORT, g.state());
		return (Form) g.current();
	}

	@Test
	public void newHighScoreNameIsCheckedThenStoredAndShownMarked() throws Exception {
		Game g = Game.play();
		Form form = gameOver(g);
		TextField name = (TextField) form.get(0);
		StringItem message = (StringItem) form.get(1);
		// Each bad name keeps the REPORT form and shows a message: an empty name is refused, a
		// backslash is cut off together with what follows it, and eight characters are cut to
		// seven.
		name.setString("");
		g.command("okCommand");
		assertEquals("姓名不能为空!", message.getText());
		name.setString("ab\\c");
		g.command("okCommand");
		assertEquals("非法字符! (如:\\)", message.getText());
		assertEquals("ab", name.getString());
		name.setString("WWWWWWWW");
		g.command("okCommand");
		assertEquals("输入的名字过长!", message.getText());
		assertEquals("WWWWWWW", name.getString());
		assertEquals(Game.REPORT, g.state());

		// A valid name is stored right-padded to eight characters, both in store S after the score
		// and in store N, and is marked as row 1 of the top list.
		name.setString("abc");
		g.command("okCommand");
		g.waitShown(g.canvas());
		assertEquals(Game.TOPLIST, g.state());
		assertEquals(1, g.num("newRecordOrder"));
		RecordStore scores = RecordStore.openRecordStore("S", false);
		DataInputStream row = new DataInputStream(new ByteArrayInputStream(scores.getRecord(1)));
		assertEquals("001234", row.readUTF());
		assertEquals("abc     ", row.readUTF());
		scores.closeRecordStore();
		RecordStore names = RecordStore.openRecordStore("N", false);
		assertEquals("abc     ", new DataInputStream(new ByteArrayInputStream(names.getRecord(1))).readUTF());
		names.closeRecordStore();
		// Leaving the top list also ends the game session.
		g.press(Game.SOFT_RIGHT);
		assertEquals(Game.MENU, g.state());
		assertFalse(g.bool("isInGame"));
	}

	@Test
	public void newHighScoreNotSavedReturnsToTheMenu() throws Exception {
		Game g = Game.play();
		gameOver(g);
		// Cancelling the form saves nothing, so store S stays empty.
		g.command("clCommand");
		g.waitShown(g.canvas());
		assertEquals(Game.MENU, g.state());
		g.frames(2);
		assertFalse(g.bool("isInGame"));
		RecordStore scores = RecordStore.openRecordStore("S", false);
		assertEquals(0, scores.getNumRecords());
		scores.closeRecordStore();
	}
}
