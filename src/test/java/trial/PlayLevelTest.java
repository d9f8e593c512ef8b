package trial;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

//the start and the menu screens, played through Trial in MicroEmulator
public class PlayLevelTest
{
	@Test
	public void playLevelChoosesBetweenOneAndTheHighestReached() throws Exception
	{
		MIDlet trial = Phone.startToMenu("memory");
		Phone.seedProgress(trial, 5);
		Object menu = Phone.screen();
		assertEquals(3, Phone.number(menu, "level"));
		assertEquals(3, Phone.number(menu, "maxLevel"));
		Phone.key(54);
		assertEquals(3, Phone.number(menu, "level"));
		Phone.key(52);
		Phone.key(-3);
		Phone.key(52);
		assertEquals(1, Phone.number(menu, "level"));
		Phone.key(-4);
		assertEquals(2, Phone.number(menu, "level"));
		Phone.key(53);
		Phone.waitFor("MainCanvas", "screen", 7, 5000);
		assertEquals(4, Phone.number(Phone.game(), "level"));
	}
}
