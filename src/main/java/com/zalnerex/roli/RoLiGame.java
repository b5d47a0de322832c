/*
 * Boots the game: loads shared resources before showing the dungeon screen, then releases them on
 * shutdown ahead of the base Game cleanup.
 */
package com.zalnerex.roli;

import com.badlogic.gdx.Game;
import com.zalnerex.roli.screens.DungeonScreen;
import com.zalnerex.roli.utils.ResourceLoader;

public class RoLiGame extends Game {

    @Override
    public void create() {
        ResourceLoader.getInstance().load();
        setScreen(new DungeonScreen());
    }

    @Override
    public void dispose() {
        ResourceLoader.getInstance().dispose();
        super.dispose();
    }
}
