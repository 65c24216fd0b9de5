/*
 * Three integer channels that callers scale by whole percentages; reset puts red and green at -99
 * and blue at 0.
 */
package com.ralvidor.golf;

class ColorValues
{
	private int red, green, blue;

	final void reset()
	{
		setColor(-99, -99, 0);
	}

	final void setColor(int red, int green, int blue)
	{
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	final void setRed(int red)
	{
		this.red = red;
	}
    
	final int scaleRed(int percent)
	{
		// Red 7 at 50%: 1792 * 50 / 100 = 896, shifted back to 3.
		if(percent >= 0 && percent <= 100)
			red = (((red << 8) * percent) / 100) >> 8;
		return red;
	}

	final int scaleGreen(int percent)
	{
		if(percent >= 0 && percent <= 100)
			green = (((green << 8) * percent) / 100) >> 8;
		return green;
	}

	final int getGreen()
	{
		return green;
	}

	final int getRed()
	{
		return red;
	}

	final int getBlue()
	{
		return blue;
	}
}
