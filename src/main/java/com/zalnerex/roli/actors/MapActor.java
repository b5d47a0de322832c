/*
 * Base for anything on the dungeon grid: it keeps a tile position and a square tile size next to
 * the scene2d pixel position and size. It draws its texture only once it is placed and stands on a
 * lit tile. Tile coordinates of -1 mean not placed, and the constructor then leaves the pixel
 * position untouched. getStage returns the DungeonStage given at construction, not the stage the
 * actor was added to.
 */
package com.zalnerex.roli.actors;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

public abstract class MapActor extends Actor {

    protected DungeonStage stage;
    protected DungeonMap map;
    protected int tileX, tileY;
    protected int tileSize;
    protected TextureRegion tr;


    public MapActor(String groupId, String id, int x, int y, DungeonStage stage, DungeonMap map) {
        this(groupId, id, x, y, 1, stage, map);
    }

    public MapActor(String groupId, String id, int x, int y, int size, DungeonStage stage, DungeonMap map) {
        this.stage = stage;
        this.map = map;
        tr = ResourceLoader.getInstance().getTR(groupId, id);
        tileX = x;
        tileY = y;
        tileSize = size;
        this.setSize(Variables.TS * size, Variables.TS * size);
        if (x != -1 && y != -1) this.setPosition(x * Variables.TS, y * Variables.TS);
    }

    public void setTilePosition(int x, int y) {
        tileX = x;
        tileY = y;
        this.setPosition(x * Variables.TS, y * Variables.TS);
    }

    public void setTileSize(int size) {
        tileSize = size;
        this.setSize(Variables.TS * size, Variables.TS * size);
    }

    public int getTileX() {
        return tileX;
    }

    public int getTileY() {
        return tileY;
    }

    public int getTileSize() {
        return tileSize;
    }

    public void setMap(DungeonMap map) {
        this.map = map;
    }

    @Override
    public DungeonStage getStage() {
        return stage;
    }

    /**
     * One lit tile anywhere in the covered square is enough to count as illuminated.
     */
    public boolean isIlluminated() {
        if (tileSize == 1) {
            if (map.isTileVisible(tileX, tileY)) return true;
        } else {
            for (int y = 0; y < tileSize; y++) {
                for (int x = 0; x < tileSize; x++) {
                    if (map.isTileVisible(tileX + x, tileY + y)) return true;
                }
            }
        }
        return false;
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The -1 check keeps isIlluminated from indexing the map with negative coordinates for
        // unplaced actors.
        if (tileX != -1 && tileY != -1)
            if (isIlluminated())
                batch.draw(tr, getX(), getY(), getTileSize() * Variables.TS, getTileSize() * Variables.TS);
    }
}
