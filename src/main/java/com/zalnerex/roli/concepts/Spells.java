/*
 * Defines each castable effect, battle spells and potions, as an enum constant with a cost, a
 * value, a duration in turns and a target kind, and each constant overrides cast to apply itself.
 * Callers pass the stage, caster and target; cast changes the target through its RPGParameters or
 * equipment and, for visible actors, adds stage effects and log lines. Potions with a duration
 * register a TempEffect, which RPGParameters checks in its stat getters and ages in onTurn.
 */
package com.zalnerex.roli.concepts;

import com.zalnerex.roli.actors.Effect;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

public enum Spells {

    FIREBALL("fireball", 10, 20, 0, TargetType.ENEMY) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            boolean miss = false;
            // the first actor on the line of fire takes the hit instead of the target
            TBActor actor = stage.firstActorOnLine(caster.getTileX(), caster.getTileY(), target.getTileX(), target.getTileY());
            // The intended target's name is captured before any retargeting, so the miss log can
            // name both actors.
            String oldTarget = ResourceLoader.getInstance().getCharactersStrings().format(target.getID(), 1);
            // Only a third actor diverts the bolt; the caster and the target themselves are
            // ignored.
            if (actor != null && actor != target && actor != caster) {
                miss = true;
                target = actor;
            }

