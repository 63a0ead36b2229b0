/*
 * Walks the main menu with the arrow keys and checks menuNo after each press, then opens the help
 * and about text boxes and the top list. Menu labels are read from the live LOGO_MENU array, so
 * relabelling by the game is seen at once. The top-list test seeds store S through the game's
 * Record class while the app is paused, before startApp lets the logo screen read it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The main menu, the help and about boxes, and the top list. */
public class MenuTest {

	@Test
	public void menuMovesBothWaysWrapsAndTogglesSound() {
		Game g = Game.menu();
		String[] items = (String[]) g.get("LOGO_MENU");
		assertEquals(6, items.length);
		// Six items wrap: UP from 0 gives 5 and DOWN from 5 gives 0, while RIGHT moves like DOWN
		// and LEFT like UP.
		g.press(Game.UP);
		assertEquals(5, g.num("menuNo"));
		g.press(Game.DOWN);
		assertEquals(0, g.num("menuNo"));
		g.press(Game.RIGHT);
		assertEquals(1, g.num("menuNo"));
		g.press(Game.LEFT);
		g.press(Game.LEFT);
		assertEquals(5, g.num("menuNo"));
		for (int i = 0; i < 3; i++)
			g.press(Game.DOWN);
		assertEquals(2, g.num("menuNo"));
		g.press(Game.UP);
		// Item 1 turns sound on; the left soft key then turns it off and relabels the item,
		// staying on the menu.
		g.press(Game.SELECT);
		g.waitFor("sound on", () -> g.bool("isSound"));
		g.waitFor("menu text", () -> "音效: 开".equals(items[1]));
		g.press(Game.SOFT_LEFT);
		assertFalse(g.bool("isSound"));
		assertEquals("音效: 关", items[1]);
		assertEquals(Game.MENU, g.state());
	}

	@Test
	public void helpAndAboutScrollWithinBoundsAndGoBack() {
		Game g = Game.menu();
		int[] states = { Game.HELP, Game.ABOUT };
		// Help is item 3, three DOWNs from 0; about is item 4, one DOWN from 3 after coming back.
		for (int s = 0; s < 2; s++) {
			g.press(Game.DOWN);
			if (s == 0) {
				g.press(Game.DOWN);
				g.press(Game.DOWN);
			}
			g.press(Game.SELECT);
			assertEquals(states[s], g.state());
			Object tb = g.get("tb");
			assertNotNull(tb);
			// The highest topLine is nLine minus nh; for example, nLine 30 and nh 10 stop
			// scrolling at 20.
			int last = (Integer) g.get("TextBox", "nLine", tb) - (Integer) g.get("TextBox", "nh", tb);
			g.press(Game.UP);
			assertEquals(0, g.get("TextBox", "topLine", tb));
			// Two extra presses check that topLine stops at last, or at 0 for a text that fits on
			// one page.
			for (int i = 0; i < last + 2; i++)
				g.press(Game.DOWN);
			assertEquals(Math.max(last, 0), g.get("TextBox", "topLine", tb));
			assertTrue("help is longer than a page", s == 1 || last > 0);
			if (last > 0) {
				g.press(Game.UP);
				assertEquals(last - 1, g.get("TextBox", "topLine", tb));
			}
			g.press(Game.SOFT_RIGHT);
			assertEquals(Game.MENU, g.state());
			assertNull(g.get("tb"));
		}
	}

	@Test
	public void topListShowsTheStoredScoresHighestFirst() throws Exception {
		Game g = Game.launch();
		Class[] two = { String.class, String.class };
		// Three scores go into S out of order while paused; after startApp the top list must show
		// them highest first, with the unused rows null.
		g.call("Record", "openRecord", new Class[] { String.class }, new Object[] { "S" });
		for (String score : new String[] { "000300", "000100", "000500" })
			g.call("Record", "insertRecord", two, new Object[] { score, "p" + score });
		g.call("Record", "closeRecord", new Class[0], new Object[0]);
		g.access.startApp();
		g.waitState(Game.ASKSOUND);
		g.press(Game.SOFT_RIGHT);
		// The top list is item 2 of the main menu.
		g.press(Game.DOWN);
		g.press(Game.DOWN);
		g.press(Game.SELECT);
		assertEquals(Game.TOPLIST, g.state());
		String[][] rows = (String[][]) g.get("allRecords");
		assertArrayEquals(new String[] { "000500", "p000500" }, rows[0]);
		assertArrayEquals(new String[] { "000300", "p000300" }, rows[1]);
		assertArrayEquals(new String[] { "000100", "p000100" }, rows[2]);
		for (int i = 3; i < 6; i++)
			assertNull(rows[i][0]);
		assertNotNull("backdrop", g.get("imgGameLogo"));
		g.frames(2);
		g.press(Game.SOFT_RIGHT);
		assertEquals(Game.MENU, g.state());
	}
}
