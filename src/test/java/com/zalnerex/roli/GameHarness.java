package com.zalnerex.roli;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.backends.headless.HeadlessApplicationConfiguration;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.actors.MapActor;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.stages.DungeonGUI;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.Variables;

import org.junit.Before;
import org.junit.BeforeClass;
import org.mockito.ArgumentCaptor;

import java.awt.Point;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

// Runs the game as the launcher does, on the headless backend with a mocked GL20, on the test's thread
public abstract class GameHarness {

    /**
     * The mocked graphics report this size, and tap() flips screen y against HEIGHT.
     */
    protected static final int WIDTH = 1280, HEIGHT = 800;

    /**
     * Seconds each frame advances; tests that need many small animation steps set 1/60 and put
     * 0.25 back.
     */
    protected float delta = 0.25f;
    protected RoLiGame game;
    protected InputProcessor input;
    protected DungeonStage stage;
    protected DungeonGUI gui;

    @BeforeClass
    public static void startBackend() {
        // One headless application serves every test class in the JVM; a renderInterval of -1
        // keeps its own loop from rendering, so frames come only from frames().
        if (Gdx.app == null) {
            HeadlessApplicationConfiguration config = new HeadlessApplicationConfiguration();
            config.renderInterval = -1;
            new HeadlessApplication(new ApplicationAdapter() {}, config);
        }
    }

    @Before
    public void startGame() {
        GL20 gl = mock(GL20.class);
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        // Only the status being asked for reads 1, so compile and link checks pass and every other
        // query reads 0.
        doAnswer(call -> answerStatus(call.getArgument(1), call.getArgument(2), GL20.GL_COMPILE_STATUS))
                .when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
        doAnswer(call -> answerStatus(call.getArgument(1), call.getArgument(2), GL20.GL_LINK_STATUS))
                .when(gl).glGetProgramiv(anyInt(), anyInt(), any(IntBuffer.class));
        Gdx.gl = Gdx.gl20 = gl;
        Gdx.graphics = mock(Graphics.class);
        // An answer rather than a fixed value, so a change to delta applies from the next frame.
        when(Gdx.graphics.getDeltaTime()).thenAnswer(call -> delta);
        when(Gdx.graphics.getWidth()).thenReturn(WIDTH);
        when(Gdx.graphics.getHeight()).thenReturn(HEIGHT);
        when(Gdx.graphics.getBackBufferWidth()).thenReturn(WIDTH);
        when(Gdx.graphics.getBackBufferHeight()).thenReturn(HEIGHT);
        Gdx.input = mock(Input.class);
        // Static and changed by the scaling test, so reset before every game.
        Variables.gScale = 2;
        Variables.TS = 32;

        game = new RoLiGame();
        game.create();
        game.resize(WIDTH, HEIGHT);
        ArgumentCaptor<InputProcessor> processor = ArgumentCaptor.forClass(InputProcessor.class);
        verify(Gdx.input).setInputProcessor(processor.capture());
        input = processor.getValue();
        // The casts rely on the order in the multiplexer: the GUI at 0, the stage at 2.
        gui = (DungeonGUI) ((InputMultiplexer) input).getProcessors().get(0);
        stage = (DungeonStage) ((InputMultiplexer) input).getProcessors().get(2);
        frames(1);
    }

    private static Object answerStatus(int pname, IntBuffer params, int status) {
        params.put(0, pname == status ? 1 : 0);
        return null;
    }

    protected void frames(int count) {
        for (int i = 0; i < count; i++) game.render();
    }

    // frames until the player may act again
    protected void ready() {
        // At most 100 frames, so a player that never becomes ready fails the test's assertions
        // instead of hanging it.
        for (int i = 0; i < 100 && !(stage.getPlayer().canAct() && !stage.getPlayer().playingAnimation()); i++) frames(1);
    }

    // a key held for one frame, then released, once the player may act
    protected void press(int keyCode) {
        ready();
        input.keyDown(keyCode);
        frames(1);
        input.keyUp(keyCode);
        ready();
    }

    // a click on the centre of a tile of the map, once the player may act
    protected void click(int tileX, int tileY) {
        ready();
        tap(tileX, tileY);
    }

