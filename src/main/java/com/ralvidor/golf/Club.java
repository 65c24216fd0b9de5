package com.ralvidor.golf;

import app.data.GolfData;

class Club
{
	int clubId, strength, threshold, loftScale, spinRate, lastClubId, rangeScale;

	final void set(int id, int strength, int threshold, int loftScale, int spinRate, int lastClubId, int rangeScale)
	{
		this.clubId = id;
		this.strength = strength;
		this.threshold = threshold;
		this.loftScale = loftScale;
		this.spinRate = spinRate;
		this.lastClubId = lastClubId;
		this.rangeScale = rangeScale;
	}

	final int getClubId()
	{
		return clubId;
	}

	final String getName()
	{
		return GolfData.CLUB_NAMES[clubId];
	}

	final int getCategory()
	{
		// Ids 0-4 give 0, 5-13 give 1, 14-17 give 2, and higher ids give 3.
		return (clubId <= 4 ? 0 : (clubId <= 13 ? 1 : (clubId <= 17 ? 2 : 3)));
	}

	/**
	 * ColorValues ignores results outside 0..100. Distance 1000 with strength 200 gives 7, scaling
	 * red to 7%. Green is scaled only while below threshold >> 8, and lastClubId is never updated
	 * here.
	 */
	final void applyClub(ColorValues colors, int distance, int loft, int lastIdx)
	{
		if(lastIdx != lastClubId)
		{
			final int lastRange = (ClubTable.getClubPower(lastIdx) * rangeScale) / 100;
			final int lastSpin  = ClubTable.getClubAccuracy(lastIdx);
			colors.scaleRed(lastRange);
			colors.scaleGreen(lastSpin);
		}
		int red = (distance * strength) / 100;
		red >>= 8;
		colors.scaleRed(red);
		if(colors.getGreen() < (threshold >> 8 ))
		{
			final int green = (loft * loftScale) / 100;
			colors.scaleGreen((green >> 8));
		}
	}

	final int getStrength()
	{
		return strength;
	}

	final int getSpinScale(int spin)
	{
		return 256;
	}

	final int getLoftScale(int spin)
	{
		return 256;
	}
}
