/*
 * Checks rules of the game's classes outside the emulator: which map file and which position in it
 * hold each level, and how the truck's wheel points and speed follow its angle and the keys.
 */
package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import trial.gfx.Truck;
import trial.screens.GameResources;

//the rules the game rests on
public class RulesTest
{
	@Test
	public void levelsAreFoundInTheirMapFilesAcrossTheFileBoundaries() throws Exception
	{
		GameResources.init(null);
		GameResources res = GameResources.getInstance();
		// Each case is level index, map file number and index within that file: file 0 holds
		// indices 0 to 2, and files 1 to 4 hold four each from index 3, so 14 is file 3, place 3.
		int[][] cases = {{0, 0, 0}, {2, 0, 2}, {3, 1, 0}, {6, 1, 3}, {7, 2, 0}, {14, 3, 3}, {15, 4, 0}, {18, 4, 3}};
		for (int i = 0; i < cases.length; i++)
		{
			assertEquals("/map" + cases[i][1] + ".dat", res.mapFileName((byte)cases[i][0]));
			assertEquals(cases[i][2], res.mapLocalIndex((byte)cases[i][0]));
		}
	}
	
	
	@Test
	public void wheelPointsTurnWithTheBodyAboutItsCentre()
	{
		Truck truck = new Truck();
		// At angle 18 both wheels rest at the same height, with the front ahead of the rear.
		truck.setAngle((byte)18);
		assertEquals(truck.rearBottom(), truck.frontBottom());
		assertTrue(truck.frontX() > truck.rearX());
		assertTrue(truck.frontReachX() > truck.frontX());
		assertTrue(truck.rearReachX() > truck.rearX());
		truck.setAngle((byte)9);
		assertEquals(truck.rearX(), truck.frontX());
		assertTrue(truck.frontBottom() < truck.rearBottom());
		truck.setAngle((byte)27);
		assertTrue(truck.frontBottom() > truck.rearBottom());
		// Angles 35 and 0 give a front height within 2 of each other.
		truck.setAngle((byte)35);
		int front = truck.frontBottom();
		truck.setAngle((byte)0);
		assertTrue(Math.abs(truck.frontBottom() - front) <= 2);
	}
	
	@Test
	public void speedRisesToNearTheTopAgainstFrictionAndBrakesRollBack()
	{
		Truck truck = new Truck();
		for (int frame = 0; frame < 200; frame++)
		{
			truck.accelerate(true);
			assertTrue(truck.speed <= 125);
			truck.decelerate(false);
		}
		assertTrue(truck.speed >= 120);
		truck.reset();
		assertEquals(0, truck.speed);
		truck.decelerate(true);
		assertTrue(truck.speed < 0);
		truck.crash((byte)0);
		assertTrue(truck.isDestroyed());
		truck.reset();
		assertFalse(truck.isDestroyed());
		assertEquals(18, truck.angle);
	}
}
