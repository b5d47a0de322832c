/*
 * Runs a turn-based roguelike session on a libGDX stage. It keeps every visited dungeon level,
 * fills new levels with monsters, a trader, items and gold, and advances turns. Keyboard and
 * gesture input become player actions, and each one ends in playerActs, which updates lighting and
 * the turn counter. Then act lets the non-player actors take turns until the player can act again.
 * Actors live both in the current Level's arrays and in drawing layer groups, so every level
 * change, load or death rebuilds those groups. The nested descriptor classes carry game state to
 * and from Base64-encoded JSON save data.
 */
package com.zalnerex.roli.stages;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.actors.Effect;
import com.zalnerex.roli.actors.Gold;
import com.zalnerex.roli.actors.MapActor;
import com.zalnerex.roli.actors.Monster;
import com.zalnerex.roli.actors.NPC;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.concepts.quests.Quest;
import com.zalnerex.roli.utils.AStar;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;
import com.zalnerex.roli.utils.generators.CaveGenerator;
import com.zalnerex.roli.utils.generators.DungeonGenerator;
import com.zalnerex.roli.utils.generators.DungeonPreRoomsGenerator;
import com.zalnerex.roli.utils.generators.EmptyMapGenerator;
import com.zalnerex.roli.utils.generators.Generator;
import com.zalnerex.roli.utils.generators.TmxGenerator;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import rlforj.los.BresLos;
import rlforj.los.IFovAlgorithm;
import rlforj.los.ILosAlgorithm;
import rlforj.los.PrecisePermissive;
import rlforj.math.Point2I;

public class DungeonStage extends Stage implements GestureDetector.GestureListener {

    /**
     * Writes standard JSON for save files, and the same instance reads them back in keyDown.
     */
    private Json json = new Json(JsonWriter.OutputType.json);

    private OrthographicCamera camera;

    /**
     * Map size in tiles, used for every generated level and for the bounds check in tap; newGame
     * sets both to 40.
     */
    private int mapW;
    private int mapH;

    /**
     * Generators for depths above 1; newLevel picks one at random, while depth 1 always loads the
     * fixed TMX map.
     */
    private List<Generator> dungeonGenerators;

    private Player player;
    private List<Quest> activeQuests;
    private List<Quest> completedQuests;
    private Array<Effect> effects;
    /**
     * Every level generated or loaded so far, keyed by depth starting at 1; revisiting a key
     * reuses the stored level with its actors and items.
     */
    private HashMap<Integer, Level> levels;

    /**
     * The level shown now; actorAt, addItem, addGold and most other helpers act on it rather than
     * on a passed level.
     */
    private Level currentLevel;
    private int currentLevelIndex;

    /**
     * Nine-patch frame that draw places around a selected non-player actor.
     */
    private NinePatch select;
    private AStar pathfinder;
    /**
     * Seconds gathered while the player is dead; each time it passes 0.2 the world advances one
     * turn.
     */
    private float dPause;
    /**
     * Set by arrow keys in keyDown and all cleared by any keyUp or by speakWith; while one stays
     * set, act moves one tile per turn, checking right before left, up and down.
     */
    private boolean rightPressed;
    private boolean leftPressed;
    private boolean upPressed;
    private boolean downPressed;
    private IFovAlgorithm fovAlgorithm;
    private ILosAlgorithm losAlgorithm;

    private DungeonGUI gui;
    private TBActor selectedActor;
    /**
     * Cache of illuminated actors for TAB cycling, ordered by distance to the player; playerActs
     * empties it because distances change after each action.
     */
    private TreeSet<TBActor> visibleActors;
    private Spells firstSpell;
    private Spells secondSpell;

    private Group mapLayer;
    private Group playerLayer;
    private Group npcLayer;
    private Group corpsesLayer;
    private Group itemsLayer;

    /**
     * Remaining tiles of a tap-chosen route, with the next step first; act consumes one per turn
     * while onThePath is true.
     */
    private List<Point> path;
    private boolean onThePath;

    private ResourceLoader loader = ResourceLoader.getInstance();

    /**
     * One dungeon floor: its map plus the turn-based actors and map items on it. The player is in
     * tbActors only while this level is current.
     */
    public static class Level {
        DungeonMap map;
        int mapW, mapH;
        Array<TBActor> tbActors = new Array<>();
        Array<MapActor> items = new Array<>();

        /**
         * Builds a blank map of the given size; newLevel replaces it and load refills it.
         */
        public Level(int mapW, int mapH) {
            this.mapW = mapW;
            this.mapH = mapH;
            map = new DungeonMap(mapW, mapH, new EmptyMapGenerator(mapW, mapH));
        }

        /**
         * Rebuilds the floor from a save descriptor, dropping current actors and items first. Any
         * actor whose type is not Monster becomes a Trader. Only weapon, armor and potion
         * descriptors become items, and other item descriptors are skipped. Each object is built
         * from its id and level, then its load call applies the rest of the saved state.
         */
        public void load(LevelDescriptor ld, final DungeonStage stage, final AStar pathfinder) {
            tbActors.clear();
            items.clear();

            map.load(ld.map);

            for (TBActor.ActorDescriptor actor : ld.actors) {
                TBActor newActor;
                if (actor.type == TBActor.ActorTypes.Monster)
                    newActor = new Monster(actor.parameters.id, actor.parameters.level, actor.tileX, actor.tileY, map, stage, pathfinder);
                else
                    newActor = new Trader(actor.parameters.id, actor.parameters.level, actor.tileX, actor.tileY, map, stage, pathfinder);
                newActor.load(actor);
                tbActors.add(newActor);
            }

            for (Item.ItemDescriptor item : ld.items) {
                if (item instanceof Weapon.WeaponDescriptor) {
                    Weapon weapon = new Weapon(item.id, item.level, stage, map);
                    weapon.load((Weapon.WeaponDescriptor) item);
                    items.add(weapon);
                } else if (item instanceof Armor.ArmorDescriptor) {
                    Armor armor = new Armor(item.id, item.level, stage, map);
                    armor.load((Armor.ArmorDescriptor) item);
                    items.add(armor);
                } else if (item instanceof Potion.PotionDescriptor) {
                    Potion potion = new Potion(item.id, item.level, stage, map);
                    potion.load((Potion.PotionDescriptor) item);
                    items.add(potion);
                }
            }

            for (Gold.GoldDescriptor gold : ld.gold) {
                // Created with amount 1; the descriptor's load then applies the saved state.
                Gold newGold = new Gold(1, stage, map);
                newGold.load(gold);
                items.add(newGold);
            }
        }

        /**
         * Saved form of one Level; the no-argument constructor gives the JSON reader an instance
         * with index 1 and empty lists to fill.
         */
        public static class LevelDescriptor {
            private final int index;
            private final DungeonMap.MapDescriptor map;
            private final List<TBActor.ActorDescriptor> actors;
            private final List<Item.ItemDescriptor> items;
            private final List<Gold.GoldDescriptor> gold;

