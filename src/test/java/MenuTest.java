/*
 * Drives the menus with keys, as a player would, through Host's key, choose and frames. It checks
 * the resulting mode numbers, the list entries and the fields that the game saves and loads again.
 * Each test starts a new host with empty in-memory stores, so the defaults hold at the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The menu and saved-data jobs, through the game as its host runs it. */
public class MenuTest
{
	@Before
	public void start() throws Exception
	{
		Host.start();
	}

	private static void mainMenu() throws Exception
	{
		// The right soft key on the title opens the main menu.
		Host.key(-7);
		assertEquals(1, Host.mode());
	}

	private static String name() throws Exception
	{
		return (String) Host.call("getNameText", 0);
	}

	private static String selected() throws Exception
	{
		return ((String[]) Host.get("listItems"))[Host.integer("listSelection")];
	}

	@Test
	public void nicknameIsAskedTypedClearedAndChangedInSettings() throws Exception
	{
		Host.key(-6);
		assertEquals(6, Host.mode());
		// With no name typed yet, the left soft key leaves the entry screen at mode 6.
		Host.key(-6);
		assertEquals(6, Host.mode());
		// Two presses of 2 step its letters to B. After 13 quiet frames the letter is kept, so the
		// next 2 starts a new A, and 3 then adds D.
		Host.key(50);
		Host.key(50);
		assertEquals("B", name());
		Host.frames(13);
		Host.key(50);
		Host.key(51);
		assertEquals("BAD", name());
		// The right soft key deletes the last letter, and the left one confirms the name.
		Host.key(-7);
		assertEquals("BA", name());
		Host.key(-6);
		assertEquals(8, Host.mode());
		assertEquals("BA", Host.get("playerName"));

		// Value 4 opens Settings and value 10 reopens name entry. Two right soft keys clear "BA",
		// 6 types M, and the left soft key returns to Settings.
		Host.key(-7);
		Host.choose(4);
		assertEquals("Nick: BA", selected());
		Host.choose(10);
		assertEquals(6, Host.mode());
		Host.key(-7);
		Host.key(-7);
		Host.key(54);
		Host.key(-6);
		assertEquals(2, Host.mode());
		assertEquals("Nick: M", selected());
	}

	@Test
	public void soundAndVibraToggleAndBackSavesThem() throws Exception
	{
		mainMenu();
		Host.choose(4);
		assertEquals(2, Host.mode());
		Host.choose(11);
		assertEquals("Sound: Off", selected());
		Host.choose(12);
		assertEquals("Vibra: Off", selected());
		Host.key(-7);
		assertEquals(1, Host.mode());
		assertEquals("Settings", selected());
		// The fields are set true before reloading, so the false values can only have come from
		// the save made on Back.
		Host.set("soundOn", true);
		Host.set("vibraOn", true);
		Host.call("loadSettings");
		assertEquals(false, Host.get("soundOn"));
		assertEquals(false, Host.get("vibraOn"));
	}

	@Test
	public void highScoresShowTheDefaultsAndAreSaved() throws Exception
	{
		mainMenu();
		Host.choose(3);
		assertEquals(10, Host.mode());
		// These are the game's own arrays. The test blanks slot 1 in them, so the check only
		// passes if loadHighScores fills the same arrays from the saved store.
		int[] scores = (int[]) Host.get("highScores");
		String[] names = (String[]) Host.get("highScoreNames");
		assertEquals("[2500, 1500, 1000]", Arrays.toString(scores));
		assertEquals("[ACE!, ACE!, ACE!]", Arrays.toString(names));
		// 1600 beats 1500, so it takes slot 1 and 1000 drops off.
		Host.call("submitScore", 1600, "NEW");
		scores[1] = 0;
		names[1] = "";
		Host.call("loadHighScores");
		assertEquals("[2500, 1600, 1500]", Arrays.toString(scores));
		assertEquals("[ACE!, NEW, ACE!]", Arrays.toString(names));
		Host.key(-7);
		assertEquals("High Scores", selected());
	}

