/*
 * Static per-lie table: each row holds five byte factors, read at index times five plus a column,
 * and there is one ARGB color per lie.
 */
package com.ralvidor.golf;

class ClubTable
{
	// five values per lie: power, accuracy, spin, loft, range
	private static final byte[] clubData = {
		50, 50, 80, 1, 1,
		50, 50, 30, 15, 12,
		65, 50, 11, 25, 30,
		65, 65, 12, 20, 20,
		100, 90, 10, 70, 50,
		100, 90, 4, 75, 50,
		95, 87, 7, 65, 45,
		87, 83, 15, 55, 42,
		82, 78, 18, 45, 35,
		75, 73, 24, 35, 30,
		100, 100, 1, 1, 1,
	};
	/**
	 * 55 entries give 11 lies, indexes 0 to 10; any other index throws.
	 */
	static final int lieCount = clubData.length / 5;
	/**
	 * Eleven colors, one per lie; getColors returns this array itself, so a write by any caller
	 * changes it for all.
	 */
	private static final int[] colors ={
		0xff0000ff, 0xffd9bda3, 0xff909090, 0xffffffff,
		0xff779955, 0xff9cba73, 0xff94ae63, 0xff6b8a42,
		0xff5a7539, 0xff315d29, 0xffffff00,
	};

	static final int[] getColors()
	{
		return colors;
	}

	private ClubTable(){}

	static final int getLiePower(int idx)
	{
		// Lie 4 reads offset 20, which holds 100.
		return clubData[idx * 5 + 0];
	}

	static final int getLieAccuracy(int idx)
	{
		return clubData[idx * 5 + 1];
	}

	static final int getLieSpin(int idx)
	{
		return clubData[idx * 5 + 2];
	}

	static final int getLieLoft(int idx)
	{
		return clubData[idx * 5 + 3];
	}

	static final int getLieRange(int idx)
	{
		return clubData[idx * 5 + 4];
	}
}
