/*
 * Runs a map-generation algorithm and keeps its entry and exit coordinates. It also defines the
 * tile kinds, each with passability and wall flags and the tile it becomes when used. The
 * coordinate fields reflect an algorithm only after gen has been called with it.
 */
package com.zalnerex.roli.utils;

import com.zalnerex.roli.utils.generators.Generator;

public class MapGenerator {
    public int entryX;
    public int entryY;
    public int exitX;
    public int exitY;

    /**
     * The coordinates are read from the algorithm only after its gen call returns, so they match
     * the map returned.
     */
    public TileTypes[][] gen(Generator algorithm) {
        final TileTypes[][] map = algorithm.gen();
        this.entryX = algorithm.entryX;
        this.entryY = algorithm.entryY;
        this.exitX = algorithm.exitX;
        this.exitY = algorithm.exitY;

        return map;
    }

    public enum TileTypes {
        floor(true, false),
        wall("floor", false, true),
        earthFloor(true, false),
        earthWall("earthFloor",false, true),
        rockFloor(true, false),
        rockWall("rockFloor", false, true),
        tree("earthFloor", false, true),
        doorVO("doorVC", true, false),
        doorHO("doorHC", true, false),
        doorVC("doorVO", false, false),
        doorHC("doorHO", false, false),
        stairsUp(true, false),
        stairsDown(true, false);

        private final String strAfterUse;

        /**
         * The name is resolved at call time. For example, doorVO gives doorVC and doorVC gives
         * doorVO, while tiles built without a target give themselves.
         */
        public final TileTypes typeAfterUse() {
            return TileTypes.valueOf(strAfterUse);
        }

        public final boolean isPassable;
        public final boolean isWall;

        TileTypes(boolean isPassable, boolean isWall) {
            // The enum does not override toString, so this stores the constant's own name, making
            // the tile turn into itself.
            strAfterUse = toString();
            this.isPassable = isPassable;
            this.isWall = isWall;
        }

        /**
         * The target is kept as a name because a constant such as doorVO cannot refer to the later
         * constant doorVC while it is being constructed.
         */
        TileTypes(String typeAfterUse, boolean isPassable, boolean isWall) {
            this.strAfterUse = typeAfterUse;
            this.isPassable = isPassable;
            this.isWall = isWall;
        }
    }
}
