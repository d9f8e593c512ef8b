/*
 * Deletes the emulator's file store, finishes the first level, starts the second and quits it,
 * then checks that the menu offers level 2 both now and after a restart from the same store.
 */
package trial;

import static org.junit.Assert.assertEquals;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

//the game itself, played through Trial in MicroEmulator
public class ProgressTest
{
	@Test
	public void theLevelReachedIsOfferedInTheMenuAlsoAfterARestart() throws Exception
	{
		File saved = new File(System.getProperty("user.home"), ".microemulator/suite-null/progress.rs");
		saved.delete();
		Phone.startToMenu("file");
		Phone.key(Canvas.KEY_NUM5);
		Object game = Phone.game();
		Phone.drive(game, Phone.CAREFUL, 90000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(game, "level", 4, 10000);
		Phone.waitFor("TruckCanvas", "state", 1, 10000);
		// Quitting from the pause menu passes through the lost screen, 10, before the menu.
		Phone.pauseAndChoose(game, 2);
		Phone.waitFor("MainCanvas", "screen", 10, 10000);
		Phone.key(Canvas.KEY_NUM5);
		Phone.waitFor("MainCanvas", "screen", 5, 10000);
		assertEquals(2, Phone.number(Phone.screen(), "level"));
		Phone.choose(4);
		Phone.waitForExit();
		Phone.startToMenu("file");
		assertEquals(2, Phone.number(Phone.screen(), "level"));
		assertEquals(2, Phone.number(Phone.screen(), "maxLevel"));
	}
}
