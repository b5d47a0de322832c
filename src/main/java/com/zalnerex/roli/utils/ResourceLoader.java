/*
 * Loads and hands out the game's shared assets through one lazily created instance. These are a
 * sprite atlas, a generated font, NPC, item, dialogue and quest templates read from JSON, two
 * shader programs, three nine-patches and the string bundles. load must run before any getter,
 * since only load fills the fields; reloadFont and setNPSizing rebuild the parts that depend on
 * gScale. Tables are keyed by the IDs the JSON objects report, and atlas regions are found by
 * group and id, with a fallback region when a lookup misses. dispose releases the atlas, the font
 * and both shaders.
 */
package com.zalnerex.roli.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.Disposable;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.RPGParameters;
import com.zalnerex.roli.concepts.dialogues.Dialogue;
import com.zalnerex.roli.concepts.quests.Quest;
import com.zalnerex.roli.stages.DungeonStage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.zalnerex.roli.utils.Variables.TS;
import static com.zalnerex.roli.utils.Variables.gScale;

// singleton
// sprites atlas
// shader programs
// NinePatch
// strings bundle

public class ResourceLoader implements Disposable {
    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static ResourceLoader instance;

    private TextureAtlas atlas;
    private BitmapFont font;
    /**
     * NPC parameter templates keyed by their ID; unknown keys get defaultParameters instead.
     */
    private HashMap<String, RPGParameters> npcTypes;
    private RPGParameters defaultParameters;
    private HashMap<String, Potion> potions;
    private HashMap<String, Weapon> weapons;
    private HashMap<String, Armor> armor;

    private ShaderProgram poisonSP;
    private ShaderProgram defaultSP;
    private NinePatch np;
    private NinePatch npD;
    private NinePatch selectFrame;
    /**
     * Nine-patch pieces by name; derived pieces are copied from pieces already stored here, so the
     * order of setNPTR calls in load matters.
     */
    private HashMap<String, TextureRegion> npTrs;

    // strings
    private I18NBundle logLines;
    private I18NBundle charactersStrings;
    private I18NBundle guiStrings;
    private I18NBundle itemsStrings;
    private I18NBundle spellsStrings;
    private I18NBundle dialoguesLines;
    private List<String> maleNames;

    // quests, dialogues
    private HashMap<String, Dialogue> dialogues;
    private HashMap<String, Quest> quests;


    /**
     * Private, so getInstance is the only way to obtain the loader.
     */
    private ResourceLoader() {}

    public static ResourceLoader getInstance(){
        if (instance == null) instance = new ResourceLoader();
        return instance;
    }

