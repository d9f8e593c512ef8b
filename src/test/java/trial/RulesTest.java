package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import trial.gfx.Truck;
import trial.screens.GameResources;
import trial.utils.ProgressSaver;

//the rules that the jobs rest on
public class RulesTest
{
	@Test
	public void levelsAreFoundInTheirMapFilesAcrossTheFileBoundaries() throws Exception
	{
		GameResources.init(null);
		GameResources res = GameResources.getInstance();
		int[][] cases = {{0, 0, 0}, {2, 0, 2}, {3, 1, 0}, {6, 1, 3}, {7, 2, 0}, {14, 3, 3}, {15, 4, 0}, {18, 4, 3}};
		for (int i = 0; i < cases.length; i++)
		{
			assertEquals("/map" + cases[i][1] + ".dat", res.mapFileName((byte)cases[i][0]));
			assertEquals(cases[i][2], res.mapLocalIndex((byte)cases[i][0]));
		}
	}
	
	@Test
	public void everyLevelIsReadWithItsGroundTilesAndACheckpoint() throws Exception
	{
		Phone.startToMenu("memory");
		Phone.key(53);
		Object game = Phone.game();
		Phone.waitFor("TruckCanvas", "state", 1, 10000);
		for (int level = 0; level < 3 + 16; level++)
		{
			synchronized (game)
			{
				Phone.invoke(game, "loadLevel", new Class[] {byte.class}, new Object[] {new Byte((byte)level)});
				int columns = Phone.number(game, "columns");
				byte[][] grid = (byte[][])Phone.get(game, "tileGrid");
				assertEquals(10, Phone.number(game, "rows"));
				assertTrue(columns >= 10);
				assertEquals(level < 3 ? 0 : level % 2, Phone.number(game, "tileSet"));
				assertEquals(1, Phone.number(game, "checkpointCount"));
				for (int col = 0; col < columns; col++)
				{
					assertEquals(0, grid[0][col]);
					assertTrue(grid[9][col] != 0);
				}
				//the truck starts on the ground of row 7
				assertEquals(7 * 16 - 23, Phone.number(game, "truckY") / 100000);
			}
		}
	}
	
	@Test
	public void progressIsSavedForLevelsNeverPastTheLastAndTheSoundSetting() throws Exception
	{
		Phone.startToMenu("memory");
		ProgressSaver progress = new ProgressSaver();
		assertTrue(progress.readSound());
		assertEquals(1, progress.readLevel());
		assertEquals(1, progress.readMaxLevel());
		progress.saveProgress((byte)2);
		assertEquals(1, progress.readLevel());
		progress.saveProgress((byte)6);
		progress.saveSound(false);
		progress.close();
		progress = new ProgressSaver();
		assertFalse(progress.readSound());
		assertEquals(4, progress.readLevel());
		assertEquals(4, progress.readMaxLevel());
		progress.saveProgress((byte)4);
		assertEquals(2, progress.readLevel());
		assertEquals(4, progress.readMaxLevel());
		progress.saveProgress((byte)(3 + 16));
		assertEquals(16, progress.readLevel());
		assertEquals(16, progress.readMaxLevel());
		progress.close();
	}
	
	@Test
	public void wheelPointsTurnWithTheBodyAboutItsCentre()
	{
		Truck truck = new Truck();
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
