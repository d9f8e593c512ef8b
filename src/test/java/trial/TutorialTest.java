/*
 * Plays the tutorial's three parts, levels 0 to 2, turning each part's pages with the right soft
 * key and driving it to its end, then checks that the menu follows the last.
 */
package trial;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

//the game itself, played through Trial in MicroEmulator
public class TutorialTest
{
	@Test
	public void tutorialPlaysItsThreePartsWithTheirPagesThenGoesBackToTheMenu() throws Exception
	{
		Phone.startToMenu("memory");
		Phone.choose(1);
		Object game = Phone.game();
		int[] pages = {3, 6, 1};
		for (int part = 0; part < pages.length; part++)
		{
			Phone.waitFor("TruckCanvas", "state", 8, 10000);
			assertEquals(part, Phone.number(game, "level"));
			for (int page = 1; page < pages[part]; page++)
			{
				Phone.key(Phone.RIGHT_SOFT);
				assertEquals(page, Phone.number(game, "textIndex"));
			}
			// The press after the last page starts driving, state 1.
			Phone.key(Phone.RIGHT_SOFT);
			assertEquals(1, Phone.number(game, "state"));
			Phone.drive(game, Phone.CAREFUL, 60000);
			assertEquals(4, Phone.number(game, "state"));
			Phone.key(Phone.RIGHT_SOFT);
		}
		Phone.waitFor("MainCanvas", "screen", 5, 10000);
	}
}
