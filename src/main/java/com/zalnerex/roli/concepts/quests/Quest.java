/*
 * The no-arg constructor gives defaults, and the copy constructor builds a live quest tied to a
 * trader's name and floor. Each requirement is cloned, so progress is counted per quest, while the
 * reward list is shared. Kill, pickup and drop events change the matching requirements by one and
 * then recompute completed. update refreshes the requirements through onLoad and binds every
 * reward to the stage; the copy constructor calls it itself.
 */
package com.zalnerex.roli.concepts.quests;

import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.concepts.quests.requirements.BringItemsRequirement;
import com.zalnerex.roli.concepts.quests.requirements.KillMonstersRequirement;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;

import java.util.ArrayList;
import java.util.List;

public class Quest {
    private String id;
    private String giver;
    private int giverFloor;
    private String description;
    private List<QuestRequirement> requirements;
    private boolean completed;
    private List<QuestReward> rewards;

    public Quest() {
        id = "none";
        giver = "";
        giverFloor = -1;
        description = "";
        requirements = new ArrayList<>();
        completed = false;
        rewards = new ArrayList<>();
    }

    public Quest(Quest quest, Trader giver, int floor, DungeonStage stage) {
        id = quest.id;
        this.giver = giver.getTraderName();
        this.giverFloor = floor;
        // In the source quest, description is a key into the dialogue lines; here it is resolved
        // once into display text.
        this.description = ResourceLoader.getInstance().getDialoguesLines().get(quest.description);
        this.requirements = new ArrayList<>();
        for (QuestRequirement qr: quest.requirements) {
            try {
                requirements.add((QuestRequirement) qr.clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        this.completed = false;
        // The list and its reward objects are shared with the source quest, so setStage in update
        // rebinds those same objects.
        this.rewards = quest.rewards;
        update(stage);
    }

    public void update(DungeonStage stage) {
        for (QuestRequirement requirement: requirements) {
            requirement.onLoad();
        }
        for (QuestReward reward: rewards) {
            reward.setStage(stage);
        }
    }

    public String getID() {
        return id;
    }

    public String giver() {
        return giver;
    }

    public int giverFloor() {
        return giverFloor;
    }

    public String getDescription() {
        return description;
    }

    public List<QuestRequirement> getRequirements() {
        return requirements;
    }

    public boolean isCompleted() {
        return completed;
    }

    public List<QuestReward> getRewards() {
        return rewards;
    }

    public void onMonsterKill(String id) {
        for (QuestRequirement r: this.requirements) {
            if (r instanceof KillMonstersRequirement) {
                // Matching is by id, one step per kill; progress beyond quantity is capped by
                // addProgress.
                if (((KillMonstersRequirement)r).getMonsterId().equals(id)) r.addProgress(1);
            }
        }
        check();
    }

    public void onItemPick(String id) {
        for (QuestRequirement r: this.requirements) {
            if (r instanceof BringItemsRequirement) {
                if (((BringItemsRequirement)r).getItemId().equals(id)) r.addProgress(1);
            }
        }
        check();
    }

    public void onItemDrop(String id) {
        for (QuestRequirement r: this.requirements) {
            if (r instanceof BringItemsRequirement) {
                // Dropping a counted item lowers progress, floored at 0, so a completed quest can
                // become incomplete again.
                if (((BringItemsRequirement)r).getItemId().equals(id)) r.addProgress(-1);
            }
        }
        check();
    }

    /**
     * Complete only when every requirement has current equal to quantity; capping in addProgress
     * makes overshoot count as done. An empty requirement list completes on the first event.
     */
    private void check() {
        for (QuestRequirement r: this.requirements) {
            if (r.currentProgress() != r.totalProgress()) {
                this.completed = false;
                return;
            }
        }
        this.completed = true;
    }
}
