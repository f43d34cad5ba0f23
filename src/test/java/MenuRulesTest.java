/*
 * Calls the game's text, number, key, score and list helpers directly by reflection, and checks
 * each against worked values. Each test starts a new host, so the score table starts from its
 * defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** The rules that the menus, texts and tables rest on. */
public class MenuRulesTest
{
	@Before
	public void start() throws Exception
	{
		Host.start();
	}

	@Test
	public void wrapTextBreaksAtTheWidthAndSplitStringKeepsEmptyEnds() throws Exception
	{
		// ensureFont returns a font handle, and fontStringWidth measures with that handle.
		int font = (Integer) Host.call("ensureFont", 30);
		int width = (Integer) Host.call(Host.game, "fontStringWidth", font, "aaa bbb");
		// The limit is exactly the width of "aaa bbb", so both words fit on one line with the
		// double space reduced to one. "ccc" wraps, and the blank line survives.
		assertEquals("aaa bbb\nccc\n\nd", Host.call(Host.game, "wrapText", "aaa  bbb ccc\n\nd", font, width));
		// A single word wider than the limit is broken inside the word, so removing the breaks
		// gives the word back unchanged.
		String cut = (String) Host.call(Host.game, "wrapText", "aaaaaaaa", font, width / 2);
		assertEquals("aaaaaaaa", cut.replace("\n", ""));
		assertEquals(true, cut.indexOf('\n') > 0);
		// A trailing separator, and likewise an empty input, leaves null in the last slot rather
		// than an empty string.
		assertArrayEquals(new String[] { "a", "", "b", null }, (String[]) Host.call(Host.game, "splitString", "a\n\nb\n", '\n'));
		assertArrayEquals(new String[] { null }, (String[]) Host.call(Host.game, "splitString", "", '\n'));
	}

	@Test
	public void formatTextFillsArgumentsAndReplaceAllTextDoesNotRepeat() throws Exception
	{
		String[] args = new String[10];
		Arrays.fill(args, "x");
		args[0] = "one";
		args[9] = "ten";
		// %10 is read as the number 10 and takes args[9], not args[0] followed by a 0. %% gives a
		// single %.
		assertEquals("one ten 50%", Host.call(Host.game, "formatText", "%1 %10 50%%", args));
		// The search goes on after the inserted text, so a replacement containing the pattern does
		// not loop.
		assertEquals("aXXbXX", Host.call(Host.game, "replaceAllText", "aXbX", "X", "XX"));
		assertEquals("Hi ACE!", Host.call(Host.game, "replaceAllText", "Hi %N!", "%N", "ACE"));
	}

	@Test
	public void wrapValueFoldsIntoItsRangeAndClampValueCapsIt() throws Exception
	{
		// The upper bound is exclusive: in [0,64) -1 gives 63 and 64 gives 0, and in [2,4) 5 gives
		// 3.
		assertEquals(63, Host.call("wrapValue", -1, 0, 64));
		assertEquals(0, Host.call("wrapValue", 64, 0, 64));
		assertEquals(3, Host.call("wrapValue", 5, 2, 4));
		// clampValue's upper bound is inclusive.
		assertEquals(3, Host.call("clampValue", 5, 0, 3));
		assertEquals(0, Host.call("clampValue", -1, 0, 3));
	}

	@Test
	public void keyToActionGivesOneBitPerKey() throws Exception
	{
		int[] codes = { -1, -2, -3, -4, -5, 49, 51, 50, 53, 54 };
		int[] bits = { 1, 2, 4, 8, 16, 32, 64, 0, 0, 0 };
		for (int i = 0; i < codes.length; i++)
			assertEquals(bits[i], Host.call(Host.type("GameCanvas"), "keyToAction", codes[i]));
	}

	@Test
	public void aScoreMustBeatAnEntryAndPushesTheRestDown() throws Exception
	{
		// Equalling the 2500 at the top does not beat it, so 2500 goes to slot 1. 1000 ties the
		// last entry and gets -1, while 1001 takes slot 2.
		assertEquals(1, Host.call("findScoreSlot", 2500));
		assertEquals(-1, Host.call("findScoreSlot", 1000));
		assertEquals(2, Host.call("findScoreSlot", 1001));
		Host.call("insertScore", 2000, "NEW", 1);
		assertEquals("[2500, 2000, 1500]", Arrays.toString((int[]) Host.get("highScores")));
		assertEquals("[ACE!, NEW, ACE!]", Arrays.toString((String[]) Host.get("highScoreNames")));
	}

	@Test
	public void theListScrollsAThreeRowWindowToItsSelection() throws Exception
	{
		Host.key(-7);
		assertEquals(6, ((int[]) Host.get("listValues")).length);
		// The window shows three rows, so scroll is max(0, selection - 2).
		int[] scrolls = { 0, 0, 0, 1, 2, 3 };
		for (int i = 1; i < 6; i++)
		{
			Host.key(-2);
			assertEquals(i, Host.integer("listSelection"));
			assertEquals(scrolls[i], Host.integer("listScroll"));
		}
		// Down on the last entry keeps it selected rather than wrapping.
		Host.key(-2);
		assertEquals(5, Host.integer("listSelection"));
		Host.key(-1);
		Host.key(-1);
		Host.key(-1);
		assertEquals(2, Host.integer("listSelection"));
		assertEquals(2, Host.integer("listScroll"));
	}
}