            public LevelDescriptor() {
                index = 1;
                map = new DungeonMap.MapDescriptor();
                actors = new ArrayList<>();
                items = new ArrayList<>();
                gold = new ArrayList<>();
            }

            /**
             * Snapshots a level for saving. The player is skipped because StageDescriptor stores
             * it separately. Map items split into typed item descriptors and gold descriptors, and
             * an Item that is not a weapon, armor or potion is not saved.
             */
            public LevelDescriptor(Level level, int levelIndex) {
                index = levelIndex;
                map = new DungeonMap.MapDescriptor(level.map);
                actors = new ArrayList<>();
                for (TBActor actor : level.tbActors) {
                    if (!(actor instanceof Player)) {
                        actors.add(new TBActor.ActorDescriptor(actor));
                    }
                }
                items = new ArrayList<>();
                gold = new ArrayList<>();
                for (MapActor mActor : level.items) {
                    if (mActor instanceof Item) {
                        if (mActor instanceof Weapon) {
                            items.add(new Weapon.WeaponDescriptor((Weapon) mActor));
                        } else if (mActor instanceof Armor) {
                            items.add(new Armor.ArmorDescriptor((Armor) mActor));
                        } else if (mActor instanceof Potion) {
                            items.add(new Potion.PotionDescriptor((Potion) mActor));
                        }
                    } else if (mActor instanceof Gold) {
                        gold.add(new Gold.GoldDescriptor((Gold) mActor));
                    }
                }
            }
        }
    }

    /**
     * Whole-game save record: current depth, player state, both quest lists and every visited
     * level.
     */
    public static class StageDescriptor {
        private final int currentLevelIndex;
        private final TBActor.ActorDescriptor player;
        private final List<Quest> activeQuests;
        private final List<Quest> completedQuests;
        private final List<Level.LevelDescriptor> levels;

        public StageDescriptor() {
            currentLevelIndex = 1;
            player = new TBActor.ActorDescriptor();
            activeQuests = new ArrayList<>();
            completedQuests = new ArrayList<>();
            levels = new ArrayList<>();
        }

        /**
         * The quest lists are the stage's own list objects, not copies. Levels follow the
         * HashMap's key iteration order, and each keeps its index so loadFrom can map it back.
         */
        public StageDescriptor(DungeonStage stage) {
            currentLevelIndex = stage.currentLevelIndex;
            player = new TBActor.ActorDescriptor(stage.player);
            activeQuests = stage.activeQuests;
            completedQuests = stage.completedQuests;
            levels = new ArrayList<>();
            for (int levelIndex : stage.levels.keySet()) {
                levels.add(new Level.LevelDescriptor(stage.levels.get(levelIndex), levelIndex));
            }
        }
    }

    /**
     * Starts a new game at the given depth, with FIREBALL on Z and HEAL on X. The GUI is not set
     * yet, so newGame skips its GUI refresh here. setGUI must be called before act, keyDown or
     * tap, which use the GUI without a null check.
     */
    public DungeonStage(int level){
        super(new ScreenViewport());

        camera = new OrthographicCamera();
        // A y-down camera, so tile coordinates times the tile size give world pixels directly, as
        // the division in tap assumes.
        camera.setToOrtho(true);
        getViewport().setCamera(camera);

        mapLayer = new Group();
        playerLayer = new Group();
        npcLayer = new Group();
        corpsesLayer = new Group();
        itemsLayer = new Group();
        // Groups draw in the order added: the map at the bottom, then corpses, items, living NPCs,
        // and the player on top.
        addActor(mapLayer);
        addActor(corpsesLayer);
        addActor(itemsLayer);
        addActor(npcLayer);
        addActor(playerLayer);
        effects = new Array<>();

        // Line-of-sight checker shared by existLOS and firstActorOnLine; it must exist before
        // newGame runs.
        losAlgorithm = new BresLos(false);
        newGame(level);
        firstSpell = Spells.FIREBALL;
        secondSpell = Spells.HEAL;
    }

    /**
     * Resets all per-game state and builds the starting level. Depths above 1 also get monsters, a
     * trader, a dragon and loot, while depth 1 gets only what its map file supplies. An existing
     * player, as after a restart with R, is moved to the entry and reset rather than recreated.
     */
    private void newGame(int fromLevel) {
        Variables.turns = 0;

        rightPressed = false;
        leftPressed = false;
        upPressed = false;
        downPressed = false;

        mapW = 40;
        mapH = 40;

        dungeonGenerators = new ArrayList<Generator>();
        dungeonGenerators.add(new CaveGenerator(mapW, mapH));
        dungeonGenerators.add(new DungeonGenerator(mapW, mapH));
        dungeonGenerators.add(new DungeonPreRoomsGenerator(mapW, mapH));

        levels = new HashMap<Integer, Level>();
        // Must be set before newLevel and addNPCs, which read currentLevelIndex for monster level
        // and counts.
        currentLevelIndex = fromLevel;
        currentLevel = newLevel(fromLevel);
        mapLayer.clearChildren();
        mapLayer.addActor(currentLevel.map);
        if (fromLevel > 1) {
            addNPCs(currentLevel);
            addItems(currentLevel);
        }

        // Created only after the level exists because it needs the map; goToLevel and loadFrom
        // later rebind it with setMap.
        pathfinder = new AStar(currentLevel.map, this);
        if (player == null) {
            player = new Player(currentLevel.map.getEntryX(), currentLevel.map.getEntryY(), currentLevel.map, this);
        } else {
            player.setTilePosition(currentLevel.map.getEntryX(), currentLevel.map.getEntryY());
            player.reset(1);
        }
        // Appended after any monsters, so the player sits last in a fresh level's array.
        currentLevel.tbActors.add(player);

        activeQuests = new ArrayList<>();
        completedQuests = new ArrayList<>();

        // Order matters: updateNPCs clears the corpse layer, and updatePlayer may then add a dead
        // player to it.
        updateNPCs();
        updateItems();
        updatePlayer();

        fovAlgorithm = new PrecisePermissive();
        updateLights();

        dPause = 0;
        for (Effect effect : effects) {
            effect.remove();
        }
        effects.clear();
        selectedActor = player;
        // The comparator reads the player and currentLevel fields on each call, so it follows live
        // positions. Ties in squared distance fall back to position in tbActors, so distinct
        // actors at equal distance are not merged as duplicates by the TreeSet.
        visibleActors = new TreeSet<TBActor>(new Comparator<TBActor>() {
            @Override
            public int compare(TBActor o1, TBActor o2) {
                int byDistance = Float.compare(Vector2.dst2(o1.getTileX(), o1.getTileY(),
                        player.getTileX(), player.getTileY()),
                        Vector2.dst2(o2.getTileX(), o2.getTileY(),
                                player.getTileX(), player.getTileY()));
                return byDistance != 0 ? byDistance : Integer.compare(currentLevel.tbActors.indexOf(o1, true),
                        currentLevel.tbActors.indexOf(o2, true));
            }
        });

        select = loader.getSelectFrame();
        path = new LinkedList<>();
        onThePath = false;
        cameraOnPlayer();
        // gui is null on the call from the constructor; on a restart its windows, turn counter and
        // log are refreshed.
        if (gui != null) {
            gui.updateWindows(player);
            gui.updateTurnsCounter();
            gui.clearLog();
        }
    }

