/*
 * Grants experience as a quest reward: effect first logs the gain through the stage's GUI, then
 * adds amount to the player's parameters.
 */
package com.zalnerex.roli.concepts.quests.rewards;

import com.zalnerex.roli.concepts.quests.QuestReward;
import com.zalnerex.roli.utils.ResourceLoader;

public class ExpReward extends QuestReward {

	private int amount;
	public ExpReward() {
		amount = 1;
	}
	
	@Override
	public void effect() {
		stage.getGUI().addLogLine(ResourceLoader.getInstance().getLogLines().format("playerGet", stage.getPlayer(), ResourceLoader.getInstance().getLogLines().get("exp") + ": " + amount));
		stage.getPlayer().getParameters().addExp(amount);
	}

}
