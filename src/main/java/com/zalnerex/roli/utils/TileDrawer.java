/*
 * Renders one map tile from its 3x3 neighbourhood with a libGDX Batch. A single, eagerly built
 * instance loads every region from ResourceLoader once. Single regions go into four maps keyed by
 * tile type (lit, lit alternate, shadowed, shadowed alternate), and wall-like types use 2D
 * tilesets. drawTile picks a map from the light and alternate flags and paints a base floor where
 * the type needs one. It then passes walls to drawFromTS, which picks a tileset cell from a
 * bitmask of matching orthogonal neighbours, and trees to drawTree.
 */
package com.zalnerex.roli.utils;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import java.util.HashMap;

public class TileDrawer {
    /**
     * Built when the class loads, so the constructor's ResourceLoader lookups run the first time
     * TileDrawer is used, and ResourceLoader has to be ready by then.
     */
    private static TileDrawer ourInstance = new TileDrawer();

    /**
     * Drawn by drawTile for any type that has no entry in the chosen map.
     */
    private TextureRegion red;
    /**
     * All four maps receive the same keys through fillHMaps; normal and alts serve lit tiles,
     * shadow and shadowAlts serve shadowed ones.
     */
    private HashMap<MapGenerator.TileTypes, TextureRegion> normal;
    private HashMap<MapGenerator.TileTypes, TextureRegion> alts;
    private HashMap<MapGenerator.TileTypes, TextureRegion> shadow;
    private HashMap<MapGenerator.TileTypes, TextureRegion> shadowAlts;
    /**
     * The S suffix marks a set loaded from tiles/shadow and the a prefix one from tiles/alt; only
     * plain walls have alternate sets.
     */
    private TextureRegion[][] wallTS, aWallTS, wallTSS, aWallTSS;
    private TextureRegion[][] rockWallTS, rockWallTSS, earthWallTS, earthWallTSS;
    private TextureRegion[][] rockFloorTS, rockFloorTSS;

    public static TileDrawer getInstance(){ return ourInstance; }

    private TileDrawer() {
        ResourceLoader rl = ResourceLoader.getInstance();
        wallTS = rl.getTS("tiles", "wallTS");
        aWallTS = rl.getTS("tiles/alt", "wallTS");
        wallTSS = rl.getTS("tiles/shadow", "wallTS");
        aWallTSS = rl.getTS("tiles/shadow/alt", "wallTS");

        rockWallTS = rl.getTS("tiles", "rockWallTS");
        rockWallTSS = rl.getTS("tiles/shadow", "rockWallTS");

        earthWallTS = rl.getTS("tiles", "earthWallTS");
        earthWallTSS = rl.getTS("tiles/shadow", "earthWallTS");

        rockFloorTS = rl.getTS("tiles", "rockFloorTS");
        rockFloorTSS = rl.getTS("tiles/shadow", "rockFloorTS");

        normal = new HashMap<>();
        alts= new HashMap<>();
        shadow = new HashMap<>();
        shadowAlts = new HashMap<>();

        fillHMaps(MapGenerator.TileTypes.floor, "floor");
        fillHMaps(MapGenerator.TileTypes.earthFloor, "earthFloor");

        fillHMaps(MapGenerator.TileTypes.stairsUp, "stairsUp");
        fillHMaps(MapGenerator.TileTypes.stairsDown, "stairsDown");

        fillHMaps(MapGenerator.TileTypes.doorHC, "doorHC");
        fillHMaps(MapGenerator.TileTypes.doorHO, "doorHO");
        fillHMaps(MapGenerator.TileTypes.doorVC, "doorVC");
        fillHMaps(MapGenerator.TileTypes.doorVO, "doorVO");

        fillHMaps(MapGenerator.TileTypes.tree, "tree");

        red = rl.getTR("", "red");
    }
    /**
     * Registers one type in all four maps. An alternate region is optional: when tiles/alt or
     * tiles/shadow/alt lacks the id, the plain lit or shadow region is stored instead, so the
     * alternate maps get a key whenever the plain maps do.
     */
    private void fillHMaps(MapGenerator.TileTypes key, String id) {
        ResourceLoader rl = ResourceLoader.getInstance();
        normal.put(key, rl.getTR("tiles", id));
        if (rl.containsTR("tiles/alt", id))
            alts.put(key, rl.getTR("tiles/alt", id));
        else
            alts.put(key, rl.getTR("tiles", id));
        shadow.put(key, rl.getTR("tiles/shadow", id));
        if (rl.containsTR("tiles/shadow/alt", id))
            shadowAlts.put(key,
                    rl.getTR("tiles/shadow/alt", id));
        else
            shadowAlts.put(key, rl.getTR("tiles/shadow", id));
    }