    /**
     * Creates a level for the given depth and registers it in levels. Depth 1 always uses the TMX
     * map. Deeper levels use a random generator, and MathUtils.random(n) is inclusive, so each of
     * the three can be chosen.
     */
    private Level newLevel(int level) {
        Level lev = new Level(mapW, mapH);
        lev.tbActors = new Array<TBActor>();
        lev.items = new Array<MapActor>();

        Generator alg;
        if (level == 1) {
            alg = new TmxGenerator("maps/village.tmx");
        } else {
            alg = dungeonGenerators.get(MathUtils.random(dungeonGenerators.size() - 1));
        }
        lev.map = new DungeonMap(lev.mapW, lev.mapH, alg);
        levels.put(level, lev);
        return lev;
    }

    /**
     * Moves the player to another depth. The old level's actors are only detached from the scene,
     * so they stay stored in levels and reappear on return. Descending places the player at the
     * new map's entry and ascending at its exit, so the stairs connect.
     */
    private void goToLevel(int level, boolean descend) {
        currentLevel.map.remove();
        // Removed first, so the player is neither detached with the other actors nor left in the
        // old level's list.
        currentLevel.tbActors.removeValue(player, true);
        for (TBActor actor : currentLevel.tbActors) {
            actor.remove();
        }
        for (MapActor item : currentLevel.items) {
            item.remove();
        }

        if (levels.containsKey(level)) {
            currentLevel = levels.get(level);
        } else {
            currentLevel = newLevel(level);
            // Only new levels are populated. By now currentLevel and the caller-updated
            // currentLevelIndex refer to the new level, which addNPCs and addItems rely on.
            if (level != 1) addNPCs(currentLevel);
            if (level != 1) addItems(currentLevel);
        }

        mapLayer.clearChildren();
        mapLayer.addActor(currentLevel.map);
        // The pathfinder must point at the new map before updateNPCs hands it to the NPCs.
        pathfinder.setMap(currentLevel.map);

        if (descend)
            player.setTilePosition(currentLevel.map.getEntryX(), currentLevel.map.getEntryY());
        else
            player.setTilePosition(currentLevel.map.getExitX(), currentLevel.map.getExitY());
        currentLevel.tbActors.add(player);
        selectedActor = player;
        updateNPCs();
        updateItems();
        updatePlayer();
        cameraOnPlayer();
    }

    /**
     * Rebuilds the corpse and NPC layers from the current level, giving each NPC the current
     * pathfinder and map. Dead NPCs go to the corpse layer and living ones to the NPC layer.
     */
    private void updateNPCs() {
        corpsesLayer.clearChildren();
        if (player.isDead()) {
            corpsesLayer.addActor(player);
        }
        npcLayer.clearChildren();
        for (TBActor actor : currentLevel.tbActors) {
            if (actor instanceof NPC) {
                ((NPC)actor).setPf(pathfinder);
                actor.setMap(currentLevel.map);
                if (actor.isDead()) {
                    corpsesLayer.addActor(actor);
                } else {
                    npcLayer.addActor(actor);
                }
            }
        }
    }

    private void updateItems() {
        itemsLayer.clearChildren();
        for (MapActor item : currentLevel.items) {
            itemsLayer.addActor(item);
        }
    }

    /**
     * Places the player in the corpse or player layer by death state; it runs after updateNPCs,
     * whose clear of the corpse layer would otherwise drop a dead player.
     */
    private void updatePlayer() {
        playerLayer.clearChildren();
        player.setMap(currentLevel.map);
        if (player.isDead()) {
            corpsesLayer.addActor(player);
        } else {
            playerLayer.addActor(player);
        }
    }

    public void setGUI(DungeonGUI gui) {
        this.gui = gui;
    }

    /**
     * Reapplies every actor's current tile position; keyDown calls it after a scale change so
     * placements are recomputed.
     */
    public void updatePositions() {
        player.setTilePosition(player.getTileX(), player.getTileY());
        for (MapActor item : currentLevel.items) {
            item.setTilePosition(item.getTileX(), item.getTileY());
        }
        for (TBActor actor : currentLevel.tbActors) {
            actor.setTilePosition(actor.getTileX(), actor.getTileY());
        }
    }

    public TBActor getSelectedActor() {
        return selectedActor;
    }

    /**
     * Fills a new level with monsters, one smith trader near the entry and one redDragon. The
     * count grows with depth and is split by fixed shares. At depth 2 there are 20 + (int)3.0 = 23
     * monsters: 6 slimes, 4 skeleton archers, 2 eyes, 4 bats, 2 shamans and 2 orcs, and the 3 left
     * over by rounding become green slimes. It reads currentLevel and currentLevelIndex, so both
     * must already refer to the level being filled.
     */
    private void addNPCs(Level level) {
        int monstersCount = 20 + (int)(currentLevelIndex * 1.5f);

        int slimes = (int)(monstersCount * 0.3f);
        int sArchers = (int)(monstersCount * 0.2f);
        int eyes = (int)(monstersCount * 0.1f);
        int bats = (int)(monstersCount * 0.2f);
        int shamans = (int)(monstersCount * 0.1f);
        int orcs = (int)(monstersCount * 0.1f);

        final Point entry = new Point(currentLevel.map.getEntryX(), currentLevel.map.getEntryY());
        // Ordered by squared distance from the entry; the set treats equally distant points as
        // equal, so it may hold fewer than three.
        final TreeSet<Point> rndList = new TreeSet<Point>(new Comparator<Point>() {
            @Override
            public int compare(Point o1, Point o2) {
                return Float.compare(Vector2.dst2(o1.x, o1.y, entry.x, entry.y), Vector2.dst2(o2.x, o2.y, entry.x, entry.y));
            }
        });

        int totalAttempt = 0;
        for (int m = 0; m < monstersCount; m++) {
            rndList.clear();
            for (int n = 0; n < 3; n++) {
                Point p = level.map.getRandomFreeTile(1);
                if (!rndList.contains(p)) rndList.add(p);
            }
            // last() is the farthest of the samples, which pushes monsters away from where the
            // player arrives.
            Point p = rndList.last();

            // An occupied tile retries the same slot; the 10000 cap counts retries too, so a
            // crowded map can end with fewer monsters.
            if (actorAt(p.x, p.y) != null) m--;
            else {
                Monster monster;
                if (slimes > 0) {
                    monster = new Monster("greenSlime", currentLevelIndex, p.x, p.y, level.map, this, pathfinder);
                    slimes--;
                } else if (sArchers > 0) {
                    monster = new Monster("skeletonArcher", currentLevelIndex, p.x, p.y, level.map, this, pathfinder);
                    sArchers--;
                } else if (eyes > 0) {
                    monster = new Monster("evilEye", currentLevelIndex, p.x, p.y, level.map, this, pathfinder);
                    eyes--;
                } else if (bats > 0) {
                    monster = new Monster("bat", currentLevelIndex, p.x, p.y, level.map, this, pathfinder);
                    bats--;
                } else if (shamans > 0) {
                    monster = new Monster("shaman", currentLevelIndex, p.x, p.y, level.map, this, pathfinder);
                    shamans--;
                } else if (orcs > 0) {
                    monster = new Monster("orc", currentLevelIndex, p.x, p.y, level.map, this, pathfinder);
                    orcs--;
                } else {
                    monster = new Monster("greenSlime", currentLevelIndex, p.x, p.y, level.map, this, pathfinder);
                }
                level.tbActors.add(monster);
            }

            totalAttempt++;
            if (totalAttempt > 10000) break;
        }

        // The trader and dragon share one attempt counter; past 10000 the method returns and skips
        // the remaining placements.
        totalAttempt = 0;
        Point p;
        do {
            if (totalAttempt++ > 10000) return;
            // The chosen tile must have no actor and must not be the entry tile itself.
            p = level.map.getRandomFreeTile(1, entry, 5);
        } while (actorAt(p.x, p.y) != null || p.equals(entry));
        Trader trader = new Trader("smith", currentLevelIndex, p.x, p.y, level.map, this, pathfinder);
        level.tbActors.add(trader);

        // The dragon covers a 2x2 block, so all four tiles from p to (p.x+1, p.y+1) must be free
        // of actors.
        do {
            if (totalAttempt++ > 10000) return;
            p = level.map.getRandomFreeTile(2);
        } while (actorAt(p.x, p.y) != null
              || actorAt(p.x + 1, p.y) != null
              || actorAt(p.x + 1, p.y + 1) != null
              || actorAt(p.x, p.y + 1) != null);
        level.tbActors.add(new Monster("redDragon", currentLevelIndex, p.x, p.y, level.map, this, pathfinder));
    }

