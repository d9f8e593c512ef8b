package trial;

import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

//a job of the game itself, through Trial in MicroEmulator
public class WreckTest
{
	@Test
	public void aWreckCostsALifeAndTheFifthLosesTheLevel() throws Exception
	{
		MIDlet trial = Phone.startToMenu("memory");
		Phone.seedProgress(trial, 4);
		Object game = Phone.playChosenLevel();
		assertEquals(4, Phone.number(game, "level"));
		//into the obstacle at full speed: the truck turns over
		Phone.press(50);
		Phone.waitFor(game, "lives", 1, 20000);
		Phone.release(50);
		assertEquals(3 * 16 + 10, Phone.number(game, "truckX") / 100000);
		for (int lives = 2; lives <= 4; lives++)
		{
			Phone.pauseAndChoose(game, 1);
			assertEquals(lives, Phone.number(game, "lives"));
		}
		Phone.pauseAndChoose(game, 1);
		Phone.waitFor("MainCanvas", "screen", 10, 10000);
	}
}
