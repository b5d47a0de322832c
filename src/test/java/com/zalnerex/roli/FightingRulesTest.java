/*
 * Calls the combat rules directly on RPGParameters, monsters and outfit, with no input or frames.
 * The tests cover hits, armour and shield wear, poison, growth with level, breaking and equipping.
 * Monsters are made with the same fixed arguments except for the level, and the player starts with
 * a sword, a shield and armour worn. An attackBy call on a defender's parameters applies one hit
 * from the actor passed in and returns the damage dealt.
 */
package com.zalnerex.roli;

import com.zalnerex.roli.actors.Monster;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.RPGParameters;
import com.zalnerex.roli.utils.AStar;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FightingRulesTest extends GameHarness {

    /**
     * Makes a level-1 monster of the given kind on the current map and stage, with its own AStar
     * on that same map and stage.
     */
    private Monster monster(String id) {
        return new Monster(id, 1, 6, 20, map(), stage, new AStar(map(), stage));
    }

    /**
     * The outfit the player wears in a slot, or null when the slot is empty.
     */
    private Outfit worn(Outfit.EquipDoll slot) {
        return stage.getPlayer().getEquippedItemInSlot(slot);
    }

    @Test
    public void aHitIsStrengthAndDexterityWithTheWeaponHalvedByArmourAndAPoisonedWeaponPoisons() {
        Player player = stage.getPlayer();
        Monster orc = monster("orc");
        int health = orc.getParameters().getHealth();
        // (5 + 6) / 1.5 with fists, 4 with the sword
        assertEquals(11, orc.getParameters().attackBy(player));
        // The damage returned is exactly what the orc lost.
        assertEquals(health - 11, orc.getParameters().getHealth());
        assertFalse(orc.getParameters().isPoisoned());

        // Iron armour on the orc cuts the hit from 11 to 6 and wears by 5, the player's strength.
        Armor armor = new Armor("ironArmor", 1, stage, map());
        orc.equipItem(armor);
        assertEquals(6, orc.getParameters().attackBy(player));
        assertEquals(armor.getMaxDurability() - 5, armor.getDurability());

        // The poison potion enchants the worn sword. One hit then poisons the orc and leaves an
        // enchantment duration of 9.
        player.usePotion(potion("poisonPotion"));
        Weapon sword = (Weapon) worn(Outfit.EquipDoll.rArm);
        assertTrue(sword.isEnchanted());
        orc.getParameters().attackBy(player);
        assertTrue(orc.getParameters().isPoisoned());
        assertEquals(9, sword.getEnchantDuration());
    }

    @Test
    public void theShieldBlocksSomeHitsAndWearsByWhatItBlocks() {
        Player player = stage.getPlayer();
        Monster orc = monster("orc");
        Outfit shield = worn(Outfit.EquipDoll.lArm);
        Set<Integer> damage = new HashSet<>();
        // Over thirty hits by the orc, the shield blocks only some of them. A blocked hit costs
        // the shield 2 durability and does 3 damage, and an unblocked hit does 4.
        for (int i = 0; i < 30; i++) {
            int durability = shield.getDurability();
            int dealt = player.getParameters().attackBy(orc);
            // (7 + 4) / 1.5 with fists; the shield blocks half the strength, 2; the armour takes half the rest
            assertEquals(durability == shield.getDurability() ? 4 : 3, dealt);
            assertTrue(durability - shield.getDurability() == 0 || durability - shield.getDurability() == 2);
            damage.add(dealt);
            // Healing after each hit keeps the player alive through all thirty.
            player.getParameters().healBy(100);
        }
        // Both 3 and 4 must occur, so the thirty tries have to include a block and a miss.
        assertEquals(2, damage.size());
    }

    @Test
    public void aVenomousMonsterPoisonsAndThePoisonHurtsForTenTurns() {
        Player player = stage.getPlayer();
        Monster slime = monster("greenSlime");
        // A green slime's hit poisons the player it strikes.
        player.getParameters().attackBy(slime);
        assertTrue(player.getParameters().isPoisoned());

        Monster orc = monster("orc");
        RPGParameters orcs = orc.getParameters();
        // The 40 damage leaves the orc below its maximum health, so the regeneration counted in
        // the expected value is not capped.
        orcs.poison(10);
        orcs.damageBy(40);
        int health = orcs.getHealth();
        for (int turn = 0; turn < 10; turn++) orcs.onTurn();
        assertFalse(orcs.isPoisoned());
        // 80 / 15 halved for a constitution over 5, less the regeneration of 8 / 20 a turn
        assertEquals(health - 20 + 4, orcs.getHealth(), 1);
        // An eleventh turn, with the poison gone, leaves the health within one point of the same
        // value.
        orcs.onTurn();
        assertEquals(health - 20 + 4, orcs.getHealth(), 1);
    }

    /**
     * A shaman made at level 7 has a maximum mana of 35.
     */
    @Test
    public void aMonsterMadeAtAHigherLevelGrowsWithItsSpells() {
        // an intellect of 6 grows once in six levels, and a caster's mana with it
        assertEquals(35, new Monster("shaman", 7, 6, 20, map(), stage, new AStar(map(), stage)).getParameters().getMaxMana());
    }

    @Test
    public void wornOutOutfitBreaksAndIsTakenOff() {
        Player player = stage.getPlayer();
        // The sword is worn down to one point, so the wear from the player's next hit breaks it.
        // It then leaves its slot but stays in the inventory, and the break is logged.
        Weapon sword = (Weapon) worn(Outfit.EquipDoll.rArm);
        sword.damageBy(sword.getDurability() - 1);
        // This is the player hitting the orc, so the player's sword takes the wear.
        monster("orc").getParameters().attackBy(player);
        assertTrue(sword.isBroken());
        assertNull(worn(Outfit.EquipDoll.rArm));
        assertTrue(player.getItems().contains(sword));
        assertTrue(text(gui.getRoot()).contains("\n ломается!"));

        // The armour is also left with one point, and 10 damage taken wears it out and takes it
        // off.
        Outfit armor = worn(Outfit.EquipDoll.torso);
        armor.damageBy(armor.getDurability() - 1);
        player.getParameters().damageBy(10);
        assertNull(worn(Outfit.EquipDoll.torso));
    }

    @Test
    public void equippingTakesOffWhatHoldsTheSameHands() {
        Player player = stage.getPlayer();
        Outfit sword = worn(Outfit.EquipDoll.rArm), shield = worn(Outfit.EquipDoll.lArm), armor = worn(Outfit.EquipDoll.torso);
        // A two-handed sword frees both the sword's and the shield's arms but leaves the armour
        // on, and all three stay in the inventory.
        Weapon twoHanded = new Weapon("twoHandedSword", 1, stage, map());
        player.equipItem(twoHanded);
        assertTrue(twoHanded.isEquipped() && player.getItems().contains(twoHanded));
        assertFalse(sword.isEquipped() || shield.isEquipped());
        assertNull(worn(Outfit.EquipDoll.rArm));
        assertTrue(armor.isEquipped());

        // Putting the shield back on takes off the two-handed sword, and the one-handed sword can
        // then be worn beside the shield.
        player.equipItem(shield);
        assertFalse(twoHanded.isEquipped());
        player.equipItem(sword);
        assertTrue(sword.isEquipped() && shield.isEquipped());
        // An axe replaces the sword in the right arm only, and the shield stays on.
        Weapon axe = new Weapon("axe", 1, stage, map());
        player.equipItem(axe);
        assertEquals(axe, worn(Outfit.EquipDoll.rArm));
        assertFalse(sword.isEquipped());
        assertTrue(shield.isEquipped());

        // A second armour replaces the first, and taking it off leaves the torso slot empty.
        Armor other = new Armor("ironArmor", 1, stage, map());
        player.equipItem(other);
        assertEquals(other, worn(Outfit.EquipDoll.torso));
        assertFalse(armor.isEquipped());
        player.unequipItem(other);
        assertNull(worn(Outfit.EquipDoll.torso));
    }
}
