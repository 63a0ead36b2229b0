/*
 * Checks the rules directly, calling Record and TextBox as plain classes and GCanvas's
 * refreshNextMost by reflection, after Game.launch has booted a paused game so the statics and the
 * display exist. field reads a private instance field through the object's runtime class. The last
 * two tests play live, stage positions inside Game.setUp and read the results after a few frames.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/** The game's rules: the top list's order, text boxes, keys, scores and waves, the road's edges and the jump attack. */
public class RulesTest {

	static Object field(Object on, String name) throws Exception {
		Field f = on.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(on);
	}

	@Test
	public void recordSortKeepsTiesInOrderReplacesTheSixthWhenFullAndReturnsTheId() {
		Game.launch();
		// insertRecord returns the 1-based row the score lands on in a six-row table sorted high
		// to low; for example g at 40 lands in row 3, below a and c, and pushes f, the sixth, out;
		// a score below all six returns 0.
		Record.openRecord("rules");
		assertEquals(1, Record.insertRecord("000050", "a"));
		assertEquals(2, Record.insertRecord("000030", "b"));
		assertEquals("a tie stays below the older entry", 2, Record.insertRecord("000050", "c"));
		assertEquals(4, Record.insertRecord("000010", "d"));
		assertEquals(4, Record.insertRecord("000020", "e"));
		assertEquals(6, Record.insertRecord("000005", "f"));
		assertEquals(3, Record.insertRecord("000040", "g"));
		assertEquals("lower than all six: left out", 0, Record.insertRecord("000001", "h"));
		String[][] rows = Record.getAllRecord();
		String names = "";
		for (int i = 0; i < 6; i++)
			names += rows[i][1];
		assertEquals("acgbed", names);
		Record.closeRecord();
	}

	@Test(timeout = 60000)
	public void textBoxBreaksAtLineEndsAndAtTheWidth() throws Exception {
		Game.launch();
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		// wide grows until it is just over 118 px, then three more W make it break inside the run.
		String wide = "WWW";
		while (font.stringWidth(wide) <= 118)
			wide += "W";
		wide += "WWW";
		// \n, \r\n and \n\r each end one line, the double \n gives an empty line, and the wide run
		// is split where one more character would pass 118 px, giving 8 lines in all.
		String text = "ab\ncd\r\nef\n\rgh\n\n" + wide + "\n....";
		TextBox tb = new TextBox(font, text, 0, 20, 128, 160);
		int n = (Integer) field(tb, "nLine");
		short[] start = (short[]) field(tb, "startList"), len = (short[]) field(tb, "lenList");
		String[] lines = new String[n];
		for (int i = 0; i < n; i++)
			lines[i] = text.substring(start[i], start[i] + len[i]);
		assertArrayEquals(new String[] { "ab", "cd", "ef", "gh", "" }, java.util.Arrays.copyOf(lines, 5));
		int fit = lines[5].length();
		assertTrue(font.stringWidth(wide.substring(0, fit)) <= 118 && font.stringWidth(wide.substring(0, fit + 1)) > 118);
		assertEquals(wide.substring(fit), lines[6]);
		assertEquals("the last characters make a line", 8, n);
		assertEquals("....", lines[7]);
		tb = new TextBox(font, "abc", 0, 20, 128, 160);
		assertEquals("a short text", 1, field(tb, "nLine"));
		assertEquals(3, ((short[]) field(tb, "lenList"))[0]);
		// In a 10 px box each character takes its own line, even one wider than the box.
		tb = new TextBox(font, "ab", 0, 20, 10, 160);
		assertEquals("a character wider than the box", 2, field(tb, "nLine"));
	}

	@Test
	public void keysMapToActionsAndTheLeftSoftKeyMeansMenuOnlyInPlay() {
		Game g = Game.launch();
		// Pairs of a key code and the bits the game should store in currentKey; 48 leaves 0.
		int[][] map = { { 49, 0x80 }, { 51, 0x80 }, { 50, 0x8 }, { 52, 0x20 }, { 53, 0x204 }, { 54, 0x40 }, { 55, 0x100 },
				{ 57, 0x100 }, { 56, 0x10 }, { 42, 0x400 }, { 35, 0x800 }, { -1, 0x8 }, { -2, 0x10 }, { -3, 0x20 },
				{ -4, 0x40 }, { -5, 0x204 }, { -6, 0x4 }, { -7, 0x2 }, { 48, 0 } };
		for (int[] m : map) {
			// currentKey is reset to -1 before each press so the wait also sees a new value of 0.
			g.set("currentKey", -1);
			g.display().keyPressed(m[0]);
			g.waitFor("key " + m[0], () -> g.num("currentKey") != -1);
			assertEquals("key " + m[0], m[1], g.num("currentKey"));
		}
		// Outside play SOFT_LEFT gives 0x4; in PLAY the same key gives 0x1.
		g.set("gameState", Game.PLAY);
		g.display().keyPressed(-6);
		g.waitFor("menu key", () -> g.num("currentKey") == 0x1);
	}

