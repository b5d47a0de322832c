/*
 * Presents a centered trading window: the player's goods are listed on the left, the trader's on
 * the right, and a middle panel shows the selected item's details between a sell and a buy button.
 * The selection is held as a side flag, an index into that side's grouped item list, and the item
 * found at that index. show rebuilds both lists from scratch on every call and works out the
 * selected item again from the clamped index. Keys and both buttons only change that state or make
 * a trade, then call show to redraw, so a trader must be set through show before they are used.
 */
package com.zalnerex.roli.actors.gui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.stages.DungeonGUI;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import java.util.ArrayList;
import java.util.List;

public class ShopWindow extends Window {
    private Player player;
    private final DungeonGUI stage;
    private Trader trader;
    /**
     * Requested size; act shrinks the working size w and h from these when the stage is smaller.
     */
    private final float prefW;
    private final float prefH;
    private float w;
    private float h;
    private final Label.LabelStyle lS;
    private final Table playerInventory, traderInventory;
    private final ScrollPane playerIPane, traderIPane;
    private final Label playerGoldLabel, traderGoldLabel;
    /**
     * Fixed width of each inventory column; showInfo also uses it to work out the description
     * width.
     */
    private static final float INV_WIDTH = 150;
    /**
     * One shared selection frame; scene2d gives an actor only one parent, so adding it to a new
     * item group moves it there.
     */
    private final Image selectImage;
    private Item selectedItem;
    /**
     * Row index into the grouped list of the side named by playerItemSelected. Values past the end
     * are clamped in show, so 1000 acts as "the last row".
     */
    private int selectedIndex;
    /**
     * True when the selection is in the player's list (sell side), false for the trader's list
     * (buy side).
     */
    private boolean playerItemSelected;
    private final Table infoT;
    private final ResourceLoader loader = ResourceLoader.getInstance();

