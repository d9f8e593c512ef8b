/*
 * Plays the tutorial's first part to check the pause menu: its highlight, continuing, a pause
 * forced by another screen, and restarts, which in the tutorial count lives up without losing the
 * level, then quitting to the menu.
 */
package trial;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

//the game itself, played through Trial in MicroEmulator
public class PauseTest
{
	@Test
	public void pauseContinuesRestartsAndQuitsAndInTheTutorialLivesDoNotRunOut() throws Exception
	{
		final MIDlet trial = Phone.startToMenu("memory");
		Phone.choose(1);
		final Object game = Phone.game();
		Phone.waitFor("TruckCanvas", "state", 8, 10000);
		Phone.key(Phone.LEFT_SOFT);
		Phone.key(Canvas.KEY_NUM2);
		assertEquals(2, Phone.number(game, "menuIndex"));
		Phone.key(Canvas.KEY_NUM8);
		Phone.key(Canvas.KEY_NUM5);
		assertEquals(8, Phone.number(game, "state"));
		// Showing another Displayable hides the canvas, and the game falls into state 5, the state
		// pauseAndChoose expects after the left soft key.
		Display.getDisplay(trial).setCurrent(new Form("call"));
		Phone.waitFor(game, "state", 5, 5000);
		Display.getDisplay(trial).setCurrent((javax.microedition.lcdui.Displayable)game);
		Phone.key(Canvas.KEY_NUM5);
		for (int restart = 1; restart <= 4; restart++)
		{
			Phone.pauseAndChoose(game, 1);
			assertEquals(restart, Phone.number(game, "lives"));
		}
		//drive off, then the fifth restart: no life lost and, no checkpoint passed yet, back at the start
		Phone.waitFor(game, "state", 8, 5000);
		// Three presses turn the first part's three pages and reach the driving state.
		for (int page = 0; page < 3; page++)
			Phone.key(Phone.RIGHT_SOFT);
		Phone.press(Canvas.KEY_NUM2);
		Thread.sleep(1000);
		Phone.release(Canvas.KEY_NUM2);
		Phone.pauseAndChoose(game, 1);
		assertEquals(0, Phone.number(game, "lives"));
		assertEquals(10, Phone.number(game, "truckX") / 100000);
		Phone.pauseAndChoose(game, 2);
		Phone.waitFor("MainCanvas", "screen", 5, 10000);
	}
}
