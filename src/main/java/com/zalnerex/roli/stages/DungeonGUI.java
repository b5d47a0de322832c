package com.zalnerex.roli.stages;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.zalnerex.roli.actors.NPC;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.actors.gui.DialogueWindow;
import com.zalnerex.roli.actors.gui.HPBar;
import com.zalnerex.roli.actors.gui.InventoryWindow;
import com.zalnerex.roli.actors.gui.ShopWindow;
import com.zalnerex.roli.concepts.RPGParameters;
import com.zalnerex.roli.concepts.quests.Quest;
import com.zalnerex.roli.concepts.quests.QuestRequirement;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

/**
 * Heads-up display drawn over a DungeonStage. It registers itself with that stage and builds all
 * its widgets in reset().
 */
public class DungeonGUI extends Stage {

    private DungeonStage stage;

    private Label.LabelStyle labelStyle;
    private Label.LabelStyle colorLabelStyle;
    private Label.LabelStyle greyLabelStyle;
    private Label nameLabel;
    private Label effLabel;
    private Label fleeLabel;
    private Label hpLabel;
    private Label rtapLabel;
    private Label statsLabel;
    private HorizontalGroup buffs;

    private HPBar hpBar;
    private HPBar mpBar;

    private HPBar xpBar;

    private TextureRegionDrawable portraitDrawable;

    private VerticalGroup logList;
    private long lastLogPlayerTurn;
    private boolean logExpanded;
    private ScrollPane pane;

    private VerticalGroup questList;

    private Table helpHolder;
    private Table helpPane;

    private InventoryWindow inventory;

    private ShopWindow shop;

    private DialogueWindow dialogueWindow;

    private boolean inventoryOnTheScreen;

    private boolean shopOnTheScreen;

    private boolean dialogueOnTheScreen;

    private ResourceLoader loader = ResourceLoader.getInstance();

    public DungeonGUI(DungeonStage dungeonStage) {
        super(new ScreenViewport());

        // The camera is y-down, so a Table or VerticalGroup draws its first row or child lowest on
        // screen and its last one highest.
        OrthographicCamera camera = new OrthographicCamera();
        camera.setToOrtho(true);

        getViewport().setCamera(camera);

        stage = dungeonStage;
        stage.setGUI(this);

        lastLogPlayerTurn = 0L;

        logExpanded = false;

        // reset() must come after stage is assigned, because it reads the player and the selected
        // actor.
        reset();
    }

