/*
 * Title soft keys: left opens mode 6, and after showTitle, right opens mode 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest
{
	@Test
	public void titleSoftKeysOpenNicknameAndMenu() throws Exception
	{
		Host.start();
		assertEquals(0, Host.mode());
		Host.key(-6);
		assertEquals(6, Host.mode());
		Host.call("releaseScreen");
		Host.call("showTitle");
		Host.key(-7);
		assertEquals(1, Host.mode());
	}
}
