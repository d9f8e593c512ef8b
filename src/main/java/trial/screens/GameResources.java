/*
 * Keeps one shared instance that holds the game's fonts, the truck, the menu, loss and hands
 * images, the sound setting and a single MIDI player. A midlet calls init once. Its screens then
 * reach the instance through getInstance and call load on it. They poll loadProgress until it
 * reaches 100 and then read loaded. Music goes through one Player at a time, so each new track
 * first stops the previous one. The two map methods turn a global level number into a map file and
 * a position inside it.
 */
package trial.screens;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import trial.Trial;
import trial.gfx.Truck;
import trial.utils.ProgressSaver;

public class GameResources 
{
	public Trial trial = null;
	public boolean soundEnabled;
	//static resources
	private static GameResources instance = null;
	public Font menuFont;
	public Font boldFont;
	public Font smallFont;
	private Player player;
	
	public int musicTrack;
	
	public Truck truck;
	
	public Image handsImage;
	public Image menuImage;
	public Image lossImage;
	
	//current status
	public int currentMap;
	
	//loading status
	public byte loadProgress;
	public boolean loaded;
	
	/**
	 * The sound setting is read from the saved progress before the fonts are created. currentMap
	 * is set after the try, so it holds even when that block throws.
	 */
	private GameResources(Trial midlet)
	{
		try
		{
			trial = midlet;
			loadProgress = 0;
			ProgressSaver prog = new ProgressSaver();
			if (prog != null)
			{
				soundEnabled = prog.readSound();
				prog.close();
				prog = null;
			}
			else
				soundEnabled = true;
			loaded = false;
			
			smallFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
			menuFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
			boldFont = Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
		}
		catch (Exception e)
		{
			
		}
		currentMap = 0;
	}
	
	/**
	 * Every exit leaves loadProgress at 100, so a screen waiting for that value always continues.
	 * loaded is true only when all three images were created.
	 */
	public void load()
	{
		loadProgress = 99;
		truck = new Truck();
		try
		{
			
			handsImage = javax.microedition.lcdui.Image.createImage("/hands.png");
			lossImage = javax.microedition.lcdui.Image.createImage("/loss.jpg");
			menuImage = javax.microedition.lcdui.Image.createImage("/menu.jpg");
			
			
		}
		catch (Exception e)
		{
			System.out.println("error loading "+e.toString());
			loaded = false;
			loadProgress = 100;
			return;
		}
		currentMap = -1;
		player = null;
		if (truck == null)
		{
			loaded = false;
		}
		else
		{
			loaded = true;
		}
		loadProgress = 100;
	}
	
	/**
	 * Later calls are ignored until release clears the instance.
	 */
	public static void init(Trial midlet)
	{
		if (instance == null)
		{
			instance = new GameResources(midlet);
		}
	}
	
	public static GameResources getInstance()
	{
		return(instance);
	}
	
	//number of levels stored in each map file
	private static final byte[] MAP_SIZES = {3,4,4,4,4,2};
	
	/**
	 * The loop adds up MAP_SIZES until the level falls inside the total. For example, level 5
	 * fails against 3 and then succeeds against 7, giving "/map1.dat". Levels from 21 upward give
	 * null.
	 */
	public String mapFileName(byte level)
	{
		byte levels = 0;
		
		for (int i = 0; i < MAP_SIZES.length; i++)
		{
			levels += MAP_SIZES[i];
			if (level < levels) return("/map"+i+".dat");
		}
		return(null);
	}
	
	/**
	 * This subtracts the sizes of the maps before the one that holds the level. Level 5 passes
	 * map0 (3 levels) and falls inside map1, so the result is 5 - 3 = 2. Levels beyond the table
	 * give 0.
	 */
	public byte mapLocalIndex(byte level)
	{
		byte levels = 0;
		
		for (int i = 0; i < MAP_SIZES.length; i++)
		{
			if (level < (levels + MAP_SIZES[i]))
				return((byte)(level - levels));
			levels += MAP_SIZES[i];
		}
		return(0);
	}
	
	/**
	 * With sound off the track is not stored, so turning sound on later does not resume it.
	 */
	public void playMusic(int track)
	{
		if (!soundEnabled) return;
		musicTrack =  track;
		startMusic(false);
	}
	
	/**
	 * A true callCrash only stops playback. Otherwise any playing track is stopped and a new
	 * player for "/<musicTrack>.mid" plays once at full volume. Failures are only logged.
	 */
	public void startMusic(boolean callCrash)
	{
		int track = musicTrack;
		if (callCrash)
		{
			stopMusic();
			return;
		}
		if (player != null) stopMusic();
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/"+track+".mid"),"audio/midi");
			player.realize();
			player.setLoopCount(1);
			VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
			vc.setLevel(100);
			player.start();
		}
		catch (Exception e)
		{
			System.out.println("error sound play"+e.toString()+" "+"/"+track+".mid");
		}
	}
	
	public void stopMusic()
	{
		if (player == null) return;
		try
		{
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		}
		catch (Exception e)
		{
			System.out.println("error sound stop"+e.toString());
		}
	}
	
	public void update()
	{
	}
	
	/**
	 * This clears the shared instance, so getInstance returns null until init runs again.
	 */
	public void release()
	{
		menuFont= null;
		boldFont= null;
		smallFont= null;
		truck.release();
		truck = null;
		lossImage = null;
		menuImage = null;
		if (player != null)
			stopMusic();
		instance = null;
		System.gc();
	}
}