    // a click on the centre of a tile of the map, at once
    protected void tap(int tileX, int tileY) {
        // Tile centre in world pixels, e.g. tile (7, 22) with TS 32 is (240, 720); projected y
        // counts up from the bottom, touch y down from the top.
        Vector3 screen = stage.getCamera().project(new Vector3((tileX + .5f) * Variables.TS, (tileY + .5f) * Variables.TS, 0));
        int x = (int) screen.x, y = HEIGHT - 1 - (int) screen.y;
        input.touchDown(x, y, 0, Input.Buttons.LEFT);
        input.touchUp(x, y, 0, Input.Buttons.LEFT);
    }

    // turns of SPACE until the condition holds, looked at after every frame
    protected boolean waitUntil(BooleanSupplier condition, int turns) {
        for (int turn = 0; turn < turns; turn++) {
            ready();
            input.keyDown(Input.Keys.SPACE);
            input.keyUp(Input.Keys.SPACE);
            // i > 0 renders at least one frame after the key, so a player still ready from before
            // cannot end the turn unseen; at most 20 frames a turn.
            for (int i = 0; i < 20 && !(stage.getPlayer().canAct() && i > 0); i++) {
                frames(1);
                if (condition.getAsBoolean()) return true;
            }
        }
        return false;
    }

    // the player and an actor of that kind in a row, on a new floor the others leave as corpses rot away, but one of each kind kept
    protected TBActor faceToFace(String id, int distance, String... kept) {
        descend();
        TBActor monster = find(id);
        List<String> keep = new ArrayList<>(Arrays.asList(kept));
        // A copy, as the loop removes actors from the level list.
        for (TBActor actor : stage.getCurrentLevelActors().toArray(TBActor.class))
            if (actor != monster && actor != stage.getPlayer() && !keep.remove(actor.getID())) {
                // Taken off both the scene and the level list.
                actor.remove();
                stage.getCurrentLevelActors().removeValue(actor, true);
            }
        // Two spare tiles beyond the monster.
        Point row = freeRow(distance + 2);
        stage.getPlayer().setTilePosition(row.x, row.y);
        monster.setTilePosition(row.x + distance, row.y);
        stage.updateLights();
        return monster;
    }

    // the first potion of that kind the player carries
    protected Potion potion(String id) {
        for (Item item : stage.getPlayer().getItems())
            if (item.getID().equals(id)) return (Potion) item;
        throw new AssertionError("no " + id);
    }

    protected DungeonMap map() {
        try {
            // Fails at run time if MapActor's field is renamed.
            Field map = MapActor.class.getDeclaredField("map");
            map.setAccessible(true);
            return (DungeonMap) map.get(stage.getPlayer());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // down the stairs of the current floor
    protected void descend() {
        stage.getPlayer().setTilePosition(map().getExitX(), map().getExitY());
        press(Input.Keys.C);
    }

    // the first living actor of that kind on the current floor
    protected TBActor find(String id) {
        for (TBActor actor : stage.getCurrentLevelActors())
            if (actor.getID().equals(id) && !actor.isDead()) return actor;
        throw new AssertionError("no " + id);
    }

    // the first of a row of free tiles, far from the other actors
    protected Point freeRow(int length) {
        // x stops short of the width so the whole row fits on the map.
        for (int y = 1; y < map().getH() - 1; y++)
            for (int x = 1; x < map().getW() - length; x++) {
                int free = 0;
                while (free < length && free(x + free, y, 3)) free++;
                if (free == length) return new Point(x, y);
            }
        throw new AssertionError("no free row of tiles");
    }

    // passable and far from the actors but the player
    protected boolean free(int x, int y, int distance) {
        if (!map().isPassable(x, y, true)) return false;
        // Straight-line distance; the player never counts.
        for (TBActor actor : stage.getCurrentLevelActors())
            if (actor != stage.getPlayer() && Vector2.dst(actor.getTileX(), actor.getTileY(), x, y) <= distance) return false;
        return true;
    }

    // all the text that a group of the GUI shows
    protected static String text(Actor actor) {
        if (!actor.isVisible()) return "";
        // Each label ends its own line, so tests match "\n ..." to find text at the start of a
        // label.
        if (actor instanceof Label) return ((Label) actor).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (actor instanceof Group)
            for (Actor child : ((Group) actor).getChildren()) sb.append(text(child));
        return sb.toString();
    }
}
