/*
 * Runs the front end: logo, title and resource loading, the main menu with its animated
 * transitions, the about text, the win and lose pictures, and the out-of-memory message. A
 * separate thread calls repaint about every 100 ms. Each paint both draws and advances the state
 * held in screen. keyPressed changes menuIndex, level and the sound setting, and starts
 * transitions. Once a screen sets running to false, the thread ends. It then either hands
 * playLevel to a new TruckCanvas or exits the midlet.
 */
package trial.screens;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import trial.Trial;
import trial.utils.ProgressSaver;
import trial.utils.TextRenderer;

public class MainCanvas extends Canvas implements Runnable
{
	private int lastKey;
	
	private Image image;
	private Trial trial;
	
	private Thread thread;
	
	private byte menuIndex;
	
	//current screen state
	private byte screen;
	/**
	 * This is the screen entered once a slide in (3) or slide out (4) finishes.
	 */
	private byte returnScreen;
	
	private long timer;
	/**
	 * This is the visible height of each menu row during a slide, between 0 and the menu font
	 * height.
	 */
	private int slideOffset;
	
	/**
	 * maxLevel is the highest level the player may pick, and level is the one currently shown in
	 * the menu. Both start from the saved progress.
	 */
	private byte maxLevel;
	private byte level;
	private byte playLevel;
	
	private byte aboutIndex; 
	
	/**
	 * When false, the background image is not drawn. This is used while resources load.
	 */
	private boolean imageVisible;

	private TruckCanvas game;
	
	private int frameDelay;
	private boolean running;
	/**
	 * The main menu and about screen clear this after drawing once, so idle frames skip drawing
	 * until a key sets it again.
	 */
	private boolean repaintNeeded;

	/**
	 * "#n" marks a forced line break, which drawWrappedText handles.
	 */
	private static final String[] aboutText = {
		"Coding:#n   Dev One#nGraphics:#n   Art Person#n#n(c)2007, Example Studio",
		};
	private static final String[] menuItems = {"Play Level ","Tutorial","Sound","About","Exit"};
	
	/**
	 * The constructor starts the frame thread at once, so paint may run before any key arrives.
	 */
	public MainCanvas(Trial midlet,byte screenID)
	{
		setFullScreenMode(true);
		trial = midlet;
		menuIndex = 0;
		screen = screenID;
		slideOffset = 0;
		frameDelay = 100;
		
		image = null;
		loadSettings();
		timer = System.currentTimeMillis();
		
		repaintNeeded = true;
		imageVisible = true;
		
		timer = System.currentTimeMillis();
		
		thread = new Thread(this);
		thread.start();
	}
	
