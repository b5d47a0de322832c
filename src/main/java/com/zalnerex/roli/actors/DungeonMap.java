/*
 * Holds the dungeon as a width-by-height grid of tiles, each with a terrain type, a light state
 * and a per-tile random look flag, and draws it as a scene2d actor. The grid comes from a
 * MapGenerator result, padded with earth walls where the generated map is smaller, or is replaced
 * wholesale by load from a MapDescriptor snapshot. As an ILosBoard it answers contains and
 * isObstacle and marks visited tiles lit; resetLights must run before a new sight pass so that
 * earlier lit tiles fall back to shadow. Other methods query and toggle doors, test passability
 * and pick random free spots for actors.
 */
package com.zalnerex.roli.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zalnerex.roli.utils.MapGenerator;
import com.zalnerex.roli.utils.TileDrawer;
import com.zalnerex.roli.utils.Variables;
import com.zalnerex.roli.utils.generators.Generator;

import java.awt.Point;

import rlforj.los.ILosBoard;

public class DungeonMap extends Actor implements ILosBoard {

    private int width, height;
    private MapTile[][] map;
    private int entryX, entryY, exitX, exitY;

    /**
     * Scratch 3x3 buffer reused by neighbours; every call overwrites and returns this same array,
     * so its contents are only valid until the next call.
     */
    private MapGenerator.TileTypes[][] ngh = new MapGenerator.TileTypes[3][3];


    public DungeonMap(int w, int h, Generator alg) {
        this.width = w;
        this.height = h;
        setBounds(0, 0, w * Variables.TS, h * Variables.TS);
        MapGenerator generator = new MapGenerator();
        // Entry and exit are read from the generator after gen, since gen is what sets them.
        MapGenerator.TileTypes[][] gMap = generator.gen(alg);
        entryX = generator.entryX;
        entryY = generator.entryY;
        exitX = generator.exitX;
        exitY = generator.exitY;
        map = new MapTile[w][h];
        // Cells outside the generated array become earth walls; e.g. a 30-wide map over a 25-wide
        // result gets walls in columns 25 to 29.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (x <= gMap.length - 1 && y <= gMap[0].length - 1)
                    map[x][y] = new MapTile(gMap[x][y]);
                else
                    map[x][y] = new MapTile(MapGenerator.TileTypes.earthWall);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // DARK tiles are skipped entirely, while SHADOW tiles are still drawn but with the lit
        // flag false.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (map[x][y].light != LightMap.DARK)
                    TileDrawer.getInstance().drawTile(batch, neighbours(x, y), map[x][y].light == LightMap.LIGHT, map[x][y].alt, x * Variables.TS, y * Variables.TS);
    }

    private MapGenerator.TileTypes[][] neighbours(int x, int y) {
        // Fills ngh indexed as [dx+1][dy+1]; cells off the map read as rockWall, so at (0,0) the
        // whole left column and bottom row of ngh are rockWall.
        for (int yT = y - 1; yT <= y + 1; yT++)
            for (int xT = x - 1; xT <= x + 1; xT++)
                if (contains(xT, yT)) ngh[xT - x + 1][yT - y + 1] = map[xT][yT].type;
                else ngh[xT - x + 1][yT - y + 1] = MapGenerator.TileTypes.rockWall;
        return ngh;
    }

    @Override
    public boolean contains(int x, int y) {
        return x >= 0 && x < width && y >= 0 && y < height;
    }

    @Override
    public boolean isObstacle(int x, int y) {
        // Anything outside the grid counts as an obstacle, so sight and movement stop at the map
        // edge.
        return !contains(x, y) || !map[x][y].type.isPassable;
    }

    /**
     * Tests the size-by-size square whose bottom-left tile is (x, y), extending toward +x and +y.
     */
    public boolean isObstacle(int x, int y, int size) {
        for (int yT = 0; yT < size; yT++)
            for (int xT = 0; xT < size; xT++)
                if (isObstacle(x + xT, y + yT)) return true;
        return false;
    }

    @Override
    public void visit(int x, int y) {
        // Indexes the grid without a bounds check, so the coordinates must lie inside the map.
        map[x][y].light = LightMap.LIGHT;
    }

    public boolean isTileVisible(int x, int y) {
        return map[x][y].light == LightMap.LIGHT;
    }

    /**
     * Only LIGHT becomes SHADOW; DARK stays DARK, so tiles seen earlier stay drawn dimmed.
     */
    public void resetLights() {
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                if (map[x][y].light == LightMap.LIGHT) map[x][y].light = LightMap.SHADOW;
    }

    public void illuminate() {
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                map[x][y].light = LightMap.LIGHT;
    }

    /**
     * The tile's type is swapped for whatever typeAfterUse gives; closeAllDoorsNear relies on this
     * to turn open doors into closed ones.
     */
    public void useTile(int x, int y) {
        map[x][y].type = map[x][y].type.typeAfterUse();
    }

    public boolean isThereADoor(int x, int y) {
        return contains(x, y) && (isThereAClosedDoor(x, y) || isThereAOpenedDoor(x, y));
    }

