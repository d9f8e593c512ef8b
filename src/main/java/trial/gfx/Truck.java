/*
 * models the player's truck as a body drawn at one of 36 tilts, two wheels whose centres follow
 * the tilt, a speed moved by engine, brakes, slope and friction, and a wrecked state. setAngle
 * recomputes the wheel centres, and the bottom and reach getters give callers wheel edges relative
 * to the truck's position to test against the ground. Callers set bodyOffset and wheelOffset
 * before each draw, and draw shows only the wreck image once crash has been called, until reset
 */
package trial.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Truck
{
	//0-35, 10 degrees a step, 18 = level, smaller = nose up
	public byte angle;
	//below 0 it rolls back
	public int speed;
	//suspension, set each frame
	public int bodyOffset;
	public int wheelOffset;
	public long destroyedTime;
	
	private static final int TOP_SPEED = 125;
	//the body turns about its centre, the wheels sit below it
	private static final int CENTRE_X = 16;
	private static final int CENTRE_Y = 12;
	private static final int AXLE_X = 10;
	private static final int AXLE_Y = 6;
	private static final int WHEEL = 5;
	//one body frame an angle, one under another
	private static final int FRAME = 24;
	
	private boolean destroyed;
	//wheel centres from the truck's position
	private int rearX;
	private int rearY;
	private int frontX;
	private int frontY;
	private int wheelTurn;
	
	private Image bodyImage;
	private Image wheelImage;
	private Image wreckImage;
	
	public Truck()
	{
		try
		{
			bodyImage = Image.createImage("/truck.png");
			wheelImage = Image.createImage("/wheel.png");
			wreckImage = Image.createImage("/wreck.png");
		}
		catch (Exception e)
		{
			System.out.println("error loading truck "+e.toString());
		}
		reset();
	}
	
	public void reset()
	{
		destroyed = false;
		speed = 0;
		bodyOffset = 0;
		wheelOffset = 0;
		setAngle((byte)18);
	}
	
	public void setAngle(byte a)
	{
		angle = a;
		// level is 18, so the angle becomes an offset in degrees, e.g. angle 9 gives -90 and angle
		// 27 gives +90
		double turn = Math.toRadians((a - 18) * 10);
		double sin = Math.sin(turn);
		double cos = Math.cos(turn);
		// rotates the axle offsets (-10 or 10, 6) by the tilt and rounds to nearest; when level,
		// cos is 1 and sin 0, so the rear centre is (16-10, 12+6) = (6,18) and the front is
		// (26,18)
		rearX = CENTRE_X + (int)Math.floor(-AXLE_X * cos - AXLE_Y * sin + 0.5);
		rearY = CENTRE_Y + (int)Math.floor(-AXLE_X * sin + AXLE_Y * cos + 0.5);
		frontX = CENTRE_X + (int)Math.floor(AXLE_X * cos - AXLE_Y * sin + 0.5);
		frontY = CENTRE_Y + (int)Math.floor(AXLE_X * sin + AXLE_Y * cos + 0.5);
	}
	
	public int rearX()
	{
		return(rearX);
	}
	
	public int rearBottom()
	{
		return(rearY + WHEEL);
	}
	
	public int rearReachX()
	{
		return(rearX + WHEEL);
	}
	
	public int frontX()
	{
		return(frontX);
	}
	
	public int frontBottom()
	{
		return(frontY + WHEEL);
	}
	
	public int frontReachX()
	{
		return(frontX + WHEEL);
	}
	
	//true: the engine, false: the ground's pull
	public void accelerate(boolean engine)
	{
		speed += engine ? 3 : 1;
		if (speed > TOP_SPEED)
			speed = TOP_SPEED;
	}
	
	//true: the brakes, false: friction
	public void decelerate(boolean brakes)
	{
		// there is no lower bound here, so braking or friction keeps pushing speed below 0
		speed -= brakes ? 6 : 1;
	}
	
	public void crash(byte kind)
	{
		destroyed = true;
		destroyedTime = System.currentTimeMillis();
		speed = 0;
	}
	
	public boolean isDestroyed()
	{
		return(destroyed);
	}
	
	public void draw(Graphics g,int x,int y,int bodyY,boolean paused)
	{
		if (destroyed)
		{
			g.drawImage(wreckImage,x+CENTRE_X,y+CENTRE_Y,Graphics.HCENTER|Graphics.VCENTER);
			return;
		}
		int left = x+CENTRE_X-FRAME/2;
		int top = bodyY+bodyOffset+CENTRE_Y-FRAME/2;
		g.setClip(left,top,FRAME,FRAME);
		// the image holds one 24-pixel frame per angle, stacked vertically, so shifting it up by
		// angle*24 brings frame "angle" into the clip; level, 18, starts 432 pixels down
		g.drawImage(bodyImage,left,top-angle*FRAME,0);
		// resets the clip to 128 by 160 so later drawing is not cut to the body frame
		g.setClip(0,0,128,160);
		//the wheels turn while the truck moves
		if (!paused)
			wheelTurn += speed;
		// every 64 units of accumulated speed switch between two wheel frames, so a faster truck
		// spins quicker, e.g. at speed 32 the frame flips every second draw
		int frame = (wheelTurn/64) & 1;
		drawWheel(g,x+rearX,y+rearY,frame);
		// only the front wheel takes the suspension offset; the rear one stays at its computed
		// centre
		drawWheel(g,x+frontX,y+frontY+wheelOffset,frame);
	}
	
	private void drawWheel(Graphics g,int x,int y,int frame)
	{
		g.setClip(x-WHEEL,y-WHEEL,2*WHEEL,2*WHEEL);
		// wheel frames are stacked 10 pixels apart, so frame 1 is drawn 10 pixels higher inside
		// the same clip
		g.drawImage(wheelImage,x-WHEEL,y-WHEEL-frame*2*WHEEL,0);
		g.setClip(0,0,128,160);
	}
	
	public void release()
	{
		bodyImage = null;
		wheelImage = null;
		wreckImage = null;
	}
}
