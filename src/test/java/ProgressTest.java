/*
 * Runs the game with record stores in files twice. The first run saves a name, wins mission 1 and
 * quits, which must stop the game thread and end the MIDlet. The second run must read the unlocked
 * mission back and offer it in the mission list.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Unlocked missions and Quit, with record stores in files as in the window, across a restart. */
public class ProgressTest
{
	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}

	@Test
	public void quitSavesTheUnlockedMissionThatTheNextStartOffers() throws Exception
	{
		// MicroEmulator's folder in the home directory holds the file stores, so deleting it
		// starts the first run empty.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		Host.start("--rms", "file");
		Host.set("playerName", "ACE");
		Host.call("saveSettings");
		Host.startMission(0);
		MissionTest.playEndCue();
		assertEquals(1, Host.integer("highestMission"));
		Host.key(-7);
		assertEquals(1, Host.mode());
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		// Value 7 quits, which clears the canvas's game thread and replaces the current MIDlet.
		Host.choose(7);
		assertNull(Host.get(Host.type("GameCanvas"), "gameThread"));
		assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);

		Host.start("--rms", "file");
		assertEquals(1, Host.integer("highestMission"));
		Host.key(-6);
		assertEquals(7, Host.mode());
		// Both missions are listed, and the newly unlocked one is selected.
		assertArrayEquals(new int[] { 100, 101 }, (int[]) Host.get("listValues"));
		assertEquals(1, Host.integer("listSelection"));
	}
}
