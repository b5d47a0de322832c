/*
 * Base for map builders whose gen() returns a tile grid indexed [x][y] and sets the entry and exit
 * cells.
 */
package com.zalnerex.roli.utils.generators;

import com.zalnerex.roli.utils.MapGenerator;

public abstract class Generator {

    protected int w, h;
    public int entryX, entryY;
    public int exitX, exitY;
    protected MapGenerator.TileTypes[][] map;

    public Generator(int w, int h) {
        this.w = w;
        this.h = h;
        map = new MapGenerator.TileTypes[w][h];
    }

    /**
     * Leaves w, h and map unset for a subclass to fill.
     */
    public Generator() {

    }

    public abstract MapGenerator.TileTypes[][] gen();
}
