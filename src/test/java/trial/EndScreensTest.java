/*
 * Shows the won and the lost screens through the MIDlet's showScreen, waits for each one's image
 * and music, then checks that '5' returns to the menu with the menu's track.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

//the start and the menu screens, played through Trial in MicroEmulator
public class EndScreensTest
{
	@Test
	public void wonAndLostScreensShowTheirImageAndMusicAndAKeyGoesToTheMenu() throws Exception
	{
		MIDlet trial = Phone.startToMenu("memory");
		// Pairs of screen number and the track expected with it: 9 with 0, 10 with 1.
		int[][] screens = {{9, 0}, {10, 1}};
		for (int i = 0; i < screens.length; i++)
		{
			// showScreen takes a byte, so the number is boxed as a Byte for the reflective call.
			trial.getClass().getMethod("showScreen", new Class[] {byte.class}).invoke(trial, new Object[] {new Byte((byte)screens[i][0])});
			Phone.waitFor("MainCanvas", "screen", screens[i][0], 5000);
			final Object end = Phone.screen();
			Phone.waitFor(new Phone.Condition()
			{
				public boolean holds() throws Exception
				{
					return Phone.get(end, "image") != null;
				}
			}, 5000);
			assertEquals(screens[i][1], Phone.number(Phone.resources(), "musicTrack"));
			assertNotNull(Phone.get(Phone.resources(), "player"));
			Phone.key(Canvas.KEY_NUM5);
			Phone.waitFor("MainCanvas", "screen", 5, 5000);
			assertEquals(5, Phone.number(Phone.resources(), "musicTrack"));
		}
	}
}
