/*
 * Loads and queries one hole. loadLevel reads a header resource for size, tee, cup area and wind,
 * then picks a random cup in that area. It starts a LevelLoader thread to fill the TileMapView, so
 * callers poll progress. Static ready and disposed flags are shared by all instances, and
 * loadObjects fills fixed 64-slot arrays that the circle and box hit tests scan.
 */
package com.ralvidor.golf;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Holds one hole: the tile terrain, tee and cup positions, and up to 64 placed objects with their
 * types.
 */
class Hole
{
	TileMapView terrain;
	private int width, height;
	private int layerCount;
	private int startX, startY, cupX, cupY;
	private int baseX, baseY, rangeX, rangeY;
	private int windDirection;
	private Random random;
	private TrackData course;
	private int objectCount;
	byte[] objectTypes;
	short[] objectX, objectY;
	private byte[] typeRadius;
	private LevelLoader loader;
	static final byte[] lieTable = {
		-1, 8, 4, 5, 6, 2, 9, 1, 0, 0, 1, 1, 2,
	};
	/**
	 * Static, so shared by every Hole: after shutdown, constructors skip their allocations until
	 * reset clears it.
	 */
	private static boolean ready, disposed;

	/**
	 * Writes the start coordinates, then the cup coordinates. load reads them back in this same
	 * order, so the two methods must change together.
	 */
	final void save(DataOutputStream out) throws IOException
	{
		out.writeInt(startX);
		out.writeInt(startY);
		out.writeInt(cupX);
		out.writeInt(cupY);
	}

	final void load(DataInputStream in) throws IOException
	{
		startX = in.readInt();
		startY = in.readInt();
		cupX = in.readInt();
		cupY = in.readInt();
	}

	Hole(TrackData course, int scrW, int scrH)
	{
		try
		{
			ready = false;
			this.course = course;
			random = new Random(System.currentTimeMillis());
			// disposed is rechecked before each step; once it is set, later steps are skipped,
			// leaving those fields null and ready false.
			if(!disposed)
			{
				objectTypes = new byte[64];
				objectX = new short[64];
				objectY = new short[64];
				typeRadius = new byte[course.typeCount];
			}
			if(!disposed)
			{
				terrain = new TileMapView(course.width, course.height, scrW, scrH, course.scalePercent, course.maxTiles, course.maxMaskSize);
				loader = new LevelLoader(this, terrain);
			}
			if(!disposed)
				ready = true;
		}
		catch(Throwable ex)
		{
			// Any Throwable, out-of-memory included, is printed and dropped here, so the Hole can
			// be left half built with ready false.
			System.out.println("Caught throwable in Hole constructor");
			System.out.println(ex);
		}
	}

	static final void shutdown()
	{
		disposed = true;
		TileMapView.shutdown();
	}

	static final int getLoadProgress()
	{
		// Gives 100 once construction has completed, otherwise whatever progress TileMapView
		// reports.
		return ready ? 100 : TileMapView.getProgress();
	}

	static final void reset()
	{
		ready = false;
		disposed = false;
		TileMapView.clearCache();
	}

	final TileMapView loadLevel(String name, int holeIndex) throws IOException
	{
		Class holeClass = TrackData.classFor(holeIndex);
		// The header is the name plus L and the map data is the name plus M, both resolved against
		// the class TrackData gives for this hole.
		DataInputStream in = new DataInputStream(holeClass.getResourceAsStream(name + "L"));
		// Field order and sizes must match the resource: size shorts, a layer byte, tee shorts,
		// cup-area shorts, range bytes and a wind byte.
		width = in.readShort();
		height = in.readShort();
		layerCount = in.readByte();
		startX = in.readShort();
		startY = in.readShort();
		baseX = in.readShort();
		baseY = in.readShort();
		rangeX = in.readByte();
		rangeY = in.readByte();
		windDirection = in.readByte();
		in.close();
		// Without terrain, as after shutdown or a failed constructor, only the header is read; the
		// cup stays put and no load starts.
		if(terrain != null)
		{
			randomizeCup(baseX, baseY, rangeX, rangeY);
			terrain.resetProgress();
			loader.setLevel(name + "M", width, height, holeIndex);
			// The view fills on the new thread, so it is not complete when loadLevel returns it.
			new Thread(loader).start();
		}
		return terrain;
	}

	final void draw(Graphics g, int offX, int offY, int clipW, int clipH)
	{
		terrain.drawZoomed(g, offX, offY, clipW, clipH);
	}
    
	final void update()
	{
		terrain.resetProgress();
	}

	final int getTerrainProgress()
	{
		return terrain.getProgressPercent();
	}

	private final void randomizeCup(int baseX, int baseY, int rangeX, int rangeY)
	{
		// The remainder can be negative, hence abs; rangeX 10 gives offsets 0 to 9, so the cup
		// lands between base and base plus range minus one. A zero range throws
		// ArithmeticException.
		final int offX = Math.abs(random.nextInt() % rangeX);
		cupX = baseX + offX;
		final int offY = Math.abs(random.nextInt() % rangeY);
		cupY = baseY + offY;
	}

	final int getWidth()
	{
		return width;
	}

	final int getHeight()
	{
		return height;
	}

	final int getStartX()
	{
		return startX;
	}

	final int getStartY()
	{
		return startY;
	}

