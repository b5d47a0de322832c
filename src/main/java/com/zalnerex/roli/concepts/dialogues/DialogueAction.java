/*
 * Effect of an option: selectOption runs it only when condition() holds, and otherwise returns
 * failed()'s key.
 */
package com.zalnerex.roli.concepts.dialogues;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.stages.DungeonStage;

public interface DialogueAction {
    void run();
    boolean condition();
    String failed();
    void setStage(DungeonStage stage);
    void setActor(TBActor actor);
}
