/*
 * Builds a cave map with a cellular automaton. Random walls and floors are smoothed into blobs,
 * and flood fill labels each floor blob as a region. Regions under a size limit are filled in, and
 * the rest are joined by corridors carved between their nearest centres. A first, separate random
 * layout is kept only to tint the final map, and up and down stairs go on random earth floor tiles
 * with their 3x3 surroundings converted to plain wall and floor. The regions grid is shared state:
 * randomize resets it, newRegions and flood fill it, and the corridor code reads and relabels it.
 */
package com.zalnerex.roli.utils.generators;

import com.badlogic.gdx.math.MathUtils;
import com.zalnerex.roli.utils.MapGenerator;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CaveGenerator extends Generator {

    /**
     * Region label per tile; 0 means unlabelled, and floor regions are numbered from 1 upward.
     */
    private int[][] regions;

    public CaveGenerator(int w, int h) {
        super(w, h);
        regions = new int[w][h];
    }

    @Override
    public MapGenerator.TileTypes[][] gen() {
        // Generate map
        randomize();
        // The first smoothed layout is copied out because randomize overwrites map in place;
        // mapCopy is used only as the tint mask at the end.
        smooth(5);
        MapGenerator.TileTypes[][] mapCopy = new MapGenerator.TileTypes[w][h];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) mapCopy[x][y] = map[x][y];
        randomize();
        smooth(4);
        // newRegions returns one past the last label, so with three regions regCount is 4 and the
        // loop in removeSmallAddCorridors covers labels 1 to 3.
        int regCount = newRegions();
        removeSmallAddCorridors(regCount, 16);
        // Place entry and exit stairs
        int rndX, rndY;
        // Rejection sampling: random tiles are drawn until one is earth floor.
        do {
            rndX = MathUtils.random(w - 1);
            rndY = MathUtils.random(h - 1);
        } while (map[rndX][rndY] != MapGenerator.TileTypes.earthFloor);
        // Converted floors stop being earthFloor, so the down stairs search below cannot land in
        // this 3x3 block; the bounds test skips cells past the map edge.
        for (int y = rndY - 1; y <= rndY + 1; y++) {
            for (int x = rndX - 1; x <= rndX + 1; x++) {
                if (x >= 0 && y >= 0 && x < w && y < h) {
                    if (map[x][y] == MapGenerator.TileTypes.earthWall) map[x][y] = MapGenerator.TileTypes.wall;
                    else if (map[x][y] == MapGenerator.TileTypes.earthFloor) map[x][y] = MapGenerator.TileTypes.floor;
                }
            }
        }
        map[rndX][rndY] = MapGenerator.TileTypes.stairsUp;
        entryX = rndX;
        entryY = rndY;
        do {
            rndX = MathUtils.random(w - 1);
            rndY = MathUtils.random(h - 1);
        } while (map[rndX][rndY] != MapGenerator.TileTypes.earthFloor);
        for (int y = rndY - 1; y <= rndY + 1; y++) {
            for (int x = rndX - 1; x <= rndX + 1; x++) {
                if (x >= 0 && y >= 0 && x < w && y < h) {
                    if (map[x][y] == MapGenerator.TileTypes.earthWall) map[x][y] = MapGenerator.TileTypes.wall;
                    else if (map[x][y] == MapGenerator.TileTypes.earthFloor) map[x][y] = MapGenerator.TileTypes.floor;
                }
            }
        }
        map[rndX][rndY] = MapGenerator.TileTypes.stairsDown;
        exitX = rndX;
        exitY = rndY;
        // Tint walls and floors
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Tiles that are earth wall in both layouts become rock wall, and floors that were
                // wall in the first layout become rock floor; stairs and the converted wall and
                // floor are left alone.
                if (map[x][y] == MapGenerator.TileTypes.earthWall && mapCopy[x][y] == MapGenerator.TileTypes.earthWall)
                    map[x][y] = MapGenerator.TileTypes.rockWall;
                else if (map[x][y] == MapGenerator.TileTypes.earthFloor && mapCopy[x][y] == MapGenerator.TileTypes.earthWall)
                    map[x][y] = MapGenerator.TileTypes.rockFloor;
            }
        }
        return map;
    }


    /**
     * One scan per label counts its tiles and finds its bounding box. Regions under minSize are
     * filled with earth wall; their labels stay in regions, but wallAt reads map, so later code
     * treats them as wall. Each larger region adds one centre point that lies on the region
     * itself.
     */
    private void removeSmallAddCorridors(int regCount, int minSize) {


        ArrayList<Point> bigRegionCenters = new ArrayList<Point>();

        for (int reg = 1; reg < regCount; reg++) {
            int regS = 0;
            int left = w, right = 0, top = h, bot = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (regions[x][y] == reg) {
                        regS++;
                        if (x < left) left = x;
                        if (x > right) right = x;
                        if (y < top) top = y;
                        if (y > bot) bot = y;
                    }
                }
            }
            if (regS >= minSize) {
                // Example: a box from left 2 to right 7 gives centreX 2 + 5 / 2 = 4.
                int centerX = left + (right - left) / 2;
                int centerY = top + (bot - top) / 2;
                // The box midpoint may fall outside a non-convex region, so the search moves
                // outward along the row and column through it at distance dC and takes the first
                // tile carrying the label; dC 0 tests the midpoint itself.
                int dC = 0;
                while (true) {
                    if (centerX - dC >= 0 && regions[centerX - dC][centerY] == reg) centerX -= dC;
                    else if (centerX + dC < w && regions[centerX + dC][centerY] == reg) centerX += dC;
                    else if (centerY - dC >= 0 && regions[centerX][centerY - dC] == reg) centerY -= dC;
                    else if (centerY + dC < h && regions[centerX][centerY + dC] == reg) centerY += dC;
                    else {
                        dC++;
                        continue;
                    }
                    bigRegionCenters.add(new Point(centerX, centerY));
                    break;
                }
            } else {

                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (regions[x][y] == reg) {
                            map[x][y] = MapGenerator.TileTypes.earthWall;
                        }
                    }
                }
            }
        }
        addCorridors(bigRegionCenters);
    }

    /**
     * Each round takes the closest pair of centres by Manhattan distance and removes p1, so the
     * list shrinks by one per round until one centre is left.
     */
    private void addCorridors(ArrayList<Point> bigRegionCenters) {

        while (bigRegionCenters.size() > 1) {
            // w + h exceeds any in-map Manhattan distance, so the first pair scanned always
            // replaces the defaults.
            int minDst = w + h;
            Point p1 = bigRegionCenters.get(0);
            Point p2 = bigRegionCenters.get(1);
            for (int i = 0; i < bigRegionCenters.size(); i++) {
                for (int j = i + 1; j < bigRegionCenters.size(); j++) {
                    Point np1 = bigRegionCenters.get(i);
                    Point np2 = bigRegionCenters.get(j);
                    int dst = Math.abs(np1.x - np2.x) + Math.abs(np1.y - np2.y);
                    if (dst < minDst) {
                        minDst = dst;
                        p1 = np1;
                        p2 = np2;
                    }
                }
            }
            int p1reg = regions[p1.x][p1.y];
            int stepX = p1.x;
            int stepY = p1.y;
            traverse:
            {
                // An earlier merge may already have relabelled p1's region to p2's label, and then
                // no corridor is carved.
                if (connected(regions, p1, p2)) {
                    bigRegionCenters.remove(p1);
                    break traverse;
                }
                List<Point> path = new ArrayList<Point>();
                while (true) {

                    // A step is horizontal when only x differs, vertical when x already matches,
                    // and chosen by coin flip otherwise, so every step cuts the distance to p2 by
                    // one and the corridor runs as a random staircase.
                    boolean horizontal = (stepX != p2.x) && ((stepY == p2.y) || MathUtils.randomBoolean());
                    if (horizontal) {
                        if (stepX < p2.x) stepX++;
                        else stepX--;
                    } else {
                        if (stepY < p2.y) stepY++;
                        else stepY--;
                    }

                    // Wall tiles crossed are queued; stepping back onto p1's own region clears the
                    // queue, so only the wall stretch just before the next region is carved.
                    if (wallAt(stepX, stepY)) {
                        path.add(new Point(stepX, stepY));

                    } else {
                        // Reaching another region turns the queued walls into floor, then flooding
                        // from p1 with that region's label relabels p1's region and the corridor,
                        // so connected sees them as one afterwards.
                        if (regions[stepX][stepY] != p1reg) {
                            int newReg = regions[stepX][stepY];
                            for (Point step : path) {
                                map[step.x][step.y] = MapGenerator.TileTypes.earthFloor;
                            }
                            flood(newReg, p1.x, p1.y);
                            bigRegionCenters.remove(p1);
                            break traverse;
                        }
                        path.clear();
                    }
                }
            }


        }


    }

    /**
     * Each tile is wall or floor with equal chance; clearing regions here lets newRegions start
     * from all-zero labels.
     */
    private void randomize() {
        Random rnd = new Random();
        for (int y = 0; y < map[0].length; y++) {
            for (int x = 0; x < map.length; x++) {
                map[x][y] = rnd.nextBoolean() ? MapGenerator.TileTypes.earthWall : MapGenerator.TileTypes.earthFloor;
                regions[x][y] = 0;
            }
        }
    }

    /**
     * Each pass counts walls in the 3x3 block including the tile, with out-of-bounds cells
     * counting as wall, and makes the tile wall when 5 or more of the 9 are wall. Results go to
     * temp and are copied back after the pass, so each tile sees the previous pass's values. A
     * corner tile already has 5 out-of-bounds cells, so it always ends as wall.
     */
    private void smooth(int times) {
        MapGenerator.TileTypes[][] temp = new MapGenerator.TileTypes[map.length][map[0].length];

        for (int i = 0; i < times; i++) {
            for (int y = 0; y < map[0].length; y++) {
                for (int x = 0; x < map.length; x++) {
                    // Count walls surrounding x & y
                    int walls = 0;
                    for (int dy = y - 1; dy <= y + 1; dy++) {
                        for (int dx = x - 1; dx <= x + 1; dx++) {
                            if (wallAt(dx, dy)) walls++;
                        }
                    }
                    temp[x][y] = walls > 4 ? MapGenerator.TileTypes.earthWall : MapGenerator.TileTypes.earthFloor;
                }
            }
            // Copy
            for (int y = 0; y < map[0].length; y++) {
                for (int x = 0; x < map.length; x++) {
                    map[x][y] = temp[x][y];
                }
            }
        }
    }

    /**
     * Counting any out-of-range coordinate as wall makes smooth treat borders as wall and keeps
     * flood from indexing outside the arrays.
     */
    private boolean wallAt(int x, int y) {
        return x < 0 || x >= map.length || y < 0 || y >= map[0].length || map[x][y] == MapGenerator.TileTypes.earthWall;
    }

    /**
     * Each unlabelled floor tile found in the row scan is flooded with a fresh label, so each
     * 4-connected floor area gets exactly one label.
     */
    private int newRegions() {

        int nextRegion = 1;
        for (int y = 0; y < map[0].length; y++) {
            for (int x = 0; x < map.length; x++) {

                if (!wallAt(x, y) && regions[x][y] == 0) {
                    flood(nextRegion++, x, y);
                }
            }
        }
        return nextRegion;
    }

    private boolean connected(int[][] regions, Point p1, Point p2) {
        return regions[p1.x][p1.y] == regions[p2.x][p2.y];
    }


    /**
     * Recursive 4-way fill: a neighbour is visited when it is not wall and does not yet hold n, so
     * the fill overwrites any other label it meets, which addCorridors uses to merge regions.
     */
    private void flood(int n, int x, int y) {
        regions[x][y] = n;
        // Left
        if (!wallAt(x - 1, y) && regions[x - 1][y] != n) flood(n, x - 1, y);
        // Right
        if (!wallAt(x + 1, y) && regions[x + 1][y] != n) flood(n, x + 1, y);
        // Up
        if (!wallAt(x, y - 1) && regions[x][y - 1] != n) flood(n, x, y - 1);
        // Down
        if (!wallAt(x, y + 1) && regions[x][y + 1] != n) flood(n, x, y + 1);
    }

}