    /**
     * Rebuilds every widget and window from scratch, so references to the old ones go stale and
     * all open-window flags return to false.
     */
    public void reset() {
        getRoot().clearChildren();

        labelStyle = new Label.LabelStyle(loader.getFont(), Variables.white);
        colorLabelStyle = new Label.LabelStyle(loader.getFont(), Variables.blue);
        greyLabelStyle = new Label.LabelStyle(loader.getFont(), Variables.grey);

        Table allElements = new Table();
        Table centerElements = new Table();
        Table botElements = new Table();

        Table centerLeftElements = new Table();
        Table centerRightElements = new Table();

        Table botLeftElemets = new Table();
        Table botRightElemets = new Table();

        allElements.setFillParent(true);

        botElements.add(botLeftElemets).growX();
        botElements.add(botRightElemets).top();

        centerElements.add(centerLeftElements).left().growY();
        centerElements.add().expandX();
        centerElements.add(centerRightElements).right().growY();

        // Because of the y-down camera, this row added first sits at the bottom of the screen,
        // below centerElements.
        allElements.add(botElements).growX().row();
        allElements.add(centerElements).grow();

        addActor(allElements);

        //===============LEFT==================
        nameLabel = new Label("Player", labelStyle);
        effLabel = new Label("none", labelStyle);
        fleeLabel = new Label("", labelStyle);
        hpLabel = new Label(stage.getPlayer().getParameters().getHealth() + " hp", labelStyle);
        rtapLabel = new Label("10/10 (+5)", labelStyle);
        statsLabel = new Label("S:5 D:5 C:5 I:5 P:5", labelStyle);

        hpBar = new HPBar(40 * Variables.gScale, 4 * Variables.gScale, 10, 10, "green", "red");
        mpBar = new HPBar(40 * Variables.gScale, 4 * Variables.gScale, 10, 10, "blue", "red");

        xpBar = new HPBar(64 * Variables.gScale, 1 * Variables.gScale, 0, 10, "yellow", "blue");

        // Scaling the minimum size makes the portrait draw at gScale times its texture size.
        portraitDrawable = new TextureRegionDrawable(loader.getTR("characters/portraits", stage.getSelectedActor().getID()));
        portraitDrawable.setMinHeight(portraitDrawable.getMinHeight() * Variables.gScale);
        portraitDrawable.setMinWidth(portraitDrawable.getMinWidth() * Variables.gScale);
        Image portrait = new Image(portraitDrawable);

        buffs = new HorizontalGroup();

        //=============BOT=====================
        logList = new VerticalGroup();
        logList.align(Align.left);
        logList.space(1 * Variables.gScale);
        pane = new ScrollPane(logList);
        pane.setOverscroll(false, false);

        // These window sizes are raw pixels and are not multiplied by gScale.
        float diaW = 600f;
        float diaH = 400f;

        inventory = new InventoryWindow(stage.getPlayer(), this, diaW, diaH);
        shop = new ShopWindow(stage.getPlayer(), this, diaW, diaH);
        dialogueWindow = new DialogueWindow(this, 380f, 280f);

        inventoryOnTheScreen = false;
        shopOnTheScreen = false;
        dialogueOnTheScreen = false;

        final Cell logCell = botLeftElemets.add(pane).top().left();
        // Collapsed height is lL lines plus spacing plus padding. For example, with line height
        // 10, lL 3 and gScale 2 this gives 10*3 + 2*2 + 2*2 = 38.
        logCell.height(loader.getFont().getLineHeight() * Variables.lL + logList.getSpace() * 2f + 2 * Variables.gScale).bottom().left().expandX().row();

        // Clicking the log toggles between a 3-line and a 10-line height
        pane.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (logExpanded) {
                    logCell.height(loader.getFont().getLineHeight() * Variables.lL + logList.getSpace() * 2f + 2 * Variables.gScale);
                } else {
                    logCell.height(loader.getFont().getLineHeight() * Variables.lLExp + logList.getSpace() * 9f + 2 * Variables.gScale);
                }
                logExpanded = !logExpanded;
                // Without this pack the new cell height is not applied until the next layout pass.
                botElements.pack();
            }
        });

        //======left===============
        centerLeftElements.add().expandY().row();

        centerLeftElements.add(statsLabel).left().row();

        centerLeftElements.add(buffs).left().row();

        centerLeftElements.add(portrait).left().row();
        HorizontalGroup barsRow = new HorizontalGroup();
        barsRow.space(2 * Variables.gScale);
        barsRow.addActor(hpLabel);
        VerticalGroup bars = new VerticalGroup();
        bars.space(1 * Variables.gScale);
        // mpBar is added first, so with the y-down camera hpBar shows above it.
        bars.addActor(mpBar);
        bars.addActor(hpBar);
        barsRow.addActor(bars);
        centerLeftElements.add(barsRow).left().row();
        centerLeftElements.add(rtapLabel).left().row();
        centerLeftElements.add(fleeLabel).left().row();
        centerLeftElements.add(effLabel).left().row();

        centerLeftElements.add(xpBar).pad(1 * Variables.gScale, 0, 1 * Variables.gScale, 0).left().row();
        centerLeftElements.add(nameLabel).left();

        //======bot right==========
        Drawable invD = new TextureRegionDrawable(loader.getTR("gui", "inventoryButton"));
        invD.setMinWidth(invD.getMinWidth() * Variables.gScale);
        invD.setMinHeight(invD.getMinHeight() * Variables.gScale);
        ImageButton inventoryButton = new ImageButton(invD);
        inventoryButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                showHideInvetory();
            }
        });

        botRightElemets.add(inventoryButton).top().right();

        Drawable infoD = new TextureRegionDrawable(loader.getTR("gui", "infoButton"));
        infoD.setMinWidth(infoD.getMinWidth() * Variables.gScale);
        infoD.setMinHeight(infoD.getMinHeight() * Variables.gScale);
        ImageButton helpButton = new ImageButton(infoD);
        helpButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                helpPopup();
            }
        });

        botRightElemets.add(helpButton).top().right();

        //======center right=======
        questList = new VerticalGroup();
        questList.align(Align.left);
        questList.space(2 * Variables.gScale);
        centerRightElements.add(questList).expandY();

        helpHolder = new Table();
        helpHolder.setFillParent(true);
        helpHolder.top().right();
        helpPane = new Table();
        // The help pane starts hidden and is shown only through helpPopup().
        hidePopup();
        helpPane.setSize(200f, 200f);
        helpPane.setBackground(new NinePatchDrawable(loader.getNP(true)));

        helpHolder.add(helpPane);

        // It is added after allElements so the help pane draws over the HUD.
        addActor(helpHolder);
    }

    /**
     * Updates the HUD from the selected actor, which need not be the player, and rebuilds the buff
     * icons and quest list each call.
     */
    public void refresh() {
        RPGParameters par = stage.getSelectedActor().getParameters();
        String fullName = stage.getSelectedActor().getName();
        if (stage.getSelectedActor() instanceof Trader) {
            fullName = fullName + " " + ((Trader) stage.getSelectedActor()).getTraderName();
        }
        nameLabel.setText(fullName + " (" + par.getLevel() + " " + loader.getGuiStrings().get("level") + ")");
        // Perk names are joined with a space and keep a trailing space.
        if (par.getPerks().size() > 0) {
            com.badlogic.gdx.utils.StringBuilder sb = new com.badlogic.gdx.utils.StringBuilder();
            for (RPGParameters.Perks effect : par.getPerks()) {
                sb.append(effect.perkName());
                sb.append(' ');
            }
            effLabel.setText(sb);
        } else {
            effLabel.setText("");
        }
        if (stage.getSelectedActor() instanceof NPC) {
            if (((NPC) stage.getSelectedActor()).isFleeing()) {
                fleeLabel.setText(loader.getGuiStrings().get("flee"));
            } else {
                fleeLabel.setText("");
            }
        } else {
            fleeLabel.setText("");
        }
        hpLabel.setText(par.getHealth() + " " + loader.getGuiStrings().get("hp"));

        // For example, RTAP 7, turnBarLength 10 and speed 5 give "7/10(+5)", with no space before
        // the bracket.
        rtapLabel.setText(stage.getSelectedActor().getRTAP() + "/" + Variables.turnBarLength + "(+" + par.getSpeed() + ")");

        hpBar.setHp(par.getHealth());
        hpBar.setMaxHP(par.getMaxHealth());

        mpBar.setHp(par.getMana());
        mpBar.setMaxHP(par.getMaxMana());

        xpBar.setHp(par.getXP());
        xpBar.setMaxHP(par.getMaxXP());

        // setRegion resets the minimum size to the region's own size. The gScale multiplication
        // must therefore follow every setRegion, or the size would drift.
        portraitDrawable.setRegion(loader.getTR("characters/portraits", stage.getSelectedActor().getID()));
        portraitDrawable.setMinHeight(portraitDrawable.getMinHeight() * Variables.gScale);
        portraitDrawable.setMinWidth(portraitDrawable.getMinWidth() * Variables.gScale);

        buffs.clearChildren();
        for (RPGParameters.TempEffect te : par.getTempEffects()) {
            // Effects whose spell is none of the four potions keep this "red" placeholder region.
            TextureRegionDrawable effectDrawable = new TextureRegionDrawable(loader.getTR("", "red"));
            switch (te.spell) {
                case STRENGTH_POTION:
                    effectDrawable.setRegion(loader.getTR("items", "strengthPotion"));
                    break;
                case CONSTITUTION_POTION:
                    effectDrawable.setRegion(loader.getTR("items", "constitutionPotion"));
                    break;
                case DEXTERITY_POTION:
                    effectDrawable.setRegion(loader.getTR("items", "dexterityPotion"));
                    break;
                case INTELLECT_POTION:
                    effectDrawable.setRegion(loader.getTR("items", "intellectPotion"));
                    break;
            }
            effectDrawable.setMinHeight(effectDrawable.getMinHeight() * Variables.gScale);
            effectDrawable.setMinWidth(effectDrawable.getMinWidth() * Variables.gScale);
            buffs.addActor(new Image(effectDrawable));
        }

        statsLabel.setText(
                loader.getGuiStrings().get("stats.s") + ":" + par.getS()
                        + " " + loader.getGuiStrings().get("stats.d") + ":" + par.getD()
                        + " " + loader.getGuiStrings().get("stats.c") + ":" + par.getC()
                        + " " + loader.getGuiStrings().get("stats.i") + ":" + par.getI()
                        + " " + loader.getGuiStrings().get("stats.p") + ":" + par.getP()
        );

        //======QUESTS=========
        questList.clearChildren();

        for (Quest quest : stage.getActiveQuests()) {
            if (!quest.isCompleted()) {
                for (QuestRequirement qr : quest.getRequirements()) {
                    String req = qr.getText();
                    // The counter is shown only for multi-step requirements, e.g. "text 2/5". A
                    // finished requirement is drawn grey.
                    if (qr.totalProgress() > 1) {
                        req += (" " + qr.currentProgress() + "/" + qr.totalProgress());
                    }
                    if (qr.currentProgress() == qr.totalProgress()) {
                        questList.addActor(new Label(req, greyLabelStyle));
                    } else {
                        questList.addActor(new Label(req, labelStyle));
                    }
                }

                // Because of the y-down camera, the description shows above this rule and the
                // requirements below it.
                TextureRegionDrawable lineD = new TextureRegionDrawable(loader.getTR("", "darkGrey"));
                lineD.setMinWidth(80 * Variables.gScale);
                lineD.setMinHeight(1 * Variables.gScale);
                Image line = new Image(lineD);
                questList.addActor(line);
                questList.addActor(new Label(quest.getDescription(), colorLabelStyle));
            } else {
                // A completed quest shows who gave it and on which floor, instead of its
                // requirements.
                questList.addActor(new Label(loader.getGuiStrings().format("questComplete", quest.giver(), quest.giverFloor()), greyLabelStyle));
                questList.addActor(new Label(quest.getDescription(), labelStyle));
            }
        }
    }

    public void resize(int width, int height) {
        getViewport().update(width, height, true);
        // Resizing changes the pane height, so the scroll position is re-pinned to the newest
        // line.
        scrollPaneToBottom();
    }

    public void updateTurnsCounter() {
        // With this at 0, the next addLogLine inserts a separator as long as Variables.turns is
        // above 0.
        lastLogPlayerTurn = 0;
    }

    public void addLogLine(String text) {
        // The oldest entries, separators included, are trimmed first. A separator plus the new
        // line can leave one more than maxLogLines until the next call.
        while (logList.getChildren().size >= Variables.maxLogLines) {
            logList.getChildren().removeIndex(0);
        }
        // At most one separator is added per turn advance.
        if (Variables.turns > lastLogPlayerTurn) {
            lastLogPlayerTurn = Variables.turns;
            logList.addActor(new Label("----------------------", labelStyle));
        }
        // Text between square brackets is shown in the highlight colour
        if (text.contains("[") && text.contains("]")) {
            // The added '[' flushes the text after the last bracket. For example, "Hit [Rat] for
            // 3" becomes "Hit ", a coloured "Rat", and " for 3". Each bracket just closes the
            // current segment, so text before a stray ']' is coloured, and a leading '[' yields an
            // empty label.
            text = text + "[";
            HorizontalGroup hg = new HorizontalGroup();
            int s = 0;
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '[') {
                    hg.addActor(new Label(text.substring(s, i), labelStyle));
                    s = i + 1;
                } else if (text.charAt(i) == ']') {
                    hg.addActor(new Label(text.substring(s, i), colorLabelStyle));
                    s = i + 1;
                }
            }
            logList.addActor(hg);
        } else {
            logList.addActor(new Label(text, labelStyle));
        }
        // Layout first, so the scroll percentage uses the height that includes the new line.
        pane.layout();
        scrollPaneToBottom();
    }

    /**
     * lastLogPlayerTurn is left unchanged, so no separator appears until Variables.turns goes past
     * it.
     */
    public void clearLog() {
        logList.clearChildren();
    }

    public void showShop(Trader trader) {
        shop.show(trader);
        shopOnTheScreen = true;
    }

    public void showDialogue(Trader trader) {
        dialogueWindow.show(stage, trader);
        dialogueOnTheScreen = true;
    }

    /**
     * True while any of the three windows is open. While this holds, the inventory will not open.
     */
    public boolean dialogOnTheScreen() {
        return inventoryOnTheScreen || shopOnTheScreen || dialogueOnTheScreen;
    }

    public void scrollPaneToBottom() {
        pane.setScrollPercentY(100f);
        // Layout right away so the new scroll position applies now, not on the next frame.
        pane.layout();
    }

    /**
     * Only inventory and shop are pointed at the new player. The dialogue window does not take
     * one.
     */
    public void updateWindows(Player player) {
        inventory.setPlayer(player);
        shop.setPlayer(player);
    }

    /**
     * Closes all three windows whichever is open. Removing an actor without a parent does nothing,
     * so it works with nothing open.
     */
    public void dialogHide() {
        inventory.remove();
        shop.remove();
        dialogueWindow.remove();

        inventoryOnTheScreen = false;
        shopOnTheScreen = false;
        dialogueOnTheScreen = false;
    }

    /**
     * Toggles help. The text follows the open window in the order inventory, dialogue, shop, then
     * the dead or alive main text. toFront keeps it above windows opened later.
     */
    private void helpPopup() {
        helpPane.setVisible(!helpPane.isVisible());
        if (helpPane.isVisible()) {
            helpHolder.toFront();
            helpPane.clearChildren();
            helpPane.add(new Label("F1", labelStyle)).right().row();
            if (inventoryOnTheScreen) {
                helpPane.add(new Label(loader.getGuiStrings().get("help.inventory"), labelStyle));
            } else if (dialogueOnTheScreen) {
                helpPane.add(new Label(loader.getGuiStrings().get("help.dialogue"), labelStyle));
            } else if (shopOnTheScreen) {
                helpPane.add(new Label(loader.getGuiStrings().get("help.shop"), labelStyle));
            } else {
                if (stage.getPlayer().isDead()) {
                    helpPane.add(new Label(loader.getGuiStrings().get("help.dead"), labelStyle));
                } else {
                    helpPane.add(new Label(loader.getGuiStrings().get("help.main"), labelStyle));
                }
            }
        }
    }

    /**
     * Help is closed first. A dead player can neither open nor close the inventory. When the
     * inventory is open this closes every window, and it never opens over a shop or dialogue.
     */
    private void showHideInvetory() {
        hidePopup();
        if (!stage.getPlayer().isDead()) {
            if (inventoryOnTheScreen) {
                dialogHide();
            } else if (!dialogOnTheScreen()) {
                inventory.show();
                inventoryOnTheScreen = true;
            }
        }
    }

    public void hidePopup() {
        helpPane.setVisible(false);
    }

    @Override
    public boolean keyDown(int keyCode) {
        // Any key but F1 closes help, so F1 alone can toggle it.
        if (keyCode != Input.Keys.F1 && helpPane.isVisible()) {
            hidePopup();
        }
        // This overrides Stage.keyDown without calling super, so keys reach windows only through
        // the onKeyDown calls below. I, Escape and F1 are handled here even while a window is
        // open.
        switch (keyCode) {
            case Input.Keys.I:
                showHideInvetory();
                break;
            case Input.Keys.ESCAPE:
                dialogHide();
                break;
            case Input.Keys.F1:
                helpPopup();
                break;
            default:
                // Only one window gets the key, checked shop first, then inventory, then dialogue.
                if (shopOnTheScreen) {
                    shop.onKeyDown(keyCode);
                } else if (inventoryOnTheScreen) {
                    inventory.onKeyDown(keyCode);
                } else if (dialogueOnTheScreen) {
                    dialogueWindow.onKeyDown(keyCode);
                }
                break;
        }

        // Returning false marks the key as not handled, so a following input processor still
        // receives it.
        return false;
    }

}