	/**
	 * Screen codes: 0 logo, 1 title and loading, 3 and 4 menu sliding in and out, 5 menu, 6 about,
	 * 7 load level, 8 quit, 9 win, 10 lose, 11 out of memory. Codes 12 and 13 set up the menu
	 * image, and 13 also starts menu music, before becoming 5.
	 */
	public void paint(Graphics g)
	{
		GameResources res = GameResources.getInstance();
		
		if (screen == 13)
		{
			//returning to the menu from another screen
			screen = 12;
			res.playMusic(5);
		}
		if (screen == 12)
		{
			screen = 5;
			image = res.menuImage;
		}
		// The checks above run even when drawing is skipped, so a 12 or 13 still turns into the
		// menu.
		if (!repaintNeeded) return;
		if (res != null) res.update();
		// All layout assumes a 128x160 screen. The centre (64, 80) anchors the background.
		g.setClip(0,0,128,160);
		if ((screen == 5)&&(image == null))
		{
			try
			{
				image = javax.microedition.lcdui.Image.createImage("/intro.jpg");
			}
			catch (Exception ex)
			{
				System.out.println("Cannot load title "+ex.toString());
				try
				{
					image = javax.microedition.lcdui.Image.createImage("/intro.png");
				}
				catch (Exception ex2)
				{
					System.out.println("2 Cannot load title "+ex2.toString());
				}
			}
		}
		if ((image != null)&&(imageVisible))
		{
			if (screen == 0)
			{
				g.setColor(0,0,0);
				g.fillRect(0,0,128,160);
			}
			g.drawImage(image,64,80,Graphics.VCENTER|Graphics.HCENTER);
		}
		switch (screen)
		{
			// If neither logo image loads, timer is set to 0, so the one-second check passes at
			// once and the title follows on this frame.
			case 0:	//show logo
				if (image == null)
				{
					try
					{
						image = javax.microedition.lcdui.Image.createImage("/logo.png"); 
					}
					catch (Exception e)
					{
					}
					if (image == null)
					{
						try
						{
							image = javax.microedition.lcdui.Image.createImage("/aim.png"); 
						}
						catch (Exception e)
						{
						}
					}
					timer = System.currentTimeMillis(); 
					if (image == null) timer = 0;
				}
				if (System.currentTimeMillis() - timer > 1000)
				{
					image = null;
					System.gc();
					imageVisible = true;
					screen = 1;
				}
				return;
			// Loading takes three frames once the title image exists. The first draws "Loading..."
			// and raises loadProgress from 0 to 1. The second hides the image and calls load(),
			// which sets the value to 100. The third either shows the error screen or slides in
			// the menu.
			case 1: //title screen, loads resources
				if (image == null)
				{
					try
					{
						image = javax.microedition.lcdui.Image.createImage("/intro.jpg");
					}
					catch (Exception ex)
					{
						System.out.println("Cannot load title "+ex.toString());
						try
						{
							image = javax.microedition.lcdui.Image.createImage("/intro.png");
						}
						catch (Exception ex2)
						{
							System.out.println("2 Cannot load title "+ex2.toString());
						}
					}
				}
				else
				{
					if (res.loadProgress == 1)
					{
						imageVisible = false;
						res.load();
					}
					else if (res.loadProgress == 100)
					{
						imageVisible = true;
						if (!res.loaded)
						{
							//error
							screen = 11;
						}
						else
						{
							//otherwise go to menu screen
							slideIn((byte)5);
							//switch to menu
							image = res.menuImage;
							res.playMusic(5);
							
						}
					}
					else if (res.loadProgress < 1)
					{
						g.setFont(res.menuFont);
						g.setColor(255,255,255);
						g.drawString("Loading...",123,160-res.menuFont.getHeight()-5,Graphics.RIGHT|Graphics.TOP);
						res.loadProgress++;
					}
				}
				return;
			case 9: //win screen
				if (image == null)
				{
					res.playMusic(0);
					try
					{
						image = javax.microedition.lcdui.Image.createImage("/win.jpg");	
					}
					catch (Exception ex)
					{
						
					}
				}
				return;
			case 10: //lose screen
				if (image == null)
				{
					res.playMusic(1);
					image = res.lossImage;
				}
				return;
			case 11: //not enough memory
				// A load failure shows this screen. Any key then stops the thread, and run exits
				// the midlet.
				g.setColor(0,0,0);
				g.fillRect(0,0,128,160);
				g.setFont(res.menuFont);
				g.setColor(255,255,255);
				g.drawString("Not Enough mem!",5,5,Graphics.TOP|Graphics.LEFT);
				g.drawString("Please try to close other",5,5+res.menuFont.getHeight(),Graphics.TOP|Graphics.LEFT);
				g.drawString("applications and try again",5,5+2*res.menuFont.getHeight(),Graphics.TOP|Graphics.LEFT);
				return;
		}
		switch (screen)
		{
			// Case 5 falls through into the menu drawing on purpose. Slides use the same drawing
			// with a per-row clip.
			case 5: //main menu
				repaintNeeded = false;
			default: //menu, also while sliding in and out
				
				Font f;
				f = res.menuFont;
				// For example, a font height of 15 gives 22 - 3 = 19 pixels between rows, starting
				// at y = 60.
				int leading = (f.getHeight()*3)/2-3;
				for (int i = 0; i < menuItems.length; i++)
				{
					boolean selected = false;
					if (i == menuIndex)
						selected = true;
					if ((screen == 3)||(screen == 4))
					{
						g.setClip(0,60+i*leading,128,slideOffset);
					}
					// Arrows show which way the level can still change, for example "< ... 3 >"
					// when level lies between 1 and maxLevel.
					if (i == 0)
					{
						if (level == 1)
						{
							if (level == maxLevel)
								TextRenderer.draw(g,f,menuItems[i]+" "+level,64,60+i*leading,Graphics.TOP | Graphics.HCENTER,selected);
							else
								TextRenderer.draw(g,f,menuItems[i]+" "+level+" >",64,60+i*leading,Graphics.TOP | Graphics.HCENTER,selected);
						}
						else
						{
							if (level == maxLevel)
								TextRenderer.draw(g,f,"< "+menuItems[i]+" "+level,64,60+i*leading,Graphics.TOP | Graphics.HCENTER,selected);
							else
								TextRenderer.draw(g,f,"< "+menuItems[i]+" "+level+" >",64,60+i*leading,Graphics.TOP | Graphics.HCENTER,selected);
						}
					}
					else if (i == 2)
					{
						if (res.soundEnabled)
							TextRenderer.draw(g,f,menuItems[i]+" "+"On",64,60+i*leading,Graphics.TOP | Graphics.HCENTER,selected);
						else
							TextRenderer.draw(g,f,menuItems[i]+" "+"Off",64,60+i*leading,Graphics.TOP | Graphics.HCENTER,selected);
					}
					else
					{
						TextRenderer.draw(g,f,menuItems[i],64,60+i*leading,Graphics.TOP | Graphics.HCENTER,selected);
					}	
				}
				// Advancing the slide after drawing lets the final frame show the fully revealed
				// rows before screen changes.
				updateSlide();
				return;
			case 6: //about
				drawWrappedText(g,aboutText[aboutIndex],5,60,123,155);
				TextRenderer.draw(g,res.smallFont,"Back",123,160-res.smallFont.getHeight()-5,Graphics.RIGHT | Graphics.TOP,false);
				repaintNeeded = false; 
				return;
			// Stopping here lets run leave its loop and open the level after this message has been
			// painted.
			case 7: //loading level
				//put up loading message
				g.setFont(res.menuFont);
				g.setColor(255,255,255);
				g.drawString("Loading...",123,160-res.menuFont.getHeight()-5,Graphics.RIGHT|Graphics.TOP);
				running = false;
				return;
			case 8: //stop
				running = false;
				return;
		}
	}

