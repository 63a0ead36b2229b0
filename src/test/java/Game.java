/*
 * Boots the game headless under MicroEmulator and drives it from tests. The factory methods each
 * advance it to a known screen. press, hold and command inject input through the display, and the
 * reflective helpers read and write GCanvas's static fields through the MIDlet's own class loader.
 * The game runs on its own threads, so every step polls a condition with waitFor, usually the
 * frame counter loop or gameState, until it holds or twenty seconds pass. A test must first get
 * its Game from launch, start, menu or play, since these build the MIDlet that every other method
 * reaches through MIDletBridge.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The game started as the host starts it, driven through the phone's keys and commands. */
class Game {
	/**
	 * Names the tests give to the key codes passed to keyPressed and keyReleased.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	/**
	 * Values of GCanvas.gameState that the tests wait for and compare against; values missing from
	 * the sequence are not named here.
	 */
	static final int PLAY = 0, MENU = 1, LOGO = 2, HELP = 3, ABOUT = 4, ASKEXIT = 5, ASKSOUND = 6, ASKRETURN = 7,
			REPORT = 11, TOPLIST = 12, ASKNEXTGATE = 14, ASKMIJI = 15;

	final MIDlet midlet;

	final MIDletAccess access;

	/**
	 * Class names are resolved through the MIDlet's loader, so field and method lookups reach the
	 * same classes the running game uses.
	 */
	final ClassLoader loader;

	private Game() {
		// Runs the host with in-memory record stores and HMIDlet loaded from target/classes;
		// afterwards MIDletBridge holds the running MIDlet.
		Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "HMIDlet" });
		midlet = MIDletBridge.getCurrentMIDlet();
		access = MIDletBridge.getMIDletAccess(midlet);
		loader = midlet.getClass().getClassLoader();
	}

	/** Started, paused before the logo screen reads the record stores. */
	static Game launch() {
		Game g = new Game();
		// Pausing straight after boot lets a test seed record stores before startApp resumes the
		// logo screen, as the top-list test does.
		g.access.pauseApp();
		return g;
	}

	/** Started and waiting at the sound question. */
	static Game start() {
		Game g = new Game();
		g.waitState(ASKSOUND);
		return g;
	}

	/** Sound left off, at the main menu. */
	static Game menu() {
		Game g = start();
		g.press(SOFT_RIGHT);
		g.waitState(MENU);
		return g;
	}

	/** In play in level 1, with its first wave of enemies. */
	static Game play() {
		Game g = menu();
		g.press(SELECT);
		// SELECT on the first menu item starts the level; the mission text comes up only after
		// loading, so showMsg is awaited before it is skipped.
		g.waitFor("mission text", () -> g.bool("showMsg"));
		// Each SOFT_RIGHT advances the typed message, and the loop repeats until the box closes,
		// however many pages it has.
		while (g.bool("showMsg"))
			g.press(SOFT_RIGHT);
		return g;
	}

	DisplayAccess display() {
		return access.getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	/**
	 * Finds a declared field by class name, private ones included; any lookup failure, such as a
	 * misspelt name, becomes an AssertionError carrying the cause.
	 */
	Field field(String cls, String name) {
		try {
			Field f = loader.loadClass(cls).getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * With on set to null this reads a static field.
	 */
	Object get(String cls, String name, Object on) {
		try {
			return field(cls, name).get(on);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	void set(String cls, String name, Object on, Object value) {
		try {
			field(cls, name).set(on, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** A static field of GCanvas. */
	Object get(String name) {
		return get("GCanvas", name, null);
	}

	void set(String name, Object value) {
		set("GCanvas", name, null, value);
	}

	int num(String name) {
		// Unboxes through Number, so it works for int, short, byte or long fields alike.
		return ((Number) get(name)).intValue();
	}

	boolean bool(String name) {
		return ((Boolean) get(name)).booleanValue();
	}

	int state() {
		return num("gameState");
	}

	Object canvas() {
		// The GCanvas instance; comparing it with current() tells whether the game canvas is the
		// screen being shown.
		return get("instance");
	}

	/** A static method of a game class, called once or twice a test. */
	Object call(String cls, String name, Class[] types, Object[] args) throws Exception {
		// getDeclaredMethod finds only methods declared on that class, and invoke gets null as its
		// receiver, so the method must be static.
		Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	/** Presses and releases a key, then lets the game paint a few frames, while it is shown. */
	void press(int code) {
		display().keyPressed(code);
		display().keyReleased(code);
		// Waits until three frames have passed since the key; for example, with loop at 40 it
		// waits for 43.
		int end = num("loop") + 3;
		// Also ends as soon as another displayable replaces the canvas, since the key may have
		// opened an alert or form.
		waitFor("key taken", () -> num("loop") >= end || current() != canvas());
	}

	void waitShown(Object screen) {
		waitFor("shown " + screen, () -> current() == screen);
	}

	/** Holds a key down for some frames. */
	void hold(int code, int n) {
		// The key stays down for n frames so handlers see it on every one; the frame after the
		// release lets the game act on that.
		display().keyPressed(code);
		frames(n);
		display().keyReleased(code);
		frames(1);
	}

	/** Sets up a state with the painting paused, so no frame runs in between. */
	void setUp(Runnable change) throws Exception {
		set("pauseGame", true);
		// Sleeps 150 ms after setting pauseGame, so a frame already in progress can end before
		// change edits shared state.
		Thread.sleep(150);
		change.run();
		set("pauseGame", false);
	}

	void frames(int n) {
		// Counts from the current value; frames(2) at loop 10 returns once loop reaches 12.
		int end = num("loop") + n;
		waitFor("frame " + end, () -> num("loop") >= end);
	}

	void waitState(int state) {
		waitFor("state " + state, () -> state() == state);
	}

	void waitFor(String what, BooleanSupplier done) {
		// Twenty-second deadline; the failure message includes gameState to show where the game
		// stopped.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Answers the current alert or form with one of the game's own commands (a GCanvas field). */
	void command(String name) {
		// The commands are instance fields of the canvas, so they are read from the canvas object
		// rather than statically.
		Object on = canvas();
		Command c = (Command) get("GCanvas", name, on);
		display().commandAction(c, current());
	}
}
