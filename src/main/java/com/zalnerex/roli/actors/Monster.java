/*
 * An NPC that starts hostile: it sets fightWithPlayer so it fights the player from the moment it
 * is created.
 */
package com.zalnerex.roli.actors;

import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.AStar;

public class Monster extends NPC {

    public Monster(String id, int level, int x, int y, DungeonMap map, DungeonStage stage, AStar pathfinder) {
        super(id, level, x, y, map, stage, pathfinder);
        fightWithPlayer = true;
    }
}
