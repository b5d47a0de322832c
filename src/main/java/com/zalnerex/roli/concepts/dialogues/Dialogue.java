/*
 * Runs one conversation as a graph of nodes keyed by string, with the current node falling back to
 * "start" when none is set. Text and option labels are looked up in the ResourceLoader dialogue
 * lines under keys built from the dialogue id, the node text and the option text.
 * getCurrentNodeOptions lists only options whose condition passes. selectOption runs the option's
 * action and then moves to the next node, or ends the dialogue on "exit". restart must run before
 * options are used, because it is what gives every action and condition its stage and actor.
 */
package com.zalnerex.roli.concepts.dialogues;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dialogue {
    private final String id;
    private final HashMap<String, DialogueNode> nodes;
    /**
     * Null means not yet resolved; getCurrentNode then falls back to the node keyed "start".
     */
    private DialogueNode currentNode;
    private boolean ended;

    public Dialogue() {
        id = "empty";
        nodes = new HashMap<>();
        currentNode = null;
        ended = false;
    }

    public String getID() {
        return id;
    }

    public void setCurrentNode(String id) {
        // Unknown ids are ignored, so the current node stays as it was.
        if (nodes.containsKey(id)) currentNode = nodes.get(id);
    }

    private DialogueNode getCurrentNode() {
        if (currentNode == null) currentNode = nodes.get("start");
        return currentNode;
    }

    public String getCurrentNodeText() {
        // With id "empty" and node text "greet", the key is "empty.greet".
        return ResourceLoader.getInstance().getDialoguesLines().get(id + "." + this.getCurrentNode().text);
    }

    public Map<Integer, String> getCurrentNodeOptions() {
        Map<Integer, String> map = new HashMap<>();
        for (DialogueOption option: this.getCurrentNode().options) {
            if (option.condition == null || option.condition.valid()) {
                // The option key extends the node key, e.g. "empty.greet.bye". Hidden options are
                // left out, so the option ids in the map can have gaps.
                map.put(option.id, ResourceLoader.getInstance().getDialoguesLines().get(
                        id + "." + this.getCurrentNode().text + "." + option.text));
            }
        }
        return map;
    }

    /**
     * An unknown id changes nothing and still returns "ok". If the action's condition fails, the
     * action's failed() key is returned and the node does not change.
     */
    public String selectOption(int id) {
        DialogueOption option = getCurrentNode().getOptionWithId(id);
        if (option != null) {
            String next = option.nextNodeKey;

            if (option.action != null) {
                if (!option.action.condition()) return option.action.failed();
                option.action.run();
            }

            if (next.equals("exit")) {
                // Ending leaves currentNode where it was; restart resets it.
                ended = true;
            } else {
                setCurrentNode(next);
            }
        }
        return "ok";
    }

    public boolean haveOptionWithId(int id) {
        return (getCurrentNode().getOptionWithId(id) != null);
    }

    public void restart(DungeonStage stage, TBActor actor) {
        setCurrentNode("start");
        for (DialogueNode dn: nodes.values()) {
            for (DialogueOption option: dn.options) {
                option.setStage(stage);
                option.setActor(actor);
            }
        }
        ended = false;
    }

    public boolean isEnded() {
        return ended;
    }

    private static class DialogueNode {
        final String text;
        final List<DialogueOption> options;

        DialogueNode() {
            text = "";
            options = new ArrayList<>();
        }

        DialogueOption getOptionWithId(int id) {
            for (DialogueOption option: options) {
                if (option.id == id) return option;
            }
            return null;
        }

    }
}
