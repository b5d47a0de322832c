/*
 * Effect given on quest turn-in; setStage binds the stage that subclasses can use in effect().
 */
package com.zalnerex.roli.concepts.quests;

import com.zalnerex.roli.stages.DungeonStage;

public abstract class QuestReward {
    protected transient DungeonStage stage;
    public abstract void effect();
    public void setStage(DungeonStage stage) {
        this.stage = stage;
    }
}
