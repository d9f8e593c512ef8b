package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//a rule that the jobs rest on, through Trial in MicroEmulator
public class MapsTest
{
	@Test
	public void everyLevelIsReadWithItsGroundTilesAndACheckpoint() throws Exception
	{
		Phone.startToMenu("memory");
		Object game = Phone.playChosenLevel();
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
}
