/*
 * Sets every tile of the w-by-h grid to earth floor, writing into the inherited map array indexed
 * [x][y] and returning it.
 */
package com.zalnerex.roli.utils.generators;

import com.zalnerex.roli.utils.MapGenerator;

public class EmptyMapGenerator extends Generator {

    public EmptyMapGenerator(int w, int h) {
        super(w, h);
    }

    @Override
    public MapGenerator.TileTypes[][] gen() {
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                map[x][y] = MapGenerator.TileTypes.earthFloor;
        return map;
    }
}
