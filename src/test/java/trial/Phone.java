package trial;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//starts the game in MicroEmulator (headless) and presses its keys the way the host does
public class Phone
{
	/**
	 * soft key codes as the host sends them
	 */
	public static final int LEFT_SOFT = -6;
	public static final int RIGHT_SOFT = -7;
	//the speed a careful player keeps: too slow for ramps to launch the truck
	public static final int CAREFUL = 34;
	
	/**
	 * the game's MIDlet found by the last start; every helper below acts on it
	 */
	private static MIDlet started;
	
	/**
	 * rms goes to the host as its record store kind; the tests use "memory" and "file"
	 */
	public static MIDlet start(final String rms) throws Exception
	{
		final MIDlet before = started;
		Thread host = new Thread(new Runnable()
		{
			public void run()
			{
				Headless.main(new String[] {"--rms", rms, "trial.Trial"});
			}
		});
		host.start();
		// joins for at most 30 seconds, then the search below decides whether the game came up
		host.join(30000);
		//the host runs its own list of MIDlets too: find the game among them
		waitFor(new Condition()
		{
			public boolean holds() throws Exception
			{
				// the host keeps its MIDlets in a private static map, read by reflection
				Field f = MIDletBridge.class.getDeclaredField("midletContexts");
				f.setAccessible(true);
				Object[] midlets = ((java.util.Map)f.get(null)).keySet().toArray();
				for (int i = 0; i < midlets.length; i++)
				{
					MIDlet m = (MIDlet)midlets[i];
					// the MIDlet of an earlier start is skipped so a restart finds the new one;
					// only one already showing a screen counts
					if (m != null && m != before && m.getClass().getName().equals("trial.Trial") && Display.getDisplay(m).getCurrent() != null)
						started = m;
				}
				return started != before;
			}
		}, 30000);
		// made current so the bridge's calls below act for the game
		MIDletBridge.setCurrentMIDlet(started);
		return started;
	}
	
	//after the game ended the host shows its own list of MIDlets
	public static void waitForExit() throws Exception
	{
		waitFor(new Condition()
		{
			public boolean holds() throws Exception
			{
				// ended once no resources instance is left and the host has dropped the MIDlet's
				// context
				return resources() == null && MIDletBridge.getMIDletContext(started) == null;
			}
		}, 10000);
	}
	
	/**
	 * saves a level index as reached, then shows screen 13 and waits for a new menu that reads it
	 */
	public static void seedProgress(MIDlet trial, int levelIndex) throws Exception
	{
		//what the game saves when a run ends, then the menu it returns to
		Class saver = trial.getClass().getClassLoader().loadClass("trial.utils.ProgressSaver");
		Object progress = saver.newInstance();
		saver.getMethod("saveProgress", new Class[] {byte.class}).invoke(progress, new Object[] {new Byte((byte)levelIndex)});
		saver.getMethod("close", new Class[0]).invoke(progress, new Object[0]);
		final Object before = screen();
		trial.getClass().getMethod("showScreen", new Class[] {byte.class}).invoke(trial, new Object[] {new Byte((byte)13)});
		waitFor(new Condition()
		{
			public boolean holds() throws Exception
			{
				// a new screen object, not the old menu, so its level fields are read afresh
				return screen() != before && number(screen(), "screen") == 5;
			}
		}, 10000);
	}
	
	/**
	 * the left soft key pauses in state 5 with the first item highlighted; item counts steps down
	 * from it
	 */
	public static void pauseAndChoose(Object game, int item) throws Exception
	{
		key(LEFT_SOFT);
		Assert.assertEquals(5, number(game, "state"));
		Assert.assertEquals(0, number(game, "menuIndex"));
		choose(item);
	}
	
	public static Object screen()
	{
		return Display.getDisplay(started).getCurrent();
	}
	
	public static void press(int key)
	{
		// sent straight to the display, as the host does for a key
		MIDletBridge.getMIDletAccess(started).getDisplayAccess().keyPressed(key);
	}
	
	public static void release(int key)
	{
		//a key that ended the game is released on the host
		if (MIDletBridge.getMIDletContext(started) != null)
			MIDletBridge.getMIDletAccess(started).getDisplayAccess().keyReleased(key);
	}
	
