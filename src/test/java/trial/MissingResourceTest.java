/*
 * Hides the menu image from the built classes so that loading fails, then checks that the game
 * shows its not-enough-memory screen and ends on a key.
 */
package trial;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

//the start and the menu screens, played through Trial in MicroEmulator
public class MissingResourceTest
{
	@Test
	public void aResourceThatCannotLoadShowsNotEnoughMemoryAndAKeyEnds() throws Exception
	{
		File menuImage = new File("target/classes/menu.jpg");
		File aside = new File("target/menu.jpg.aside");
		assertTrue(menuImage.renameTo(aside));
		try
		{
			Phone.start("memory");
			Phone.waitFor("MainCanvas", "screen", 11, 10000);
			assertFalse(((Boolean)Phone.get(Phone.resources(), "loaded")).booleanValue());
			Phone.key(Canvas.KEY_NUM5);
			Phone.waitForExit();
		}
		finally
		{
			// Restored in finally, so later tests find the image even when this one fails.
			aside.renameTo(menuImage);
		}
	}
}
