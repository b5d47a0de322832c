/*
 * Action that makes the bound actor start fighting the player. Its condition is always true, so
 * failed()'s empty key is never returned by selectOption, and the stage is ignored.
 */
package com.zalnerex.roli.concepts.dialogues.actions;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.concepts.dialogues.DialogueAction;
import com.zalnerex.roli.stages.DungeonStage;

public class FightAction implements DialogueAction {
    private transient TBActor actor;

    @Override
    public void run() {
        actor.startFightingPlayer();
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
    public void setStage(DungeonStage stage) {}

    @Override
    public void setActor(TBActor actor) {
        this.actor = actor;
    }
}