	/** Pages a long text down with the left soft key to its end; returns the colours seen. */
	private static String pageDown(int mode) throws Exception
	{
		assertEquals(mode, Host.mode());
		assertTrue(Host.integer("scrollMax") > 0);
		// Each page samples the pixel column at x 64, rows 34 to 97, and then presses the left
		// soft key.
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 20 && Host.integer("scrollPos") < Host.integer("scrollMax"); i++)
		{
			for (int y = 34; y < 98; y++)
				seen.append(Integer.toHexString(Host.pixel(64, y))).append(' ');
			Host.key(-6);
		}
		assertEquals(Host.integer("scrollMax"), Host.integer("scrollPos"));
		// At the end of the text, one more press keeps the mode.
		Host.key(-6);
		assertEquals(mode, Host.mode());
		return seen.toString();
	}

	@Test
	public void helpAndCreditsWrapPageAndGoBack() throws Exception
	{
		mainMenu();
		Host.choose(5);
		int font = (Integer) Host.call("ensureFont", 30);
		// Each wrapped line must fit in 92 pixels. The null is the array's end marker, as
		// splitString gives.
		for (String line : (String[]) Host.get("scrollTextLines"))
			assertTrue(line, line == null || (Integer) Host.call("fontStringWidth", font, line) <= 92);
		pageDown(3);
		Host.key(-7);
		assertEquals("Help", selected());

		Host.choose(6);
		String seen = pageDown(4);
		// The credits must show both colours somewhere across their pages.
		assertTrue(seen.contains("c04040") && seen.contains("40a040"));
		Host.key(-7);
		assertEquals("Credits", selected());
	}

	@Test
	public void gadgetsAreListedOnlyOnceTheGameIsWon() throws Exception
	{
		mainMenu();
		assertFalse(Arrays.asList((String[]) Host.get("listItems")).contains("Gadgets"));
		// endGame 0 marks the game as won, and opening the menu again rebuilds its list so that
		// value 1 is listed.
		Host.call("releaseScreen");
		Host.call("endGame", 0);
		Host.call("releaseScreen");
		Host.call("openMainMenu");
		Host.choose(1);
		assertEquals(13, Host.mode());
		Host.key(-7);
		assertEquals("Gadgets", selected());
	}

	private static void type(int... keys) throws Exception
	{
		for (int k : keys)
			Host.key(48 + k);
	}

	@Test
	public void cheatsToggleAndShowTheirState() throws Exception
	{
		mainMenu();
		// Each six-digit sequence toggles one cheat. Typing the second sequence twice turns cheat
		// 1 on and then off again.
		type(5, 3, 8, 3, 5, 7);
		assertEquals(0, Host.pixel(64, 10));
		assertEquals(0, Host.integer("activeCheat"));
		assertEquals(true, Host.call("isCheatEnabled", 0));
		type(9, 2, 5, 5, 3, 7);
		assertEquals(1, Host.integer("activeCheat"));
		assertEquals(true, Host.call("isCheatEnabled", 1));
		type(9, 2, 5, 5, 3, 7);
		assertEquals(false, Host.call("isCheatEnabled", 1));
		type(2, 4, 4, 9, 4, 6);
		assertEquals(1, Host.mode());
		Host.set("playerName", "ACE");
		Host.choose(2);
		assertEquals(7, Host.mode());
		// After the third sequence, the mission list holds nine entries.
		assertEquals(9, ((int[]) Host.get("listValues")).length);
		Host.choose(100);
		Host.leave(-6);
		Host.load();
		Host.frames(1);
		Host.closeMessage();
		// Typed again during play, the same sequence leads, once loading ends, to mode 9.
		type(2, 4, 4, 9, 4, 6);
		Host.load();
		assertEquals(9, Host.mode());
	}
}
