import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	private static final Command leftCommand = new Command("", 1, 1);
	private static final Command rightCommand = new Command("", 1, 1);

	public static int keyState;
	private static volatile Thread gameThread;
	private static volatile boolean paused;

	public GameCanvas()
	{
		addCommand(rightCommand);
		addCommand(leftCommand);
		setCommandListener(this);
	}

	public final synchronized void startThread()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Clearing gameThread ends the run loop; notify wakes a paused or sleeping wait so the loop
	 * can see the change.
	 */
	public final synchronized void stopThread()
	{
		gameThread = null;
		synchronized(this) {
			notify();
		}
	}

	public final synchronized void pause()
	{
		paused = true;
	}

	public final synchronized void resume()
	{
		paused = false;
		synchronized(this) {
			notify();
		}
	}

	public final synchronized void paint(Graphics g)
	{
		MainMidlet.updateState();
		MainMidlet.paintScreen(g);
	}

	public final void run()
	{
		Thread clref = Thread.currentThread();
		// The loop runs only while this thread is still the registered one, so a new startThread
		// quietly retires the old loop.
		for (; clref == gameThread;) {
	//*** in the Paused state.
			while (paused && clref == gameThread) {
				try {
					synchronized(this) {
						// Checked again under the lock, so a resume between the loop's check and
						// here is not missed.
						if (paused && clref == gameThread)
							wait();
					}
				} catch(Exception _exc) {}
			}
	//*** in the UnPaused state.
			if (!paused) {
				long elapsed = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				// Targets 83 ms per frame, about 12 frames per second; an overlong frame skips the
				// wait and gives up the processor instead.
				if ((elapsed = System.currentTimeMillis() - elapsed) < 83L) {
					try {
						synchronized(this) {
							wait(83L - elapsed);
						}
					} catch(Exception _exc) {
					}
				} else {
					System.gc();
					Thread.yield();
				}
			}
		}

	}

	/**
	 * Returns a bitmask: up 1, down 2, right 8, left 4, fire 16, key 1 gives 32 and key 3 gives
	 * 64.
	 */
	public static final int keyToAction(int i)
	{
		int j;
		if((j = ((Canvas) MainMidlet.canvas).getGameAction(i)) == 1)
			return 1;
		if(j == 6)
			return 2;
		if(j == 5)
			return 8;
		if(j == 2)
			return 4;
		if(j == 8)
			return 16;
		if(i == 49)
			return 32;
		if(i == 51)
			return 64;
		else
			return 0;
	}

	private static final int mapKey(int i)
	{
		return i;
	}

	public final synchronized void keyPressed(int k)
	{
		int i;
		// The soft-key codes -6 and -7 are handled here and never set bits in keyState.
		if((i = mapKey(k)) == -6)
		{
			MainMidlet.handleAuxKey(0);
			return;
		}
		if(i == -7)
		{
			MainMidlet.handleAuxKey(1);
			return;
		} else
		{
			keyState |= keyToAction(i);
			MainMidlet.handleKey(i);
			return;
		}
	}

	public final void keyReleased(int k)
	{
		int i = mapKey(k);
		// The release is not synchronized with keyPressed, so a change to keyState can be lost if
		// both run at once.
		keyState &= ~keyToAction(i);
	}

	public final void commandAction(Command command, Displayable s)
	{
		if(command == leftCommand)
		{
			keyPressed(-6);
			return;
		}
		if(command == rightCommand)
			keyPressed(-7);
	}

	public final void hideNotify()
	{
		pause();
	}

	public final void showNotify()
	{
		resume();
	}

}
