/*
 * Action that pays out a finished quest. run takes the first active quest that is completed, was
 * given by this trader's name and was given on the current level. It moves that quest from the
 * active list to the completed list and then fires each of its rewards in order.
 */
package com.zalnerex.roli.concepts.dialogues.actions;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.concepts.dialogues.DialogueAction;
import com.zalnerex.roli.concepts.quests.Quest;
import com.zalnerex.roli.concepts.quests.QuestReward;
import com.zalnerex.roli.stages.DungeonStage;

public class QuestRewardAction implements DialogueAction {
    private transient DungeonStage stage;
    private transient Trader trader;

    @Override
    public void run() {
        Quest found = null;
        for (Quest quest : stage.getActiveQuests()) {
            if (quest.isCompleted() && quest.giver().equals(trader.getTraderName()) && quest.giverFloor() == stage.getCurrentLevel()) {
                found = quest;
                break;
            }
        }
        // When nothing matches, nothing happens; QuestRewardCondition uses the same test to decide
        // whether this option is shown.
        if (found != null) {
            stage.getActiveQuests().remove(found);
            stage.getCompletedQuests().add(found);
            for (QuestReward questReward: found.getRewards()) {
                questReward.effect();
            }
        }
    }

    @Override
    public boolean condition() {
        return true;
    }

    @Override
    public String failed() {
        return "";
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
