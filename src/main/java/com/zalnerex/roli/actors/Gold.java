/*
 * Gold pile actor holding a coin amount, created unplaced at (-1,-1) so it is not drawn;
 * GoldDescriptor snapshots position and amount, and load restores both.
 */
package com.zalnerex.roli.actors;

import com.zalnerex.roli.stages.DungeonStage;

public class Gold extends MapActor {

    private int amount;

    public Gold(int amount, DungeonStage stage, DungeonMap map) {
        super("items", "gold", -1, -1, stage, map);
        this.amount = amount;
        setName("Золото");
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void load(GoldDescriptor gd) {
        // Restoring goes through setTilePosition so the pixel position moves along with the tile
        // position.
        this.setTilePosition(gd.tileX, gd.tileY);
        this.amount = gd.amount;
    }

    public static class GoldDescriptor {

        private int tileX;
        private int tileY;
        private int amount;

        public GoldDescriptor() {}

        public GoldDescriptor(Gold gold) {
            this.tileX = gold.tileX;
            this.tileY = gold.tileY;
            this.amount = gold.amount;
        }

    }
}
