/*
 * Checks the play rules on a loaded mission 1, mostly by calling the game's methods directly
 * rather than through keys. These cover hit boxes, the loading of sprite sheets, damage with god
 * mode and the shield, the accuracy count, the burst of special weapon 1, and which spawned kinds
 * keep a cue active. Sprites built here with newSprite stay outside the game's list unless
 * addSprite is called.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;

/** The rules that play rests on, in a loaded mission 1. */
public class PlayRulesTest
{
	@Before
	public void start() throws Exception
	{
		Host.start();
		Host.startMission(0);
	}

	private static Object mine(int x) throws Exception
	{
		// The mine is built at (x, 0) and is not added to the game.
		Object mine = Host.newSprite();
		Host.call(mine, "spawnMine", x, 0);
		return mine;
	}

	@Test
	public void hitBoxesOverlapWhenTheyTouch() throws Exception
	{
		Object player = Host.newSprite();
		Host.call(player, "initPlayer", 0, 0);
		// the mech is 32x48 pixels (512x768 units) about its centre x; a mine is 6x6 (96x96)
		Object mine = mine(256 + 48);
		// The centres are 304 apart, which is exactly 256 + 48, so edges that meet still count as
		// touching, and 305 is clear.
		assertTrue((Boolean) Host.call(player, "collidesWith", mine));
		assertTrue((Boolean) Host.call(mine, "collidesWith", player));
		Host.call(mine, "setPosition", 256 + 49, 0);
		assertFalse((Boolean) Host.call(player, "collidesWith", mine));
		// Vertically, 768 still touches and 769 does not.
		Host.call(mine, "setPosition", 0, 768);
		assertTrue((Boolean) Host.call(player, "collidesWith", mine));
		Host.call(mine, "setPosition", 0, 769);
		assertFalse((Boolean) Host.call(player, "collidesWith", mine));
	}

