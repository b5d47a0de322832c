/*
 * Describes a quest goal of bringing an item: it holds the item id, and onLoad builds the display
 * text from the shared ResourceLoader string tables; clone gives a separate copy with the same
 * progress.
 */
package com.zalnerex.roli.concepts.quests.requirements;

import com.zalnerex.roli.concepts.quests.QuestRequirement;
import com.zalnerex.roli.utils.ResourceLoader;

public class BringItemsRequirement extends QuestRequirement {

	private String itemId;

	public BringItemsRequirement() {
		itemId = "";
		current = 0;
		quantity = 1;
		this.text = "";
	}
	
	public String getItemId() {
		return itemId;
	}
	
	@Override
	public void onLoad() {
		if (quantity > 1) {
			// The text is the "bring" dialogue line, a space, then the item name stored under
			// itemId plus ".name", so an id of sword reads the key sword.name.
			text = ResourceLoader.getInstance().getDialoguesLines().get("bring") + " " + ResourceLoader.getInstance().getItemsStrings().get(itemId + ".name");
		} else {
			text = ResourceLoader.getInstance().getDialoguesLines().get("bring") + " " + ResourceLoader.getInstance().getItemsStrings().get(itemId + ".name");
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		BringItemsRequirement newReq = new BringItemsRequirement();
		newReq.quantity = quantity;
		newReq.current = current;
		newReq.itemId = itemId;
		newReq.text = text;
		return newReq;
	}

}
