/*
 * Draws the player sprite and then overlays the equipped weapon and shield, picking frames from
 * the inherited movement, attack, facing and animation-timer state. Art for each weapon kind is
 * loaded once at construction into a map keyed by a short id, and the draw helpers look it up by
 * those same keys. A poison-enchanted weapon is drawn with its own shader, and the shader is reset
 * after every weapon draw.
 */
package com.zalnerex.roli.actors;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import java.util.HashMap;

public class Player extends TBActor {

    /**
     * Keyed by the fixed ids registered in the constructor; drawWeapon and drawShield fetch art by
     * these exact strings.
     */
    private HashMap<String, WeaponArt> weaponsArt;

    public Player(int x, int y,
                  DungeonMap map, DungeonStage stage) {
        super("player", 1, x, y, map, stage);
        weaponsArt = new HashMap<>();

        // Each entry loads six regions or animations from the "characters/playerWeapons" atlas, so
        // all weapon art is fetched here rather than during draw.
        weaponsArt.put("1hSword", new WeaponArt("1hSword"));
        weaponsArt.put("2hSword", new WeaponArt("2hSword"));
        weaponsArt.put("axe", new WeaponArt("axe"));
        weaponsArt.put("shield", new WeaponArt("shield"));
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        // The body is drawn first so that weapon and shield land on top of it; neither is drawn
        // once the actor is dead.
        super.draw(batch, parentAlpha);
        if (!isDead()) {
            Weapon weapon;
            // The two-handed slot takes precedence over the right arm, and either slot's item is
            // cast to Weapon.
            if (getEquippedItemInSlot(Outfit.EquipDoll.twoH) != null)
                weapon = (Weapon) getEquippedItemInSlot(Outfit.EquipDoll.twoH);
            else
                weapon = (Weapon) getEquippedItemInSlot(Outfit.EquipDoll.rArm);
            Outfit shield = getEquippedItemInSlot(Outfit.EquipDoll.lArm);
            // draw weapon & shield
            if (right) {
                if (shield != null)
                    drawShield(batch, shield);
                if (weapon != null)
                    drawWeapon(batch, weapon);
            } else {
                if (weapon != null)
                    drawWeapon(batch, weapon);
                if (shield != null)
                    drawShield(batch, shield);
            }
        }
    }

    private void drawShield(Batch batch, Outfit shield) {
        WeaponArt shieldArt = weaponsArt.get("shield");
        // Drawn at the actor's x, lowered by yShift scaled by gScale, in a square s units wide.
        float s = getTileSize() * Variables.TS;
        float dy = getY() - yShift * Variables.gScale;
        // Movement wins over attack, and attack over idle; the two animated states take the frame
        // for animationTimer, while idle uses a single still region.
        if (movement) {
            if (right)
                batch.draw(shieldArt.walkRight.getKeyFrame(animationTimer), getX(), dy, s, s);
            else
                batch.draw(shieldArt.walkLeft.getKeyFrame(animationTimer), getX(), dy, s, s);
        } else {
            if (attack) {
                if (right)
                    batch.draw(shieldArt.attackRight.getKeyFrame(animationTimer), getX(), dy, s, s);
                else
                    batch.draw(shieldArt.attackLeft.getKeyFrame(animationTimer), getX(), dy, s, s);
            } else {
                if (right)
                    batch.draw(shieldArt.idleRight, getX(), dy, s, s);
                else
                    batch.draw(shieldArt.idleLeft, getX(), dy, s, s);
            }
        }
    }

    private void drawWeapon(Batch batch, Weapon weapon) {
        float dy = getY() - yShift * Variables.gScale;
        // check if enchanted and set appropriate shader
        if (weapon.isEnchanted() && weapon.getEnchantSpell() == Spells.POISON)
            batch.setShader(ResourceLoader.getInstance().getSP("poison"));
        else
            batch.setShader(ResourceLoader.getInstance().getSP("default"));

        float s = getTileSize() * Variables.TS;
        WeaponArt weaponArt;
        switch (weapon.getType()) {
            case SWORD:
                weaponArt = weaponsArt.get("1hSword");
                break;
            case SWORD_2:
                weaponArt = weaponsArt.get("2hSword");
                break;
            case AXE:
                weaponArt = weaponsArt.get("axe");
                break;
            // Any weapon type without its own art, such as one not listed above, falls back to the
            // one-handed sword frames.
            default:
                weaponArt = weaponsArt.get("1hSword");
        }
        if (movement) {
            if (right)
                batch.draw(weaponArt.walkRight.getKeyFrame(animationTimer), getX(), dy, s, s);
            else
                batch.draw(weaponArt.walkLeft.getKeyFrame(animationTimer), getX(), dy, s, s);
        } else {
            if (attack) {
                if (right)
                    batch.draw(weaponArt.attackRight.getKeyFrame(animationTimer), getX(), dy, s, s);
                else
                    batch.draw(weaponArt.attackLeft.getKeyFrame(animationTimer), getX(), dy, s, s);
            } else {
                if (right)
                    batch.draw(weaponArt.idleRight, getX(), dy, s, s);
                else
                    batch.draw(weaponArt.idleLeft, getX(), dy, s, s);
            }
        }
        // back to default shader
        batch.setShader(null);
    }

    /**
     * Frame names are built as the id plus a fixed suffix, e.g. "axe" gives "axeWalkLeft".
     */
    private class WeaponArt {
        final TextureRegion idleLeft;
        final TextureRegion idleRight;
        final Animation<TextureRegion> walkLeft;
        final Animation<TextureRegion> walkRight;
        final Animation<TextureRegion> attackLeft;
        final Animation<TextureRegion> attackRight;

        public WeaponArt(String id) {
            ResourceLoader loader = ResourceLoader.getInstance();
            idleLeft = loader.getTR("characters/playerWeapons", id + "Left");
            idleRight = loader.getTR("characters/playerWeapons", id + "Right");
            walkLeft = loader.getAnimation("characters/playerWeapons", id + "WalkLeft");
            walkRight = loader.getAnimation("characters/playerWeapons", id + "WalkRight");
            attackLeft = loader.getAnimation("characters/playerWeapons", id + "AttackLeft");
            attackRight = loader.getAnimation("characters/playerWeapons", id + "AttackRight");
        }
    }
}
