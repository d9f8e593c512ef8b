package trial;

import org.junit.Test;

//the start and the menu screens, played through Trial in MicroEmulator
public class AboutTest
{
	@Test
	public void aboutShowsTheTextAndTheRightSoftKeyGoesBack() throws Exception
	{
		Phone.startToMenu("memory");
		// three steps down from the first item, then '5' chooses it
		Phone.choose(3);
		Phone.waitFor("MainCanvas", "screen", 6, 5000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("MainCanvas", "screen", 5, 5000);
	}
}
