package com.ralvidor.golf;

import app.data.GolfData;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TrackData {
	private static final Class tableClass = (new GolfData()).getClass();

	private static final Class placeholderClass = (new Placeholder()).getClass();

	static final Class classFor(int holeIndex) {
		// Holes below index 9 load resources relative to the GolfData class. Everything else
		// goes through Placeholder.
		int bucket = (holeIndex < 9) ? 0 : 1;
		switch (bucket) {
			case 0:
				return tableClass;

			case 1:
			default:
				return placeholderClass;
		}
	}

	private static final Class getTableClass() {
		return tableClass;
	}

	String version;

	int holeCount;

	byte[] holePars;

	int variant;

	int scalePercent;

	int width;

	int height;

	int maxTiles;

	int maxMaskSize;

	private String resourceName;

	Hole hole;

	int typeCount;

	int[][] typeBounds;

	int[][] typeRadii;

	int maxBound;

	private TrackData() {
	}

	TrackData(String resourceName) throws IOException {
		this.resourceName = resourceName;
		holePars = new byte[18];
		loadResource(resourceName);
	}

	private void loadResource(String resourceName) throws IOException {
		// The header sits in its own resource with an "I" suffix, so "course" reads "courseI". A
		// missing resource gives null, and the first read then fails.
		DataInputStream in = new DataInputStream(getTableClass().getResourceAsStream(resourceName + "I"));
		readHeader(in);
		in.close();
	}

	private void readHeader(DataInputStream in) throws IOException {
		version = in.readUTF();
		holeCount = in.read();
		// holePars holds 18 bytes, so a holeCount above 18 throws IndexOutOfBoundsException.
		in.readFully(holePars, 0, holeCount);
		variant = in.readByte();
		scalePercent = in.readShort();
		width = in.readShort();
		height = in.readShort();
		maxTiles = in.readShort();
		maxMaskSize = in.readInt();
		readObjectTypes(in);
	}

	private final void readObjectTypes(DataInputStream in) throws IOException {
		// readByte is signed, so a count above 127 becomes negative and the allocation throws
		// NegativeArraySizeException.
		typeCount = in.readByte();
		typeBounds = new int[typeCount][3];
		typeRadii = new int[typeCount][3];
		maxBound = 0;
		for (int i = 0; i < typeCount; i++) {
			byte bound;
			// Each type stores its three values in reverse, index 2 first. maxBound stays 0
			// when there are no types or every bound is negative.
			typeBounds[i][2] = bound = in.readByte();
			typeBounds[i][1] = in.readByte();
			typeBounds[i][0] = in.readByte();
			typeRadii[i][2] = in.readByte();
			typeRadii[i][1] = in.readByte();
			typeRadii[i][0] = in.readByte();
			if (bound > maxBound) {
				maxBound = bound;
			}
		}
	}

	final Hole loadHole(int index) throws IOException {
		// newHole must run first, or hole is null. The hole resource name is the base
		// name plus the index, so "course" and 3 give "course3".
		hole.loadLevel(resourceName + index, index);
		return hole;
	}

	final void reset() {
	}

	final Hole newHole(int width, int height) {
		hole = new Hole(this, width, height);
		return hole;
	}

	final void save(DataOutputStream out) throws IOException {
		out.writeUTF(resourceName);
		hole.save(out);
	}

	final void restore(DataInputStream in) throws IOException {
		String name = in.readUTF();
		// The header is re-read only when the saved name differs. The hole state is always read
		// afterwards.
		if (!name.equals(resourceName)) {
			resourceName = name;
			loadResource(resourceName);
		}
		hole.load(in);
	}
}
