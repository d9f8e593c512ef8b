package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		Phone.press(50);
		Thread.sleep(700);
		Phone.release(50);
		assertTrue(Phone.number(truck, "speed") > 10);
		Phone.press(56);
		Thread.sleep(1000);
		Phone.release(56);
		assertTrue(Phone.number(truck, "speed") < 0);
		Phone.press(50);
		Phone.waitFor(game, "airborneFlag", 1, 10000);
		Phone.release(50);
		int takeOff = Phone.number(truck, "angle");
		Phone.press(52);
		Phone.waitFor(truck, "angle", takeOff - 2, 2000);
		Phone.release(52);
		final Object t = truck;
		final int noseUp = Phone.number(truck, "angle");
		Phone.waitFor(new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.number(t, "angle") > noseUp;
			}
		}, 2000);
	}
}
