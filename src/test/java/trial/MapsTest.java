package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//a rule the game rests on, through Trial in MicroEmulator
public class MapsTest
{
	@Test
	public void everyLevelIsReadWithItsGroundTilesAndACheckpoint() throws Exception
	{
		Phone.startToMenu("memory");
		Object game = Phone.playChosenLevel();
		for (int level = 0; level < 3 + 16; level++)
		{
			// holding the game's lock keeps each level loaded here together with the fields read
			// below
			synchronized (game)
			{
				Phone.invoke(game, "loadLevel", new Class[] {byte.class}, new Object[] {new Byte((byte)level)});
				int columns = Phone.number(game, "columns");
				byte[][] grid = (byte[][])Phone.get(game, "tileGrid");
				assertEquals(10, Phone.number(game, "rows"));
				assertTrue(columns >= 10);
				// the tutorial's parts use tile set 0, later levels alternate by parity: level 7
				// uses set 1
				assertEquals(level < 3 ? 0 : level % 2, Phone.number(game, "tileSet"));
				assertEquals(1, Phone.number(game, "checkpointCount"));
				for (int col = 0; col < columns; col++)
				{
					// row 0 is empty and row 9 filled along the whole width
					assertEquals(0, grid[0][col]);
					assertTrue(grid[9][col] != 0);
				}
				//the truck starts on the ground of row 7
				assertEquals(7 * 16 - 23, Phone.number(game, "truckY") / 100000);
			}
		}
		//the last level's ground at row 7 made of the slope tiles with a flat half: they pull only on the slope
		synchronized (game)
		{
			byte[][] grid = (byte[][])Phone.get(game, "tileGrid");
			// the grid is edited in place, so these tiles rest on the last level loaded above
			grid[7][0] = 14;
			grid[7][1] = 15;
			grid[7][2] = 5;
			// pairs of x and the slope expected; with 16-pixel tiles, 3 and 12 fall in tile 14, 19
			// and 28 in tile 15, 35 and 44 in tile 5
			int[][] cases = {{3, -2}, {12, 0}, {16 + 3, 0}, {16 + 12, 2}, {32 + 3, -3}, {32 + 12, 0}};
			for (int i = 0; i < cases.length; i++)
				assertEquals(cases[i][1], ((Integer)Phone.invoke(game, "slopeAt", new Class[] {int.class}, new Object[] {new Integer(cases[i][0])})).intValue());
		}
	}
}
