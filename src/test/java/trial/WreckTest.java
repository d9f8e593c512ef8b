package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

//the game itself, played through Trial in MicroEmulator
public class WreckTest
{
	@Test
	public void aWreckCostsALifeAndTheFifthLosesTheLevel() throws Exception
	{
		MIDlet trial = Phone.startToMenu("memory");
		// index 4 saved puts level index 4 under the menu's highlight
		Phone.seedProgress(trial, 4);
		final Object game = Phone.playChosenLevel();
		assertEquals(4, Phone.number(game, "level"));
		//steep for a moment, upright again, then steep anew: it lies half a second before it is wrecked
		Object truck = Phone.get(game, "truck");
		// 7 is steep, 18 level; steepSince is -1 while the truck is upright
		tilt(game, truck, 7);
		Phone.waitFor(new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return ((Long)Phone.get(game, "steepSince")).longValue() != -1;
			}
		}, 2000);
		tilt(game, truck, 18);
		// upright again clears the first steep spell, so the half second counts from the second
		// tilt
		Thread.sleep(700);
		long steep = System.currentTimeMillis();
		tilt(game, truck, 7);
		Phone.waitFor(game, "lives", 1, 5000);
		assertTrue(((Long)Phone.get(truck, "destroyedTime")).longValue() - steep > 500);
		// after a wreck the level goes on in state 1
		Phone.waitFor(game, "state", 1, 5000);
		//into the obstacle at full speed: the truck turns over
		Phone.press(Canvas.KEY_NUM2);
		Phone.waitFor(game, "lives", 2, 20000);
		Phone.release(Canvas.KEY_NUM2);
		// wrecked against the obstacle at x 58, three 16-pixel tiles plus 10
		assertEquals(3 * 16 + 10, Phone.number(game, "truckX") / 100000);
		// restarts count lives 3 and 4; the fifth loss ends the level on screen 10
		for (int lives = 3; lives <= 4; lives++)
		{
			Phone.pauseAndChoose(game, 1);
			assertEquals(lives, Phone.number(game, "lives"));
		}
		Phone.pauseAndChoose(game, 1);
		Phone.waitFor("MainCanvas", "screen", 10, 10000);
	}
	
	private static void tilt(Object game, Object truck, int angle) throws Exception
	{
		// the game's lock is held so the angle does not change in the middle of its work under
		// that lock
		synchronized (game)
		{
			Phone.invoke(truck, "setAngle", new Class[] {byte.class}, new Object[] {new Byte((byte)angle)});
		}
	}
}
