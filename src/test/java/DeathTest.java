/*
 * Plays mission 1 from the title to the player's death ten times on one host start, so the name,
 * the points and the high-score table carry from run to run. The first nine runs score nothing,
 * end in the Game Over dialog and show the "try harder" text. The tenth adds 2000 points, which
 * enters the table at slot 1 and pushes 1500 down to slot 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest
{
	/** Starts mission 1 from the title, as Start does, and closes its first message. */
	private static void startFromTitle() throws Exception
	{
		assertEquals(0, Host.mode());
		Host.key(-6);
		Host.leave(-6);
		Host.load();
		assertEquals(5, Host.mode());
		Host.frames(1);
		assertNotNull(Host.get("wrappedLines"));
		Host.closeMessage();
	}

	/** Takes the player's energy down to 0 and lets the wreck burn out. */
	private static void die() throws Exception
	{
		Object player = Host.player();
		// 400 damage is enough to end the player; isAlive then reports false.
		Host.call(player, "applyDamage", 400);
		assertEquals(false, Host.call(player, "isAlive"));
		// The loop stops as soon as the mode leaves 5, and the 20 frames bound the wait for the
		// wreck to burn out.
		for (int i = 0; i < 20 && Host.mode() == 5; i++)
			Host.frames(1);
		Host.load();
		assertEquals(11, Host.mode());
		assertEquals("Game Over", Host.get("dialogTitle"));
	}

	@Test
	public void deathsEndInGameOverAndTheTable() throws Exception
	{
		Host.start();
		Host.set("playerName", "ACE");
		for (int i = 0; i < 9; i++)
		{
			startFromTitle();
			die();
			Host.key(-7);
			assertEquals(12, Host.mode());
			assertTrue(((String) Host.get("scrollText")).startsWith("You should try harder ACE"));
			Host.key(-7);
		}
		startFromTitle();
		// 0 points never beat the table's last entry of 1000, but 2000 beats 1500.
		Host.call("addPoints", 2000);
		die();
		Host.key(-7);
		assertEquals(12, Host.mode());
		assertTrue(((String) Host.get("scrollText")).startsWith("You joined the best players"));
		assertEquals(2000, Host.call("getHighScore", 1));
		assertEquals("ACE", Host.call("getHighScoreName", 1));
		assertEquals(1500, Host.call("getHighScore", 2));
		Host.key(-7);
		assertEquals(10, Host.mode());
		Host.key(-7);
		assertEquals(0, Host.mode());
	}
}