    /**
     * Every table is built anew here, so a second call replaces all earlier data and objects.
     */
    public void load(){
        // The second argument flips every region vertically; the other flip calls in this class
        // start from that orientation.
        atlas = new TextureAtlas(Gdx.files.internal("res/sprites.atlas"), true);

        reloadFont();

        Json json = new Json();

        // monsters parameters
        npcTypes = new HashMap<>();
        // Each file is read as a list of untyped JsonValue elements, and each element is then
        // mapped to its class; an entry whose ID was already seen replaces the earlier one.
        ArrayList<JsonValue> list = json.fromJson(ArrayList.class, Gdx.files.internal("npcs.json"));
        //noinspection Java8ReplaceForEach
        for (JsonValue v : list) {
            RPGParameters par = json.readValue(RPGParameters.class, v);
            npcTypes.put(par.getID(), par);
        }
        // One shared fallback object, so every unknown NPC id returns this same instance.
        defaultParameters = new RPGParameters();

        // items
        potions = new HashMap<>();
        list = json.fromJson(ArrayList.class, Gdx.files.internal("potions.json"));
        for (JsonValue v : list) {
            Potion par = json.readValue(Potion.class, v);
            potions.put(par.getID(), par);
        }
        weapons = new HashMap<>();
        list = json.fromJson(ArrayList.class, Gdx.files.internal("weapons.json"));
        for (JsonValue v : list) {
            Weapon par = json.readValue(Weapon.class, v);
            weapons.put(par.getID(), par);
        }
        armor = new HashMap<>();
        list = json.fromJson(ArrayList.class, Gdx.files.internal("armor.json"));
        for (JsonValue v : list) {
            Armor par = json.readValue(Armor.class, v);
            armor.put(par.getID(), par);
        }

        // dialogues
        dialogues = new HashMap<>();
        list = json.fromJson(ArrayList.class, Gdx.files.internal("dialogues.json"));
        for (JsonValue v : list) {
            Dialogue par = json.readValue(Dialogue.class, v);
            dialogues.put(par.getID(), par);
        }
        // quests
        quests = new HashMap<>();
        list = json.fromJson(ArrayList.class, Gdx.files.internal("quests.json"));
        for (JsonValue v : list) {
            Quest par = json.readValue(Quest.class, v);
            quests.put(par.getID(), par);
        }

        setShaders();

        // 9Patch HashMap Textures
        npTrs = new HashMap<>();
        // Only the top-left, top, left and centre pieces come from the atlas. The other five are
        // mirrored copies: top-right is top-left flipped horizontally, and bottom-right is
        // top-left flipped both ways.
        setNPTR("npWindow_tl");
        setNPTR("npWindow_t");
        setNPTR("npWindow_tl", "npWindow_tr", true, false);
        setNPTR("npWindow_l");
        setNPTR("npWindow_c");
        setNPTR("npWindow_l", "npWindow_r", true, false);
        setNPTR("npWindow_tl", "npWindow_bl", false, true);
        setNPTR("npWindow_t", "npWindow_b", false, true);
        setNPTR("npWindow_tl", "npWindow_br", true, true);
        // NinePatch takes its nine regions in row order, from top-left to bottom-right.
        np = new NinePatch(npTrs.get("npWindow_tl"),
                npTrs.get("npWindow_t"),
                npTrs.get("npWindow_tr"),
                npTrs.get("npWindow_l"),
                npTrs.get("npWindow_c"),
                npTrs.get("npWindow_r"),
                npTrs.get("npWindow_bl"),
                npTrs.get("npWindow_b"),
                npTrs.get("npWindow_br")
        );

        setNPTR("npDark_tl");
        setNPTR("npDark_t");
        setNPTR("npDark_tl", "npDark_tr", true, false);
        setNPTR("npDark_l");
        setNPTR("npDark_c");
        setNPTR("npDark_l", "npDark_r", true, false);
        setNPTR("npDark_tl", "npDark_bl", false, true);
        setNPTR("npDark_t", "npDark_b", false, true);
        setNPTR("npDark_tl", "npDark_br", true, true);
        npD = new NinePatch(npTrs.get("npDark_tl"),
                npTrs.get("npDark_t"),
                npTrs.get("npDark_tr"),
                npTrs.get("npDark_l"),
                npTrs.get("npDark_c"),
                npTrs.get("npDark_r"),
                npTrs.get("npDark_bl"),
                npTrs.get("npDark_b"),
                npTrs.get("npDark_br")
        );

        // The corner frame is built from a single atlas region stored as npS_tl, with the other
        // three corners as mirrored copies; the edges and centre are given no regions.
        setNPTR("selectCorner", "npS_tl", false, true);
        setNPTR("npS_tl", "npS_tr", true, false);
        setNPTR("npS_tl", "npS_br", true, true);
        setNPTR("npS_tl", "npS_bl", false, true);
        selectFrame = new NinePatch(npTrs.get("npS_tl"),
                null,
                npTrs.get("npS_tr"),
                null,
                null,
                null,
                npTrs.get("npS_bl"),
                null,
                npTrs.get("npS_br")
        );

        // Runs after all pieces are stored, because setNPSizing reads their sizes from npTrs.
        setNPSizing();

        // strings bundle
        I18NBundle.setExceptionOnMissingKey(false);
        logLines = I18NBundle.createBundle(Gdx.files.internal("strings/logLines"));
        charactersStrings = I18NBundle.createBundle(Gdx.files.internal("strings/characters"));
        guiStrings = I18NBundle.createBundle(Gdx.files.internal("strings/gui"));
        itemsStrings = I18NBundle.createBundle(Gdx.files.internal("strings/items"));
        spellsStrings = I18NBundle.createBundle(Gdx.files.internal("strings/spells"));
        dialoguesLines = I18NBundle.createBundle(Gdx.files.internal("strings/dialogues"));
        I18NBundle names = I18NBundle.createBundle(Gdx.files.internal("strings/names"));
        // The names entry is a comma-separated list; the resulting list has a fixed size and is
        // backed by the split array.
        maleNames = Arrays.asList(names.get("males").split(","));
    }

