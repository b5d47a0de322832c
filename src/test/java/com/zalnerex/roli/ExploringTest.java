/*
 * Plays the game through key presses, clicks, taps and drags sent to the inherited input, runs
 * frames, and then checks the map, player, camera and log. Each test uses the stage, gui, input
 * and delta fields and the helpers it inherits from GameHarness to press keys, click tiles, run
 * frames and go down the stairs. Several asserted coordinates come from the first floor's fixed
 * layout. A new game puts the player at (4, 20), column 0 of row 20 is a wall, and coming back up
 * from floor 2 puts the player at (35, 20).
 */
package com.zalnerex.roli;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.actors.Effect;
import com.zalnerex.roli.actors.Gold;
import com.zalnerex.roli.actors.MapActor;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import org.junit.Test;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ExploringTest extends GameHarness {

    @Test
    public void arrowKeysWalkATileATurnWallsStopAndSpaceWaits() {
        Player player = stage.getPlayer();
        // At a sixtieth of a second per frame, twenty frames give the step and the camera time to
        // settle before the checks.
        delta = 1 / 60f;
        press(Input.Keys.RIGHT);
        frames(20);
        // One step right from the start at (4, 20); the tile five columns further on must already
        // be visible.
        assertEquals(5, player.getTileX());
        assertEquals(20, player.getTileY());
        assertTrue(map().isTileVisible(10, 20));
        // The camera follows the middle of the player's tile, to within a quarter of a tile.
        assertEquals(player.getX() + Variables.TS / 2, stage.getCamera().position.x, Variables.TS / 4f);
        // Column 0 of this row is wall, so a step left from column 1 is refused and the player
        // does not move.
        player.setTilePosition(1, 20);
        press(Input.Keys.LEFT);
        assertEquals(1, player.getTileX());
        // Waiting counts as a turn, so the global turn counter goes up by exactly one, and the
        // wait is written to the log.
        long turns = Variables.turns;
        press(Input.Keys.SPACE);
        assertEquals(turns + 1, Variables.turns);
        assertTrue(text(gui.getRoot()).contains("Вы ждёте."));
    }

    @Test
    public void walkingIntoOrClickingAClosedDoorOpensItCClosesItAndMonstersTakeTheirTurns() {
        Point door = null;
        // Floors are made and left until one has a closed door with a free tile directly below it,
        // because the player must stand there and step up into the door.
        while (door == null) {
            descend();
            door = closedDoorWithFloorBelow();
        }
        Player player = stage.getPlayer();
        player.setTilePosition(door.x, door.y + 1);
        // Walking into the closed door opens it without moving the player, who stays on the row
        // below.
        press(Input.Keys.UP);
        assertTrue(map().isThereAOpenedDoor(door.x, door.y));
        assertEquals(door.y + 1, player.getTileY());
        // C closes the next door; a click on the closed door then opens it again while the player
        // stays in place.
        press(Input.Keys.C);
        assertTrue(map().isThereAClosedDoor(door.x, door.y));
        click(door.x, door.y);
        assertTrue(map().isThereAOpenedDoor(door.x, door.y));
        assertEquals(door.y + 1, player.getTileY());

        // Each actor's tile is recorded before two waits. At least one actor other than the player
        // must then be somewhere else, which shows that the waits gave the monsters turns.
        Map<TBActor, Point> places = new HashMap<>();
        for (TBActor actor : stage.getCurrentLevelActors()) places.put(actor, new Point(actor.getTileX(), actor.getTileY()));
        press(Input.Keys.SPACE);
        press(Input.Keys.SPACE);
        int moved = 0;
        for (TBActor actor : stage.getCurrentLevelActors())
            if (actor != player && !places.get(actor).equals(new Point(actor.getTileX(), actor.getTileY()))) moved++;
        assertTrue(moved > 0);
    }

    /**
     * Scans the inner tiles row by row from the top and returns the first closed door whose tile
     * below passes free(), or null when the floor has none. The border rows and columns are
     * skipped, so y + 1 always stays on the map.
     */
    private Point closedDoorWithFloorBelow() {
        DungeonMap map = map();
        for (int y = 1; y < map.getH() - 1; y++)
            for (int x = 1; x < map.getW() - 1; x++)
                if (map.isThereAClosedDoor(x, y) && free(x, y + 1, 4)) return new Point(x, y);
        return null;
    }

    @Test
    public void clicksWalkAlongThePathBreakWallsSelectActorsAndDragPansTheCamera() {
        Player player = stage.getPlayer();
        // A click on the wall at (0, 20) breaks it and leaves an Effect actor on the stage.
        click(0, 20);
        assertFalse(map().isObstacle(0, 20));
        boolean explosion = false;
        for (Actor actor : stage.getActors()) explosion |= actor instanceof Effect;
        assertTrue(explosion);

        // A click on a floor tile makes the player walk there along a path, and twenty frames are
        // enough to arrive.
        click(7, 22);
        frames(20);
        assertEquals(new Point(7, 22), new Point(player.getTileX(), player.getTileY()));

        // the broken corner is shut in by the border: a click on it while walking stops the walk
        player.setTilePosition(2, 2);
        // The corner wall at (0, 0) is broken first, so the later tap lands on a tile the player
        // cannot reach.
        stage.updateLights();
        click(0, 0);
        delta = 1 / 60f;
        click(6, 2);
        // Frames run one at a time, at most sixty, until the player can act while its walking
        // animation still plays, so the tap comes in the middle of the walk.
        for (int i = 0; i < 60 && !(player.canAct() && player.playingAnimation()); i++) frames(1);
        tap(0, 0);
        frames(60);
        // The walk towards column 6 must have stopped before it got there.
        assertTrue(player.getTileX() < 6);
        // The frame time goes back to a quarter of a second for the rest of the test.
        delta = 0.25f;

        descend();
        // On the second floor the player and the smith are set two tiles apart on the row that
        // freeRow(3) returns.
        Point row = freeRow(3);
        TBActor smith = find("smith");
        smith.setTilePosition(row.x + 2, row.y);
        player.setTilePosition(row.x, row.y);
        stage.updateLights();
        // The first click on the smith only selects it. The second click makes the player walk
        // towards it, at least one tile along the row.
        click(row.x + 2, row.y);
        frames(1);
        assertEquals(smith, stage.getSelectedActor());
        click(row.x + 2, row.y);
        frames(20);
        assertTrue(player.getTileX() >= row.x + 1);

        // Dragging from (600, 400) to (400, 200) on the screen moves the camera 200 units along
        // each axis, to within one unit.
        Vector3 camera = stage.getCamera().position.cpy();
        input.touchDown(600, 400, 0, Input.Buttons.LEFT);
        input.touchDragged(500, 300, 0);
        input.touchDragged(400, 200, 0);
        input.touchUp(400, 200, 0, Input.Buttons.LEFT);
        assertEquals(camera.x + 200, stage.getCamera().position.x, 1);
        assertEquals(camera.y + 200, stage.getCamera().position.y, 1);
    }

    @Test
    public void stairsLeadDownToANewFloorAndUpToTheKeptOne() {
        // One descent reaches floor 2 and is announced in the log.
        descend();
        assertEquals(2, stage.getCurrentLevel());
        assertTrue(text(gui.getRoot()).contains("Вы спускаетесь на этаж 2."));
        TBActor smith = find("smith");
        // placed 5 tiles from the entry at most, it may have taken a step or two since
        assertTrue(Math.abs(smith.getTileX() - map().getEntryX()) <= 7 && Math.abs(smith.getTileY() - map().getEntryY()) <= 7);
        // Floor 2 must hold a red dragon, more than twenty actors and at least 20 gold on its 40
        // by 40 tiles.
        find("redDragon");
        assertTrue(stage.getCurrentLevelActors().size > 20);
        int gold = 0;
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                for (MapActor item : stage.itemsAt(x, y, 1)) if (item instanceof Gold) gold += ((Gold) item).getAmount();
        assertTrue(gold >= 20);

        Player player = stage.getPlayer();
        // C on the entry stairs climbs back up and puts the player at (35, 20) on floor 1.
        player.setTilePosition(map().getEntryX(), map().getEntryY());
        press(Input.Keys.C);
        assertEquals(1, stage.getCurrentLevel());
        assertEquals(new Point(35, 20), new Point(player.getTileX(), player.getTileY()));
        // C there goes down again to floor 2 and finds the same smith object, so a floor that was
        // visited before is kept and not made again.
        press(Input.Keys.C);
        assertEquals(2, stage.getCurrentLevel());
        assertEquals(smith, find("smith"));
    }

    @Test
    public void gPicksUpTheGoldAndTheItemsThatFitWithOneLogLine() {
        Player player = stage.getPlayer();
        int gold = player.getGold();
        int items = player.getItems().size();
        // Thirty gold, one potion and five iron armours are placed on the player's starting tile
        // at (4, 20).
        stage.addGold(30, 4, 20);
        stage.addItem(new Potion("hpPotion", 1, stage, map()), 4, 20);
        for (int i = 0; i < 5; i++) stage.addItem(new Armor("ironArmor", 1, stage, map()), 4, 20);
        // G takes all the gold but only three of the six items, keeping the inventory within the
        // maximum weight. The pick-up is reported in one log line, and the other three items stay
        // on the floor.
        press(Input.Keys.G);
        assertEquals(gold + 30, player.getGold());
        assertEquals(items + 3, player.getItems().size());
        assertTrue(player.getInventoryWeight() <= player.getParameters().getMaxWeight());
        assertTrue(text(gui.getRoot()), text(gui.getRoot()).contains("подбирает 30 золота"));
        assertEquals(3, stage.itemsAt(4, 20, 1).size());

        // Gold on the player's own tile is also picked up by a click on that tile.
        stage.addGold(5, 4, 20);
        click(4, 20);
        ready();
        assertEquals(gold + 35, player.getGold());
    }

    @Test
    public void saveAndLoadBringBackTheFloorsTheActorsTheItemsAndThePlayer() {
        Player player = stage.getPlayer();
        // The poison potion enchants the worn sword, and the strength potion's effect sets the
        // strength that the load must bring back.
        player.usePotion(potion("poisonPotion"));
        player.usePotion(potion("strengthPotion"));
        descend();
        // The scene on floor 2 puts the orc two tiles along the row and the player one tile along
        // it. Gold and an axe lie on the row's first tile, and a quest from the smith is active.
        Point row = freeRow(3);
        TBActor orc = find("orc");
        orc.setTilePosition(row.x + 2, row.y);
        player.setTilePosition(row.x + 1, row.y);
        stage.addGold(40, row.x, row.y);
        stage.addItem(new Weapon("axe", 2, stage, map()), row.x, row.y);
        stage.addQuest(ResourceLoader.getInstance().getNewQuest("killSlimes", (Trader) find("smith"), 2, stage));
        // These values are read just before S writes the save file.
        int orcHealth = orc.getParameters().getHealth(), orcItems = orc.getItems().size();
        int items = player.getItems().size(), strength = player.getParameters().getS();
        List<MapActor> floor = stage.itemsAt(row.x, row.y, 1);
        int floorGold = ((Gold) floor.get(0)).getAmount(), floorItems = floor.size();
        press(Input.Keys.S);
        assertTrue(ResourceLoader.getInstance().saveFile().exists());

        // Afterwards the state is changed on purpose: a step left onto the goods, G to pick them
        // up, and a descent. L must undo all of it.
        press(Input.Keys.LEFT);
        press(Input.Keys.G);
        descend();
        press(Input.Keys.L);
        // The save file is deleted so that no save is left behind after the test.
        ResourceLoader.getInstance().saveFile().delete();

        assertEquals(2, stage.getCurrentLevel());
        assertEquals(new Point(row.x + 1, row.y), new Point(player.getTileX(), player.getTileY()));
        assertEquals(items, player.getItems().size());
        assertEquals(strength, player.getParameters().getS());
        Weapon sword = (Weapon) player.getEquippedItemInSlot(Outfit.EquipDoll.rArm);
        assertTrue(sword.isEnchanted() && sword.getEnchantSpell() == Spells.POISON);
        TBActor loadedOrc = stage.actorAt(row.x + 2, row.y);
        assertEquals("orc", loadedOrc.getID());
        assertEquals(orcHealth, loadedOrc.getParameters().getHealth());
        assertEquals(orcItems, loadedOrc.getItems().size());
        floor = stage.itemsAt(row.x, row.y, 1);
        assertEquals(floorGold, ((Gold) floor.get(0)).getAmount());
        assertEquals(floorItems, floor.size());
        // The loaded floor keeps its order, with the gold first and the axe last.
        assertEquals("axe", ((Item) floor.get(floorItems - 1)).getID());
        assertEquals("killSlimes", stage.getActiveQuests().get(0).getID());
        // Going down after the load reaches floor 3, so the floor count came back with the save.
        descend();
        assertEquals(3, stage.getCurrentLevel());
    }

    @Test
    public void whenThePlayerDiesTheMapLightsUpAndRStartsANewGameInTheVillage() {
        descend();
        Player player = stage.getPlayer();
        TBActor orc = find("orc");
        while (!player.isDead()) orc.attack(player);
        // Five frames after the orc has killed the player, every tile is visible, from corner (0,
        // 0) to corner (39, 39).
        frames(5);
        assertTrue(map().isTileVisible(0, 0) && map().isTileVisible(39, 39));
        // F1 on the death screen shows the help, which includes the new-game key.
        press(Input.Keys.F1);
        assertTrue(text(gui.getRoot()).contains("R - новая игра"));
        // R starts a new game on floor 1 at (4, 20) with full health, and the same Player object
        // is alive again.
        press(Input.Keys.R);
        assertEquals(1, stage.getCurrentLevel());
        assertFalse(player.isDead());
        assertEquals(player.getParameters().getMaxHealth(), player.getParameters().getHealth());
        assertEquals(new Point(4, 20), new Point(player.getTileX(), player.getTileY()));
    }

    @Test
    public void numpadPlusAndMinusScaleTheMapTheFontAndTheWindows() {
        Player player = stage.getPlayer();
        float lineHeight = ResourceLoader.getInstance().getFont().getLineHeight();
        // Plus raises the scale from 2 to 3. A tile then spans 48 pixels instead of 32, and the
        // font's line height grows by half, to within 2 pixels.
        press(Input.Keys.PLUS);
        assertEquals(3, Variables.gScale);
        assertEquals(player.getTileX() * 48, player.getX(), 0.01f);
        assertEquals(lineHeight * 3 / 2, ResourceLoader.getInstance().getFont().getLineHeight(), 2);
        // The inventory dialog opens at the new scale, and Escape closes it before Minus lowers
        // the scale again.
        press(Input.Keys.I);
        assertTrue(gui.dialogOnTheScreen());
        press(Input.Keys.ESCAPE);
        press(Input.Keys.MINUS);
        assertEquals(2, Variables.gScale);
        assertEquals(player.getTileX() * 32, player.getX(), 0.01f);
    }

    @Test
    public void f1ShowsTheHelpOfTheContextAndAClickOnTheLogResizesIt() {
        // F1 turns the main help on and off. With the inventory open, F1 shows the inventory's own
        // help instead.
        press(Input.Keys.F1);
        assertTrue(text(gui.getRoot()).contains("Пробел - ждать"));
        press(Input.Keys.F1);
        assertFalse(text(gui.getRoot()).contains("Пробел - ждать"));
        press(Input.Keys.I);
        press(Input.Keys.F1);
        assertTrue(text(gui.getRoot()).contains("D - бросить"));
        press(Input.Keys.ESCAPE);

        // A name in square brackets becomes a separate label drawn in blue.
        gui.addLogLine("[Герой] видит лог.");
        frames(1);
        Label name = null;
        ScrollPane log = null;
        // Every widget under the gui is searched for the label that holds the name and for the
        // first scroll pane, which the test uses as the log.
        for (Actor actor : gui.getActors()) for (Actor child : descendants(actor)) {
            if (child instanceof Label && ((Label) child).getText().toString().equals("Герой")) name = (Label) child;
            if (child instanceof ScrollPane && log == null) log = (ScrollPane) child;
        }
        assertEquals(Variables.blue, name.getStyle().fontColor);
        float height = log.getHeight();
        // The log's centre is converted from local to stage to screen coordinates so that the
        // touch lands on it.
        Vector2 centre = gui.stageToScreenCoordinates(log.localToStageCoordinates(new Vector2(log.getWidth() / 2, log.getHeight() / 2)));
        input.touchDown((int) centre.x, (int) centre.y, 0, Input.Buttons.LEFT);
        input.touchUp((int) centre.x, (int) centre.y, 0, Input.Buttons.LEFT);
        // One click makes the log ten thirds as tall as before, to within half its old height.
        frames(1);
        assertEquals(height * 10 / 3, log.getHeight(), height / 2);
    }

    /**
     * Returns the actor and everything beneath it, depth first, with each parent listed before its
     * children.
     */
    private static List<Actor> descendants(Actor actor) {
        List<Actor> all = new ArrayList<>();
        all.add(actor);
        if (actor instanceof Group)
            for (Actor child : ((Group) actor).getChildren()) all.addAll(descendants(child));
        return all;
    }
}