    /**
     * neighbours is indexed [x][y] with the tile itself at [1][1], so [2][1] lies at greater x and
     * [1][2] at greater y. Each layer covers TS by TS pixels, for example 32 when gScale is 2.
     */
    public void drawTile(Batch b, MapGenerator.TileTypes[][]neighbours,
                         boolean light, boolean alternate, float x, float y) {
        float w = Variables.TS;
        float h = Variables.TS;
        MapGenerator.TileTypes center = neighbours[1][1];

        HashMap<MapGenerator.TileTypes, TextureRegion> source;
        if (light)
            if (alternate)
                source = alts;
            else
                source = normal;
        else if (alternate)
            source = shadowAlts;
        else
            source = shadow;

        // Layers are drawn in order, and later ones cover earlier ones, so most composite types
        // paint a floor region first.
        switch (center) {
            case wall:
                drawFromTS(b, center, neighbours, light, alternate, x, y, w, h);
                break;
            case earthWall:
                b.draw(source.get(MapGenerator.TileTypes.earthFloor), x, y, w, h);
                drawFromTS(b, center, neighbours, light, alternate, x, y, w, h);
                break;
            case rockFloor:
                b.draw(source.get(MapGenerator.TileTypes.earthFloor), x, y, w, h);
                drawFromTS(b, center, neighbours, light, alternate, x, y, w, h);
                break;
            // Rock walls stack four layers: earth floor, then the rockFloor, earthWall and
            // rockWall tilesets. Each tileset is shaped by the same neighbours but uses its own
            // isFull rule.
            case rockWall:
                b.draw(source.get(MapGenerator.TileTypes.earthFloor), x, y, w, h);
                drawFromTS(b, MapGenerator.TileTypes.rockFloor, neighbours, light, alternate, x, y, w, h);
                drawFromTS(b, MapGenerator.TileTypes.earthWall, neighbours, light, alternate, x, y, w, h);
                drawFromTS(b, center, neighbours, light, alternate, x, y, w, h);
                break;
            case doorVC:
                b.draw(source.get(MapGenerator.TileTypes.floor), x, y, w, h);
                // Vertical doors reach 8 * gScale pixels below the tile and are stretched by the
                // same amount. With gScale 2, for example, they are drawn from y - 16 with height
                // 48.
                b.draw(source.get(MapGenerator.TileTypes.doorVC), x, y - 8 * Variables.gScale,
                        w, h + 8* Variables.gScale);
                break;
            case doorHC:
                b.draw(source.get(MapGenerator.TileTypes.floor), x, y, w, h);
                b.draw(source.get(MapGenerator.TileTypes.doorHC), x, y, w, h);
                break;
            case doorVO:
                b.draw(source.get(MapGenerator.TileTypes.floor), x, y, w, h);
                b.draw(source.get(MapGenerator.TileTypes.doorVO), x, y - 8 * Variables.gScale,
                        w, h + 8 * Variables.gScale);
                break;
            case doorHO:
                b.draw(source.get(MapGenerator.TileTypes.floor), x, y, w, h);
                b.draw(source.get(MapGenerator.TileTypes.doorHO), x, y, w, h);
                break;
            case tree:
                b.draw(source.get(MapGenerator.TileTypes.earthFloor), x, y, w, h);
                drawTree(b, neighbours, light, alternate, x, y, w, h);
                break;
            // Plain types come straight from the chosen map; a type never registered by fillHMaps
            // shows the red region.
            default:
                if (source.containsKey(center))
                    b.draw(source.get(center), x, y, w, h);
                else
                    b.draw(red, x, y, w, h);
                break;
        }
    }

    /**
     * Draws the tree region at the tile. It also draws a copy shifted half a tile toward each of
     * [0][0], [1][0], [0][1], [2][1] and [1][2] that is a tree. Copies toward lower x or y are
     * drawn before the centre copy, and those toward higher x or y are drawn after it and cover
     * it.
     */
    private void drawTree(Batch b, MapGenerator.TileTypes[][] neighbours, boolean light, boolean alternate,
                          float x, float y, float w, float h) {
        TextureRegion tr;
        if (light)
            if (alternate)
                tr = alts.get(MapGenerator.TileTypes.tree);
            else
                tr = normal.get(MapGenerator.TileTypes.tree);
        else
            if (alternate)
                tr = shadowAlts.get(MapGenerator.TileTypes.tree);
            else
                tr = shadow.get(MapGenerator.TileTypes.tree);

        if (neighbours[0][0] == MapGenerator.TileTypes.tree)
            b.draw(tr, x - w/2, y - h/2, w, h);
        if (neighbours[1][0] == MapGenerator.TileTypes.tree)
            b.draw(tr, x, y - h/2, w, h);
        if (neighbours[0][1] == MapGenerator.TileTypes.tree)
            b.draw(tr, x - w/2, y, w, h);
        b.draw(tr, x, y, w, h);
        if (neighbours[2][1] == MapGenerator.TileTypes.tree)
            b.draw(tr, x + w/2, y, w, h);
        if (neighbours[1][2] == MapGenerator.TileTypes.tree)
            b.draw(tr, x, y + h/2, w, h);
    }