    /**
     * Scatters random loot. At depth 2 that is 2 + (int)1.0 = 3 items, each a sword (probability
     * 0.25), a shield (0.25) or an hpPotion (0.5). It also places 3 + (int)1.5 = 4 gold piles of
     * 20 to 100 each, the bounds being depth×10 and depth×50. addItem and addGold act on
     * currentLevel, so the level passed must be the current one.
     */
    public void addItems(Level level) {
        int itemsCount = 2 + (int)(currentLevelIndex * 0.5f);
        for (int i = 0; i < itemsCount; i++) {
            Point p = level.map.getRandomFreeTile(1);
            float rnd = MathUtils.random();
            Item item;
            if (rnd < 0.25f) {
                item = new Weapon("sword", currentLevelIndex, this, level.map);
            } else if (rnd < 0.5f) {
                item = new Armor("shield", currentLevelIndex, this, level.map);
            } else {
                item = new Potion("hpPotion", currentLevelIndex, this, level.map);
            }
            addItem(item, p.x, p.y);
        }

        int goldPiles = 3 + (int)(currentLevelIndex * .75f);
        for (int i = 0; i < goldPiles; i++) {
            Point p = level.map.getRandomFreeTile(1);
            int rndAmount = MathUtils.random(currentLevelIndex*10, currentLevelIndex*50);
            // addGold merges with a pile already on the tile, so two draws landing on the same
            // spot sum into one pile.
            addGold(rndAmount, p.x, p.y);
        }
    }

    /**
     * Adds a visual effect above all layer groups; act removes it once it reports complete.
     */
    public void addEffect(Effect effect) {
        effects.add(effect);
        addActor(effect);
        effect.toFront();
    }

    /**
     * Draws the stage, then a frame around the selected actor unless that is the player. The frame
     * starts gScale pixels up and left of the actor and spans its tile size times TS plus gScale
     * on each side. For a one-tile actor it is TS + 2·gScale wide.
     */
    @Override
    public void draw() {
        super.draw();

        if (selectedActor != player) {
            getBatch().begin();
            select.draw(getBatch(),
                    selectedActor.getX() - Variables.gScale,
                    selectedActor.getY() - Variables.gScale,
                    selectedActor.getTileSize() * Variables.TS + Variables.gScale * 2,
                    selectedActor.getTileSize() * Variables.TS + Variables.gScale * 2);
            getBatch().end();
        }
    }

    /**
     * Per-frame driver: it prunes finished effects and drops a selection that is no longer lit.
     * When the player can act, it performs one path step or arrow move, or, while the player is
     * dead, ticks the world every 0.2 s. Otherwise every other ready actor takes a turn, until the
     * player can act again.
     */
    @Override
    public void act(float delta){
        super.act(delta);
        gui.refresh();

        for (int i = 0; i < effects.size; i++) {
            Effect effect = effects.get(i);
            if (effect.isComplete()) {
                // Stepping i back keeps the next effect from being skipped after the removal
                // shifts the array.
                effects.removeIndex(i);
                effect.remove();
                i--;
            }
        }

        // The selection never stays on an actor the player cannot see.
        if (selectedActor != player && !selectedActor.isIlluminated()) {
            selectedActor = player;
        }

        if (player.canAct()) {
            if (player.isDead()) {
                dPause += delta;
                if (dPause > .2f) {
                    dPause = 0;
                    playerActs();
                }
            } else {
                // Input waits until the player's animation ends; meanwhile the camera follows the
                // player.
                if (!player.playingAnimation()) {
                    if (onThePath && path.size() > 0) {
                        Point step = path.get(0);
                        // A step blocked by an actor cancels the route instead of attacking or
                        // talking.
                        if (actorAt(step.x, step.y) != null) {
                            onThePath = false;
                            return;
                        }
                        // Opening a closed door on the route costs a turn; the step stays in the
                        // path and is walked on the next turn.
                        if (currentLevel.map.isThereAClosedDoor(step.x, step.y)) {
                            currentLevel.map.useTile(step.x, step.y);
                            updateLights();
                            player.startMoveAnimation(step.x > player.getTileX());
                            playerActs();
                            return;
                        }
                        player.moveTowards(step.x, step.y);
                        path.remove(0);
                        if (path.size() == 0) onThePath = false;
                        playerActs();
                        return;
                    }
                    // A held direction gives one move per turn for as long as its flag stays set.
                    if (rightPressed) {
                        playerMove(player.getTileX() + 1, player.getTileY());
                    } else if (leftPressed) {
                        playerMove(player.getTileX() - 1, player.getTileY());
                    } else if (upPressed) {
                        playerMove(player.getTileX(), player.getTileY() - 1);
                    } else if (downPressed) {
                        playerMove(player.getTileX(), player.getTileY() + 1);
                    }
                } else {
                    cameraOnPlayer();
                }
            }
        } else {
            // An index loop, because rotted actors are removed during the pass and i-- avoids
            // skipping the next one. nextMoment runs for every actor including the player, which
            // is how the player regains canAct.
            for (int i = 0; i < currentLevel.tbActors.size; i++) {
                TBActor actor = currentLevel.tbActors.get(i);
                actor.nextMoment();

                // Actors not yet ready neither spend time nor act this pass.
                if (!actor.canAct()) continue;
                if (actor instanceof Player) continue;

                actor.spendTime();
                actor.myTurn();
                if (actor.rotted()) {
                    actor.remove();
                    currentLevel.tbActors.removeIndex(i);
                    i--;
                }
            }
            gui.refresh();
        }
    }

