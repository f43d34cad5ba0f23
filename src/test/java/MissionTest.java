/*
 * Plays all nine missions by jumping straight to each mission's last cue, and checks each result
 * text, the unlocked mission count and the briefing of the next mission. After the last mission it
 * checks the Bravo! dialog, the extras, the final points and the top high-score entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionTest
{
	/** Runs the mission's last cue, its messages and its end, as the camera reaching it would. */
	static void playEndCue() throws Exception
	{
		// The cue index is moved to the last cue and the camera is snapped to that cue's time.
		// Then, for up to 50 steps, open messages are closed, or else frames pass, while play
		// (mode 5, state 2) lasts.
		int last = ((int[]) Host.get("cueTimes")).length - 1;
		Host.set("cueIndex", last);
		Host.call("snapCamera", Host.call("getCueTime", last));
		for (int i = 0; i < 50 && Host.mode() == 5 && Host.integer("state") == 2; i++)
			if (Host.get("wrappedLines") != null)
				Host.closeMessage();
			else
				Host.frames(1);
		Host.load();
	}

	@Test
	public void nineMissionsLeadToTheWinningEndingAndTheTable() throws Exception
	{
		Host.start();
		Host.startMission(0);
		for (int m = 0; m < 9; m++)
		{
			assertEquals(5, Host.mode());
			assertEquals(m, Host.integer("missionIndex"));
			playEndCue();
			assertEquals(9, Host.mode());
			String text = (String) Host.get("scrollText");
			// No shots are fired, so accuracy stays 0%. Each mission adds 400 points, so after
			// mission m+1 the total is 400·(m+1).
			assertTrue(text, text.contains("Accuracy: 0%") && text.contains("Points: " + 400 * (m + 1)));
			assertEquals(m + 1, Host.integer("highestMission"));
			Host.leave(-6);
			// After the ninth mission, leaving the result goes straight to mode 11 rather than to
			// a briefing.
			if (m < 8)
			{
				assertEquals(8, Host.mode());
				assertEquals(m + 1, Host.integer("missionIndex"));
				Host.leave(-6);
				Host.load();
			}
		}
		assertEquals(11, Host.mode());
		assertEquals("Bravo!", Host.get("dialogTitle"));
		assertEquals(true, Host.get("extrasUnlocked"));
		Host.key(-7);
		assertEquals(13, Host.mode());
		Host.key(-7);
		assertEquals(12, Host.mode());
		// 9 × 400 = 3600, which beats 2500 and so takes slot 0.
		assertTrue(((String) Host.get("scrollText")).endsWith("Points: 3600"));
		Host.key(-7);
		assertEquals(10, Host.mode());
		assertEquals(3600, Host.call("getHighScore", 0));
		assertEquals("ACE", Host.call("getHighScoreName", 0));
		assertEquals(2500, Host.call("getHighScore", 1));
	}
}
