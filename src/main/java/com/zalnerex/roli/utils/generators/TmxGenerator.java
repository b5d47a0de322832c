/*
 * Turns a Tiled TMX file into a tile-type grid. The constructor loads the map, takes its "walls"
 * and "objects" layers and its size in tiles. gen() then classifies each wall cell, puts stairs at
 * the "entry" and "exit" objects, and disposes the loaded map.
 */
package com.zalnerex.roli.utils.generators;

import com.badlogic.gdx.maps.MapLayer;
import com.badlogic.gdx.maps.tiled.TiledMap;
import com.badlogic.gdx.maps.tiled.TiledMapTileLayer;
import com.badlogic.gdx.maps.tiled.TmxMapLoader;
import com.zalnerex.roli.utils.MapGenerator;

public class TmxGenerator extends Generator {

    private TiledMap tiledMap;
    private TiledMapTileLayer wallsLayer;
    private MapLayer objectsLayer;

    private boolean village;

    public TmxGenerator(String tmxFile) {
        TmxMapLoader mapLoader = new TmxMapLoader();
        tiledMap = mapLoader.load(tmxFile);
        // Only the village map keeps its entry cell free of an up-stairs tile.
        village = tmxFile.equals("maps/village.tmx");

        wallsLayer = (TiledMapTileLayer) tiledMap.getLayers().get("walls");
        objectsLayer = tiledMap.getLayers().get("objects");
        w = (Integer)tiledMap.getProperties().get("width");
        h = (Integer)tiledMap.getProperties().get("height");
        map = new MapGenerator.TileTypes[w][h];

    }

    @Override
    public MapGenerator.TileTypes[][] gen() {
        MapGenerator.TileTypes[][] map = new MapGenerator.TileTypes[w][h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Reads layer row h-y-1, so grid row 0 holds the layer's top row; with h=20, y=0
                // reads row 19.
                TiledMapTileLayer.Cell cell = wallsLayer.getCell(x, h - y - 1);
                if (cell == null) map[x][y] = MapGenerator.TileTypes.earthFloor;
                else {
                    // Tile ids of 6 or more become earth walls and lower ids become trees; empty
                    // cells are floor.
                    if (cell.getTile().getId() >= 6) map[x][y] = MapGenerator.TileTypes.earthWall;
                    else  map[x][y] = MapGenerator.TileTypes.tree;
                }
            }
        }
        // Entry = up stair
        entryX = (int) ((Float) objectsLayer.getObjects().get("entry").getProperties().get("x") / 16);
        // Object y is in pixels, so it is divided by 16 and flipped like the walls; y=32 with h=20
        // gives row 20-2-1=17.
        entryY = (int) (h - (Float) objectsLayer.getObjects().get("entry").getProperties().get("y") / 16  - 1);
        if (!village) map[entryX][entryY] = MapGenerator.TileTypes.stairsUp;
        exitX = (int) ((Float) objectsLayer.getObjects().get("exit").getProperties().get("x") / 16);
        exitY = (int) (h - (Float) objectsLayer.getObjects().get("exit").getProperties().get("y") / 16 - 1);
        map[exitX][exitY] = MapGenerator.TileTypes.stairsDown;
        // Release the loaded TMX resources
        tiledMap.dispose();
        return map;
    }
}
