/*
 * Linear congruential generator: each nextInt multiplies and offsets the 64-bit seed, then returns
 * its bits from 16 upward cut to an int.
 */
package game;

public class LcgRandom
{
    public long seed = 0L;
    
	/** Creates a new instance of LcgRandom */
    public LcgRandom() 
    {
    }
    
    public int nextInt()
	{
        seed = 0x41c64e71L * seed + 0x303bL;
		return (int)(seed >> 0x10);
    }
    
    public void setSeed(long val) 
	{
        seed = val;
    }
    
}