	public static void key(int key) throws Exception
	{
		press(key);
		// the pauses give the game time to see the press before the release and to act on it
		Thread.sleep(150);
		release(key);
		Thread.sleep(150);
	}
	
	/**
	 * loaded through the game's own class loader so this is the instance the game uses
	 */
	public static Object resources() throws Exception
	{
		Class c = started.getClass().getClassLoader().loadClass("trial.screens.GameResources");
		return c.getMethod("getInstance").invoke(null);
	}
	
	public static Object get(Object o, String name) throws Exception
	{
		// declared fields only: a field inherited from a superclass is not found
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
	
	//a number field, or a boolean one as 1 and 0
	public static int number(Object o, String name) throws Exception
	{
		Object v = get(o, name);
		if (v instanceof Boolean)
			return ((Boolean)v).booleanValue() ? 1 : 0;
		return ((Number)v).intValue();
	}
	
	public static void waitFor(final Object o, final String field, final int value, long millis) throws Exception
	{
		waitFor(new Condition()
		{
			public boolean holds() throws Exception
			{
				return number(o, field) == value;
			}
		}, millis);
	}
	
	public interface Condition
	{
		boolean holds() throws Exception;
	}
	
	public static void waitFor(Condition c, long millis) throws Exception
	{
		// polls every 20 ms until the time given runs out
		long end = System.currentTimeMillis() + millis;
		while (!holds(c))
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}
	
	private static boolean holds(Condition c)
	{
		try
		{
			return c.holds();
		}
		catch (Exception e)
		{
			// a condition that throws counts as not holding yet, so a screen or field not yet set
			// does not end the wait
			return false;
		}
	}
	
	//waits until the screen shown is of the class named and a byte field of it holds the value
	public static void waitFor(final String screenClass, final String field, final int value, long millis) throws Exception
	{
		waitFor(new Condition()
		{
			public boolean holds() throws Exception
			{
				// with no screen current yet this throws and so counts as not holding
				Object s = screen();
				return s.getClass().getName().endsWith(screenClass) && number(s, field) == value;
			}
		}, millis);
	}
	
	public static Object invoke(Object o, String name, Class[] types, Object[] args) throws Exception
	{
		java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(o, args);
	}
	
	//starts the game and waits for its main menu
	public static MIDlet startToMenu(String rms) throws Exception
	{
		MIDlet m = start(rms);
		waitFor("MainCanvas", "screen", 5, 15000);
		return m;
	}
	
	//moves the menu's highlight down to the item and chooses it
	public static void choose(int item) throws Exception
	{
		// counts from wherever the highlight stands, which after a fresh menu is the first item
		for (int i = 0; i < item; i++)
			key(Canvas.KEY_NUM8);
		key(Canvas.KEY_NUM5);
	}
	
	//starts the level highlighted in the menu and waits until it can be driven
	public static Object playChosenLevel() throws Exception
	{
		// state 1 is the one in which the truck can be driven
		key(Canvas.KEY_NUM5);
		Object game = game();
		waitFor("TruckCanvas", "state", 1, 10000);
		return game;
	}
	
	public static Object game() throws Exception
	{
		waitFor(new Condition()
		{
			public boolean holds()
			{
				// null while no screen is current, which throws and counts as not holding
				return screen().getClass().getName().endsWith("TruckCanvas");
			}
		}, 15000);
		return screen();
	}
	
	//drives as a careful player does: holds '2' below the speed given, turns the tutorial's pages,
	//until the level ends (state 4) or the canvas is left
	public static void drive(Object game, int speed, long millis) throws Exception
	{
		Object truck = get(game, "truck");
		long end = System.currentTimeMillis() + millis;
		// stops also when another screen takes the display, as after the last level
		while (screen() == game && number(game, "state") != 4)
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("level " + get(game, "level") + " not finished, truck at " + get(game, "truckX"));
			// state 8 shows a page of text: turn it
			if (number(game, "state") == 8)
				key(RIGHT_SOFT);
			else if (number(game, "state") == 1 && number(truck, "speed") < speed)
				press(Canvas.KEY_NUM2);
			else
				release(Canvas.KEY_NUM2);
			Thread.sleep(30);
		}
		// leaves '2' up however the loop ended
		release(Canvas.KEY_NUM2);
	}
}
