/*
 * starts the game by loading the shared resources once and showing the first menu canvas, then
 * swaps in new canvases for menu screens or games; exit releases the resources before ending the
 * app
 */
package trial;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import trial.screens.GameResources;
import trial.screens.MainCanvas;

public class Trial extends MIDlet
{
	private Display display = null;
	
	protected void startApp()
	{
		// startApp runs again after a pause, so this guard keeps the resources and first screen
		// from being set up twice
		if (display == null)
		{
			display = Display.getDisplay(this);
			GameResources.init(this);
			display.setCurrent(new MainCanvas(this,(byte)0));
		}
	}
	
	protected void pauseApp()
	{
	}
	
	protected void destroyApp(boolean unconditional)
	{
	}
	
	public void showGame(Canvas canvas)
	{
		display.setCurrent(canvas);
	}
	
	public void showScreen(byte id)
	{
		display.setCurrent(new MainCanvas(this,id));
	}
	
	public void exit()
	{
		GameResources.getInstance().release();
		notifyDestroyed();
	}
}
