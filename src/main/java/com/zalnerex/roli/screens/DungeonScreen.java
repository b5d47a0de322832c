/*
 * Shows a dungeon stage with a GUI stage above it, passing both the frame time, window size and
 * input, and disposing both together.
 */
package com.zalnerex.roli.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.input.GestureDetector;
import com.zalnerex.roli.stages.DungeonGUI;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.Variables;

public class DungeonScreen extends ScreenAdapter {

    private DungeonStage stage;
    private DungeonGUI gui;

    public DungeonScreen() {
        stage = new DungeonStage(1);
        gui = new DungeonGUI(stage);
        // Each event goes to the GUI first, then to gesture detection on the stage, then to the
        // stage itself, stopping at the first handler that consumes it.
        Gdx.input.setInputProcessor(new InputMultiplexer(gui, new GestureDetector(stage), stage));
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(Variables.black.r, Variables.black.g, Variables.black.b, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
        // Drawn after the stage so the GUI appears on top.
        gui.act(delta);
        gui.draw();
    }

    @Override
    public void resize(int width, int height) {
        stage.resize(width, height);
        gui.resize(width, height);
    }

    @Override
    public void dispose() {
        stage.dispose();
        gui.dispose();
    }
}
