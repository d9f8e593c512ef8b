package trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

//the jobs of the game itself, through Trial in MicroEmulator
public class GameTest
{
	private static final int CAREFUL = 34;
	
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
			Phone.key(Phone.RIGHT_SOFT);
			assertEquals(1, Phone.number(game, "state"));
			Phone.drive(game, CAREFUL, 60000);
			assertEquals(4, Phone.number(game, "state"));
			Phone.key(Phone.RIGHT_SOFT);
		}
		Phone.waitFor("MainCanvas", "screen", 5, 10000);
	}
	
	@Test
	public void aLevelAcceleratesBrakesAndJumpsWithTheNoseTurnedUp() throws Exception
	{
		Phone.startToMenu("memory");
		Phone.key(53);
		Object game = Phone.game();
		Phone.waitFor("TruckCanvas", "state", 1, 10000);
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
	
	private static void pauseAndChoose(Object game, int item) throws Exception
	{
		Phone.key(Phone.LEFT_SOFT);
		assertEquals(5, Phone.number(game, "state"));
		assertEquals(0, Phone.number(game, "menuIndex"));
		for (int i = 0; i < item; i++)
			Phone.key(56);
		Phone.key(53);
	}
	
	@Test
	public void everyLevelCanBeDrivenToItsEndAndAfterTheLastTheWonScreenShows() throws Exception
	{
		Phone.startToMenu("memory");
		Phone.key(53);
		Object game = Phone.game();
		for (int level = 3; level < 3 + 16; level++)
		{
			Phone.drive(game, CAREFUL, 90000);
			assertEquals(level, Phone.number(game, "level"));
			assertEquals(4, Phone.number(game, "state"));
			assertEquals(0, Phone.number(game, "lives"));
			assertEquals(2, Phone.number(Phone.resources(), "musicTrack"));
			Phone.key(Phone.RIGHT_SOFT);
		}
		Phone.waitFor("MainCanvas", "screen", 9, 10000);
	}
	
	@Test
	public void aWreckCostsALifeAndTheFifthLosesTheLevel() throws Exception
	{
		MIDlet trial = Phone.startToMenu("memory");
		seedProgress(trial, 4);
		Phone.key(53);
		Object game = Phone.game();
		Phone.waitFor("TruckCanvas", "state", 1, 10000);
		assertEquals(4, Phone.number(game, "level"));
		//into the obstacle at full speed: the truck turns over
		Phone.press(50);
		Phone.waitFor(game, "lives", 1, 20000);
		Phone.release(50);
		assertEquals(3 * 16 + 10, Phone.number(game, "truckX") / 100000);
		for (int lives = 2; lives <= 4; lives++)
		{
			pauseAndChoose(game, 1);
			assertEquals(lives, Phone.number(game, "lives"));
		}
		pauseAndChoose(game, 1);
		Phone.waitFor("MainCanvas", "screen", 10, 10000);
	}
	
	@Test
	public void pauseContinuesRestartsAndQuitsAndInTheTutorialLivesDoNotRunOut() throws Exception
	{
		final MIDlet trial = Phone.startToMenu("memory");
		Phone.choose(1);
		final Object game = Phone.game();
		Phone.waitFor("TruckCanvas", "state", 8, 10000);
		Phone.key(Phone.LEFT_SOFT);
		Phone.key(50);
		assertEquals(2, Phone.number(game, "menuIndex"));
		Phone.key(56);
		Phone.key(53);
		assertEquals(1, Phone.number(game, "state"));
		Display.getDisplay(trial).setCurrent(new Form("call"));
		Phone.waitFor(game, "state", 5, 5000);
		Display.getDisplay(trial).setCurrent((javax.microedition.lcdui.Displayable)game);
		Phone.key(53);
		for (int restart = 1; restart <= 5; restart++)
		{
			pauseAndChoose(game, 1);
			assertEquals(restart % 5, Phone.number(game, "lives"));
		}
		//no checkpoint passed yet: back at the start
		assertEquals(10, Phone.number(game, "truckX") / 100000);
		pauseAndChoose(game, 2);
		Phone.waitFor("MainCanvas", "screen", 5, 10000);
	}
	
	@Test
	public void theLevelReachedIsOfferedInTheMenuAlsoAfterARestart() throws Exception
	{
		File saved = new File(System.getProperty("user.home"), ".microemulator/suite-null/progress.rs");
		saved.delete();
		Phone.startToMenu("file");
		Phone.key(53);
		Object game = Phone.game();
		Phone.drive(game, CAREFUL, 90000);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(game, "level", 4, 10000);
		Phone.waitFor("TruckCanvas", "state", 1, 10000);
		pauseAndChoose(game, 2);
		Phone.waitFor("MainCanvas", "screen", 10, 10000);
		Phone.key(53);
		Phone.waitFor("MainCanvas", "screen", 5, 10000);
		assertEquals(2, Phone.number(Phone.screen(), "level"));
		Phone.choose(4);
		Phone.waitForExit();
		Phone.startToMenu("file");
		assertEquals(2, Phone.number(Phone.screen(), "level"));
		assertEquals(2, Phone.number(Phone.screen(), "maxLevel"));
	}
}
