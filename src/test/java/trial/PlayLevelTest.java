/*
 * Seeds progress at level index 5, then checks that the menu's level runs from 1 to the highest
 * reached, 3, and that choosing 2 starts level index 4.
 */
package trial;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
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
		Phone.key(Canvas.KEY_NUM6);
		assertEquals(3, Phone.number(menu, "level"));
		Phone.key(Canvas.KEY_NUM4);
		// From 3: '4' gives 2, -3 gives 1, and a further '4' stays at 1.
		Phone.key(-3);
		Phone.key(Canvas.KEY_NUM4);
		assertEquals(1, Phone.number(menu, "level"));
		Phone.key(-4);
		assertEquals(2, Phone.number(menu, "level"));
		Phone.key(Canvas.KEY_NUM5);
		Phone.waitFor("MainCanvas", "screen", 7, 5000);
		assertEquals(4, Phone.number(Phone.game(), "level"));
	}
}