	final int getCupX()
	{
		return cupX;
	}

	final int getCupY()
	{
		return cupY;
	}

	final int getGreenViewX(int viewWidth)
	{
		return terrain.clampX(viewWidth);
	}

	final int getGreenViewY(int viewHeight)
	{
		return terrain.clampY(viewHeight);
	}

	/**
	 * The remainder is -1, 0 or 1, so the wind turns at most one step and wraps; a start of 0 with
	 * -1 gives 7.
	 */
	final int randomWindDirection()
	{
		int dir = windDirection + random.nextInt() % 2;
		if(dir < 0)
			dir += 8;
		else if(dir >= 8)
			dir -= 8;
		return dir;
	}

	final void setTerrainPosition(int x, int y)
	{
		if(terrain != null)
			terrain.setPosition(x, y);
	}

	final int terrainAt(int x, int y)
	{
		int retval = -1;
		if(x >= 0 && x < width && y >= 0 && y < height)
			retval = terrain.sampleAt(x, y);
		return retval;
	}

	final void drawTerrain(Graphics g, int x, int y, int scaleX, int scaleY)
	{
		if(g != null)
			terrain.renderScaled(g, x, y, scaleX, scaleY);
	}

	// circular hit test against each object, radius chosen per type from the layer
	final int hitTestObject(int x, int y, int layer)
	{
		// Each type's radius is the offset for the first bound the layer does not exceed, and zero
		// disables that type. typeRadius is shared scratch, so calls must not overlap. Object
		// types must be below typeCount.
		int retval = -1;
		if(layer <= course.maxBound)
		{
			int t;
			for(int i = course.typeCount - 1; i >= 0; i--)
			{
				if(layer <= course.typeBounds[i][0])
					typeRadius[i] = (byte)course.typeRadii[i][0];
				else if(layer <= course.typeBounds[i][1])
					typeRadius[i] = (byte)course.typeRadii[i][1];
				else if(layer <= course.typeBounds[i][2])
					typeRadius[i] = (byte)course.typeRadii[i][2];
				else
					typeRadius[i] = 0;
			}
			// Scanning from the last object down means the highest index wins where objects
			// overlap.
			for(int i = objectCount - 1; i >= 0; i--)
			{
				t = objectTypes[i];
				int r = typeRadius[t];
				if(r > 0)
				{
					int ox = objectX[i];
					if(x >= ox - r && x < ox + r)
					{
						int oy = objectY[i];
						if(y >= oy - r && y < oy + r)
						{
							int dx = x - ox, dy = y - oy;
							// The box test above cheaply rejects most objects; with r 4, an offset
							// of (3, 2) gives 13 < 16 and hits.
							if((dx * dx + dy * dy) < r * r)
								return i;
						}
					}
				}
			}
		}
		return retval;
	}

	// rectangular hit test using the object type's width and height
	final int hitTestObjectSized(int x, int y, int layer)
	{
		int retval = -1;
		if(layer <= course.maxBound)
		{
			int t;
			for(int i = course.typeCount - 1; i >= 0; i--)
			{
				// Here the slot is only a flag: a type counts when the layer is strictly below its
				// third bound.
				if(layer < course.typeBounds[i][2])
					typeRadius[i] = 1;
				else
					typeRadius[i] = 0;
			}
			int[] tw = GolfCanvas.trWidths;
			int[] th = GolfCanvas.trHeights;
			for(int i = objectCount - 1; i >= 0; i--)
			{
				t = objectTypes[i];
				if(typeRadius[t] > 0)
				{
					// Half the type's width from GolfCanvas: width 10 spans ox - 5 to ox + 4.
					int r = tw[t] >> 1;
					int ox = objectX[i];
					if(x >= ox - r && x < ox + r)
					{
						r = th[t] >> 1;
						int oy = objectY[i];
						if(y >= oy - r && y < oy + r)
							return i;
					}
				}
			}
		}
		return retval;
	}

	final void loadObjects(DataInputStream in) throws IOException
	{
		// The count must not exceed 64, the array size; each entry is an x short, a y short and a
		// type byte.
		objectCount = in.readByte();
		for(int i = 0; i < objectCount; i++)
		{
			objectX[i] = in.readShort();
			objectY[i] = in.readShort();
			objectTypes[i] = in.readByte();
		}
	}

	final int getObjectCount()
	{
		return objectCount;
	}

	final short[] getObjectXs()
	{
		return objectX;
	}

	final short[] getObjectYs()
	{
		return objectY;
	}

	final byte[] getObjectTypes()
	{
		return objectTypes;
	}

	final int getObjectX(int idx)
	{
		// Out-of-range indexes, such as -1 from a missed hit test, give 0.
		return (idx < 0 || idx >= objectCount) ? 0 : objectX[idx];
	}

	final int getObjectY(int idx)
	{
		return (idx < 0 || idx >= objectCount) ? 0 : objectY[idx];
	}

	final void moveObjects()
	{
		final int[] tw = GolfCanvas.trWidths;
		final int[] th = GolfCanvas.trHeights;
		// Adds half the type's width and height to each position, which the hit tests treat as a
		// centre; each call adds the offset again.
		for(int i = 0; i < objectCount; i++)
		{
			int t = objectTypes[i];
			objectX[i] += tw[t] >> 1;
			objectY[i] += th[t] >> 1;
		}
	}
}