    /**
     * Handles an arrow step to (x, y). On a walkable tile, an actor there is attacked if hostile
     * and spoken to otherwise, and an empty tile is a move. A door obstacle is used instead, with
     * the animation facing its side. Any other obstacle does nothing and costs no turn.
     */
    private void playerMove(int x, int y) {
        if (!currentLevel.map.isObstacle(x, y)) {
            TBActor actor = actorAt(x, y);
            if (actor != null) {
                if (player.isHostileTo(actor)) {
                    player.attack(actor);
                    selectedActor = actor;
                } else {
                    speakWith(actor);
                }
            } else {
                player.moveTowards(x, y);
            }

            playerActs();
        } else if (currentLevel.map.isThereADoor(x, y)) {
            currentLevel.map.useTile(x, y);
            if (x == player.getTileX()) {
                player.startMoveAnimation();
            } else {
                player.startMoveAnimation(x > player.getTileX());
            }
            playerActs();
        }
    }

    public Player getPlayer() {
        return player;
    }

    /**
     * Returns the first living actor in tbActors whose square footprint covers (x, y); the
     * footprint is tileSize tiles wide from the actor's top-left tile. A 2x2 actor at (3,4) covers
     * x 3–4 and y 4–5. Corpses are ignored, and tiles off the map give null.
     */
    public TBActor actorAt(int x, int y) {
        if (!currentLevel.map.contains(x, y)) return null;
        TBActor result = null;
        for (TBActor actor : currentLevel.tbActors) {
            if (!actor.isDead() && x >= actor.getTileX() && x < actor.getTileX() + actor.getTileSize()
                    && y >= actor.getTileY() && y < actor.getTileY() + actor.getTileSize()) {
                result = actor;
                break;
            }
        }

        return result;
    }

    /**
     * Uses the same footprint test as actorAt but collects every dead actor covering the tile; an
     * off-map tile simply matches nothing.
     */
    public List<TBActor> corpsesAt(int x, int y) {
        List<TBActor> corpses = new ArrayList<>();
        for (TBActor actor : currentLevel.tbActors) {
            if (actor.isDead() && x >= actor.getTileX() && x < actor.getTileX() + actor.getTileSize()
                    && y >= actor.getTileY() && y < actor.getTileY() + actor.getTileSize()) {
                corpses.add(actor);
            }
        }
        return corpses;
    }

