/*
 * Sets a monster near the player with faceToFace and plays fights through keys, clicks, taps and
 * frames. The tests check health, wear, movement, spells, experience, drops and the log. Monster
 * turns are awaited with waitUntil, which takes a condition and a bound on how long to wait.
 * Damage figures come from the player's strength of 5 and dexterity of 6 and from the worn sword.
 * The first test shows that the monster stands to the player's right.
 */
package com.zalnerex.roli;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zalnerex.roli.actors.Effect;
import com.zalnerex.roli.actors.Gold;
import com.zalnerex.roli.actors.MapActor;
import com.zalnerex.roli.actors.NPC;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.actors.items.Weapon;

import org.junit.Test;

import java.awt.Point;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FightingTest extends GameHarness {

    @Test
    public void walkingIntoOrClickingAMonsterHitsItWithTheWeaponThatWears() {
        TBActor orc = faceToFace("orc", 1);
        Player player = stage.getPlayer();
        Weapon sword = (Weapon) player.getEquippedItemInSlot(Outfit.EquipDoll.rArm);
        int health = orc.getParameters().getHealth(), durability = sword.getDurability();
        // the hit is looked at in the frame of the move, before the monsters' turns
        input.keyDown(Input.Keys.RIGHT);
        frames(1);
        input.keyUp(Input.Keys.RIGHT);
        // (strength 5 + dexterity 6) / 1.5 with fists, and 4 with the sword; the sword wears by the strength
        assertEquals(health - 11, orc.getParameters().getHealth());
        assertEquals(durability - 5, sword.getDurability());
        assertTrue(text(gui.getRoot()).contains("Герой бьёт орка и наносит 11 урона."));
        // The hit also selects the orc.
        assertEquals(orc, stage.getSelectedActor());
        // After ready(), a click on the orc hits it again for the same 11.
        ready();
        health = orc.getParameters().getHealth();
        click(orc.getTileX(), orc.getTileY());
        assertEquals(health - 11, orc.getParameters().getHealth());
        // a second click before the player's next turn does nothing
        tap(orc.getTileX(), orc.getTileY());
        assertEquals(health - 11, orc.getParameters().getHealth());
    }

    @Test
    public void aMonsterThatSeesThePlayerComesAndAttacks() {
        // An orc three tiles away comes to stand right next to the player and hurts it within
        // eight waits.
        TBActor orc = faceToFace("orc", 3);
        Player player = stage.getPlayer();
        int health = player.getParameters().getHealth();
        assertTrue(waitUntil(() -> orc.getTileX() == player.getTileX() + 1 && player.getParameters().getHealth() < health, 8));
    }

    @Test
    public void theSkeletonArcherShootsFromAfarWithAProjectile() {
        // The archer shoots without moving: a projectile Effect appears within three waits and its
        // column stays the same.
        TBActor archer = faceToFace("skeletonArcher", 3);
        int x = archer.getTileX();
        assertTrue(waitUntil(() -> {
            for (Actor actor : stage.getActors()) if (actor instanceof Effect) return true;
            return false;
        }, 3));
        assertEquals(x, archer.getTileX());
        assertTrue(text(gui.getRoot()).contains("Скелет-лучник стреляет в героя"));
    }

    @Test
    public void theEvilEyeThrowsFireballsFromAfar() {
        TBActor eye = faceToFace("evilEye", 3);
        // The eye's tile is recorded so that each check can put it back there, for up to fifteen
        // checks.
        Point at = new Point(eye.getTileX(), eye.getTileY());
        // kept at range: it comes closer when it does not throw
        assertTrue(waitUntil(() -> {
            eye.setTilePosition(at.x, at.y);
            return text(gui.getRoot()).contains("\n на героя и наносит");
        }, 15));
    }

    @Test
    public void theShamanHealsAnInjuredAllyRaisesTheDeadDrinksAPotionAndPicksUp() {
        // The third argument also puts an orc on the floor. The orc is moved onto the player's
        // tile.
        TBActor shaman = faceToFace("shaman", 2, "orc");
        Player player = stage.getPlayer();
        TBActor orc = find("orc");
        orc.setTilePosition(player.getTileX(), player.getTileY());
        Point far = new Point(player.getTileX(), player.getTileY());
        // The player is moved to the free, passable tile farthest from the orc by Manhattan
        // distance.
        for (int y = 0; y < map().getH(); y++)
            for (int x = 0; x < map().getW(); x++)
                if (map().isPassable(x, y, true) && stage.actorAt(x, y) == null && Math.abs(x - orc.getTileX()) + Math.abs(y - orc.getTileY()) > Math.abs(far.x - orc.getTileX()) + Math.abs(far.y - orc.getTileY()))
                    far = new Point(x, y);
        player.setTilePosition(far.x, far.y);
        // The wounded orc must regain 20 health or more within five waits.
        orc.getParameters().damageBy(30);
        int health = orc.getParameters().getHealth();
        assertTrue(waitUntil(() -> orc.getParameters().getHealth() >= health + 20, 5));

        // The orc then dies next to the shaman, with the shaman as its killer, and must be alive
        // again within ten waits.
        orc.setTilePosition(shaman.getTileX() - 1, shaman.getTileY());
        orc.getParameters().damageBy(1000);
        orc.onDeath(shaman);
        assertTrue(waitUntil(() -> !orc.isDead(), 10));

        // With a health potion, no mana and 5 health left, the shaman is waited on until the
        // potion is gone or its health reaches 35. After that its health must be at least 35.
        shaman.pickupItem(new Potion("hpPotion", 1, stage, map()));
        shaman.getParameters().reduceMana(1000);
        shaman.getParameters().damageBy(shaman.getParameters().getHealth() - 5);
        assertTrue(waitUntil(() -> shaman.haveHpPotion() == null || shaman.getParameters().getHealth() >= 35, 5));
        assertTrue(shaman.getParameters().getHealth() >= 35);

        // An axe dropped on the shaman's own tile must end up among its items within five waits.
        Weapon axe = new Weapon("axe", 1, stage, map());
        stage.addItem(axe, shaman.getTileX(), shaman.getTileY());
        assertTrue(waitUntil(() -> shaman.getItems().contains(axe), 5));
    }

    @Test
    public void aBadlyWoundedOrcFleesFromAStrongerFoe() {
        TBActor orc = faceToFace("orc", 2);
        // Left with 10 health, the orc must start fleeing within three waits, and this is logged.
        // It must end up more than two tiles from the player by Manhattan distance, and a click on
        // it then shows the fleeing state.
        orc.getParameters().damageBy(orc.getParameters().getHealth() - 10);
        assertTrue(waitUntil(() -> ((NPC) orc).isFleeing(), 3));
        assertTrue(text(gui.getRoot()).contains("\n обращается в бегство."));
        assertTrue(Math.abs(orc.getTileX() - stage.getPlayer().getTileX()) + Math.abs(orc.getTileY() - stage.getPlayer().getTileY()) > 2);
        ready();
        click(orc.getTileX(), orc.getTileY());
        frames(1);
        assertTrue(text(gui.getRoot()).contains("Бежит"));
    }

    @Test
    public void aMonsterInsideAWallBreaksIt() {
        TBActor orc = faceToFace("orc", 2);
        Point wall = null;
        // The search covers three tiles each way around the orc. It takes the last visible wall
        // tile that is not a door on the first row that has one, and stops at that row.
        for (int y = orc.getTileY() - 3; wall == null && y <= orc.getTileY() + 3; y++)
            for (int x = orc.getTileX() - 3; x <= orc.getTileX() + 3; x++)
                if (map().contains(x, y) && map().isObstacle(x, y) && !map().isThereADoor(x, y) && map().isTileVisible(x, y)) wall = new Point(x, y);
        // Placed inside that wall, the orc must break it within three waits, and the log reports
        // this.
        orc.setTilePosition(wall.x, wall.y);
        stage.updateLights();
        Point at = wall;
        assertTrue(waitUntil(() -> !map().isObstacle(at.x, at.y), 3));
        assertTrue(text(gui.getRoot()).contains("\n проламывает стену."));
    }

    @Test
    public void tabSelectsTheNearestZThrowsAFireballAtItWhileThereIsMana() {
        TBActor orc = faceToFace("orc", 3);
        Player player = stage.getPlayer();
        // Tab selects the orc as the nearest actor, and the info shows its name, its level 2 and a
        // trait.
        press(Input.Keys.TAB);
        assertEquals(orc, stage.getSelectedActor());
        assertTrue(text(gui.getRoot()).contains("Орк (2 ур.)") && text(gui.getRoot()).contains("Сильный"));
        int health = orc.getParameters().getHealth();
        press(Input.Keys.Z);
        // 20 by half the intellect, 10 mana
        assertEquals(health - 40, orc.getParameters().getHealth(), 1);
        assertEquals(10, player.getParameters().getMana(), 1);
        // nor before the player's next turn
        input.keyDown(Input.Keys.SPACE);
        input.keyUp(Input.Keys.SPACE);
        int mana = player.getParameters().getMana();
        input.keyDown(Input.Keys.Z);
        input.keyUp(Input.Keys.Z);
        assertEquals(mana, player.getParameters().getMana());
        // The next Z casts again. After that the mana no longer pays for a fireball, so the third
        // Z leaves the orc's health unchanged.
        press(Input.Keys.Z);
        health = orc.getParameters().getHealth();
        press(Input.Keys.Z);
        assertEquals(health, orc.getParameters().getHealth(), 1);
        // Escape puts the selection back on the player.
        press(Input.Keys.ESCAPE);
        assertEquals(player, stage.getSelectedActor());
    }

    @Test
    public void tabReachesInTurnTheActorsAtTheSameDistance() {
        TBActor orc = faceToFace("orc", 4, "greenSlime");
        TBActor slime = find("greenSlime");
        Player player = stage.getPlayer();
        // With the slime on the player's old tile and the player moved two tiles right, the slime
        // is two tiles away. The orc, which was four tiles to the right, is now two tiles away
        // too, so two Tab presses must reach both of them.
        slime.setTilePosition(player.getTileX(), player.getTileY());
        player.setTilePosition(player.getTileX() + 2, player.getTileY());
        stage.updateLights();
        press(Input.Keys.TAB);
        TBActor first = stage.getSelectedActor();
        press(Input.Keys.TAB);
        assertEquals(new HashSet<>(Arrays.asList(orc, slime)), new HashSet<>(Arrays.asList(first, stage.getSelectedActor())));
    }

    @Test
    public void xHealsThePlayerWhileThereIsMana() {
        Player player = stage.getPlayer();
        player.getParameters().damageBy(60);
        int health = player.getParameters().getHealth();
        // After 60 damage, X heals 20 and leaves 11 mana. Taking 5 more mana leaves too little for
        // a second heal, so the health stays the same.
        press(Input.Keys.X);
        assertEquals(health + 20, player.getParameters().getHealth());
        assertEquals(11, player.getParameters().getMana());
        player.getParameters().reduceMana(5);
        press(Input.Keys.X);
        assertEquals(health + 20, player.getParameters().getHealth());
    }

    @Test
    public void theFireballHitsTheFirstActorOnItsLine() {
        TBActor orc = faceToFace("orc", 3, "greenSlime");
        TBActor slime = find("greenSlime");
        // The slime stands one tile in front of the selected orc. The fireball aimed at the orc
        // hits the slime for more than 30, and the log names the slime.
        slime.setTilePosition(orc.getTileX() - 1, orc.getTileY());
        stage.updateLights();
        click(orc.getTileX(), orc.getTileY());
        frames(1);
        assertEquals(orc, stage.getSelectedActor());
        int health = slime.getParameters().getHealth();
        press(Input.Keys.Z);
        assertTrue(slime.getParameters().getHealth() < health - 30);
        assertTrue(text(gui.getRoot()).contains("\n на орка, но под удар попадает Зелёный слизень"));
    }

    @Test
    public void experienceComesFromTurnsHitsAndKillsAndLevelsUp() {
        TBActor slime = faceToFace("greenSlime", 1);
        Player player = stage.getPlayer();
        int xp = player.getParameters().getXP();
        // A single wait gives one experience point.
        press(Input.Keys.SPACE);
        assertEquals(xp + 1, player.getParameters().getXP());
        // With 1 health left the slime dies from one hit, and the 40 points for the kill match a
        // slime of level 2.
        slime.getParameters().damageBy(slime.getParameters().getHealth() - 1);
        xp = player.getParameters().getXP();
        player.attack(slime);
        // 2 for the hit, 20 for each level of the one killed
        assertEquals(xp + 2 + 40, player.getParameters().getXP());
        assertTrue(slime.isDead());

        // A full bar of experience raises the player to level 2. This adds 1 constitution and 10
        // maximum health, sets the next bar to 150 and is logged.
        int constitution = player.getParameters().getC(), maxHealth = player.getParameters().getMaxHealth();
        player.getParameters().addExp(player.getParameters().getMaxXP());
        assertEquals(2, player.getParameters().getLevel());
        assertEquals(constitution + 1, player.getParameters().getC());
        assertEquals(maxHealth + 10, player.getParameters().getMaxHealth());
        assertEquals(150, player.getParameters().getMaxXP());
        assertTrue(text(gui.getRoot()).contains("\n достигает уровня 2!"));
    }

    @Test
    public void aDeadMonsterDropsItsGoodsAroundItAndRotsAway() {
        TBActor orc = faceToFace("orc", 1);
        Player player = stage.getPlayer();
        // The orc, given a potion and 70 gold and left with 1 health, dies from one hit. Its goods
        // must lie within the 3 by 3 tiles around it, and its inventory must be empty.
        Potion potion = new Potion("hpPotion", 1, stage, map());
        orc.pickupItem(potion);
        orc.addGold(70);
        orc.getParameters().damageBy(orc.getParameters().getHealth() - 1);
        player.attack(orc);
        assertTrue(orc.isDead());
        int gold = 0;
        boolean dropped = false;
        for (int y = orc.getTileY() - 1; y <= orc.getTileY() + 1; y++)
            for (int x = orc.getTileX() - 1; x <= orc.getTileX() + 1; x++)
                for (MapActor item : stage.itemsAt(x, y, 1)) {
                    if (item instanceof Gold) gold += ((Gold) item).getAmount();
                    dropped |= item == potion;
                }
        assertTrue(dropped && gold >= 70);
        assertTrue(orc.getItems().isEmpty());
        // The dead orc must leave the floor's actors within sixty waits.
        assertTrue(waitUntil(() -> !stage.getCurrentLevelActors().contains(orc, true), 60));
    }
}
