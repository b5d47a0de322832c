/*
 * Starts the game through the harness, runs ten frames, then checks the opening state: the first
 * level, the player at tile (4, 20) on the stage and lit, items in both arm slots, and the visible
 * GUI labels showing "Герой (1 ур.)" and "70 зд." with no "???".
 */
package com.zalnerex.roli;

import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.items.Outfit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends GameHarness {

    @Test
    public void theGameStartsInTheVillageWithThePlayerArmedAndTheGuiInRussian() {
        frames(10);
        Player player = stage.getPlayer();
        assertEquals(1, stage.getCurrentLevel());
        assertEquals(4, player.getTileX());
        assertEquals(20, player.getTileY());
        assertTrue(player.hasParent() && player.isIlluminated());
        assertNotNull(player.getEquippedItemInSlot(Outfit.EquipDoll.rArm));
        assertNotNull(player.getEquippedItemInSlot(Outfit.EquipDoll.lArm));
        String shown = text(gui.getRoot());
        assertTrue(shown, shown.contains("Герой (1 ур.)") && shown.contains("70 зд."));
        assertFalse(shown, shown.contains("???"));
    }
}