    /**
     * Draws one tileset cell over the whole tile. light selects the lit or shadow set. alternate
     * applies only to plain walls, and any other center type falls back to rockWallTS.
     */
    private void drawFromTS(Batch b, MapGenerator.TileTypes center, MapGenerator.TileTypes[][] neighbours,
                            boolean light, boolean alternate,
                            float x, float y, float w, float h) {
        TextureRegion[][] ts;
        switch (center) {
            case wall:
                if (light)
                    if (alternate)
                        ts = aWallTS;
                    else
                        ts = wallTS;
                else
                    if (alternate)
                        ts = aWallTSS;
                    else
                        ts= wallTSS;
                break;
            case earthWall:
                if (light)
                    ts = earthWallTS;
                else
                    ts = earthWallTSS;
                break;
            case rockFloor:
                if (light)
                    ts = rockFloorTS;
                else
                    ts = rockFloorTSS;
                break;
            case rockWall:
                if (light)
                    ts = rockWallTS;
                else
                    ts = rockWallTSS;
                break;
            default:
                ts = rockWallTS;
                break;
        }
        // Bitmask of the orthogonal neighbours that isFull counts as joined: 1 for [1][0], 2 for
        // [2][1], 4 for [1][2], 8 for [0][1]. For example, rock floor with rock floor only at
        // [1][0] and [1][2] gives 1 | 4 = 5 and takes ts[0][3].
        int n = 0;
        n |= isFull(neighbours[1][0], center)?1:0;
        n |= isFull(neighbours[2][1], center)?2:0;
        n |= isFull(neighbours[1][2], center)?4:0;
        n |= isFull(neighbours[0][1], center)?8:0;

        TextureRegion tr;
        // Plain walls use two cells: ts[0][0] when the [1][2] neighbour is full, ts[0][1]
        // otherwise. The other bits are ignored.
        if (center == MapGenerator.TileTypes.wall)
            if ((n & 4) == 0)
                tr = ts[0][1];
            else
                tr = ts[0][0];
        else
            switch(n) {
                case 0:
                    tr = ts[0][5];  //for single tiles
                    break;
                case 1:
                    tr = ts[0][4];  //for end on the top
                    break;
                case 2:
                    tr = ts[1][4];  //for end on the bottom
                    break;
                case 3:
                    tr = ts[2][0];  //for corner down-left
                    break;
                case 4:
                    tr = ts[2][3];  //for end on the left
                    break;
                case 5:
                    tr = ts[0][3];  //for horizontal separator
                    break;
                case 6:
                    tr = ts[0][0];  //for top left corner
                    break;
                case 7:
                    tr = ts[1][0];  //for U
                    break;
                case 8:
                    tr = ts[2][4];  //for end on the right
                    break;
                case 9:
                    tr = ts[2][2];  //for bottom right corner
                    break;
                case 10:
                    tr = ts[1][3];  //for vertical separator
                    break;
                case 11:
                    tr = ts[2][1];  //for left T
                    break;
                case 12:
                    tr = ts[0][2];  //for bottom left corner
                    break;
                case 13:
                    tr = ts[1][2];  //for upside down T
                    break;
                case 14:
                    tr = ts[0][1];  //for right T
                    break;
                // Only n = 15 reaches here, meaning all four neighbours are joined.
                default:
                    tr = ts[1][1];  //for middle
                    break;
            }
        b.draw(tr, x, y, w, h);
    }

    /**
     * Rock floor joins rock floor, rock wall and plain floor. Every other center joins any of the
     * three wall types, so earth and rock walls also connect to plain walls.
     */
    private boolean isFull(MapGenerator.TileTypes type, MapGenerator.TileTypes to) {
        if (to == MapGenerator.TileTypes.rockFloor)
            return type == MapGenerator.TileTypes.rockFloor
                    || type == MapGenerator.TileTypes.rockWall
                    || type == MapGenerator.TileTypes.floor;
        return type == MapGenerator.TileTypes.earthWall || type == MapGenerator.TileTypes.wall
                || type == MapGenerator.TileTypes.rockWall;
    }
}