    /**
     * Gathers corpses in the square of side 2·radius+1 around the center, clipped to the map. For
     * center (0,5) and radius 1, rows 4–6 and columns 0–1 are scanned. Returns null when the
     * center is off the map. The contains check drops repeats of multi-tile corpses found on
     * several tiles.
     */
    public List<TBActor> corpsesAround(int centerX, int centerY, int radius) {
        if (!currentLevel.map.contains(centerX, centerY)) return null;

        List<TBActor> totalCorpses = new ArrayList<>();

        final int startY = Math.max(centerY - radius, 0);
        final int endY = Math.min(centerY + radius + 1, currentLevel.mapH);
        final int startX = Math.max(centerX - radius, 0);
        final int endX = Math.min(centerX + radius + 1, currentLevel.mapW);
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                List<TBActor> corpses = corpsesAt(x, y);
                for (TBActor actor : corpses) {
                    if (!totalCorpses.contains(actor)) {
                        totalCorpses.add(actor);
                    }
                }
            }
        }

        return totalCorpses;
    }

    /**
     * Lists living actors in the clipped square around the seeker that are below max health and
     * not hostile to it. They are sorted by ascending current health, so the most hurt comes
     * first. Returns null if the seeker stands off the map.
     */
    public List<TBActor> injuredAlliesAround(TBActor seeker, int radius) {
        final int centerX = seeker.getTileX();
        final int centerY = seeker.getTileY();

        if (!currentLevel.map.contains(centerX, centerY)) return null;

        List<TBActor> allies = new ArrayList<>();

        final int startY = Math.max(centerY - radius, 0);
        final int endY = Math.min(centerY + radius + 1, currentLevel.mapH);
        final int startX = Math.max(centerX - radius, 0);
        final int endX = Math.min(centerX + radius + 1, currentLevel.mapW);
        for (int y = startY; y < endY; y++) {
            for (int x = startX; x < endX; x++) {
                TBActor actor = actorAt(x, y);
                if (actor != null && !actor.isDead()
                        && actor.getParameters().getHealth() < actor.getParameters().getMaxHealth()
                        && !actor.isHostileTo(seeker)) {
                    allies.add(actor);
                }
            }
        }

        Collections.sort(allies, new Comparator<TBActor>() {
            @Override
            public int compare(TBActor o1, TBActor o2) {
                return Integer.compare(o1.getParameters().getHealth(), o2.getParameters().getHealth());
            }
        });

        return allies;
    }

    /**
     * Collects map items in the size×size square whose top-left tile is (x, y). All gold is folded
     * into one Gold at index 0: later piles add their amount to that first Gold object and stay
     * out of the list. The list is then sorted by weight, with non-Item entries counting as 0.
     * Collections.sort is stable, so gold stays ahead of items weighing 0 or more, which keyDown G
     * relies on.
     */
    public List<MapActor> itemsAt(int x, int y, int size) {
        List<MapActor> items = new ArrayList<>();
        for (int yT = 0; yT < size; yT++) {
            for (int xT = 0; xT < size; xT++) {
                for (MapActor item : currentLevel.items) {
                    if (item.getTileX() == x + xT && item.getTileY() == y + yT) {
                        if (item instanceof Gold) {
                            if (items.size() > 0 && items.get(0) instanceof Gold) {
                                ((Gold)items.get(0)).setAmount(((Gold)items.get(0)).getAmount() + ((Gold)item).getAmount());
                            } else {
                                items.add(0, item);
                            }
                        } else {
                            items.add(item);
                        }
                    }
                }
            }
        }

        Collections.sort(items, new Comparator<MapActor>() {
            @Override
            public int compare(MapActor o1, MapActor o2) {
                float w1 = 0, w2 = 0;
                if (o1 instanceof Item) {
                    w1 = ((Item) o1).getWeight();
                }
                if (o2 instanceof Item) {
                    w2 = ((Item) o2).getWeight();
                }
                return Float.compare(w1, w2);
            }
        });

        return items;
    }

    /**
     * Ends a player action: the player's turn and time cost are applied, and lighting is
     * recomputed (the whole map is lit once the player is dead). The TAB cache is emptied because
     * distances changed, and the global turn counter advances.
     */
    private void playerActs() {
        player.myTurn();
        player.spendTime();
        if (player.isDead()) {
            currentLevel.map.illuminate();
        } else {
            updateLights();
        }
        visibleActors.clear();
        Variables.turns++;
    }

    public ILosAlgorithm getLosAlgorithm() {
        return losAlgorithm;
    }

    /**
     * True when the line-of-sight algorithm finds a clear line between the two actors' top-left
     * tiles on the current map.
     */
    public boolean existLOS(TBActor from, TBActor to) {
        return losAlgorithm.existsLineOfSight(currentLevel.map, from.getTileX(), from.getTileY(), to.getTileX(), to.getTileY(), false);
    }

    /**
     * Records the line from (fromX, fromY) to (toX, toY) and returns the first living actor on it,
     * or null. Starting at index 1 skips the origin tile, so an actor standing there is not
     * returned.
     */
    public TBActor firstActorOnLine(int fromX, int fromY, int toX, int toY) {
        losAlgorithm.existsLineOfSight(currentLevel.map, fromX, fromY, toX, toY, true);
        List<Point2I> projectPath = losAlgorithm.getProjectPath();
        for (int i = 1; i < projectPath.size(); i++) {
            Point2I p = projectPath.get(i);
            TBActor actor = actorAt(p.x, p.y);
            if (actor != null) return actor;
        }
        return null;
    }

    /**
     * Clears the map's light flags, then marks what the player sees by field of view from the
     * player's tile, with the radius taken from the player's parameters.
     */
    public void updateLights() {
        currentLevel.map.resetLights();
        fovAlgorithm.visitFieldOfView(currentLevel.map, player.getTileX(), player.getTileY(), player.getParameters().getP());
    }

    /**
     * Stops any held movement so no move follows the conversation; only Traders open a dialogue,
     * and other actors produce nothing.
     */
    public void speakWith(TBActor actor) {
        rightPressed = false;
        leftPressed = false;
        upPressed = false;
        downPressed = false;

        if (actor instanceof Trader) gui.showDialogue((Trader)actor);
    }

    /**
     * Adds the amount to a gold pile already on (x, y) if there is one; otherwise places a new
     * Gold actor there on the current level.
     */
    public void addGold(int amount, int x, int y) {
        List<MapActor> items = itemsAt(x, y, 1);
        if (items.size() > 0) {
            for (MapActor ma : items) {
                if (ma instanceof Gold) {
                    ((Gold)ma).setAmount(((Gold)ma).getAmount() + amount);
                    return;
                }
            }
        }
        Gold gold = new Gold(amount, this, currentLevel.map);
        gold.setTilePosition(x, y);
        itemsLayer.addActor(gold);
        currentLevel.items.add(gold);
    }

    /**
     * Places any map actor on the current level at (x, y), binding it to the current map and
     * adding it to the items layer and the level's list.
     */
    public void addItem(MapActor item, int x, int y) {
        item.setMap(currentLevel.map);
        item.setTilePosition(x, y);
        itemsLayer.addActor(item);
        currentLevel.items.add(item);
    }

    /**
     * Tells each active quest the ID of the dropped item.
     */
    public void onItemDrop(Item item) {
        for (Quest quest : activeQuests) {
            quest.onItemDrop(item.getID());
        }
    }

    /**
     * Keyboard commands, also reached from tap; ignored while a dialogue is open. Any key first
     * cancels route following. Actions that pass a turn end with playerActs, and the method
     * returns true for every key once no dialogue is showing.
     */
    @Override
    public boolean keyDown(int keyCode) {
        if (gui.dialogOnTheScreen()) {
            return false;
        }
        onThePath = false;
        switch (keyCode) {
            // C closes nearby doors and uses the stairs: on the exit tile it descends, and on the
            // entry tile above depth 1 it ascends. The index changes before goToLevel so a new
            // level is generated for the new depth. The turn is spent even when no stairs are
            // used.
            case Input.Keys.C:
                if (player.canAct() && !player.isDead()) {
                    currentLevel.map.closeAllDoorsNear(player.getTileX(), player.getTileY());
                    if (player.getTileX() == currentLevel.map.getExitX() && player.getTileY() == currentLevel.map.getExitY()) {
                        goToLevel(++currentLevelIndex, true);
                        gui.addLogLine(loader.getLogLines().format("descend", currentLevelIndex));
                    } else if (player.getTileX() == currentLevel.map.getEntryX() && player.getTileY() == currentLevel.map.getEntryY()
                            && currentLevelIndex > 1) {
                        goToLevel(--currentLevelIndex, false);
                        gui.addLogLine(loader.getLogLines().format("ascend", currentLevelIndex));
                    }
                    playerActs();
                }
                break;
            case Input.Keys.G:
                if (player.canAct() && !player.isDead()) {
                    // Gold, if any, comes first in this list (see itemsAt) and is always picked
                    // up; the other items follow in ascending weight.
                    List<MapActor> items = itemsAt(player.getTileX(), player.getTileY(), 1);
                    if (items.size() > 0) {
                        String message = "";
                        int startIndex = 0;
                        if (items.get(0) instanceof Gold) {
                            MapActor gold = items.get(0);
                            message += loader.getLogLines().format("playerPickUpGold",
                                    player.getName(), ((Gold)gold).getAmount());
                            startIndex = 1;
                            pickUp(player, gold);
                        }
                        // Without gold the message starts as the cannot-pick-up line, and the
                        // pick-up line replaces it once the first item fits.
                        if (startIndex == 0) {
                            message = loader.getLogLines().format("playerCannotPickUp",
                            player.getName());
                        }
                        for (int i = startIndex; i < items.size(); i++) {
                            MapActor ma = items.get(i);
                            Item item = (Item)ma;
                            // Items come lightest first, so once one exceeds the remaining
                            // capacity every later one does too, and the loop stops there.
                            if (item.getWeight() > (player.getParameters().getMaxWeight() - player.getInventoryWeight())) {
                                message += ".";
                                break;
                            }

                            if (i == 0) {
                                if (startIndex == 0) {
                                    message = loader.getLogLines().format("playerPickUpItems",
                                            player.getName());
                                } else {
                                    message += " " + loader.getLogLines().format("playerPickUpItems",
                                            player.getName());
                                }
                            } else {
                                // Each further item is appended as ", [name]"; the text ends with
                                // "." after the last item or at the first that does not fit.
                                message += ", [";
                            }
                            message += item.getName() + "]";

                            if (i == items.size() - 1) {
                                message += ".";
                            }

                            pickUp(player, item);
                        }
                        gui.addLogLine(message);
                        player.startMoveAnimation();
                        playerActs();
                    }
                }
                break;
            case Input.Keys.R:
                // R restarts from depth 1, but only after death.
                if (player.isDead()) {
                    newGame(1);
                }
                break;
            case Input.Keys.S:
                if (!player.isDead()) {
                    // Saves only while alive: the stage descriptor is serialized to JSON,
                    // Base64-encoded and written over the save file.
                    loader.saveFile().writeString(Base64Coder.encodeString(json.toJson(new StageDescriptor(this))), false);
                }
                break;
            case Input.Keys.L:
                // Reverses the save steps and rebuilds the stage through loadFrom; this works
                // while dead too.
                if (loader.saveFile().exists()) {
                    StageDescriptor sd = json.fromJson(StageDescriptor.class,
                            Base64Coder.decodeString(loader.saveFile().readString()));
                    loadFrom(sd);
                }
                break;
            case Input.Keys.X:
            case Input.Keys.Z:
                // Z casts the first spell and X the second on the selected actor, if the target
                // fits the spell's target type and mana covers the cost. A corpse target must not
                // lie on the player's own tile, and a SELF spell needs the player selected. Mana
                // is reduced after the cast and the turn ends.
                if (player.isDead() || !player.canAct()) break;
                Spells spell;
                if (keyCode == Input.Keys.Z) spell = firstSpell;
                else spell = secondSpell;
                boolean canCast = false;
                switch (spell.targetType) {
                    case ENEMY:
                        if (player.isHostileTo(selectedActor) && !selectedActor.isDead()) {
                            canCast = true;
                        }
                        break;
                    case CORPSE:
                        if (selectedActor.isDead() &&
                                (player.getTileX() != selectedActor.getTileX() ||
                                        player.getTileY() != selectedActor.getTileY())) {
                            canCast = true;
                        }
                        break;
                    case ALLY:
                        if (!player.isHostileTo(selectedActor) && !selectedActor.isDead()) {
                            canCast = true;
                        }
                        break;
                    case SELF:
                        if (selectedActor == player) canCast = true;
                        break;
                }
                if (canCast && player.getParameters().getMana() >= spell.cost) {
                    player.cast(selectedActor, spell);
                    player.getParameters().reduceMana(spell.cost);
                    playerActs();
                }
                break;
            case Input.Keys.SPACE:
                if (player.canAct() && !player.isDead()) {
                    playerActs();
                    gui.addLogLine(loader.getLogLines().get("waiting"));
                }
                break;
            // Arrow keys only set flags; act performs the moves, one per turn, until keyUp.
            case Input.Keys.UP:
                upPressed = true;
                break;
            case Input.Keys.DOWN:
                downPressed = true;
                break;
            case Input.Keys.LEFT:
                leftPressed = true;
                break;
            case Input.Keys.RIGHT:
                rightPressed = true;
                break;
            // PLUS and MINUS change the global scale, never below 1, then rebuild the GUI, reapply
            // all actor positions and recenter the camera.
            case Input.Keys.PLUS:
                Variables.setGScale(Variables.gScale + 1);
                gui.reset();
                updatePositions();
                cameraOnPlayer();
                break;
            case Input.Keys.MINUS:
                if (Variables.gScale > 1) {
                    Variables.setGScale(Variables.gScale - 1);
                    gui.reset();
                    updatePositions();
                    cameraOnPlayer();
                }
                break;
            // ESCAPE returns the selection to the player; TAB cycles through visible actors.
            case Input.Keys.ESCAPE:
                selectedActor = player;
                break;
            case Input.Keys.TAB:
                selectNextVisible();
                break;
        }

        return true;
    }

    /**
     * Moves an item from the current level's list to the actor's inventory or gold. It does
     * nothing if the item is no longer on the level, so picking up the same object twice has no
     * effect. Quest pickup events fire only for the player and only for Items, not gold.
     */
    public void pickUp(TBActor actor, MapActor item) {
        if (currentLevel.items.contains(item, true)) {
            currentLevel.items.removeValue(item, true);
            if (item instanceof Gold)
                actor.pickupGold((Gold)item);
            else if (item instanceof Item)
                actor.pickupItem((Item)item);

            if (actor == player && item instanceof Item) {
                for (Quest quest : activeQuests) {
                    quest.onItemPick(((Item)item).getID());
                }
            }
        }
    }

    /**
     * Any key release stops all held movement, not just the released direction.
     */
    @Override
    public boolean keyUp(int keyCode) {
        rightPressed = false;
        leftPressed = false;
        upPressed = false;
        downPressed = false;
        return true;
    }

    @Override
    public boolean touchDown(float x, float y, int pointer, int button) {
        return false;
    }

    /**
     * Centres the camera on the middle of the player's tile by adding half a tile to its top-left
     * pixel.
     */
    public void cameraOnPlayer() {
        camera.position.x = player.getX() + Variables.TS / 2;
        camera.position.y = player.getY() + Variables.TS / 2;
    }

    /**
     * Tap commands: the tap becomes a world point and then a tile, and taps off the map only
     * refresh the GUI. Tapping an actor selects it and, while the player is alive, may act on it.
     * The player's own tile picks up items or uses stairs via keyDown. An orthogonally adjacent
     * actor is attacked or spoken to. A tap on an already selected distant actor plans a route to
     * it.
     */
    @Override
    public boolean tap(float x, float y, int count, int button) {
        if (gui.dialogOnTheScreen()) return false;

        Vector3 v = camera.unproject(new Vector3(x, y, 0));
        final int tapCellX = (int)(v.x / Variables.TS);
        final int tapCellY = (int)(v.y / Variables.TS);

        if (tapCellX < 0 || tapCellX >= mapW || tapCellY < 0 || tapCellY >= mapH) {
            gui.refresh();
            return false;
        }

        TBActor actor = actorAt(tapCellX, tapCellY);

        if (actor != null) {
            if (!player.isDead()) {
                if (actor == player) {
                    if (itemsAt(tapCellX, tapCellY, 1).size() > 0) {
                        keyDown(Input.Keys.G);
                    } else {
                        keyDown(Input.Keys.C);
                    }
                } else {
                    // Adjacent means exactly one tile away in a straight line; diagonals do not
                    // count.
                    if ((tapCellX == player.getTileX() && Math.abs(tapCellY - player.getTileY()) == 1)
                            || (tapCellY == player.getTileY() && Math.abs(tapCellX - player.getTileX()) == 1)) {
                        if (player.isHostileTo(actor) && player.canAct()) {
                            player.attack(actor);
                            playerActs();
                        } else if (!player.isHostileTo(actor)) {
                            speakWith(actor);
                        }
                    } else {
                        // The first tap only selects; the route is planned when the actor was
                        // already selected. A null path leaves onThePath false.
                        if (selectedActor == actor) {
                            path = pathfinder.findPath(player, tapCellX, tapCellY);
                            onThePath = path != null;
                        }
                    }
                }
            }
            selectedActor = actor;
        } else {
            // Empty tiles react only when the player can act, is alive and the tile is visible.
            if (!player.canAct() || player.isDead()
                    || !currentLevel.map.isTileVisible(tapCellX, tapCellY)) {
                // nothing
            } else {
                if (currentLevel.map.isObstacle(tapCellX, tapCellY)) {
                    // An orthogonally adjacent door is used and costs a turn, with the animation
                    // facing its side.
                    if (currentLevel.map.isThereADoor(tapCellX, tapCellY)
                            && ((tapCellX == player.getTileX() && Math.abs(tapCellY - player.getTileY()) == 1)
                            || (tapCellY == player.getTileY() && Math.abs(tapCellX - player.getTileX()) == 1))) {
                        currentLevel.map.useTile(tapCellX, tapCellY);
                        updateLights();
                        player.startMoveAnimation(tapCellX > player.getTileX());
                        playerActs();
                        return false;
                    }

                    // Any other visible obstacle, including a door that is not adjacent, gets a
                    // small explosion effect and useTile, which also costs a turn.
                    Effect eff = new Effect(Effect.Type.LITTLE_EXPLOSION, "explosion", tapCellX, tapCellY,
                            0, 0, Variables.explosionAnimationDuration);
                    effects.add(eff);
                    addActor(eff);
                    currentLevel.map.useTile(tapCellX, tapCellY);
                    updateLights();
                    playerActs();
                } else {
                    // A visible free tile gets a route, and act walks it one step per turn.
                    path = pathfinder.findPath(player, tapCellX, tapCellY);
                    onThePath = path != null;
                }
            }
        }

        gui.refresh();
        return false;
    }

    /**
     * Cycles the selection through lit actors other than the player, nearest first, wrapping to
     * the nearest after the farthest. The cache is rebuilt when empty, and playerActs empties it,
     * so the order matches the player's current position. higher() still works when the player is
     * selected, even though the player is not in the set.
     */
    private void selectNextVisible() {
        if (visibleActors.isEmpty()) {
            for (TBActor actor : currentLevel.tbActors) {
                if (actor != player && actor.isIlluminated()) {
                    visibleActors.add(actor);
                }
            }
        }
        if (!visibleActors.isEmpty()) {
            TBActor newSelected;
            newSelected = visibleActors.higher(selectedActor);
            if (newSelected != null) {
                selectedActor = newSelected;
            } else {
                selectedActor = visibleActors.first();
            }
        }
    }

    @Override
    public boolean longPress(float x, float y) {
        return false;
    }

    @Override
    public boolean fling(float velocityX, float velocityY, int button) {
        return false;
    }

    /**
     * Moves the camera against the drag so the map follows the finger; ignored while a dialogue is
     * open. The view stays offset until the next cameraOnPlayer.
     */
    @Override
    public boolean pan(float x, float y, float deltaX, float deltaY) {
        if (gui.dialogOnTheScreen()) return false;

        camera.translate(-deltaX, -deltaY, 0);
        camera.update();
        return false;
    }

    @Override
    public boolean panStop(float x, float y, int pointer, int button) {
        return false;
    }

    @Override
    public boolean zoom(float initialDistance, float distance) {
        return false;
    }

    @Override
    public boolean pinch(Vector2 initialPointer1, Vector2 initialPointer2, Vector2 pointer1, Vector2 pointer2) {
        return false;
    }

    @Override
    public void pinchStop() {
    }

    public DungeonGUI getGUI() {
        return gui;
    }

    /**
     * Updates the viewport with centering, then puts the camera back on the player.
     */
    public void resize(int width, int height) {
        getViewport().update(width, height, true);
        cameraOnPlayer();
    }

    public Array<TBActor> getCurrentLevelActors() {
        return currentLevel.tbActors;
    }

    public int getCurrentLevel() {
        return currentLevelIndex;
    }

    /**
     * True while any living Monster remains on the current level.
     */
    public boolean isThereMonsters() {
        for (TBActor actor : currentLevel.tbActors) {
            if (actor instanceof Monster && !actor.isDead()) return true;
        }
        return false;
    }

    /**
     * Moves a killed actor to the corpse layer. For non-players, each active quest hears of the
     * kill when the player was the killer. A quest whose giver is this Trader's trader name moves
     * to the completed list, and the index steps back so no quest is skipped.
     */
    public void corpse(TBActor actor, TBActor killer) {
        if (actor instanceof Player) {
            playerLayer.clearChildren();
            corpsesLayer.addActor(actor);
        } else {
            npcLayer.removeActor(actor);
            corpsesLayer.addActor(actor);
            for (int i = 0; i < activeQuests.size(); i++) {
                Quest quest = activeQuests.get(i);
                if (killer == player) quest.onMonsterKill(actor.getID());
                if (actor instanceof Trader && ((Trader)actor).getTraderName().equals(quest.giver())) {
                    activeQuests.remove(i);
                    completedQuests.add(quest);
                    i--;
                }
            }
        }
    }

    /**
     * Reverses corpse: the actor leaves the corpse layer and returns to the player or NPC layer.
     */
    public void resurrect(TBActor actor) {
        corpsesLayer.removeActor(actor);
        if (actor instanceof Player) {
            playerLayer.addActor(actor);
        } else {
            npcLayer.addActor(actor);
        }
    }

    public List<Quest> getActiveQuests() {
        return activeQuests;
    }

    public List<Quest> getCompletedQuests() {
        return completedQuests;
    }

    public void addQuest(Quest quest) {
        activeQuests.add(quest);
    }

    public List<Trader> getCurrentLevelTraders() {
        List<Trader> result = new ArrayList<>();

        for (TBActor actor : currentLevel.tbActors) {
            if (actor instanceof Trader) {
                result.add((Trader) actor);
            }
        }

        return result;
    }

    /**
     * Replaces the running game with a saved one. The current level's actors are detached, then
     * the player's state and quests are loaded. Every saved level is rebuilt with the existing
     * pathfinder, and the one matching the saved index becomes current. The player is re-added to
     * that level and to the right layer, effects are cleared, and the GUI and camera reset.
     */
    public void loadFrom(StageDescriptor sd) {
        currentLevel.map.remove();
        currentLevel.tbActors.removeValue(player, true);
        for (TBActor actor : currentLevel.tbActors) {
            actor.remove();
        }
        for (MapActor item : currentLevel.items) {
            item.remove();
        }

        currentLevelIndex = sd.currentLevelIndex;
        player.load(sd.player);
        activeQuests = sd.activeQuests;
        for (Quest quest : activeQuests) {
            // Each loaded quest receives this stage through update before play continues.
            quest.update(this);
        }
        completedQuests = sd.completedQuests;

        levels.clear();
        for (Level.LevelDescriptor level : sd.levels) {
            Level newLevel = new Level(mapW, mapH);
            newLevel.load(level, this, pathfinder);
            levels.put(level.index, newLevel);
            if (level.index == currentLevelIndex) {
                currentLevel = newLevel;
                // Rebinding here points the pathfinder at the current map before updateNPCs hands
                // it to the NPCs.
                pathfinder.setMap(currentLevel.map);
            }
        }

        mapLayer.clearChildren();
        mapLayer.addActor(currentLevel.map);
        player.setMap(currentLevel.map);
        currentLevel.tbActors.add(player);
        // Detached from whichever layer held it, so it ends up in exactly one of the two layers
        // below.
        player.remove();
        if (player.isDead()) {
            corpsesLayer.addActor(player);
        } else {
            playerLayer.addActor(player);
        }

        updateItems();
        updateNPCs();
        for (Effect effect : effects) {
            effect.remove();
        }
        effects.clear();
        gui.updateWindows(player);
        gui.clearLog();

        selectedActor = player;
        cameraOnPlayer();
    }
}