	private void slideIn(byte ID)
	{
		repaintNeeded = true;
		imageVisible = true;
		screen = 3;
		returnScreen = ID;
		slideOffset = 0;
	}
	
	private void slideOut(byte ID)
	{
		repaintNeeded = true;
		imageVisible = true;
		screen = 4;
		returnScreen = ID;
		slideOffset = GameResources.getInstance().menuFont.getHeight();
	}

	/**
	 * Each frame moves the clip by 3 pixels. With a 15-pixel font, a slide in takes 5 frames (3 to
	 * 15) and a slide out takes 6 frames (12 down to -3), about half a second at 100 ms per frame.
	 */
	private void updateSlide()
	{
		if (screen == 3)//slide in
		{
			slideOffset+=3;
			if (slideOffset >= GameResources.getInstance().menuFont.getHeight())
			{
				screen = returnScreen;
				repaintNeeded = true;
				imageVisible = true;
			}
		}
		else if (screen == 4)//slide out
		{
			slideOffset-=3;
			if (slideOffset < 0)
			{
				screen = returnScreen;
				repaintNeeded = true;
				imageVisible = true;
			}
		}
	}
	
	/**
	 * Exceptions are swallowed, so level and maxLevel keep their current values if reading fails.
	 */
	public void loadSettings()
	{
		try
		{
			ProgressSaver prog = new ProgressSaver();
			if (prog != null)
			{
				maxLevel = prog.readMaxLevel();
				level = prog.readLevel();
				prog.close();
				prog = null;
			}
			else
			{
				level = 1;
				maxLevel = 1;
			}
		}
		catch (Exception e)
		{
			
		}
	}
	
