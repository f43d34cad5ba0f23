import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pausing stops the canvas's own game loop and resuming starts it again. */
public class PauseTest
{
	/** The frames that the game loop runs in a while, after a moment for a frame in flight. */
	private static int framesIn(long millis) throws Exception
	{
		// The first wait lets any frame in flight finish, so it isn't counted after a pause.
		Thread.sleep(200);
		int ticks = Host.integer("blinkTicks");
		Thread.sleep(millis);
		return Host.integer("blinkTicks") - ticks;
	}

	@Test
	public void pauseAndHideStopTheLoopStartAndShowRunIt() throws Exception
	{
		Host.start();
		Host.key(-6);
		assertEquals(6, Host.mode());
		Object midlet = Host.get("instance");
		// Restarts the loop that Host.start paused.
		Host.call(midlet, "startApp");
		assertTrue(framesIn(500) > 0);
		Host.call(midlet, "pauseApp");
		// With the loop paused, blinkTicks must not move at all.
		assertEquals(0, framesIn(500));
		Host.call(midlet, "startApp");
		assertTrue(framesIn(500) > 0);
		Host.call(Host.canvas, "hideNotify");
		assertEquals(0, framesIn(500));
		Host.call(Host.canvas, "showNotify");
		assertTrue(framesIn(500) > 0);
		assertEquals(6, Host.mode());
	}
}
