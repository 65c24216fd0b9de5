/*
 * Stores a label and five integer bases, reads and writes them in one fixed field order, and turns
 * three of the bases into per-club values by scaling them as fixed-point numbers through static
 * tables indexed by club id.
 */
package com.ralvidor.golf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class ClubSpec {
	private String label = "Dex 50s";

	private int strengthBase = 93;

	private int loftBase = 80;

	private int spinBase = 90;

	private int offsetA = 0;

	private int offsetB = 0;

	/**
	 * Lists 14 ids, each below 19, so every one indexes the 19-entry tables below.
	 */
	static final int[] CLUB_IDS = new int[] { 0, 1, 2, 7, 8, 9, 10, 11, 12, 13, 14, 17, 15, 18 };

	static final int CLUB_COUNT;
	static {
		CLUB_COUNT = CLUB_IDS.length;
	}

	private static final int[] LOFT_SCALES = new int[] { 90, 89, 88, 87, 86, 90, 90, 89, 89, 88, 88, 88, 87, 87, 86, 86, 86, 90, 90 };

	private static final int[] THRESHOLDS = new int[] { 10, 11, 12, 13, 14, 10, 10, 11, 11, 12, 12, 12, 13, 13, 14, 14, 14, 10, 10 };

	private static final int[] LAUNCH_ANGLES = new int[] { 10, 14, 18, 23, 27, 15, 18, 20, 23, 26, 30, 35, 39, 43, 47, 60, 64, 56, 0 };

	private static final int[] BASE_SCALES = new int[] { 95, 75, 65, 55, 45, 59, 56, 53, 50, 47, 44, 41, 38, 37, 35, 33, 33, 34, 22 };

	private static final int[] HOME_LIES = new int[] { 10, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 1, 5 };

	private static final int[] RANGE_SCALES = new int[] { 87, 95, 96, 97, 97, 94, 94, 95, 96, 97, 98, 99, 99, 99, 99, 99, 99, 87, 96 };

	/**
	 * Reads in exactly the order save writes, a UTF label then five ints; a stream that ends early
	 * throws EOFException.
	 */
	final void load(DataInputStream in) throws IOException {
		label = in.readUTF();
		strengthBase = in.readInt();
		loftBase = in.readInt();
		spinBase = in.readInt();
		offsetA = in.readInt();
		offsetB = in.readInt();
	}

	final void save(DataOutputStream out) throws IOException {
		out.writeUTF(label);
		out.writeInt(strengthBase);
		out.writeInt(loftBase);
		out.writeInt(spinBase);
		out.writeInt(offsetA);
		out.writeInt(offsetB);
	}

	final Club configure(int clubId, Club result) {
		// A null result gets a new Club; otherwise the caller's object is reused and filled in
		// place.
		if (result == null) {
			result = new Club();
		}
		// Each base is shifted left 8 bits into fixed point, then scaled by a table percentage:
		// for club 0 with strengthBase 93, 93<<8 is 23808, times 95 over 100 gives 22617 after
		// truncation. A clubId outside 0..18 throws ArrayIndexOutOfBoundsException.
		result.set(clubId, (strengthBase << 8) * BASE_SCALES[clubId] / 100, (THRESHOLDS[clubId] << 8) * loftBase / 100, (LOFT_SCALES[clubId] << 8) * spinBase / 100, LAUNCH_ANGLES[clubId],
				HOME_LIES[clubId], RANGE_SCALES[clubId]);
		return result;
	}
}