	@Test
	public void refreshNextMostPadsTheScoreSendsWavesThenBossesThenEndsTheLevel() throws Exception {
		Game g = Game.launch();
		Class[] one = { int.class };
		// A fresh four-slot wave; its element class must come from the game's loader.
		g.set("activeNPC", Array.newInstance(g.loader.loadClass("NPC"), 4));
		g.set("actNpcMaxNum", 4);
		g.set("mostNpcNum", 10);
		g.set("bossNpcNum", 3);
		g.set("score", 0);
		// Adds 7 to score and pads it to six digits, 000007; with the wave empty, four enemies
		// enter at activeMinY + 10 + 20·i, of types 1 and 0 in turn, 20 px outside one side of the
		// 128 px window.
		g.call("GCanvas", "refreshNextMost", one, new Object[] { 7 });
		assertEquals("000007", g.get("strScore"));
		int minY = g.num("activeMinY"), windowX = (Integer) g.get("Scene", "windowX", null);
		for (int i = 0; i < 4; i++) {
			Object npc = PlayTest.npc(g, i);
			assertEquals(i % 2 == 0 ? 1 : 0, PlayTest.n(g, npc, "type"));
			assertEquals(minY + 10 + i * 20, PlayTest.n(g, npc, "npcY"));
			int x = PlayTest.n(g, npc, "npcX");
			assertTrue("enters from off the screen", x == windowX - 20 || x == windowX + 128 + 20);
		}
		Object first = PlayTest.npc(g, 0);
		// 7 + 28 gives 000035 and the wave stays; 35 + 99965 gives 100000, still six digits.
		g.call("GCanvas", "refreshNextMost", one, new Object[] { 28 });
		assertEquals("000035", g.get("strScore"));
		assertSame("the wave is not gone yet", first, PlayTest.npc(g, 0));
		g.call("GCanvas", "refreshNextMost", one, new Object[] { 99965 });
		assertEquals("100000", g.get("strScore"));

		g.set("mostNpcNum", 1);
		g.set("level", 3);
		// With regular enemies spent, level 3 brings two type-5 bosses; after the first 5500 call
		// one boss is left, and the second sets gatePass and stops the timer.
		g.call("GCanvas", "refreshNextMost", one, new Object[] { 0 });
		for (int i = 0; i < 2; i++)
			assertEquals(5, PlayTest.n(g, PlayTest.npc(g, i), "type"));
		g.call("GCanvas", "refreshNextMost", one, new Object[] { 5500 });
		assertFalse("one boss left", g.bool("gatePass"));
		g.call("GCanvas", "refreshNextMost", one, new Object[] { 5500 });
		assertTrue(g.bool("gatePass"));
		assertFalse(g.bool("timerOn"));
	}

	@Test
	public void playerStaysWithinTheScreenAndIsPushedBackFromTheRoadsEdges() throws Exception {
		Game g = Game.play();
		g.setUp(() -> {
			PlayTest.noEnemies(g);
			g.set("invinTime", 0);
			g.set("drawPlayer", true);
		});
		// Sixteen frames right and twenty-two left are enough to reach the stops, screenX 108 on
		// the right and 20 on the left.
		g.hold(Game.RIGHT, 16);
		assertEquals(108, PlayTest.screenX(g));
		g.hold(Game.LEFT, 22);
		assertEquals(20, PlayTest.screenX(g));
		// Each row holds a y past one road edge and where the first frame puts him, 150 to 136 and
		// 60 to 72; isStriking then pushes him at least 5 px further.
		int[][] edges = { { 150, 136 }, { 60, 72 } };
		for (int[] e : edges) {
			g.setUp(() -> g.set("playerY", e[0]));
			// the frame counter goes up before the frame moves him
			g.waitFor("moved", () -> g.num("playerY") != e[0]);
			assertEquals(e[1], g.num("playerY"));
			assertTrue(g.bool("isStriking"));
			g.frames(3);
			assertTrue("pushed back onto the road", Math.abs(g.num("playerY") - e[1]) >= 5);
			PlayTest.calm(g);
		}
	}

	@Test
	public void inTheAirTheJumpAttackHitsTheEnemiesJustInFrontAndJustBehind() throws Exception {
		Game g = Game.play();
		Object[] e = new Object[2];
		// 30 px each side, so the two are too far apart to bump into each other
		g.setUp(() -> {
			// alone empties every slot but 0, so slot 1's enemy is saved first and put back, then
			// placed 30 px behind at the player's height with blood 2.
			Object[] wave = (Object[]) g.get("activeNPC");
			e[1] = wave[1];
			e[0] = PlayTest.alone(g, 30, 0, 2);
			wave[1] = e[1];
			g.set("NPC", "npcX", e[1], g.num("playerX") - 30);
			g.set("NPC", "npcY", e[1], g.num("playerY"));
			g.set("NPC", "spareBlood", e[1], 2);
			// jumpFire starts the jump attack without a key press.
			g.set("jumpFire", true);
		});
		g.frames(2);// the first frame is then painted whole
		// One hit each takes both enemies from 2 to 1.
		assertEquals("in front", 1, PlayTest.n(g, e[0], "spareBlood"));
		assertEquals("behind", 1, PlayTest.n(g, e[1], "spareBlood"));
	}
}
