/*
 * Checks that the menu's highlight moves with '2' and '8' and with the codes -1 and -2, wrapping
 * between the first and the last of its five items.
 */
package trial;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

//the start and the menu screens, played through Trial in MicroEmulator
public class MenuHighlightTest
{
	@Test
	public void upAndDownMoveTheHighlightAndWrap() throws Exception
	{
		Phone.startToMenu("memory");
		Object menu = Phone.screen();
		Phone.key(Canvas.KEY_NUM2);
		assertEquals(4, Phone.number(menu, "menuIndex"));
		Phone.key(Canvas.KEY_NUM8);
		assertEquals(0, Phone.number(menu, "menuIndex"));
		Phone.key(-2);
		assertEquals(1, Phone.number(menu, "menuIndex"));
		Phone.key(-1);
		Phone.key(-1);
		assertEquals(4, Phone.number(menu, "menuIndex"));
	}
}