    public boolean isThereAOpenedDoor(int x, int y) {
        return contains(x, y) && (map[x][y].type == MapGenerator.TileTypes.doorHO || map[x][y].type == MapGenerator.TileTypes.doorVO);
    }

    public boolean isThereAClosedDoor(int x, int y) {
        return contains(x, y) && (map[x][y].type == MapGenerator.TileTypes.doorHC || map[x][y].type == MapGenerator.TileTypes.doorVC);
    }

    public int getEntryX() {
        return entryX;
    }

    public int getEntryY() {
        return entryY;
    }

    public int getExitX() {
        return exitX;
    }

    public int getExitY() {
        return exitY;
    }

    /**
     * Checks the eight surrounding tiles but skips the centre, so a door at (x, y) itself is left
     * alone.
     */
    public void closeAllDoorsNear(int x, int y) {
        for (int yT = y - 1; yT <= y + 1; yT++)
            for (int xT = x - 1; xT <= x + 1; xT++)
                if (contains(xT, yT) && (yT != y || xT != x))
                    if (isThereAOpenedDoor(xT, yT)) useTile(xT, yT);
    }

    /**
     * With doors true the type's isPassable flag decides; otherwise only isWall does, so a
     * non-wall tile that is not passable still counts as passable here.
     */
    public boolean isPassable(int x, int y, boolean doors) {
        if (!contains(x, y)) return false;
        if (doors) return map[x][y].type.isPassable;
        else return !map[x][y].type.isWall;
    }

    public int getW() {
        return width;
    }

    public int getH() {
        return height;
    }

    /**
     * Tries up to 10000 random anchors, rejecting squares that hit an obstacle or stairs. If every
     * try fails, the last sampled point is returned unchecked.
     */
    public Point getRandomFreeTile(int size) {
        int x = 0, y = 0, attempts = 0;
        boolean found = false;
        while (attempts++ < 10000 && !found) {
            x = MathUtils.random(width - 1);
            y = MathUtils.random(height - 1);
            found = true;
            for (int yT = 0; yT < size; yT++) {
                for (int xT = 0; xT < size; xT++)
                    if (isObstacle(x + xT, y + yT) ||
                            map[x + xT][y + yT].type == MapGenerator.TileTypes.stairsUp ||
                            map[x + xT][y + yT].type == MapGenerator.TileTypes.stairsDown) {
                        found = false;
                        break;
                    }
                if (!found) break;
            }
        }
        return new Point(x, y);
    }

    /**
     * Samples a square of side 2*radius+1 around center; only the anchor must be on the map, and
     * stairs are not excluded here.
     */
    public Point getRandomFreeTile(int size, Point center, int radius) {
        int x = 0, y = 0, attempts = 0;
        boolean found = false;
        while (attempts++ < 10000 && !found) {
            x = MathUtils.random(center.x - radius, center.x + radius);
            y = MathUtils.random(center.y - radius, center.y + radius);
            if (contains(x, y)) {
                found = true;
                for (int yT = 0; yT < size; yT++) {
                    for (int xT = 0; xT < size; xT++)
                        if (isObstacle(x + xT, y + yT)) {
                            found = false;
                            break;
                        }
                    if (!found) break;
                }
            }
        }
        return new Point(x, y);
    }

    /**
     * Takes over the descriptor's tile array by assignment, so the map and the descriptor then
     * share the same tiles.
     */
    public void load(MapDescriptor md) {
        this.width = md.width;
        this.height = md.height;
        this.map = md.map;
        this.entryX = md.entryX;
        this.entryY = md.entryY;
        this.exitX = md.exitX;
        this.exitY = md.exitY;
    }

    public static class MapDescriptor {

        private final int width;
        private final int height;
        private final MapTile[][] map;
        private final int exitX;
        private final int exitY;
        private final int entryX;
        private final int entryY;


        /**
         * Default map: 20x20 earth floor with entry at (1,1) and exit at (18,18).
         */
        public MapDescriptor() {
            width = 20;
            height = 20;
            map = new MapTile[width][height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    map[x][y] = new MapTile(MapGenerator.TileTypes.earthFloor);
            entryX = 1;
            entryY = 1;
            exitX = width - 2;
            exitY = height - 2;
        }

        public MapDescriptor(DungeonMap map) {
            this.width = map.width;
            this.height = map.height;
            // Stores the map's tile array itself by assignment, so later tile changes show through
            // this descriptor.
            this.map = map.map;
            this.exitX = map.getExitX();
            this.exitY = map.getExitY();
            this.entryX = map.getEntryX();
            this.entryY = map.getEntryY();
        }
    }

    /**
     * DARK is never seen, SHADOW is seen before but not lit now, LIGHT is lit in the current pass.
     */
    private enum LightMap {LIGHT, SHADOW, DARK}

    private static class MapTile {
        MapGenerator.TileTypes type;
        LightMap light;
        boolean alt;

        MapTile() {
            this(MapGenerator.TileTypes.earthFloor);
        }

        MapTile(MapGenerator.TileTypes type) {
            this.type = type;
            // The alternate look is picked once per tile, so it stays stable from frame to frame.
            alt = MathUtils.randomBoolean();
            light = LightMap.DARK;
        }
    }
}
