/*
 * Plays mission 1 through keys and frames: the opening message, walking and autofire against the
 * first raider, drawing the mech, pickups that change the special weapons, and leaving play for
 * the menu and resuming. Colours are read from the 176 × 208 screen that Host paints each frame
 * into.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The play jobs of mission 1, through the game as its host runs it. */
public class PlayTest
{
	@Before
	public void start() throws Exception
	{
		Host.start();
		Host.startMission(0);
		assertEquals(5, Host.mode());
	}

	private static Object firstSprite() throws Exception
	{
		for (Object s : (Object[]) Host.get("sprites"))
			if (s != null)
				return s;
		return null;
	}

	@Test
	public void messageEnemiesWalkingAndAutofire() throws Exception
	{
		Host.frames(1);
		String[] lines = (String[]) Host.get("wrappedLines");
		assertNotNull(lines);
		// The message types one character per frame. The first -5 finishes the typing, and the
		// second closes the message.
		Host.frames(3);
		assertEquals(3, Host.integer("scrollChar"));
		Host.key(-5);
		assertEquals(lines.length, Host.integer("scrollLine"));
		Host.key(-5);
		assertNull(Host.get("wrappedLines"));
		assertEquals(-1, Host.integer("activeCue"));

		Object player = Host.player();
		Host.hold(-4, 24);
		// Holding right for 24 frames moves the player 42 units a frame, so x is 1008.
		assertEquals(24 * 42, Host.get(player, "x"));
		assertTrue(Host.integer("cameraX") > 0);
		// The wait of up to 40 frames ends when walking reaches the first cue, whose raider
		// appears after a delay that runs out within 13 frames.
		for (int i = 0; i < 40 && Host.integer("activeCue") == -1; i++)
			Host.frames(1);
		Object raider = firstSprite();
		assertEquals(0, Host.get(raider, "kind"));
		assertEquals(1, Host.integer("pendingCueCount"));
		assertTrue((Integer) Host.get(raider, "spawnDelay") > 0);
		Host.frames(13);
		assertTrue((Integer) Host.get(raider, "spawnDelay") <= 0);

		// One -5 press starts autofire. Up to 300 frames pass until the raider is gone, which
		// scores 5 points and moves on to cue 2.
		Host.key(-5);
		for (int i = 0; i < 300 && firstSprite() != null; i++)
			Host.frames(1);
		assertNull(firstSprite());
		assertEquals(5, Host.call("getPoints"));
		assertTrue(Host.integer("hitsScored") >= 5);
		assertEquals(2, Host.integer("cueIndex"));
		assertEquals(-1, Host.integer("activeCue"));
	}

	@Test
	public void mechShowsLegsAndAimingGun() throws Exception
	{
		Host.frames(1);
		Host.closeMessage();
		// Holding Up for 7 frames moves the colours in column 5 up 13 rows.
		assertEquals(0x202020, Host.pixel(5, 83));
		assertEquals(0x4060c0, Host.pixel(5, 100));
		Host.hold(-1, 7);
		assertEquals(0x202020, Host.pixel(5, 70));
		assertEquals(0x4060c0, Host.pixel(5, 83));
	}

	private static void killPickup(int variant) throws Exception
	{
		// The turret at (1024, 896) takes damage equal to its maximum health, so it dies and
		// leaves the pickup of its variant.
		Object turret = Host.newSprite();
		Host.call(turret, "spawnTurret", 1024, 896, variant, 0);
		Host.call("addSprite", turret);
		Host.call(turret, "takeDamage", Host.call(turret, "getMaxHealth"));
	}

	@Test
	public void specialWeapons() throws Exception
	{
		Host.frames(1);
		Host.closeMessage();
		killPickup(2);
		killPickup(0);
		assertEquals(0, Host.call("getActiveWeapon"));
		Host.frames(1);
		assertEquals(0xff3119, Host.pixel(21, 6));

		// Each press of 3 fires the special weapon, and the charge reads 83 more after each frame.
		// 130 frames refill it to 10000.
		Host.key(51);
		assertEquals(83, Host.call("getWeaponCharge"));
		assertTrue(Host.pixel(21, 6) != 0xff3119);
		Host.key(51);
		assertEquals(166, Host.call("getWeaponCharge"));
		Host.frames(130);
		assertEquals(10000, Host.call("getWeaponCharge"));
		assertEquals(0, Host.call("getWeaponState"));

		// Key 1 cycles only through the weapons unlocked so far: 0, 2 and back to 0.
		Host.key(49);
		assertEquals(2, Host.call("getActiveWeapon"));
		Host.key(49);
		assertEquals(0, Host.call("getActiveWeapon"));

		Object player = Host.player();
		Host.set(player, "energy", 200);
		// Variant 4 adds 100 energy, and variant 5 refills the charge that was just spent.
		killPickup(4);
		assertEquals(300, Host.get(player, "energy"));
		Host.key(51);
		killPickup(5);
		assertEquals(10000, Host.call("getWeaponCharge"));
		Host.key(-5);
		int shots = Host.integer("shotsFired");
		// Autofire fires 8 shots in 24 frames, and after the variant 6 pickup at least 11.
		Host.frames(24);
		assertEquals(8, Host.integer("shotsFired") - shots);
		killPickup(6);
		shots = Host.integer("shotsFired");
		Host.frames(24);
		assertTrue(Host.integer("shotsFired") - shots >= 11);
	}

	@Test
	public void softKeyLeavesAndResumeReturns() throws Exception
	{
		Host.frames(1);
		Host.closeMessage();
		Host.hold(-4, 20);
		Object player = Host.player();
		Object sprites = Host.get("sprites");
		Host.call("addPoints", 7);
		int x = (Integer) Host.get(player, "x");
		// The right soft key leaves play for the main menu, whose first entry is Resume. The left
		// soft key resumes the same player and sprite objects, with x and the points unchanged.
		Host.key(-7);
		Host.load();
		assertEquals(1, Host.mode());
		assertEquals("Resume", ((String[]) Host.get("listItems"))[0]);
		Host.key(-6);
		Host.load();
		assertEquals(5, Host.mode());
		assertSame(player, Host.player());
		assertSame(sprites, Host.get("sprites"));
		assertEquals(x, Host.get(player, "x"));
		assertEquals(7, Host.call("getPoints"));
	}
}