    /**
     * Loads id from the atlas and stores it under the same name, flipped vertically only.
     */
    private void setNPTR(String id){
        setNPTR(id, id, false, true);
    }
    private void setNPTR(String id, String newId, boolean flipH, boolean flipV){
        TextureRegion tr;
        // A stored source is copied first so the flip leaves it unchanged. A source not yet stored
        // is taken from the atlas gui group, or is the fallback region when absent there.
        if (npTrs.containsKey(id)) tr = new TextureRegion(npTrs.get(id));
        else tr = getTR("gui", id);
        tr.flip(flipH, flipV);
        npTrs.put(newId, tr);
    }

    /**
     * Each border is the region's pixel size times gScale; for example, a 3 px left piece with
     * gScale 4 gives a border of 12. The method is public so borders can be recomputed from the
     * current gScale.
     */
    public void setNPSizing(){
        np.setLeftWidth(npTrs.get("npWindow_l").getRegionWidth() * gScale);
        np.setTopHeight(npTrs.get("npWindow_t").getRegionHeight() * gScale);
        np.setRightWidth(npTrs.get("npWindow_r").getRegionWidth() * gScale);
        np.setBottomHeight(npTrs.get("npWindow_b").getRegionHeight() * gScale);
        npD.setLeftWidth(npTrs.get("npDark_l").getRegionWidth() * gScale);
        npD.setTopHeight(npTrs.get("npDark_t").getRegionHeight() * gScale);
        npD.setRightWidth(npTrs.get("npDark_r").getRegionWidth() * gScale);
        npD.setBottomHeight(npTrs.get("npDark_b").getRegionHeight() * gScale);

        // The corner frame takes its left and top sizes from the top-left corner and its right and
        // bottom sizes from the bottom-right corner.
        selectFrame.setLeftWidth(npTrs.get("npS_tl").getRegionWidth() * gScale);
        selectFrame.setTopHeight(npTrs.get("npS_tl").getRegionHeight() * gScale);
        selectFrame.setRightWidth(npTrs.get("npS_br").getRegionWidth() * gScale);
        selectFrame.setBottomHeight(npTrs.get("npS_br").getRegionHeight() * gScale);
    }

    /**
     * Rebuilds the font at 7 times gScale, for example 14 for gScale 2. The previous font is
     * disposed first, so a font obtained earlier from getFont must not be used after this call.
     */
    public void reloadFont() {
        FreeTypeFontGenerator generator = new FreeTypeFontGenerator(Gdx.files.internal("res/ds_pixel_cyr.ttf"));
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = 7 * gScale;
        parameter.kerning = false;
        // Only these glyphs are generated, so any other character has no glyph in the font.
        parameter.characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюя1234567890-=+!?:.,()/'\"";
        // Glyphs are flipped vertically, as the atlas regions are.
        parameter.flip = true;
        parameter.color = Variables.white;
        if (font != null) font.dispose();
        font = generator.generateFont(parameter);
        // The generator is needed only while generating, so it is freed right away.
        generator.dispose();
    }