	/** Writes a frame set of one blank frame of w x h pixels, keyed for a direction. */
	private static void frameSet(DataOutputStream out, int key, int w, int h) throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", png);
		// Each set is written as a tag int, the direction key, a zero short, the PNG's length, and
		// then its bytes.
		out.writeInt(0x46444154);
		out.writeInt(key);
		out.writeShort(0);
		out.writeInt(png.size());
		png.writeTo(out);
	}

	@Test
	public void aMirroredFrameSetKeepsItsOwnFrameSizes() throws Exception
	{
		// Slot 8 is cleared in all three arrays so that the sheet below loads into an empty slot.
		for (String arrays : new String[] { "frameImages", "frameBoxes", "frameOffsets" })
			Array.set(Host.get(arrays), 8, null);
		ByteArrayOutputStream sheet = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(sheet);
		out.writeShort(1);
		out.writeShort(6);
		out.writeShort(4);
		frameSet(out, 0, 4, 4);
		frameSet(out, 2, 6, 2);
		// A zero int ends the list of sets.
		out.writeInt(0);
		Host.call("loadSpriteSheet", 8, new ByteArrayInputStream(sheet.toByteArray()));
		// Direction 2's frames start at set 1, and they keep their own 6 × 2 size rather than the
		// 4 × 4 of set 0.
		assertEquals(1, Host.call("findFrameOffset", 8, 0, 2));
		assertEquals(6, Host.call("getFrameWidth", 8, 1, 0));
		assertEquals(2, Host.call("getFrameHeight", 8, 1, 0));
	}

	@Test
	public void damageHonoursGodModeAndTheShield() throws Exception
	{
		Object player = Host.player();
		Host.frames(1);
		// The gauge's top pixel shows the full colour at 400 energy.
		assertEquals(0xd03030, Host.pixel(5, 25));
		Host.call(player, "applyDamage", 200);
		assertEquals(200, Host.get(player, "energy"));
		// the gauge's full part shrinks from its top: the empty gauge shows above it
		Host.frames(1);
		// After 200 damage, energy is 200 and the top of the gauge shows its empty colour.
		assertEquals(0x302020, Host.pixel(5, 25));
		assertEquals(0xd03030, Host.pixel(5, 50));
		// Cheat 1 on: damage is ignored.
		Host.call("toggleCheat", 1);
		Host.call(player, "applyDamage", 10);
		assertEquals(200, Host.get(player, "energy"));
		Host.call("toggleCheat", 1);
		// With weapon 3 fired, 10 damage costs only 7 energy (200 → 193).
		Host.call(player, "fireWeapon", 3);
		Host.call(player, "applyDamage", 10);
		assertEquals(193, Host.get(player, "energy"));
		// Damage beyond the remaining energy stops at 0.
		Host.call(player, "applyDamage", 1000);
		assertEquals(0, Host.get(player, "energy"));
		assertFalse((Boolean) Host.call(player, "isAlive"));
	}

	@Test
	public void accuracyCountsPlainShotsThatHit() throws Exception
	{
		// With no shots fired, accuracy is 0.
		assertEquals(0, Host.call("getAccuracy"));
		Object target = mine(1000);
		Host.call("addSprite", target);
		// A type 0 shot at the mine's x hits it, giving 1 of 1 = 100%. The shot at 1500 misses,
		// giving 1 of 2 = 50%.
		Host.call("spawnEffect", 0, 1000, 0, 0, 0, 2);
		Host.call("processEffectCollisions");
		assertEquals(100, Host.call("getAccuracy"));
		Host.call("spawnEffect", 0, 1500, 0, 0, 0, 2);
		Host.call("processEffectCollisions");
		assertEquals(50, Host.call("getAccuracy"));
		// a special shot passes through, kills the mine and counts for nothing
		Host.call("spawnEffect", 3, 1000, 0, 0, 0, 2);
		Host.call("processEffectCollisions");
		assertEquals(50, Host.call("getAccuracy"));
		assertFalse(java.util.Arrays.asList((Object[]) Host.get("sprites")).contains(target));
	}

	@Test
	public void specialWeaponOneFiresABurstOfFive() throws Exception
	{
		Object player = Host.player();
		Host.call("unlockWeapon", 1);
		Host.call("cycleWeapon");
		assertEquals(1, Host.call("getActiveWeapon"));
		// Bit 64 is the action that keyToAction gives for key 3. Twelve updates are enough for the
		// whole burst.
		Host.call(player, "onKey", 64);
		int effects = Host.integer("effectCount");
		for (int i = 0; i < 12; i++)
			Host.call(player, "updatePlayer");
		assertEquals(effects + 5, Host.integer("effectCount"));
		assertFalse((Boolean) Host.call("fireSpecial"));
	}

	@Test
	public void onlyRaidersSwoopersAndChasersHoldTheCue() throws Exception
	{
		Host.set("activeCue", 1);
		Host.set("cueStep", 0);
		// No sprite that this sequence spawns holds the cue, so the cue ends at once.
		Host.call("runCueSequence", new byte[] { 1, 3, 0, 5, 4, 0, 0, 0 });
		assertEquals(-1, Host.integer("activeCue"));

		Host.set("activeCue", 1);
		Host.set("cueStep", 0);
		Host.call("runCueSequence", new byte[] { 1, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0 });
		assertEquals(2, Host.integer("pendingCueCount"));
		Object[] sprites = (Object[]) Host.get("sprites");
		int removed = 0;
		// The array is copied because remove changes it during the loop.
		for (Object s : sprites.clone())
			if (s != null && (Integer) Host.get(s, "kind") != 4 && (Integer) Host.get(s, "kind") != 3)
			{
				// The cue stays active until the last of the two holders is removed.
				assertEquals(1, Host.integer("activeCue"));
				Host.call(s, "remove");
				removed++;
			}
		assertEquals(2, removed);
		assertEquals(-1, Host.integer("activeCue"));
	}
}
