/*
 * Toggles sound on the menu's third item with '6', checks that it still stands after '5' and '4'
 * and that the player is dropped when sound is off, then leaves and finds the setting again after
 * a restart from the file store.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

//the start and the menu screens, played through Trial in MicroEmulator
public class SoundTest
{
	@Test
	public void soundTogglesStopsTheMusicAndIsKeptAfterARestart() throws Exception
	{
		Phone.startToMenu("file");
		Object res = Phone.resources();
		boolean was = ((Boolean)Phone.get(res, "soundEnabled")).booleanValue();
		Phone.key(Canvas.KEY_NUM8);
		Phone.key(Canvas.KEY_NUM8);
		Phone.key(Canvas.KEY_NUM6);
		assertEquals(!was, ((Boolean)Phone.get(res, "soundEnabled")).booleanValue());
		Phone.key(Canvas.KEY_NUM5);
		Phone.key(Canvas.KEY_NUM4);
		boolean now = ((Boolean)Phone.get(res, "soundEnabled")).booleanValue();
		assertEquals(!was, now);
		if (!now)
			assertNull(Phone.get(res, "player"));
		// The highlight is still on item 2, so two more steps down reach item 4, the exit.
		Phone.choose(2);
		Phone.waitForExit();
		Phone.startToMenu("file");
		assertEquals(now, ((Boolean)Phone.get(Phone.resources(), "soundEnabled")).booleanValue());
	}
}