	private void setLastKey(int keyCode)
	{
		lastKey = keyCode;
	}
	
	public void keyPressed(int keyCode)
	{
		setLastKey(keyCode);
		int nKey = 0;
		// The two soft-key codes are kept out of getGameAction, so they never trigger a menu
		// action.
		if ((lastKey != -6)&&(lastKey != -7))
			nKey = getGameAction(lastKey);
		lastKey = keyCode;
		GameResources res = GameResources.getInstance();
		switch (screen)
		{
			// A key during loading, while the image is hidden, skips straight to sliding in the
			// menu.
			case 1:
				if (!imageVisible)
				{
					slideIn((byte)5);
					image = res.menuImage;
				}
				return;
			case 5: //main menu
				repaintNeeded = true;
				// Number keys are handled first. Any other key falls back to its game action, so
				// both keypads move the menu the same way.
				switch (keyCode)
				{
					case Canvas.KEY_NUM2:
						if (menuIndex == 0)
							menuIndex = (byte)(menuItems.length - 1);
						else
							menuIndex--;
						break;
					case Canvas.KEY_NUM4:
						if (menuIndex == 0)
						{
							if (level != 1) 
								level--;
						}
						else if (menuIndex == 2)
						{
							toggleSound();
						}
						break;
					case Canvas.KEY_NUM5:
						activateMenuItem();
						break;
					case Canvas.KEY_NUM6:
						if (menuIndex == 0)
						{
							if (level != maxLevel) 
								level++;
						}
						else if (menuIndex == 2)
						{
							toggleSound();
						}
						break;
					case Canvas.KEY_NUM8:
						if (menuIndex == menuItems.length - 1)
							menuIndex = 0;
						else
							menuIndex++;
						break;
					default:
						switch (nKey)
						{
							case Canvas.UP:
								if (menuIndex == 0)
									menuIndex = (byte)(menuItems.length - 1);
								else
									menuIndex--;
								break;
							case Canvas.LEFT:
								if (menuIndex == 0)
								{
									if (level != 1) 
										level--;
								}
								else if (menuIndex == 2)
								{
									toggleSound();
								}
								break;
							case Canvas.RIGHT:
								if (menuIndex == 0)
								{
									if (level != maxLevel) 
										level++;
								}
								else if (menuIndex == 2)
								{
									toggleSound();
								}
								break;
							case Canvas.DOWN:
								if (menuIndex == menuItems.length - 1)
									menuIndex = 0;
								else
									menuIndex++;
								break;
							case Canvas.FIRE:
								activateMenuItem();
								break;
						}
						break;
				}
				return;
			case 6: //about
				// Only -7 leaves the about screen.
				if (keyCode == -7)
					slideIn((byte)5);
				return;
			case 9: //won level
			case 10: // lost level
				image = null;
				System.gc();
				slideIn((byte)5);
				image = res.menuImage;
				res.playMusic(5);
				return;
			case 11: //not enough memory
				running = false; //stop
				return;
		}
	}
	
	/**
	 * The new setting is saved right away, whether the change came from the menu item or from the
	 * left and right keys.
	 */
	private void toggleSound()
	{
		GameResources res = GameResources.getInstance();
		if (res.soundEnabled)
		{
			res.soundEnabled = false;
			res.stopMusic();
		}
		else
		{
			res.soundEnabled = true;
		}
		ProgressSaver prog = new ProgressSaver();
		prog.saveSound(res.soundEnabled);
		prog.close();
		prog = null;
	}
	
