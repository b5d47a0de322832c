/*
 * Shows an option only when the bound trader has a reward to hand out. It is true if some active
 * quest is completed, names this trader's name as giver and was given on the stage's current
 * level.
 */
package com.zalnerex.roli.concepts.dialogues.conditions;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.concepts.dialogues.DialogueCondition;
import com.zalnerex.roli.concepts.quests.Quest;
import com.zalnerex.roli.stages.DungeonStage;

public class QuestRewardCondition implements DialogueCondition {
    private transient DungeonStage stage;
    private transient Trader trader;

    @Override
    public boolean valid() {
        // Before restart binds a stage, or when the actor is not a Trader, the option stays
        // hidden.
        if (trader != null && stage != null) {
            for (Quest quest: stage.getActiveQuests()) {
                if (quest.isCompleted() && quest.giver().equals(trader.getTraderName()) &&
                        quest.giverFloor() == stage.getCurrentLevel()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void setStage(DungeonStage stage) {
        this.stage = stage;
    }

    @Override
    public void setActor(TBActor actor) {
        if (actor instanceof Trader) this.trader = (Trader) actor;
    }
}
