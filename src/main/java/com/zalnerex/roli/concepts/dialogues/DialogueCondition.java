/*
 * Decides whether an option is listed; restart supplies its stage and actor.
 */
package com.zalnerex.roli.concepts.dialogues;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.stages.DungeonStage;

public interface DialogueCondition {
    boolean valid();
    void setStage(DungeonStage stage);
    void setActor(TBActor actor);
}
