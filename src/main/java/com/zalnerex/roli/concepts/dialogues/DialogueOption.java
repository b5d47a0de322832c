/*
 * One choice in a dialogue node. It links a text key to the key of the next node, with an optional
 * action and an optional visibility condition. setStage and setActor pass context on to whichever
 * of the two is present.
 */
package com.zalnerex.roli.concepts.dialogues;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.stages.DungeonStage;

class DialogueOption {
    int id;
    final String text;
    final String nextNodeKey;
    final DialogueAction action;
    final DialogueCondition condition;

    DialogueOption() {
        text = "";
        // Default target, which ends the dialogue when the option is picked.
        nextNodeKey = "exit";
        action = null;
        condition = null;
    }

    void setStage(DungeonStage stage) {
        if (action != null) action.setStage(stage);
        if (condition != null) condition.setStage(stage);
    }

    void setActor(TBActor actor) {
        if (action != null) action.setActor(actor);
        if (condition != null) condition.setActor(actor);
    }
}
