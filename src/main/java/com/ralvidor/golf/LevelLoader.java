/*
 * Runnable that Hole starts on a fresh thread to fill a TileMapView; setLevel must come before the
 * thread starts, since run reads the name, size and hole index stored there.
 */
package com.ralvidor.golf;

import java.io.IOException;

class LevelLoader implements Runnable
{
	private Hole hole;
	private TileMapView terrain;
	private String levelName;
	private int height;
	private int width;
	private int holeIndex;

    LevelLoader(Hole hole, TileMapView terrain)
    {
        this.hole = hole;
        this.terrain = terrain;
    }

    final void setLevel(String name, int width, int height, int holeIndex)
    {
    	this.levelName = name;
        this.height = height;
    	this.width = width;
        this.holeIndex = holeIndex;
    }
   
   public final void run()
   {
   	try
   	{
   		terrain.load(hole, levelName, width, height, holeIndex);
   	}
   	catch ( Exception e )
    {
		// Any exception is printed and dropped; nothing reaches Hole.
		System.out.println( "IOException loading level in LevelLoader.run()" );
    }   	
	}
}
