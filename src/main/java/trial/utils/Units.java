package trial.utils;

//fixed-point values: 100000 units to a pixel
public class Units
{
	private static final long ONE = 100000;
	
	public static long toFixed(int sign,int whole,int fraction)
	{
		return(sign*(whole*ONE+fraction));
	}
	
	public static int toInt(long value)
	{
		return((int)(value/ONE));
	}
}
