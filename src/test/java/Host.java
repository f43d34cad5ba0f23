import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game as its host does: MicroEmulator's Headless start, with record stores in memory
 * unless the arguments say otherwise. Each start is a new host with a new MIDlet class loader and
 * new stores, so the game starts afresh; its classes are reached by reflection. The canvas's own
 * loop is paused once the title shows; tests then move frames on with paint, as the loop would,
 * and press keys through the canvas.
 */
final class Host
{
	static Class<?> game;
	static Object canvas;
	private static Image screen;

	static void start(String... args) throws Exception
	{
		// Taken before the new start, so the wait below can tell the new MIDlet from the one
		// before it.
		Object previous = MIDletBridge.getCurrentMIDlet();
		// The last game quits first, so that it saves into its own host's stores.
		if (game != null && previous != null && previous.getClass() == game)
			call("exit");
		String[] all = Arrays.copyOf(args, args.length + 1);
		// The MIDlet class name goes after any options, such as "--rms file".
		all[args.length] = "MainMidlet";
		Headless.main(all);
		// Cleared so that mode() is only ever read from the new game's class. The wait ends at the
		// title (mode 0), or after 200 tries of 50 ms, about 10 s.
		game = null;
		for (int i = 0; i < 200 && (game == null || mode() != 0); i++)
		{
			Object midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet != previous && midlet.getClass().getName().equals("MainMidlet"))
				game = midlet.getClass();
			Thread.sleep(50);
		}
		canvas = get("canvas");
		// From here on, frames move only through frames(), so tests never race the canvas's own
		// loop.
		call(canvas, "pause");
		screen = Image.createImage(176, 208);
	}

	static Class<?> type(String name) throws Exception
	{
		return Class.forName(name, true, game.getClassLoader());
	}

	static Object get(String name) throws Exception
	{
		return get(null, name);
	}

	static Object get(Object target, String name) throws Exception
	{
		return field(target, name).get(target);
	}

	static void set(String name, Object value) throws Exception
	{
		set(null, name, value);
	}

	static void set(Object target, String name, Object value) throws Exception
	{
		field(target, name).set(target, value);
	}

	/** The class whose members a call names: the game's for null, target itself for a class, else target's. */
	private static Class<?> owner(Object target)
	{
		return target == null ? game : target instanceof Class ? (Class<?>) target : target.getClass();
	}

	private static Field field(Object target, String name) throws Exception
	{
		Field f = owner(target).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Calls a method of the game's class, or of target when it isn't a class, by name and argument count. */
	static Object call(Object target, String name, Object... args) throws Exception
	{
		// The first declared method with that name and argument count is taken. Overloads with the
		// same count aren't told apart, and inherited methods aren't searched.
		for (Method m : owner(target).getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				// A Class target means a static call, so no receiver is passed.
				return m.invoke(target instanceof Class ? null : target, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Object call(String name, Object... args) throws Exception
	{
		return call(null, name, args);
	}

	static int mode() throws Exception
	{
		return (Integer) call("getGameMode");
	}

	static int integer(String name) throws Exception
	{
		return (Integer) get(name);
	}

	static void frames(int n) throws Exception
	{
		while (n-- > 0)
			call(canvas, "paint", screen.getGraphics());
	}

	/** Presses and releases a key, then lets one frame pass. */
	static void key(int code) throws Exception
	{
		call(canvas, "keyPressed", code);
		call(canvas, "keyReleased", code);
		frames(1);
	}

	/** Holds a key down for n frames. */
	static void hold(int code, int n) throws Exception
	{
		call(canvas, "keyPressed", code);
		frames(n);
		call(canvas, "keyReleased", code);
	}

	/** The colour of a pixel of the last frame. */
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	static Object player() throws Exception
	{
		return get("player");
	}

	static Object newSprite() throws Exception
	{
		return type("GameSprite").newInstance();
	}

	/** Opens mission m's briefing as New Game or Continue does, continues and loads it. */
	static void startMission(int m) throws Exception
	{
		call("releaseScreen");
		set("playerName", "ACE");
		call("beginMission", m);
		leave(-6);
		load();
	}

	/** Presses a soft key until the screen changes: More pages down first where the text is long. */
	static void leave(int code) throws Exception
	{
		int from = mode();
		// Stops once the mode changes, once state leaves 2, or after 10 presses.
		for (int i = 0; i < 10 && mode() == from && integer("state") == 2; i++)
			key(code);
	}

	/** Moves the open list's selection with Up and Down to the entry of that value, and selects it with Enter. */
	static void choose(int value) throws Exception
	{
		int[] values = (int[]) get("listValues");
		int at = 0;
		// The value must be in the list; otherwise the index runs off the end and throws.
		while (values[at] != value)
			at++;
		while (integer("listSelection") != at)
			key(integer("listSelection") < at ? -2 : -1);
		key(-5);
	}

	/** Finishes the typing of the open message and closes it. */
	static void closeMessage() throws Exception
	{
		key(-5);
		key(-5);
	}

	/** Lets frames pass until a loading ends, or a limit of frames. */
	static void load() throws Exception
	{
		// The 100-frame limit makes a loading that never ends fail in the asserts after it, rather
		// than hang.
		for (int i = 0; i < 100 && integer("state") == 1; i++)
			frames(1);
	}
}
