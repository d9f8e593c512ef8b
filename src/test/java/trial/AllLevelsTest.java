/*
 * Starts a game from the menu and drives each regular level to its end, checking its number,
 * state, lives and music, until the won screen follows the last one.
 */
package trial;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

//the game itself, played through Trial in MicroEmulator
public class AllLevelsTest
{
	@Test
	public void everyLevelCanBeDrivenToItsEndAndAfterTheLastTheWonScreenShows() throws Exception
	{
		Phone.startToMenu("memory");
		Phone.key(Canvas.KEY_NUM5);
		Object game = Phone.game();
		// Indices 3 to 18 are the sixteen levels; 0 to 2 are the tutorial's parts.
		for (int level = 3; level < 3 + 16; level++)
		{
			Phone.drive(game, Phone.CAREFUL, 90000);
			assertEquals(level, Phone.number(game, "level"));
			assertEquals(4, Phone.number(game, "state"));
			assertEquals(0, Phone.number(game, "lives"));
			assertEquals(2, Phone.number(Phone.resources(), "musicTrack"));
			Phone.key(Phone.RIGHT_SOFT);
		}
		Phone.waitFor("MainCanvas", "screen", 9, 10000);
	}
}
