/*
 * Runs the game loop on its own thread and turns key presses and the two screen commands into game
 * input. Each pass of run() repaints and waits for the paint to finish, and paint() both advances
 * and draws the game through MainMidlet, so each frame is one update plus one draw, started about
 * 83 ms apart. Clearing gameThread ends the loop, and pause and resume park and wake it through
 * this object's monitor.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	private static final Command leftCommand = new Command("", Command.SCREEN, 1);
	private static final Command rightCommand = new Command("", Command.SCREEN, 1);

	/**
	 * Bit set of held actions from keyToAction: keyPressed ORs a bit in and keyReleased clears it.
	 */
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

	public final synchronized void stopThread()
	{
		// Only clearing this field ends run(), which compares it with its own thread; notify wakes
		// a paused or sleeping loop so it sees the change.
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
		Thread current = Thread.currentThread();
		for (; current == gameThread;) {
	//*** in the Paused state.
			while (paused && current == gameThread) {
				try {
					synchronized(this) {
						// Checked again under the lock, so a resume between the loop's check and
						// here is not missed.
						if (paused && current == gameThread)
							wait();
					}
				} catch(Exception e) {}
			}
	//*** in the UnPaused state.
			if (!paused) {
				long elapsed = System.currentTimeMillis();
				repaint();
				serviceRepaints();
				// A frame that took 20 ms waits the remaining 63 ms; a frame of 83 ms or more
				// skips the wait and only collects garbage and yields.
				if ((elapsed = System.currentTimeMillis() - elapsed) < 83L) {
					try {
						synchronized(this) {
							wait(83L - elapsed);
						}
					} catch(Exception e) {
					}
				} else {
					System.gc();
					Thread.yield();
				}
			}
		}

	}

	/**
	 * Keys 1 and 3 count only when the device maps them to none of up, down, left, right or fire.
	 */
	public static final int keyToAction(int key)
	{
		int action;
		if((action = MainMidlet.canvas.getGameAction(key)) == UP)
			return 1;
		if(action == DOWN)
			return 2;
		if(action == RIGHT)
			return 8;
		if(action == LEFT)
			return 4;
		if(action == FIRE)
			return 16;
		if(key == KEY_NUM1)
			return 32;
		if(key == KEY_NUM3)
			return 64;
		else
			return 0;
	}

	private static final int mapKey(int key)
	{
		return key;
	}

	public final synchronized void keyPressed(int keyCode)
	{
		int key;
		// -6 and -7 are the codes commandAction sends for the left and right commands; they go to
		// handleAuxKey and set no action bits.
		if((key = mapKey(keyCode)) == -6)
		{
			MainMidlet.handleAuxKey(0);
			return;
		}
		if(key == -7)
		{
			MainMidlet.handleAuxKey(1);
			return;
		} else
		{
			keyState |= keyToAction(key);
			MainMidlet.handleKey(key);
			return;
		}
	}

	public final void keyReleased(int keyCode)
	{
		int key = mapKey(keyCode);
		keyState &= ~keyToAction(key);
	}

	public final void commandAction(Command command, Displayable displayable)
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
