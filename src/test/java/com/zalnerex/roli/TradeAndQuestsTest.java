/*
 * Drives the inventory and the smith's dialogue, shop and quests through the harness's key
 * presses, then reads the results from game objects and from the text of the GUI's visible labels.
 * Most tests call faceToFace with distance 1, so the smith stands right of the player on a new
 * floor and RIGHT bumps into it, which opens its dialogue. Number keys then pick lines and SPACE
 * trades the selected item. Price and quest rules are also checked by direct calls.
 */
package com.zalnerex.roli;

import com.badlogic.gdx.Input;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.concepts.quests.Quest;
import com.zalnerex.roli.utils.ResourceLoader;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TradeAndQuestsTest extends GameHarness {

    /**
     * Split with a negative limit keeps trailing empty pieces, so "a\nb\na\n" split on "a\n" gives
     * three pieces, a count of 2.
     */
    private int count(String shown, String line) {
        return shown.split(line, -1).length - 1;
    }

    @Test
    public void theInventoryStacksDescribesUsesEquipsAndDrops() {
        Player player = stage.getPlayer();
        // A second strength potion, so the inventory is expected to show one row for both, with
        // the count 2.
        player.pickupItem(new Potion("strengthPotion", 1, stage, map()));
        press(Input.Keys.I);
        assertTrue(gui.dialogOnTheScreen());
        String shown = text(gui.getRoot());
        assertTrue(shown, shown.contains("Золото: 50") && shown.contains("Вес: 20.0 / 45.0"));
        assertTrue(shown.contains("\n2\n") && count(shown, "Зелье силы\n") == 1);
        // the last one is selected first and described
        assertTrue(shown.contains("Интеллект +3 на 100 ходов."));

        // U uses the selected intellect potion, which is expected to leave intelligence at 8 with
        // a temporary effect.
        press(Input.Keys.U);
        assertEquals(8, player.getParameters().getI());
        assertTrue(player.getParameters().containsTempEffect(Spells.INTELLECT_POTION));
        // Ten DOWN presses are expected to reach the equipped sword.
        for (int i = 0; i < 10; i++) press(Input.Keys.DOWN);
        Outfit sword = player.getEquippedItemInSlot(Outfit.EquipDoll.rArm);
        assertTrue(text(gui.getRoot()).contains("Простой одноручный меч."));
        // U toggles the selected outfit off and back on, and D then drops it onto the player's
        // tile.
        press(Input.Keys.U);
        assertFalse(sword.isEquipped());
        press(Input.Keys.U);
        assertTrue(sword.isEquipped());
        press(Input.Keys.D);
        assertFalse(player.getItems().contains(sword));
        assertTrue(stage.itemsAt(player.getTileX(), player.getTileY(), 1).contains(sword));
        press(Input.Keys.ESCAPE);
        assertFalse(gui.dialogOnTheScreen());
    }

    @Test
    public void walkingIntoTheSmithOpensTheDialogueAndARefusalIsToldOnce() {
        faceToFace("smith", 1);
        press(Input.Keys.RIGHT);
        assertTrue(gui.dialogOnTheScreen());
        String shown = text(gui.getRoot());
        assertTrue(shown.contains("Здравствуй, путник.") && shown.contains("1 - Покажи товар.") && shown.contains("5 - Прощай."));
        // Option 2 takes killSlimes. Asking again by the numpad key and then the number key must
        // add no quest and must show the refusal only once.
        press(Input.Keys.NUM_2);
        assertEquals("killSlimes", stage.getActiveQuests().get(0).getID());
        press(Input.Keys.NUMPAD_2);
        press(Input.Keys.NUM_2);
        assertEquals(1, count(text(gui.getRoot()), "Ты уже брал у меня это поручение."));
        assertEquals(1, stage.getActiveQuests().size());
        press(Input.Keys.NUM_5);
        frames(1);
        assertFalse(gui.dialogOnTheScreen());
    }

    @Test
    public void theShopBuysAndSellsForGoldWithinTheWeightLimit() {
        Trader smith = (Trader) faceToFace("smith", 1);
        Player player = stage.getPlayer();
        press(Input.Keys.RIGHT);
        press(Input.Keys.NUM_1);
        String shown = text(gui.getRoot());
        // the intellect potion fetches 30 less a fifth; the smith has 100 gold, the player 50
        assertTrue(shown.contains("\n24\n") && shown.contains("\n100\n") && shown.contains("\n50\n"));
        // SPACE sells the potion for 24, so the player goes from 50 to 74 and the smith from 100
        // to 76, and the item lands last in the smith's list.
        press(Input.Keys.SPACE);
        assertEquals(74, player.getGold());
        assertEquals(76, smith.getGold());
        Item sold = smith.getItems().get(smith.getItems().size() - 1);
        assertEquals("intellectPotion", sold.getID());
        // bought back at 30 and a fifth more
        press(Input.Keys.SPACE);
        // Buying it back at 36 gives 74 - 36 = 38 for the player and 76 + 36 = 112 for the smith.
        assertEquals(38, player.getGold());
        assertEquals(112, smith.getGold());
        assertTrue(player.getItems().contains(sold));

        // the two-handed sword weighs too much, then costs too much
        player.pickupItem(new Armor("ironArmor", 1, stage, map()));
        // Two iron armors push the weight over the limit while 200 extra gold covers the price, so
        // only the weight can block this purchase.
        player.pickupItem(new Armor("ironArmor", 1, stage, map()));
        player.addGold(200);
        int items = player.getItems().size();
        press(Input.Keys.TAB);
        for (int i = 0; i < 10 && !text(gui.getRoot()).contains("Тяжёлый меч, его держат двумя руками."); i++) press(Input.Keys.DOWN);
        press(Input.Keys.SPACE);
        assertEquals(items, player.getItems().size());
        // With one armor dropped and the 200 gold spent, the weight fits but 38 gold is too
        // little, so the second SPACE buys nothing either.
        player.dropItem(player.getItems().get(items - 1));
        player.spendGold(200);
        press(Input.Keys.SPACE);
        assertEquals(items - 1, player.getItems().size());
        assertEquals(38, player.getGold());
        press(Input.Keys.ESCAPE);
        assertFalse(gui.dialogOnTheScreen());

        // Reopening the shop shows that the smith's 112 gold is kept between visits.
        smith.setTilePosition(player.getTileX() + 1, player.getTileY());
        press(Input.Keys.RIGHT);
        press(Input.Keys.NUM_1);
        assertTrue(text(gui.getRoot()).contains("\n112\n"));
    }

    @Test
    public void theShopTradesNothingFromAnEmptySide() {
        faceToFace("smith", 1);
        Player player = stage.getPlayer();
        while (!player.getItems().isEmpty()) player.dropItem(player.getItems().get(0));
        press(Input.Keys.RIGHT);
        press(Input.Keys.NUM_1);
        press(Input.Keys.SPACE);
        // A potion picked up with the shop open; UP selects it and SPACE sells it, which empties
        // the player's side again.
        player.pickupItem(new Potion("hpPotion", 1, stage, map()));
        press(Input.Keys.UP);
        press(Input.Keys.SPACE);
        assertTrue(player.getItems().isEmpty());
        int gold = player.getGold();
        // the smith's side was selected after the sale: back to the player's, which holds nothing
        press(Input.Keys.TAB);
        press(Input.Keys.SPACE);
        assertEquals(gold, player.getGold());
    }

    @Test
    public void aTakenQuestIsShownMovesWithKillsAndPickUpsAndPaysItsReward() {
        Trader smith = (Trader) faceToFace("smith", 1, "greenSlime");
        Player player = stage.getPlayer();
        press(Input.Keys.RIGHT);
        // Options 2 and 3 take the slime and potion quests, and 5 leaves.
        press(Input.Keys.NUM_2);
        press(Input.Keys.NUM_3);
        press(Input.Keys.NUM_5);
        frames(1);
        String shown = text(gui.getRoot());
        assertTrue(shown.contains("Кузнец просит перебить слизней, что портят ему руду.") && shown.contains("Убить зелёных слизней 0/3"));
        assertTrue(shown.contains("Принести лечебные зелья 0/2"));

        TBActor slime = find("greenSlime");
        // A kill counts through onDeath with the player as the killer, which moves the slime quest
        // to 1/3.
        slime.getParameters().damageBy(1000);
        slime.onDeath(player);
        frames(1);
        assertTrue(text(gui.getRoot()).contains("Убить зелёных слизней 1/3"));

        // G is expected to pick up all three health potions. The potion quest stops at its bound
        // of 2, so it completes, and dropping one then leaves 1/2.
        for (int i = 0; i < 3; i++) stage.addItem(new Potion("hpPotion", 1, stage, map()), player.getTileX(), player.getTileY());
        press(Input.Keys.G);
        Quest potions = stage.getActiveQuests().get(1);
        assertTrue(potions.isCompleted());
        assertFalse(stage.getActiveQuests().get(0).isCompleted());
        player.dropItem(player.haveHpPotion());
        frames(1);
        assertTrue(text(gui.getRoot()).contains("Принести лечебные зелья 1/2"));
        press(Input.Keys.G);
        frames(1);
        assertTrue(text(gui.getRoot()).contains("Выполнено: кузнец " + smith.getTraderName() + " ждёт на этаже 2"));

        int gold = player.getGold();
        smith.setTilePosition(player.getTileX() + 1, player.getTileY());
        press(Input.Keys.RIGHT);
        // Option 4 hands in the completed potion quest for 80 gold and 40 XP, while killSlimes
        // stays active.
        int xp = player.getParameters().getXP();
        assertTrue(text(gui.getRoot()).contains("4 - Я выполнил твоё поручение."));
        press(Input.Keys.NUM_4);
        assertEquals(gold + 80, player.getGold());
        assertEquals(xp + 40, player.getParameters().getXP());
        assertEquals(Arrays.asList(potions), stage.getCompletedQuests());
        assertEquals("killSlimes", stage.getActiveQuests().get(0).getID());
        press(Input.Keys.NUM_3);
        assertTrue(text(gui.getRoot()).contains("Ты уже брал у меня это поручение."));
        press(Input.Keys.ESCAPE);

        // The smith's death is expected to move the unfinished quest to the completed list.
        smith.getParameters().damageBy(1000);
        smith.onDeath(player);
        assertTrue(stage.getActiveQuests().isEmpty());
        assertEquals(2, stage.getCompletedQuests().size());
    }

    @Test
    public void theFightOptionTurnsTheSmithAgainstThePlayer() {
        TBActor smith = faceToFace("smith", 1);
        Player player = stage.getPlayer();
        press(Input.Keys.RIGHT);
        // Here option 4 closes the dialogue and makes both sides hostile. Four waiting turns are
        // allowed for the smith to hit.
        press(Input.Keys.NUM_4);
        frames(1);
        assertFalse(gui.dialogOnTheScreen());
        assertTrue(player.isHostileTo(smith) && smith.isHostileTo(player));
        int health = player.getParameters().getHealth();
        assertTrue(waitUntil(() -> player.getParameters().getHealth() < health, 4));
    }

    @Test
    public void identicalItemsStackAndTradersPayLessForWornOutfit() {
        Weapon sword = new Weapon("sword", 1, stage, map()), worn = new Weapon("sword", 1, stage, map());
        Potion potion = new Potion("hpPotion", 1, stage, map());
        List<Item> items = Arrays.asList(sword, potion, new Weapon("sword", 1, stage, map()), worn, new Potion("hpPotion", 1, stage, map()));
        worn.damageBy(75);
        // Identical items group together in order of first appearance: the fresh swords, then the
        // potions, then the worn sword alone. Equipping one sword splits it off into a fourth
        // group.
        List<List<Item>> tree = Item.makeTreeFromList(items);
        assertEquals(3, tree.size());
        assertEquals(2, tree.get(0).size());
        assertEquals(2, tree.get(1).size());
        assertEquals(worn, tree.get(2).get(0));
        sword.setEquipped(true);
        assertEquals(4, Item.makeTreeFromList(items).size());

        Trader smith = (Trader) faceToFace("smith", 1);
        // The smith pays 32 for a fresh sword, 16 for one worn by 75 and 4 after 150 damage, and
        // asks 48 for the worn one.
        assertEquals(32, smith.getBuyingCostOf(items.get(2)));
        assertEquals(16, smith.getBuyingCostOf(worn));
        assertEquals(48, smith.getSellingCostOf(worn));
        worn.damageBy(75);
        assertEquals(4, smith.getBuyingCostOf(worn));
    }

    @Test
    public void questProgressStaysWithinItsBoundsAndNeedsEveryRequirement() {
        Trader smith = (Trader) faceToFace("smith", 1);
        Quest kill = ResourceLoader.getInstance().getNewQuest("killSlimes", smith, 2, stage);
        // Progress stops at its bound of 3 however many slimes die, and an orc kill does not
        // count.
        for (int i = 0; i < 5; i++) kill.onMonsterKill("greenSlime");
        kill.onMonsterKill("orc");
        assertEquals(3, kill.getRequirements().get(0).currentProgress());
        assertTrue(kill.isCompleted());

        Quest bring = ResourceLoader.getInstance().getNewQuest("bringPotions", smith, 2, stage);
        // A drop before any pick leaves progress at 0, never below. A sword pick is ignored, and a
        // drop after completion undoes it.
        bring.onItemDrop("hpPotion");
        assertEquals(0, bring.getRequirements().get(0).currentProgress());
        bring.onItemPick("hpPotion");
        bring.onItemPick("sword");
        assertFalse(bring.isCompleted());
        bring.onItemPick("hpPotion");
        assertTrue(bring.isCompleted());
        bring.onItemDrop("hpPotion");
        assertFalse(bring.isCompleted());
    }
}