    private void setShaders() {
        // Turned off so that setting a uniform or attribute the shader lacks does not throw.
        ShaderProgram.pedantic = false;
        // Passes the batch colour and texture coordinates through unchanged; both shaders use this
        // same vertex stage.
        String vertex =
                "attribute vec4 a_position;\n" +
                        "attribute vec4 a_color;\n" +
                        "attribute vec2 a_texCoord0;\n" +
                        "uniform mat4 u_projTrans;\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "void main() {\n" +
                        "    v_color = a_color;\n" +
                        "    v_texCoords = a_texCoord0;\n" +
                        "    gl_Position = u_projTrans * a_position;\n" +
                        "}";
        // Any texel whose red channel is exactly 1.0 becomes a fixed colour with its alpha kept,
        // so white (1, 1, 1) changes as well as pure red. Other texels keep their texture colour,
        // and the batch tint v_color is not applied.
        String fragment =
                "#ifdef GL_ES\n" +
                        "    precision mediump float;\n" +
                        "#endif\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "uniform sampler2D u_texture;\n" +
                        "uniform mat4 u_projTrans;\n" +
                        "void main() {\n" +
                        "    vec3 color = texture2D(u_texture, v_texCoords).rgb;\n" +
                        "    float red = color.r;\n" +
                        "    float alpha = texture2D(u_texture, v_texCoords).a;\n" +
                        "    if (red == 1.0) {\n" +
                        "        gl_FragColor = vec4(109.0 / 255.0, 170.0 / 255.0, 44.0 / 255.0, alpha);\n" +
                        "    } else {\n" +
                        "        gl_FragColor = vec4(color, alpha);\n" +
                        "    }\n" +
                        "}";
        poisonSP = new ShaderProgram(vertex, fragment);

        // default
        vertex =
                "attribute vec4 a_position;\n" +
                        "attribute vec4 a_color;\n" +
                        "attribute vec2 a_texCoord0;\n" +
                        "uniform mat4 u_projTrans;\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "void main() {\n" +
                        "    v_color = a_color;\n" +
                        "    v_texCoords = a_texCoord0;\n" +
                        "    gl_Position = u_projTrans * a_position;\n" +
                        "}";
        // Only exact pure red (1, 0, 0) is replaced by a fixed colour, so, unlike with the poison
        // shader, white stays white.
        fragment =
                "#ifdef GL_ES\n" +
                        "    precision mediump float;\n" +
                        "#endif\n" +
                        "varying vec4 v_color;\n" +
                        "varying vec2 v_texCoords;\n" +
                        "uniform sampler2D u_texture;\n" +
                        "uniform mat4 u_projTrans;\n" +
                        "void main() {\n" +
                        "    vec3 color = texture2D(u_texture, v_texCoords).rgb;\n" +
                        "    float alpha = texture2D(u_texture, v_texCoords).a;\n" +
                        "    if (color.r == 1.0 && color.g == 0.0 && color.b == 0.0) {\n" +
                        "        gl_FragColor = vec4(222.0 / 255.0, 238.0 / 255.0, 214.0 / 255.0, alpha);\n" +
                        "    } else {\n" +
                        "        gl_FragColor = vec4(color, alpha);\n" +
                        "    }\n" +
                        "}";
        defaultSP = new ShaderProgram(vertex, fragment);
    }

    /**
     * Returns the poison shader only for the id "poison" and the default shader for any other id;
     * id must not be null.
     */
    public ShaderProgram getSP(String id) {
        if (id.equals("poison")) return poisonSP;
        return defaultSP;
    }

    // item id
    public RPGParameters getMonsterParameters(String id) {
        if (npcTypes.containsKey(id)) return npcTypes.get(id);
        return defaultParameters;
    }
    /**
     * The item getters return the stored template itself, or null for an unknown id.
     */
    public Weapon getWeapon(String id) {
        return weapons.get(id);
    }
    public Armor getArmor(String id) {
        return armor.get(id);
    }
    public Potion getPotion(String id) {
        return potions.get(id);
    }

    // quest/dialogue
    public Dialogue getDialogue(DungeonStage stage, TBActor actor, String id) {
        Dialogue d = dialogues.get(id);
        d.restart(stage, actor);
        return d;
    }
    /**
     * Builds a fresh Quest from the stored template on each call; an unknown id passes a null
     * template.
     */
    public Quest getNewQuest(String id, Trader giver, int floor, DungeonStage stage) {
        return new Quest(quests.get(id), giver, floor, stage);
    }

    // group/id
    public TextureRegion getTR(String group, String id){
        TextureRegion res;
        if (group.equals("")) res = atlas.findRegion(id);
        else res = atlas.findRegion(group + "/" + id);
        if (res == null) res = atlas.findRegion("red");
        return res;
    }
    // group id
    public boolean containsTR(String group, String id){
        TextureRegion res;
        if (group.equals("")) res = atlas.findRegion(id);
        else res = atlas.findRegion(group + "/" + id);
        return (res != null);
    }

    // group/id
    public Animation<TextureRegion> getAnimation(String group, String id){
        // Uses TS-sized frames and a duration of -1, which selects the fixed per-frame time
        // Variables.AF.
        return getAnimation(group, id, Variables.TS, Variables.TS, -1);
    }
    /**
     * Frame sizes are in scaled units and are divided by gScale to get atlas pixels. For example,
     * with frameW and frameH 32 and gScale 2, a 64-by-32 sheet gives 4 columns, 2 rows and 8
     * frames.
     */
    public Animation<TextureRegion> getAnimation(String group, String id, int frameW, int frameH, float duration){
        TextureRegion ss = getTR(group, "animations/" + id);
        // The sheet is flipped for splitting, each frame is flipped back, and the sheet is flipped
        // back at the end so the stored region keeps its orientation.
        ss.flip(false, true);
        final int rows = ss.getRegionHeight() / (frameH / gScale);
        final int cols = ss.getRegionWidth() / (frameW / gScale);
        TextureRegion[] frames;
        // A sheet that does not divide evenly into frames becomes a single red frame instead.
        if (ss.getRegionWidth() % (frameW / gScale) != 0 || ss.getRegionHeight() % (frameH / gScale) != 0) {
            frames = new TextureRegion[1];
            frames[0] = getTR("","red");
        } else {
            frames = new TextureRegion[rows * cols];
            TextureRegion[][] tmp = ss.split(frameW / gScale, frameH / gScale);
            int index = 0;
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++) {
                    tmp[r][c].flip(false, true);
                    frames[index++] = tmp[r][c];
                }
        }
        ss.flip(false, true);
        Animation anim;
        if (duration == -1) anim = new Animation(Variables.AF, frames);
        else anim = new Animation(duration / frames.length, frames);
        anim.setPlayMode(Animation.PlayMode.LOOP);
        return anim;
    }

    // group/id
    public TextureRegion[][] getTS(String group, String id){
        TextureRegion ts = getInstance().getTR(group, id);
        ts.flip(false, true);

        TextureRegion[][] tsArray = ts.split(TS / gScale, TS / gScale);
        // Visits every tile once, so each tile's flip is undone.
        for (int yTS = 0; yTS < tsArray[0].length; yTS++)
            for (int xTS = 0; xTS < tsArray.length; xTS++)
                tsArray[xTS][yTS].flip(false, true);

        ts.flip(false, true);
        return tsArray;
    }

    public BitmapFont getFont() {
        return font;
    }

    public NinePatch getNP(boolean dark){
        return dark ? npD : np;
    }

    public NinePatch getSelectFrame(){
        return selectFrame;
    }

    /**
     * A handle in local storage; the file exists only after something writes to it.
     */
    public FileHandle saveFile(){
        return Gdx.files.local("save.sav");
    }

    // strings bundle
    public I18NBundle getLogLines() {
        return logLines;
    }
    public I18NBundle getCharactersStrings() {
        return charactersStrings;
    }
    public I18NBundle getGuiStrings() {
        return guiStrings;
    }
    public I18NBundle getItemsStrings() {
        return itemsStrings;
    }
    public I18NBundle getSpellsStrings() {
        return spellsStrings;
    }
    public I18NBundle getDialoguesLines() {
        return dialoguesLines;
    }
    /**
     * Only male names are loaded; passing false returns null.
     */
    public List<String> getNames(boolean male) {
        if (male) return maleNames;
        return null;
    }

    @Override
    public void dispose() {
        atlas.dispose();
        font.dispose();
        poisonSP.dispose();
        defaultSP.dispose();
    }
}
