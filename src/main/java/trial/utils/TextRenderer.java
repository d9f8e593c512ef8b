/*
 * draws a string in white, or amber when selected; drawText only forwards to draw, and the font
 * and colour stay set on the Graphics afterwards
 */
package trial.utils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextRenderer
{
	public static void draw(Graphics g,Font f,String s,int x,int y,int anchor,boolean selected)
	{
		g.setFont(f);
		if (selected)
			g.setColor(255,200,0);
		else
			g.setColor(255,255,255);
		g.drawString(s,x,y,anchor);
	}
	
	public static void drawText(Graphics g,Font f,String s,int x,int y,int anchor,boolean selected)
	{
		draw(g,f,s,x,y,anchor,selected);
	}
}
