/*
 * Action that hides the dialogue panel and then opens the bound trader's shop, in that order.
 */
package com.zalnerex.roli.concepts.dialogues.actions;

import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.concepts.dialogues.DialogueAction;
import com.zalnerex.roli.stages.DungeonStage;

public class TradeAction implements DialogueAction {
    private transient DungeonStage stage;
    private transient Trader trader;

    @Override
    public void run() {
        stage.getGUI().dialogHide();
        stage.getGUI().showShop(trader);
    }

    @Override
    public boolean condition() {
        // setActor stores only Trader actors, so any other actor makes this false and selectOption
        // returns "cantTrade".
        return trader != null;
    }

    @Override
    public String failed() {
        return "cantTrade";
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
