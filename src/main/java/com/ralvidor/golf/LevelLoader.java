package com.ralvidor.golf;

import java.io.IOException;

/**
 * Runs on the thread that Hole.loadLevel starts. An IOException is only printed, so the caller
 * gets no failure signal.
 */
class LevelLoader implements Runnable
{
	private Hole hole;
	private TileMapView terrain;
	private String levelName;
	private int variant;
	private int levelIndex;
	private int seed;

    LevelLoader(Hole hole, TileMapView terrain)
    {
        this.hole = hole;
        this.terrain = terrain;
    }

    final void setLevel(String name, int levelIndex, int variant, int seed)
    {
    	this.levelName = name;
        this.variant = variant;
    	this.levelIndex = levelIndex;
        this.seed = seed;
    }
   
   public final void run()
   {
   	try
   	{
   		terrain.load(hole, levelName, levelIndex, variant, seed);
   	}
   	catch ( Exception e )
    {
		System.out.println( "IOException loading level in LevelLoader.run()" );
    }   	
	}
}
