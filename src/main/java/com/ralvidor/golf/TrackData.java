package com.ralvidor.golf;

import app.data.GolfData;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class TrackData {
	private static final Class tableClass = (new GolfData()).getClass();

	private static final Class placeholderClass = (new Placeholder()).getClass();

	static final Class classFor(int playType) {
		// Play types below 9 load resources relative to the GolfData class. Everything else,
		// including negatives only when at least 9, goes through Placeholder.
		int bucket = (playType < 9) ? 0 : 1;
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

	int depth;

	int checksum;

	private String resourceName;

	Hole segment;

	int segmentCount;

	int[][] segmentBounds;

	int[][] segmentOffsets;

	int maxLayer;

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
		depth = in.readShort();
		checksum = in.readInt();
		readSegments(in);
	}

	private final void readSegments(DataInputStream in) throws IOException {
		// readByte is signed, so a count above 127 becomes negative and the allocation throws
		// NegativeArraySizeException.
		segmentCount = in.readByte();
		segmentBounds = new int[segmentCount][3];
		segmentOffsets = new int[segmentCount][3];
		maxLayer = 0;
		for (int i = 0; i < segmentCount; i++) {
			byte layer;
			// Each segment stores its three values in reverse, index 2 first. maxLayer stays 0
			// when there are no segments or every layer is negative.
			segmentBounds[i][2] = layer = in.readByte();
			segmentBounds[i][1] = in.readByte();
			segmentBounds[i][0] = in.readByte();
			segmentOffsets[i][2] = in.readByte();
			segmentOffsets[i][1] = in.readByte();
			segmentOffsets[i][0] = in.readByte();
			if (layer > maxLayer) {
				maxLayer = layer;
			}
		}
	}

	final Hole loadSegment(int index) throws IOException {
		// newSegment must run first, or segment is null. The segment resource name is the base
		// name plus the index, so "course" and 3 give "course3".
		segment.loadLevel(resourceName + index, index);
		return segment;
	}

	final void reset() {
	}

	final Hole newSegment(int width, int height) {
		segment = new Hole(this, width, height);
		return segment;
	}

	final void save(DataOutputStream out) throws IOException {
		out.writeUTF(resourceName);
		segment.save(out);
	}

	final void restore(DataInputStream in) throws IOException {
		String name = in.readUTF();
		// The header is re-read only when the saved name differs. The segment state is always read
		// afterwards.
		if (!name.equals(resourceName)) {
			resourceName = name;
			loadResource(resourceName);
		}
		segment.load(in);
	}
}
