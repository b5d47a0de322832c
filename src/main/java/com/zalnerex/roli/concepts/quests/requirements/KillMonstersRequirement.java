/*
 * Describes a quest goal of killing monsters: onLoad turns monsterId and the required quantity
 * into display text, and clone copies the id, progress, target and text into a new instance.
 */
package com.zalnerex.roli.concepts.quests.requirements;

import com.zalnerex.roli.concepts.quests.QuestRequirement;
import com.zalnerex.roli.utils.ResourceLoader;

public class KillMonstersRequirement extends QuestRequirement {
	
	private String monsterId;
	
	public KillMonstersRequirement() {
		monsterId = "none";
		current = 0;
		quantity = 1;
		this.text = "";
	}
	
	public String getMonsterId() {
		return monsterId;
	}

	@Override
	public void onLoad() {
		// A quantity above one formats the monster name with argument 3 and otherwise with 1, so a
		// target of 5 takes the first branch.
		if (quantity > 1) {
			text = ResourceLoader.getInstance().getDialoguesLines().get("kill") + " " +  ResourceLoader.getInstance().getCharactersStrings().format(monsterId, 3);
		} else {
			text = ResourceLoader.getInstance().getDialoguesLines().get("kill") + " " +  ResourceLoader.getInstance().getCharactersStrings().format(monsterId, 1);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		KillMonstersRequirement newReq = new KillMonstersRequirement();
		newReq.quantity = quantity;
		newReq.current = current;
		newReq.monsterId = monsterId;
		newReq.text = text;
		return newReq;
	}

}
