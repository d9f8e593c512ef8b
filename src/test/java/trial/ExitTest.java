package trial;

import static org.junit.Assert.assertNull;

import org.junit.Test;

//the start and the menu screens, played through Trial in MicroEmulator
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.startToMenu("memory");
		Object menu = Phone.screen();
		// the fifth item, four steps down, ends the MIDlet
		Phone.choose(4);
		Phone.waitForExit();
		assertNull(Phone.get(menu, "thread"));
	}
}
