package trial;

import static org.junit.Assert.assertNull;

import org.junit.Test;

//a job of the start and the menu screens, through Trial in MicroEmulator
public class ExitTest
{
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.startToMenu("memory");
		Object menu = Phone.screen();
		Phone.choose(4);
		Phone.waitForExit();
		assertNull(Phone.get(menu, "thread"));
	}
}
