/*
 * Action that gives the player a quest. run builds a new Quest for questId through ResourceLoader,
 * tied to the bound trader and the stage's current level, and adds it to the stage. The condition
 * refuses a quest id that is already active or completed.
 */
package com.zalnerex.roli.concepts.dialogues.actions;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.concepts.dialogues.DialogueAction;
import com.zalnerex.roli.concepts.quests.Quest;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;

public class GiveQuestAction implements DialogueAction {
    private transient DungeonStage stage;
    private transient Trader trader;
    private String questId;

    @Override
    public void run() {
        Quest quest = ResourceLoader.getInstance().getNewQuest(questId, trader, stage.getCurrentLevel(), stage);
        stage.addQuest(quest);
    }

    @Override
    public boolean condition() {
        // A match in either list yields false, and selectOption then returns "cantQuest" without
        // running run().
        for (Quest quest: stage.getActiveQuests()) {
            if (quest.getID().equals(questId)) return false;
        }
        for (Quest quest: stage.getCompletedQuests()) {
            if (quest.getID().equals(questId)) return false;
        }
        return true;
    }

    @Override
    public String failed() {
        return "cantQuest";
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