    public ShopWindow(Player player, DungeonGUI stage, float width, float height) {
        // Empty title, and the same font and nine-patch background that the inner panels use.
        super("", new Window.WindowStyle(ResourceLoader.getInstance().getFont(), Variables.white, new NinePatchDrawable(ResourceLoader.getInstance().getNP(false))));
        this.player = player;
        this.stage = stage;
        this.trader = null;
        this.selectImage = new Image(loader.getSelectFrame());
        selectImage.setSize(Variables.TS, Variables.TS);
        // Larger than any list is expected to be, so the first show clamps it to the last row.
        selectedIndex = 1000;
        this.w = width;
        this.h = height;
        prefW = w;
        prefH = h;
        lS = new Label.LabelStyle(loader.getFont(), Variables.white);
        playerInventory = new Table();
        playerInventory.align(Align.left);
        playerIPane = new ScrollPane(playerInventory);
        // Overscroll is turned off so the list stops at its ends instead of bouncing past them.
        playerIPane.setOverscroll(false, false);
        Table playerT = new Table();
        playerT.setBackground(new NinePatchDrawable(loader.getNP(true)));
        playerT.align(Align.bottomLeft);
        playerT.add(playerIPane);
        traderInventory = new Table();
        traderInventory.align(Align.left);
        traderIPane = new ScrollPane(traderInventory);
        traderIPane.setOverscroll(false, false);
        Table traderT = new Table();
        traderT.setBackground(new NinePatchDrawable(loader.getNP(true)));
        traderT.align(Align.bottomLeft);
        traderT.add(traderIPane);
        Drawable pSellD = new TextureRegionDrawable(loader.getTR("gui", "sellButton"));
        // Every drawable's minimum size is scaled by gScale so that buttons and icons keep the GUI
        // scale.
        pSellD.setMinWidth(pSellD.getMinWidth() * Variables.gScale);
        pSellD.setMinHeight(pSellD.getMinHeight() * Variables.gScale);
        ImageButton playerSellButton = new ImageButton(pSellD);
        playerSellButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Sells only when the selection is on the player side; otherwise the press just
                // refreshes the window.
                if (playerItemSelected) {
                    tryToSell(selectedItem);
                }
                // Rebuilds both lists and the gold labels so they show the inventories after any
                // trade.
                show(trader);
            }
        });
        Drawable tBuyD = new TextureRegionDrawable(loader.getTR("gui", "buyButton"));
        tBuyD.setMinWidth(tBuyD.getMinWidth() * Variables.gScale);
        tBuyD.setMinHeight(tBuyD.getMinHeight() * Variables.gScale);
        ImageButton traderBuyButton = new ImageButton(tBuyD);
        traderBuyButton.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Buys only when the selection is on the trader side.
                if (!playerItemSelected) {
                    tryToBuy(selectedItem);
                }
                show(trader);
            }
        });
        Table infoAndBSButtons = new Table();
        infoAndBSButtons.setBackground(new NinePatchDrawable(loader.getNP(true)));
        infoAndBSButtons.add(playerSellButton).left().top();
        // An empty cell that expands, pushing the sell and buy buttons to opposite edges.
        infoAndBSButtons.add().expandX();
        infoAndBSButtons.add(traderBuyButton).right().top().row();
        infoT = new Table();
        // The item info sits in a scroll pane that spans all three columns under the buttons.
        infoAndBSButtons.add(new ScrollPane(infoT)).colspan(3).grow();
        // The placeholder text is replaced with the real gold amount on each show.
        playerGoldLabel = new Label("111", lS);
        HorizontalGroup pGoldHg = new HorizontalGroup();
        Drawable goldIcon = new TextureRegionDrawable(loader.getTR("items", "gold"));
        goldIcon.setMinWidth(goldIcon.getMinWidth() * Variables.gScale);
        goldIcon.setMinHeight(goldIcon.getMinHeight() * Variables.gScale);
        pGoldHg.addActor(new Image(goldIcon));
        pGoldHg.addActor(playerGoldLabel);
        traderGoldLabel = new Label("111", lS);
        HorizontalGroup tGoldHg = new HorizontalGroup();
        // The gold icon drawable is shared by both images.
        tGoldHg.addActor(new Image(goldIcon));
        tGoldHg.addActor(traderGoldLabel);
        // The window table has three columns: gold amounts on the first row, the two inventories
        // around the info panel on the second, and price captions on the third.
        add(pGoldHg).left().top();
        add().expandX();
        add(tGoldHg).right().top().row();
        add(playerT).width(INV_WIDTH).left().bottom().growY();
        add(infoAndBSButtons).grow();
        add(traderT).width(INV_WIDTH).right().bottom().growY().row();
        // The price captions are sized to INV_WIDTH so they line up under the two inventory
        // columns.
        add(new Label(loader.getGuiStrings().get("itemPrice"), lS)).width(INV_WIDTH).left();
        add().expandX();
        add(new Label(loader.getGuiStrings().get("itemPrice"), lS)).width(INV_WIDTH).left();
        selectedItem = null;
        // The selection starts on the player side, so the first show picks the player's last row.
        playerItemSelected = true;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * Keeps the window centered and no bigger than the stage on every frame. For example, with a
     * preferred size of 900x500 on an 800x600 stage, w becomes 800 and the bounds are x 0, y 50.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        // Resets from the preferred size each frame so that the window grows back when the stage
        // gets bigger.
        w = prefW;
        h = prefH;
        if (w > stage.getWidth()) {
            w = stage.getWidth();
        }
        if (h > stage.getHeight()) {
            h = stage.getHeight();
        }
        this.setBounds(stage.getWidth() / 2 - w / 2, stage.getHeight() / 2 - h / 2, w, h);
    }

    /**
     * Rebuilds the whole window for the given trader: it attaches the window to the stage, fills
     * each list with one row per item group, restores the selection from selectedIndex and
     * playerItemSelected, and updates both gold labels.
     */
    public void show(Trader trader) {
        // Removing and re-adding the window makes it the stage's last child, so it is drawn above
        // the other actors.
        this.remove();
        stage.addActor(this);
        this.trader = trader;
        playerInventory.clearChildren();
        // Each inner list is one displayed row; its first item stands for the row and its size is
        // the count shown.
        ArrayList<List<Item>> playerTree = Item.makeTreeFromList(player.getItems());
        ArrayList<List<Item>> traderTree = Item.makeTreeFromList(trader.getItems());
        selectedItem = null;
        // Clamps the index into the selected side. With 3 groups, 1000 becomes 2. With an empty
        // side it becomes -1, so no row matches and selectedItem stays null, which makes both
        // trade methods return early.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (playerItemSelected) {
            if (selectedIndex > playerTree.size() - 1) {
                selectedIndex = playerTree.size() - 1;
            }
        } else {
            if (selectedIndex > traderTree.size() - 1) {
                selectedIndex = traderTree.size() - 1;
            }
        }
        int index = 0;
        for (List<Item> uniqueItem : playerTree) {
            final Item item = uniqueItem.get(0);
            // Only the list on the selected side can supply selectedItem.
            if (selectedIndex == index && playerItemSelected) {
                selectedItem = item;
            }
            // The first column shows a count only for groups with more than one item, and holds an
            // empty cell otherwise.
            if (uniqueItem.size() > 1) {
                playerInventory.add(new Label("" + uniqueItem.size(), lS)).align(Align.center).left();
            } else {
                playerInventory.add().left();
            }
            Drawable itemIcon = new TextureRegionDrawable(loader.getTR("items", item.getID()));
            itemIcon.setMinHeight(itemIcon.getMinHeight() * Variables.gScale);
            itemIcon.setMinWidth(itemIcon.getMinWidth() * Variables.gScale);
            final WidgetGroup itemGraphic = new WidgetGroup(new Image(itemIcon));
            // Outfits enchanted with poison get a poison icon drawn over their item icon.
            if (item instanceof Outfit) {
                if (((Outfit) item).isEnchanted() && ((Outfit) item).getEnchantSpell() == Spells.POISON) {
                    Drawable enchantIcon = new TextureRegionDrawable(loader.getTR("effects", "poisonIcon"));
                    enchantIcon.setMinHeight(enchantIcon.getMinHeight()* Variables.gScale);
                    enchantIcon.setMinWidth(enchantIcon.getMinWidth()* Variables.gScale);
                    itemGraphic.addActor(new Image(enchantIcon));
                }
            }
            // Puts the frame on the restored selection and fills the info panel for it.
            if (item == selectedItem) {
                itemGraphic.addActor(selectImage);
                showInfo(item);
            }
            // Copied into a final local so the listeners can record which row was clicked.
            final int fIndex = index;
            // A click changes the selection without rebuilding the window: it moves the shared
            // frame, shows the info, and stores the side and index so the next show keeps this
            // selection.
            itemGraphic.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (selectedItem != null) {
                        selectImage.remove();
                    }
                    selectedItem = item;
                    itemGraphic.addActor(selectImage);
                    showInfo(item);
                    playerItemSelected = true;
                    selectedIndex = fIndex;
                    return true;
                }
            });
            playerInventory.add(itemGraphic).size(itemIcon.getMinWidth(), itemIcon.getMinHeight()).left();

            // Outfits get a durability bar; other items get an empty cell so every row keeps four
            // columns.
            if (item instanceof Outfit) {
                playerInventory.add(new HPBar(16 * Variables.gScale, 8 * Variables.gScale, ((Outfit) item).getMaxDurability(), ((Outfit) item).getDurability(), "blue", "red")).padRight(2 * Variables.gScale);
            } else {
                playerInventory.add();
            }
            // The player's list shows the trader's buying price, which is what selling the item
            // would earn.
            Label cost = new Label(trader.getBuyingCostOf(item) + "", lS);
            // The price label has the same click handler, so clicking the price also selects the
            // row.
            cost.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (selectedItem != null) {
                        selectImage.remove();
                    }
                    selectedItem = item;
                    itemGraphic.addActor(selectImage);
                    showInfo(item);
                    playerItemSelected = true;
                    selectedIndex = fIndex;
                    return true;
                }
            });
            playerInventory.add(cost).expandX().align(Align.left).row();
            index++;
        }
        // The first layout works out the scroll range. The percentage 100 is far beyond 1 and gets
        // clamped to the maximum scroll. The second layout applies the new position.
        playerIPane.layout();
        playerIPane.setScrollPercentY(100);
        playerIPane.layout();
        playerGoldLabel.setText("" + player.getGold());

        // The trader's list is built the same way, with the selection flag false and the trader's
        // selling price.
        traderInventory.clearChildren();
        index = 0;
        for (List<Item> uniqueItem : traderTree) {
            final Item item = uniqueItem.get(0);
            if (selectedIndex == index && !playerItemSelected) {
                selectedItem = item;
            }
            if (uniqueItem.size() > 1) {
                traderInventory.add(new Label("" + uniqueItem.size(), lS)).align(Align.center).left();
            } else {
                traderInventory.add().left();
            }
            Drawable itemIcon = new TextureRegionDrawable(loader.getTR("items", item.getID()));
            itemIcon.setMinHeight(itemIcon.getMinHeight() * Variables.gScale);
            itemIcon.setMinWidth(itemIcon.getMinWidth() * Variables.gScale);
            final WidgetGroup itemGraphic = new WidgetGroup(new Image(itemIcon));
            if (item instanceof Outfit) {
                if (((Outfit) item).isEnchanted() && ((Outfit) item).getEnchantSpell() == Spells.POISON) {
                    Drawable enchantIcon = new TextureRegionDrawable(loader.getTR("effects", "poisonIcon"));
                    enchantIcon.setMinHeight(enchantIcon.getMinHeight()* Variables.gScale);
                    enchantIcon.setMinWidth(enchantIcon.getMinWidth()* Variables.gScale);
                    itemGraphic.addActor(new Image(enchantIcon));
                }
            }
            if (item == selectedItem) {
                itemGraphic.addActor(selectImage);
                showInfo(item);
            }
            final int fIndex = index;
            itemGraphic.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (selectedItem != null) {
                        selectImage.remove();
                    }
                    selectedItem = item;
                    itemGraphic.addActor(selectImage);
                    showInfo(item);
                    playerItemSelected = false;
                    selectedIndex = fIndex;
                    return true;
                }
            });
            traderInventory.add(itemGraphic).size(itemIcon.getMinWidth(), itemIcon.getMinHeight()).left();
            if (item instanceof Outfit) {
                traderInventory.add(new HPBar(16 * Variables.gScale, 8 * Variables.gScale, ((Outfit) item).getMaxDurability(), ((Outfit) item).getDurability(), "blue", "red")).padRight(2 * Variables.gScale);
            } else {
                traderInventory.add();
            }
            // The selling price is what the player would pay for the item.
            Label cost = (new Label(trader.getSellingCostOf(item) + "", lS));
            cost.addListener(new ClickListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                    if (selectedItem != null) {
                        selectImage.remove();
                    }
                    selectedItem = item;
                    itemGraphic.addActor(selectImage);
                    showInfo(item);
                    playerItemSelected = false;
                    selectedIndex = fIndex;
                    return true;
                }
            });
            traderInventory.add(cost).expandX().align(Align.left).row();
            index++;
        }
        traderIPane.layout();
        traderIPane.setScrollPercentY(100);
        traderIPane.layout();
        traderGoldLabel.setText("" + trader.getGold());
    }

    /**
     * UP moves the index up by one and DOWN moves it down by one, relying on show to clamp it. TAB
     * switches sides and keeps the index, which is then clamped to the other list. SPACE trades
     * the selected item. Every key, handled or not, ends with a full rebuild.
     */
    public void onKeyDown(int keyCode) {
        switch (keyCode) {
            case Input.Keys.UP:
                selectedIndex++;
                break;
            case Input.Keys.DOWN:
                selectedIndex--;
                break;
            case Input.Keys.TAB:
                playerItemSelected = !playerItemSelected;
                break;
            case Input.Keys.SPACE:
                if (playerItemSelected) {
                    tryToSell(selectedItem);
                } else {
                    tryToBuy(selectedItem);
                }
                break;
        }
        show(trader);
    }

    /**
     * Fills the middle panel with one text block: the item type line, then damage, durability and
     * enchantment for weapons, durability for armor and shields, and the weight. A separator, the
     * wrapped description, another separator and the name with its level follow.
     */
    private void showInfo(Item item) {
        infoT.clearChildren();
        String parText = loader.getGuiStrings().get("itemType") + " ";
        if (item instanceof Weapon) {
            parText = parText + loader.getGuiStrings().format("weapon", ((Weapon) item).getDamage()) + "\n";
            // Weapons are read through Outfit for durability and enchantment, so the casts depend
            // on weapons being outfits.
            parText = parText + loader.getGuiStrings().format("durability", ((Outfit) item).getDurability(), ((Outfit) item).getMaxDurability()) + "\n";
            if (((Outfit) item).isEnchanted()) {
                parText = parText + loader.getGuiStrings().get("enchant") + " ";
                parText = parText + ((Outfit) item).getEnchantSpell().getName() + " (";
                // A permanent enchantment shows only a word in the brackets; otherwise the
                // duration is followed by its unit, giving for example "(5 turns)" or "(3 hits)".
                if (((Outfit) item).getEnchantType() == Outfit.EnchantType.permanent) {
                    parText = parText + loader.getGuiStrings().get("enchantPermanent") + ")";
                } else {
                    parText = parText + ((Outfit) item).getEnchantDuration() + " ";
                    if (((Outfit) item).getEnchantType() == Outfit.EnchantType.turns) {
                        parText = parText + loader.getGuiStrings().get("turns") + ")";
                    } else if (((Outfit) item).getEnchantType() == Outfit.EnchantType.hits) {
                        parText = parText + loader.getGuiStrings().get("hits") + ")";
                    }
                }
                parText = parText + "\n";
            }
        } else if (item instanceof Armor && ((Outfit) item).getType() == Outfit.Type.ARMOR) {
            parText = parText + loader.getGuiStrings().get("armor") + "\n";
            parText = parText + loader.getGuiStrings().format("durability", ((Outfit) item).getDurability(), ((Outfit) item).getMaxDurability()) + "\n";
        } else if (item instanceof Armor && ((Outfit) item).getType() == Outfit.Type.SHIELD) {
            parText = parText + loader.getGuiStrings().get("shield") + "\n";
            parText = parText + loader.getGuiStrings().format("durability", ((Outfit) item).getDurability(), ((Outfit) item).getMaxDurability()) + "\n";
        } else if (item instanceof Potion) {
            parText = parText + loader.getGuiStrings().get("potion") + "\n";
        }
        parText = parText + loader.getGuiStrings().get("weight") + ": " + item.getWeight() + " " + loader.getGuiStrings().get("kg");
        infoT.add(new Label(parText, lS)).left().row();
        infoT.add(new Label("-------", lS)).row();
        Label description = new Label(item.getDescription(), lS);
        description.setWrap(true);
        // The description wraps within the space left between the two inventory columns. For
        // example, with w 800 and gScale 2, the width is 800 - 300 - 60 = 440.
        infoT.add(description).align(Align.bottomLeft).prefWidth(w - 2 * INV_WIDTH - 30 * Variables.gScale).left().row();
        infoT.add(new Label("-------", lS)).row();
        infoT.add(new Label(item.getName() + " " + item.getLevel() + " " + loader.getGuiStrings().get("level"), lS));
    }

    /**
     * Sells at the trader's buying price, and only if the trader has enough gold; if not, nothing
     * changes. Gold is taken from the trader before the item moves and then credited to the
     * player.
     */
    private void tryToSell(Item item) {
        if (item == null) return;
        int cost = trader.getBuyingCostOf(item);
        if (trader.getGold() >= cost) {
            trader.spendGold(cost);
            player.transferItem(item, trader);
            player.addGold(cost);
            // Moves the selection to the trader side with index 1000, which the next show clamps
            // to the trader's last row.
            selectedIndex = 1000;
            playerItemSelected = false;
        }
    }

    /**
     * Buys at the trader's selling price. The player needs both enough gold and enough carrying
     * capacity: for example, with 18 carried, a 3-weight item and a maximum of 20, the purchase is
     * refused because 21 > 20.
     */
    private void tryToBuy(Item item) {
        if (item == null) return;
        int cost = trader.getSellingCostOf(item);
        if (player.getGold() >= cost) {
            if (player.getInventoryWeight() + item.getWeight() <= player.getParameters().getMaxWeight()) {
                player.spendGold(cost);
                trader.transferItem(item, player);
                trader.addGold(cost);
                // After a purchase the selection moves to the player's side and is clamped to the
                // last row there.
                selectedIndex = 1000;
                playerItemSelected = true;
            }
        }
    }
}
