/*
 * Starts the MIDlet and checks the screens 0, 1 and 5 in order, that resources loaded with sound
 * on, and that the menu's track 5 is playing.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

//the start and the menu screens, played through Trial in MicroEmulator
public class StartTest
{
	@Test
	public void startShowsLogoThenTitleThenMenuWithMusic() throws Exception
	{
		Phone.start("memory");
		Phone.waitFor("MainCanvas", "screen", 0, 5000);
		Phone.waitFor("MainCanvas", "screen", 1, 5000);
		Phone.waitFor("MainCanvas", "screen", 5, 10000);
		Object res = Phone.resources();
		assertTrue(((Boolean)Phone.get(res, "loaded")).booleanValue());
		assertTrue(((Boolean)Phone.get(res, "soundEnabled")).booleanValue());
		assertEquals(5, Phone.number(res, "musicTrack"));
		// Player.STARTED is the state of a player that is playing.
		assertEquals(Player.STARTED, ((Player)Phone.get(res, "player")).getState());
	}
}