	private void activateMenuItem()
	{
		GameResources res = GameResources.getInstance();
		switch (menuIndex)
		{
			case 0:
				image = null;
				System.gc();
				res.stopMusic();
				// Menu level 1 becomes playLevel 3 and level 2 becomes 4. The tutorial uses
				// playLevel 0.
				playLevel = (byte)(level+3-1);
				slideOut((byte)7); //load stage
				break;
			case 1:
				image = null;
				System.gc();
				res.stopMusic();
				playLevel = 0;
				slideOut((byte)7); //load stage
				break;
			case 2:
				toggleSound();
				break;
			case 3:
				aboutIndex = 0;
				slideOut((byte)6);
				break;
			case 4:
				slideOut((byte)8);
				break;
		}
	}
	
	/**
	 * Lines are cut at the last space once the text since cut is wider than w - 20, or at "#n".
	 * For "Coding:#n   Dev One", the '#' at index 7 sets breakpos 7, so "Coding:" is drawn. cut
	 * then becomes 9, past both marker characters.
	 */
	private void drawWrappedText(Graphics g,String s,int x,int y,int w, int h)
	{
		int cut = 0;
		int breakpos = 0;
		GameResources res = GameResources.getInstance();
		int ypos = res.smallFont.getHeight();
		int line = 0;
		boolean cRet = false;
		boolean lineAvail = false;
		g.setClip(x,y,w,h);
		try
		{
			for (int i = 0; i < s.length(); i++)
			{
				char c = s.charAt(i);
				if (c == '#')
				{
					//skip the control character after '#'
					i++;
					// A '#' in last position makes charAt throw. The catch below ends the loop,
					// and the tail is still drawn.
					switch (s.charAt(i))
					{
						case 'n':
							lineAvail = true;
							breakpos = i - 1;
							cRet = true;
							break;
					}
				}
				else
				{
					//allowed to break here
					//but only break on space
					if (c == ' ')
						breakpos = i;
					if (res.smallFont.substringWidth(s,cut,i - cut) > w-20)
					{
						lineAvail = true;
					}
				}
				if (lineAvail)
				{
					TextRenderer.draw(g,res.smallFont,s.substring(cut,breakpos),x,y+line*ypos,0,false);
					line++;
					cut = breakpos+1;
					if (cRet)
						cut++;
					cRet = false;
					lineAvail = false;
					// This moves breakpos past the current character, so a line with no space
					// breaks at the point reached.
					breakpos = i+1;
				}
			}
		}
		catch (Exception ex0)
		{
			
		} 
		// Any text after the last break is drawn here as the final line.
		if (cut != s.length())
			TextRenderer.draw(g,res.smallFont,s.substring(cut,s.length()),x,y+line*ypos,0,false);
	}
	
	//triggered when the canvas is hidden
	protected void hideNotify()
	{
		super.hideNotify();
		repaint();
	}

	public void releaseResources()
	{
		if (game != null)	game = null;
		image = null;
		System.gc();
	}
	
	/**
	 * The loop sleeps for whatever remains of frameDelay. For example, a 30 ms paint is followed
	 * by a 70 ms sleep.
	 */
	public void run()
	{
		running = true;
		while(running)
		{
			long startTime = System.currentTimeMillis();
			try
			{
				repaint();
				serviceRepaints();
			} 
			catch (Exception e)
			{
			}
			int delta = (int) (System.currentTimeMillis() - startTime);
			if (delta < frameDelay)
			{
				try
				{
					thread.sleep(frameDelay-delta);
				}
				catch (Exception e)
				{
				}
			}
		}
		// Only after the frame loop ends does this pick the next step from the screen that stopped
		// it. Screen 7 starts the chosen level, while 8 and 11 close the midlet.
		thread = null;
		releaseResources();
		switch (screen)
		{
		//start the selected level
		case 7:
			if (game != null)
				game = null;
			game = new TruckCanvas(playLevel);
			trial.showGame(game);
			return;
		case 8:
		case 11:
			trial.exit();
			return;
		}
	}
}
