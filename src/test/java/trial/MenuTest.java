package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

//the jobs of the start and the menu screens, through Trial in MicroEmulator
public class MenuTest
{
	private static void seedProgress(MIDlet trial, int levelIndex) throws Exception
	{
		//what the game saves when a run ends, then the menu it returns to
		Class saver = trial.getClass().getClassLoader().loadClass("trial.utils.ProgressSaver");
		Object progress = saver.newInstance();
		saver.getMethod("saveProgress", new Class[] {byte.class}).invoke(progress, new Object[] {new Byte((byte)levelIndex)});
		saver.getMethod("close", new Class[0]).invoke(progress, new Object[0]);
		final Object before = Phone.screen();
		trial.getClass().getMethod("showScreen", new Class[] {byte.class}).invoke(trial, new Object[] {new Byte((byte)13)});
		Phone.waitFor(new Phone.Condition()
		{
			public boolean holds() throws Exception
			{
				return Phone.screen() != before && Phone.number(Phone.screen(), "screen") == 5;
			}
		}, 10000);
	}
	
	@Test
	public void startShowsLogoThenTitleThenMenuWithMusic() throws Exception
	{
		Phone.start("memory");
		Phone.waitFor("MainCanvas", "screen", 0, 5000);
		Phone.waitFor("MainCanvas", "screen", 1, 5000);
		Phone.waitFor("MainCanvas", "screen", 5, 10000);
		Object res = Phone.resources();
		assertTrue(((Boolean)Phone.get(res, "loaded")).booleanValue());
		assertTrue(((Boolean)Phone.get(res, "soundEnabled")).booleanValue());
		assertEquals(5, Phone.number(res, "musicTrack"));
		assertEquals(Player.STARTED, ((Player)Phone.get(res, "player")).getState());
	}
	
	@Test
	public void upAndDownMoveTheHighlightAndWrap() throws Exception
	{
		Phone.startToMenu("memory");
		Object menu = Phone.screen();
		Phone.key(50);
		assertEquals(4, Phone.number(menu, "menuIndex"));
		Phone.key(56);
		assertEquals(0, Phone.number(menu, "menuIndex"));
		Phone.key(-2);
		assertEquals(1, Phone.number(menu, "menuIndex"));
		Phone.key(-1);
		Phone.key(-1);
		assertEquals(4, Phone.number(menu, "menuIndex"));
	}
	
	@Test
	public void playLevelChoosesBetweenOneAndTheHighestReached() throws Exception
	{
		MIDlet trial = Phone.startToMenu("memory");
		seedProgress(trial, 5);
		Object menu = Phone.screen();
		assertEquals(3, Phone.number(menu, "level"));
		assertEquals(3, Phone.number(menu, "maxLevel"));
		Phone.key(54);
		assertEquals(3, Phone.number(menu, "level"));
		Phone.key(52);
		Phone.key(-3);
		Phone.key(52);
		assertEquals(1, Phone.number(menu, "level"));
		Phone.key(-4);
		assertEquals(2, Phone.number(menu, "level"));
		Phone.key(53);
		Phone.waitFor("MainCanvas", "screen", 7, 5000);
		assertEquals(4, Phone.number(Phone.game(), "level"));
	}
	
	@Test
	public void soundTogglesStopsTheMusicAndIsKeptAfterARestart() throws Exception
	{
		Phone.startToMenu("file");
		Object res = Phone.resources();
		boolean was = ((Boolean)Phone.get(res, "soundEnabled")).booleanValue();
		Phone.key(56);
		Phone.key(56);
		Phone.key(54);
		assertEquals(!was, ((Boolean)Phone.get(res, "soundEnabled")).booleanValue());
		Phone.key(53);
		Phone.key(52);
		boolean now = ((Boolean)Phone.get(res, "soundEnabled")).booleanValue();
		assertEquals(!was, now);
		if (!now)
			assertNull(Phone.get(res, "player"));
		Phone.choose(2);
		Phone.waitForExit();
		Phone.startToMenu("file");
		assertEquals(now, ((Boolean)Phone.get(Phone.resources(), "soundEnabled")).booleanValue());
	}
	
	@Test
	public void aboutShowsTheTextAndTheRightSoftKeyGoesBack() throws Exception
	{
		Phone.startToMenu("memory");
		Phone.choose(3);
		Phone.waitFor("MainCanvas", "screen", 6, 5000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor("MainCanvas", "screen", 5, 5000);
	}
	
	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		Phone.startToMenu("memory");
		Object menu = Phone.screen();
		Phone.choose(4);
		Phone.waitForExit();
		assertNull(Phone.get(menu, "thread"));
	}
	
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
			Phone.key(53);
			Phone.waitForExit();
		}
		finally
		{
			aside.renameTo(menuImage);
		}
	}
	
	@Test
	public void wonAndLostScreensShowTheirImageAndMusicAndAKeyGoesToTheMenu() throws Exception
	{
		MIDlet trial = Phone.startToMenu("memory");
		int[][] screens = {{9, 0}, {10, 1}};
		for (int i = 0; i < screens.length; i++)
		{
			trial.getClass().getMethod("showScreen", new Class[] {byte.class}).invoke(trial, new Object[] {new Byte((byte)screens[i][0])});
			Phone.waitFor("MainCanvas", "screen", screens[i][0], 5000);
			final Object end = Phone.screen();
			Phone.waitFor(new Phone.Condition()
			{
				public boolean holds() throws Exception
				{
					return Phone.get(end, "image") != null;
				}
			}, 5000);
			assertEquals(screens[i][1], Phone.number(Phone.resources(), "musicTrack"));
			assertNotNull(Phone.get(Phone.resources(), "player"));
			Phone.key(53);
			Phone.waitFor("MainCanvas", "screen", 5, 5000);
			assertEquals(5, Phone.number(Phone.resources(), "musicTrack"));
		}
	}
}
