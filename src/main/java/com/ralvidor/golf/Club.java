/*
 * Keeps one club's tuning values, filled in by set, and applies them to a swing in a ColorValues,
 * with red taking power factors and green taking accuracy factors. applyClub scales by ClubTable's
 * lie factors only when off the home lie, then by strength, then by loft while green is below the
 * threshold.
 */
package com.ralvidor.golf;

import app.data.GolfData;

class Club
{
	int clubId, strength, threshold, loftScale, launchAngle, homeLie, rangeScale;

	final void set(int id, int strength, int threshold, int loftScale, int launchAngle, int homeLie, int rangeScale)
	{
		this.clubId = id;
		this.strength = strength;
		this.threshold = threshold;
		this.loftScale = loftScale;
		this.launchAngle = launchAngle;
		this.homeLie = homeLie;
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
		// Ids 0 to 4 give 0, 5 to 13 give 1, 14 to 17 give 2, and anything higher gives 3.
		return (clubId <= 4 ? 0 : (clubId <= 13 ? 1 : (clubId <= 17 ? 2 : 3)));
	}

	/**
	 * ColorValues ignores results outside 0..100. Power scale 1000 with strength 200 gives 7,
	 * scaling red to 7%. Green is scaled only while below threshold >> 8, and homeLie is never
	 * updated here.
	 */
	final void applyClub(ColorValues swing, int powerScale, int accuracyScale, int lie)
	{
		if(lie != homeLie)
		{
			// Lie 2 with rangeScale 50: 65 * 50 / 100 = 32.
			final int liePower = (ClubTable.getLiePower(lie) * rangeScale) / 100;
			final int lieAccuracy = ClubTable.getLieAccuracy(lie);
			swing.scaleRed(liePower);
			swing.scaleGreen(lieAccuracy);
		}
		int red = (powerScale * strength) / 100;
		red >>= 8;
		swing.scaleRed(red);
		if(swing.getGreen() < (threshold >> 8))
		{
			final int green = (accuracyScale * loftScale) / 100;
			swing.scaleGreen(green >> 8);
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
