/*
 * Starts the level highlighted in the menu and drives it by keys, checking that holding '2' speeds
 * the truck up, that '8' brakes it into reverse, and that '4' in the air turns the nose up, after
 * which the angle climbs back.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

//the game itself, played through Trial in MicroEmulator
public class DrivingTest
{
	@Test
	public void aLevelAcceleratesBrakesAndJumpsWithTheNoseTurnedUp() throws Exception
	{
		Phone.startToMenu("memory");
		Object game = Phone.playChosenLevel();
		assertEquals(3, Phone.number(game, "level"));
		assertTrue(System.currentTimeMillis() - ((Long)Phone.get(game, "levelStartTime")).longValue() < 5000);
		Object truck = Phone.get(game, "truck");
		Phone.press(Canvas.KEY_NUM2);
		Thread.sleep(700);
		Phone.release(Canvas.KEY_NUM2);
		assertTrue(Phone.number(truck, "speed") > 10);
		Phone.press(Canvas.KEY_NUM8);
		Thread.sleep(1000);
		Phone.release(Canvas.KEY_NUM8);
		assertTrue(Phone.number(truck, "speed") < 0);
		Phone.press(Canvas.KEY_NUM2);
		// Full throttle is held until the truck leaves the ground; waitFor polls every 20 ms.
		Phone.waitFor(game, "airborneFlag", 1, 10000);
		Phone.release(Canvas.KEY_NUM2);
		int takeOff = Phone.number(truck, "angle");
		Phone.press(Canvas.KEY_NUM4);
		// Two steps of angle below the take-off value count as the nose turned up.
		Phone.waitFor(truck, "angle", takeOff - 2, 2000);
		Phone.release(Canvas.KEY_NUM4);
		final Object t = truck;
		final int noseUp = Phone.number(truck, "angle");
		// Once '4' is released, the angle must rise above where it was left.
		Phone.waitFor(new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.number(t, "angle") > noseUp;
			}
		}, 2000);
	}
}