            // The projectile is drawn if either end is visible, and the explosion only at a
            // visible target, delayed by the projectile's duration.
            if (caster.isIlluminated() || target.isIlluminated()) {
                stage.addEffect(new Effect(0.0f, Effect.Type.PROJECTILE, "fireball", caster, target, Variables.AD));
            }
            if (target.isIlluminated()) {
                stage.addEffect(new Effect(Variables.AD, Effect.Type.LITTLE_EXPLOSION, "explosion", target, target, Variables.explosionAnimationDuration));
            }
            // In the same column the animation has no side; otherwise it faces toward the target.
            if (target.getTileX() == caster.getTileX()) {
                caster.startAttackAnimation();
            } else {
                caster.startAttackAnimation(target.getTileX() > caster.getTileX());
            }
            // Damage is value times half the caster's intellect, in integer math, before armor:
            // intellect 5 gives 20 * 2 = 40, and intellect 1 gives 0.
            int sd = target.getParameters().damageBy(value * (caster.getParameters().getI() / 2));
            if (caster.isIlluminated()) {
                if (miss) {
                    stage.getGUI().addLogLine(ResourceLoader.getInstance().getLogLines().format("missedBattleSpell", caster.getName(), getName(), oldTarget, sd, ResourceLoader.getInstance().getCharactersStrings().format(target.getID(), 0)));
                } else {
                    stage.getGUI().addLogLine(ResourceLoader.getInstance().getLogLines().format("castBattleSpell", caster.getName(), getName(), oldTarget, sd));
                }
            }
            // Death is resolved here, so the caster is credited with the kill.
            if (target.isDead()) {
                target.onDeath(caster);
            }
        }
    },

    HEAL("heal", 10, 20, 0, TargetType.ALLY) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            target.getParameters().healBy(value);
            // Pixel position: the tile coordinate times TS, shifted to the middle of the actor's
            // footprint, then back by half a tile horizontally and a full tile vertically.
            stage.addEffect(new Effect(0.0f, Effect.Type.LITTLE_EXPLOSION, "heal", (float) target.getTileX() * Variables.TS + target.getTileSize() * Variables.TS / 2 - Variables.TS / 2, (float) target.getTileY() * Variables.TS + target.getTileSize() * Variables.TS / 2 - Variables.TS, 0.0f, 0.0f, Variables.explosionAnimationDuration));
            if (target.getTileX() == caster.getTileX()) {
                caster.startAttackAnimation();
            } else {
                caster.startAttackAnimation(target.getTileX() > caster.getTileX());
            }
            // Logged only when both caster and target are visible.
            if (caster.isIlluminated() && target.isIlluminated()) {
                stage.getGUI().addLogLine(ResourceLoader.getInstance().getLogLines().format("castDefSpell", caster.getName(), getName(), ResourceLoader.getInstance().getCharactersStrings().format(target.getID(), 1)) + " " + ResourceLoader.getInstance().getLogLines().format("hpRestored", value));
            }
        }
    },

    /**
     * Heals the target by a flat 30, capped at its maximum; the caster is not used.
     */
    HEALTH_POTION("hpPotion", 0, 30, 0, TargetType.SELF) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            target.getParameters().healBy(value);
        }
    },

    /**
     * Enchants the target's weapon, two-handed first, with charges spent per hit; value 10 is the
     * poison turn count that attackBy applies on damaging hits.
     */
    POISON("poison", 0, 10, 10, TargetType.SELF) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            Weapon weapon;
            if (target.getEquippedItemInSlot(Outfit.EquipDoll.twoH) != null) {
                weapon = (Weapon) target.getEquippedItemInSlot(Outfit.EquipDoll.twoH);
            } else {
                weapon = (Weapon) target.getEquippedItemInSlot(Outfit.EquipDoll.rArm);
            }
            if (weapon != null) {
                weapon.enchant(this, Outfit.EnchantType.hits);
            }
        }
    },

    /**
     * Each stat potion's value of 3 is the bonus read by the matching getter, lasting 100 turns.
     */
    STRENGTH_POTION("strPotion", 0, 3, 100, TargetType.SELF) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            target.getParameters().addTempEffect(this);
        }
    },

    DEXTERITY_POTION("dexPotion", 0, 3, 100, TargetType.SELF) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            target.getParameters().addTempEffect(this);
        }
    },

    CONSTITUTION_POTION("conPotion", 0, 3, 100, TargetType.SELF) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            target.getParameters().addTempEffect(this);
        }
    },

    INTELLECT_POTION("intPotion", 0, 3, 100, TargetType.SELF) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            target.getParameters().addTempEffect(this);
        }
    },

    RESURRECTION("resurrection", 20, 10, 0, TargetType.CORPSE) {
        @Override
        public void cast(DungeonStage stage, TBActor caster, TBActor target) {
            // Passes the spell's value of 10 to the actor's resurrect.
            target.resurrect(RESURRECTION.value);
            if (target.getTileX() == caster.getTileX()) {
                caster.startAttackAnimation();
            } else {
                caster.startAttackAnimation(target.getTileX() > caster.getTileX());
            }
            if (caster.isIlluminated()) {
                stage.getGUI().addLogLine(ResourceLoader.getInstance().getLogLines().format("castResurrection", caster.getName(), ResourceLoader.getInstance().getCharactersStrings().format(target.getID(), 1)));
            }
            if (target.isIlluminated()) {
                stage.addEffect(new Effect(0.0f, Effect.Type.BIG_EXPLOSION, "levelUp", target, target, Variables.explosionAnimationDuration));
            }
            // A revived player changes lighting, so the stage recomputes it.
            if (target instanceof Player) stage.updateLights();
        }
    };

    public enum TargetType {
        ENEMY,
        CORPSE,
        ALLY,
        SELF
    }

    /**
     * value means damage, healing, poison turns or stat bonus depending on the constant; duration
     * is in turns and is 0 for instant spells.
     */
    public final int cost;
    public final int value;
    public final int duration;
    private final String id;
    public final TargetType targetType;

    /**
     * Localized through the spell strings, keyed by id.
     */
    public String getName() {
        return ResourceLoader.getInstance().getSpellsStrings().get(id);
    }

    public abstract void cast(DungeonStage stage, TBActor caster, TBActor target);

    Spells(String id, int cost, int value, int duration, TargetType target) {
        this.id = id;
        this.cost = cost;
        this.value = value;
        this.duration = duration;
        targetType = target;
    }
}
