/*
 * Holds an actor's RPG stats, vitals, experience, perks, spells and timed effects, and applies the
 * combat and per-turn rules to them. reset builds the state for a TBActor. It either seeds fixed
 * player stats or copies a monster template from the resource loader, then parses comma-separated
 * spell and perk strings, and for monsters replays level-ups. attackBy resolves a melee hit from
 * another actor against this one: damage passes through a possible shield block, then through
 * damageBy's torso armor, and the attacker gets experience that can trigger levelUp. onTurn ages
 * temporary effects, applies poison and regenerates. ParametersDescriptor snapshots the saved
 * fields and load restores them.
 */
package com.zalnerex.roli.concepts;

import com.badlogic.gdx.math.MathUtils;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class RPGParameters {

	private String id;
	private String name;
	private int strength, dexterity, constitution, intellect, perception, speed, size;
	private boolean ranged;
	private String projectileId;
	/**
	 * Comma-separated perk ids parsed by reset; the value "none" skips parsing.
	 */
	private String perksStr;
	private List<Perks> per;
	private List<TempEffect> te;
	/**
	 * Comma-separated spell ids parsed by reset into spe; "none" skips parsing.
	 */
	private String spells;
	private List<Spells> spe;
	private int health, maxHealth, mana, maxMana, level, exp, maxExp;
	/**
	 * healthRegen and manaRegen carry fractional regeneration between turns; regBonus is added to
	 * both each turn.
	 */
	private float healthRegen, manaRegen, regBonus;
	protected boolean poisoned;
	/**
	 * Remaining poison turns, counted down in onTurn.
	 */
	protected int pTurns;

	/**
	 * Null only after the no-arg constructor, so getSpeed, levelUp, damageBy, attackBy, onTurn,
	 * cloneFrom and reset need the actor-bound constructor.
	 */
	private final TBActor myActor;

	public RPGParameters() {
		id = "empty";
		name = "nobody";
		setStats(1, 1, 1, 1, 1);
		ranged = false;
		projectileId = "none";
		perksStr = "none";
		spells = "none";
		per = new ArrayList<>();
		te = new ArrayList<>();
		spe = new ArrayList<>();
		// setStats(1, ...) gave health 10 and mana 5, so the maxima copy those values.
		maxHealth = health;
		maxMana = mana;
		healthRegen = 0;
		manaRegen = 0;
		regBonus = 0;
		level = 1;
		exp = 0;
		maxExp = Variables.expFirstLevel;
		myActor = null;
	}

	public RPGParameters(TBActor actor, int level) {
		myActor = actor;
		reset(level);
	}

	/**
	 * Copies a template's base stats, vitals and definition strings, but not its level, maxima or
	 * perk and spell lists; the name is looked up again from the id.
	 */
	public void cloneFrom(RPGParameters parameters) {
		id = parameters.id;
		name = ResourceLoader.getInstance().getCharactersStrings().format(id, 0);
		strength = parameters.strength;
		dexterity = parameters.dexterity;
		constitution = parameters.constitution;
		intellect = parameters.intellect;
		perception = parameters.perception;
		speed = parameters.speed;
		size = parameters.size;
		// Resizes the bound actor to the template's footprint, so myActor must be set.
		myActor.setTileSize(size);
		health = parameters.health;
		mana = parameters.mana;
		ranged = parameters.ranged;
		projectileId = parameters.projectileId;
		perksStr = parameters.perksStr;
		spells = parameters.spells;
	}

	/**
	 * Speed starts equal to dexterity, health is 10 per constitution and mana is 5 per intellect;
	 * for example (5, 6, 7, 5, 5) gives speed 6, health 70 and mana 25.
	 */
	private void setStats(int s, int d, int c, int i, int p) {
		strength = s;
		dexterity = d;
		constitution = c;
		intellect = i;
		perception = p;
		speed = d;
		health = c * 10;
		mana = i * 5;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getS() { // strength getter
		int s = strength;
		// The bonus applies only while the effect is in te; strength 5 with a strength potion
		// returns 8.
		if (containsTempEffect(Spells.STRENGTH_POTION)) {
			s += Spells.STRENGTH_POTION.value;
		}
		return s;
	}

	public int getD() { // dexterity getter
		int d = dexterity;
		if (containsTempEffect(Spells.DEXTERITY_POTION)) {
			d += Spells.DEXTERITY_POTION.value;
		}
		return d;
	}

	public int getC() { // constitution getter
		int c = constitution;
		if (containsTempEffect(Spells.CONSTITUTION_POTION)) {
			c += Spells.CONSTITUTION_POTION.value;
		}
		return c;
	}

	public int getI() { // intellect getter
		int i = intellect;
		if (containsTempEffect(Spells.INTELLECT_POTION)) {
			i += Spells.INTELLECT_POTION.value;
		}
		return i;
	}

	public int getP() { // perception getter
		return perception;
	}

	public int getSpeed() { // speed getter
		int sp = speed;
		// Any item in the torso slot costs one point of speed, never going below 1: speed 4
		// becomes 3, and speed 1 stays 1.
		if (myActor.getEquippedItemInSlot(Outfit.EquipDoll.torso) != null) {
			sp = Math.max(1, sp - 1); // armor slow down
		}
		return sp;
	}

	public int getHealth() {
		return health;
	}

	public int getMana() {
		return mana;
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public int getMaxMana() {
		return maxMana;
	}

	public int getLevel() {
		return level;
	}

	public int getXP() {
		return exp;
	}

	public int getMaxXP() {
		return maxExp;
	}

	/**
	 * The visible level-up path; the actor re-checks its load because strength may have grown.
	 */
	public void levelUp() {
		quietLevelUp();
		myActor.levelUp();
		myActor.checkOverweight();
	}

	/**
	 * Levels up without showing any visual effect
	 */
	private void quietLevelUp() {
		level++;

		// stats

		// str and dex chance
		float strDexChance = 0.5f;
		// STRONG gives a 0.75 chance of strength, WEAK gives 0.25; otherwise dexterity grows.
		if (per.contains(Perks.STRONG)) strDexChance += 0.25f;
		if (per.contains(Perks.WEAK)) strDexChance -= 0.25f;

		if (MathUtils.randomBoolean(strDexChance)) {
			strength++;
		} else {
			dexterity++;
		}

		constitution++;
		// maxHealth grows by a flat 10 rather than being recomputed from constitution, and the
		// heal keeps the new headroom filled.
		maxHealth += 10;
		healBy(10);
		// Intellect rises only on every sixth level and stops at 8; mana capacity grows only for
		// actors that know a spell.
		if (level % 6 == 0 && intellect < 8) {
			intellect++;
			if (spe.size() > 0) maxMana += 5;
		}
		if (per.contains(Perks.REGEN) && level % 7 == 0) regBonus += 1f;
		// every lvlSpeedUp level step
		int everyLvlSpeedUp = 5;
		// FAST makes speed rise every 4 levels, SLOW every 6.
		if (per.contains(Perks.FAST)) everyLvlSpeedUp--;// speed up
		if (per.contains(Perks.SLOW)) everyLvlSpeedUp++; // speed down
		if (level % everyLvlSpeedUp == 0) {
			speed++;
		}
		// Surplus experience carries over, and the threshold grows by half, truncated to int: 100
		// becomes 150, then 225, then 337.
		exp = Math.max(exp - maxExp, 0);
		maxExp *= 1.5f;
	}

	public boolean isRanged() {
		return ranged;
	}

	public String getProjectileId() {
		return projectileId;
	}

	public int attackBy(TBActor actor) { // returns dmg dealt
		boolean poi = false;
		if (actor.getParameters().getPerks().contains(Perks.VENOMOUS)) poi = true;
		// Bare-hand damage is (S + D) / 1.5, truncated: S 5 and D 6 give 7.
		int dmg = (int) ((actor.getParameters().getS() + actor.getParameters().getD()) / 1.5f); // fists
		Weapon weapon;
		// A two-handed item takes precedence over the right arm; the slot's item is cast to
		// Weapon.
		if (actor.getEquippedItemInSlot(Outfit.EquipDoll.twoH) != null) {
			weapon = (Weapon) actor.getEquippedItemInSlot(Outfit.EquipDoll.twoH);
		} else {
			weapon = (Weapon) actor.getEquippedItemInSlot(Outfit.EquipDoll.rArm);
		}
		if (weapon != null) {
			if (weapon.isEnchanted() && weapon.getEnchantSpell() == Spells.POISON) poi = true;
			dmg += weapon.getDamage();
			// Weapon wear equals the attacker's strength, and a hits-type enchantment loses one
			// charge per swing.
			weapon.damageBy(actor.getParameters().getS());
			if (weapon.isEnchanted() && weapon.getEnchantType() == Outfit.EnchantType.hits) {
				weapon.enchantDecrease();
			}
			if (weapon.isBroken()) {
				actor.unequipItem(weapon);
			}
		}
		// The shield and block stats belong to the defender, this object.
		Armor shield = (Armor) myActor.getEquippedItemInSlot(Outfit.EquipDoll.lArm);
		if (shield != null) {
			// Block chance is half of D/8, capped at 0.5: D 4 gives 0.25, and D 8 or more gives
			// 0.5.
			float chanceToBlock = .5f * Math.min(((float) getD() / 8), 1);
			if (MathUtils.randomBoolean(chanceToBlock)) {
				// A block stops half the defender's strength, but no more than the incoming
				// damage: S 7 against 10 damage blocks 3.
				int blockedDmg = Math.min(getS() / 2, dmg);
				shield.damageBy(blockedDmg);
				if (shield.isBroken()) {
					myActor.unequipItem(shield);
				}
				dmg -= blockedDmg;
			}
		}
		// Poison and experience are granted only if some damage gets past the block.
		if (dmg > 0 ) {
			if (poi) {
				poison(Spells.POISON.value);
			}

			actor.getParameters().addExp(Variables.xpForDmg); // xp for attack
			// The returned value is the damage after torso armor, which is what the caller
			// receives.
			dmg = damageBy(dmg);
			if (health == 0) {
				// The kill reward scales with the victim's level.
				actor.getParameters().addExp(level * Variables.xpReward); // xp for kill
			}
		}
		return dmg;
	}

	/**
	 * Triggers at most one level-up per call; any surplus still over the new threshold waits for
	 * the next gain.
	 */
	public void addExp(int amount) {
		exp += amount;
		if (exp >= maxExp) {
			levelUp();
		}
	}

	public void healBy(int amount) {
		health += amount;
		if (health > maxHealth) {
			health = maxHealth;
		}
	}

	/**
	 * Torso armor absorbs half the damage, rounded down, and takes that as wear: 7 damage costs
	 * the armor 3 and health 4. The return value is the post-armor amount, even when health had
	 * less left.
	 */
	public int damageBy(int amount) {
		Armor armor = (Armor) myActor.getEquippedItemInSlot(Outfit.EquipDoll.torso);
		if (armor != null) {
			int reduceDmg = (amount / 2);
			armor.damageBy(reduceDmg);
			if (armor.isBroken()) {
				myActor.unequipItem(armor);
			}
			amount -= reduceDmg;
		}
		health -= amount;
		if (health < 0) {
			health = 0;
		}
		return amount;
	}

	public void reduceMana(int amount) {
		mana -= amount;
		if (mana < 0) {
			mana = 0;
		}
	}

	/**
	 * A new poison replaces the remaining turn count instead of adding to it.
	 */
	public void poison(int turns) {
		poisoned = true;
		pTurns = turns;
	}

	public boolean isPoisoned() {
		return poisoned;
	}

	public float getMaxWeight() {
		// Includes the potion bonus: strength 5 allows 45, and strength 8 allows 72.
		return (getS()) * 9f;
	}

	public void onTurn() {
		// temp effects
		Iterator<TempEffect> iterator = te.iterator();
		while (iterator.hasNext()) {
			TempEffect tempEffect = iterator.next();
			// Effects count turns upward and are dropped once time reaches duration; the
			// overweight re-check follows because an expired strength potion lowers capacity.
			tempEffect.time++;
			if (tempEffect.time >= tempEffect.duration) {
				iterator.remove();
				myActor.checkOverweight();
			}
		}
		// poison damage
		if (poisoned) {
			// The turn counter drops before the damage, so the final poisoned turn still deals
			// damage.
			pTurns--;
			if (pTurns <= 0) {
				poisoned = false;
			}
			int poisonDamage = maxHealth / Variables.poisonDamage;
			// Constitution above 5 divides the damage further by 2 * (c / 5) in integer math:
			// constitution 7 halves it, and 10 quarters it.
			if (constitution > 5) poisonDamage /= 2 * (constitution / 5);
			if (poisonDamage > 0) {
				damageBy(poisonDamage);
			}
		}
		// regeneration
		if (health > 0) {
			if (health < maxHealth) {
				// Gains constitution/20 plus regBonus per turn: constitution 7 adds 0.35, so about
				// one point every three turns.
				healthRegen += (regBonus + constitution / 20f);
				while (healthRegen >= 1) {
					healthRegen--;
					health++;
					if (health > maxHealth) {
						health = maxHealth;
					}
				}
			}
			if (mana < maxMana) {
				// Intellect 5 restores one mana per turn; the accumulator grows only while below
				// the maximum.
				manaRegen += (regBonus + intellect / 5f);
				while (manaRegen >= 1) {
					manaRegen--;
					mana++;
					if (mana > maxMana) {
						mana = maxMana;
					}
				}
			}
			// Passive experience accrues only for living actors, and only while the stage reports
			// monsters.
			if (myActor.getStage().isThereMonsters()) {
				addExp(Variables.xpForTurn); // passive XP gain
			}
		}
	}

	/**
	 * Returns the live list, so callers that change it alter this actor's perks.
	 */
	public List<Perks> getPerks() {
		return per;
	}

	public List<Spells> getSpells() {
		return spe;
	}

	public List<TempEffect> getTempEffects() {
		return te;
	}

	public boolean containsTempEffect(Spells spell) {
		for (TempEffect temp : te) {
			if (temp.spell == spell) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reapplying an active effect restarts its timer instead of stacking its bonus.
	 */
	public void addTempEffect(Spells spell) {
		if (containsTempEffect(spell)) {
			for (TempEffect temp : te) {
				if (temp.spell == spell) {
					temp.time = 0; // reset time
				}
			}
		} else {
			te.add(new TempEffect(spell));
		}
	}

	public boolean isVenomous() {
		if (per.contains(Perks.VENOMOUS)) return true;

		// Picks the weapon the same way attackBy does, two-handed first.
		Weapon weapon;
		if (myActor.getEquippedItemInSlot(Outfit.EquipDoll.twoH) != null) {
			weapon = (Weapon) myActor.getEquippedItemInSlot(Outfit.EquipDoll.twoH);
		} else {
			weapon = (Weapon) myActor.getEquippedItemInSlot(Outfit.EquipDoll.rArm);
		}
		if (weapon != null && weapon.isEnchanted() && weapon.getEnchantSpell() == Spells.POISON) return true;

		return false;
	}

	/**
	 * The order matters: lists are cleared, base stats are set, spells and perks are parsed, and
	 * only then are levels replayed, so quietLevelUp sees the perks and spells.
	 */
	public void reset(int toLevel) {
		spe = new ArrayList<>();
		per = new ArrayList<>();
		te = new ArrayList<>();

		// main parameters

		if (myActor.getID().equals("player")) {
			id = myActor.getID();
			name = ResourceLoader.getInstance().getCharactersStrings().format("player", 0);
			setStats(5, 6, 7, 5, 5);
			size = 1;
			ranged = false;
			projectileId = "none";
			perksStr = "none";
			spells = "fireball,heal";
			// The player's mana is fixed at 20 instead of the 25 from setStats, and the maxima
			// then copy the current values.
			mana = 20;
			maxMana = 0;
			regBonus = 0;
			maxHealth = health;
			maxMana = mana;
			level = 1;
		} else {
			// A monster's template is found by the actor's id.
			cloneFrom(ResourceLoader.getInstance().getMonsterParameters(myActor.getID()));
			maxHealth = health;
			maxMana = mana;
		}

		// spells

		if (!spells.equals("none")) {
			// Unknown names are ignored, and a "none" entry ends parsing.
			List<String> strings = Arrays.asList(spells.split(","));
			for (String s : strings) {
				if (s.equals("none")) break;
				if (s.equals("fireball")) {
					if (!spe.contains(Spells.FIREBALL)) spe.add(Spells.FIREBALL);
					continue;
				}
				if (s.equals("resurrection")) {
					if (!spe.contains(Spells.RESURRECTION)) spe.add(Spells.RESURRECTION);
					continue;
				}
				if (s.equals("heal")) {
					if (!spe.contains(Spells.HEAL)) spe.add(Spells.HEAL);
				}
			}
		}

		// perks

		if (!perksStr.equals("none")) {
			List<String> strings = Arrays.asList(perksStr.split(","));
			for (String s : strings) {
				if (s.equals("none")) break;
				if (s.equals("poison")) {
					if (!per.contains(Perks.VENOMOUS)) per.add(Perks.VENOMOUS);
					continue;
				}
				if (s.equals("slow")) {
					if (!per.contains(Perks.SLOW)) per.add(Perks.SLOW);
					continue;
				}
				if (s.equals("fast")) {
					if (!per.contains(Perks.FAST)) per.add(Perks.FAST);
					continue;
				}
				if (s.equals("weak")) {
					if (!per.contains(Perks.WEAK)) per.add(Perks.WEAK);
					continue;
				}
				if (s.equals("strong")) {
					if (!per.contains(Perks.STRONG)) per.add(Perks.STRONG);
					continue;
				}
				if (s.equals("regen")) {
					if (!per.contains(Perks.REGEN)) per.add(Perks.REGEN);
					continue;
				}
				if (s.equals("random")) {
					// A random pick may repeat a perk already present, and then nothing is added;
					// it may also create a contradicting pair.
					int rndIndex = MathUtils.random(Perks.values().length - 1);
					if (!per.contains(Perks.values()[rndIndex])) per.add(Perks.values()[rndIndex]);
				}
			}
			// double check for contradicting perks
			if (per.contains(Perks.FAST) && per.contains(Perks.SLOW)) {
				per.remove(Perks.FAST);
				per.remove(Perks.SLOW);
			}
			if (per.contains(Perks.STRONG) && per.contains(Perks.WEAK)) {
				per.remove(Perks.STRONG);
				per.remove(Perks.WEAK);
			}
			// These one-time adjustments are applied once per reset, after the contradictions are
			// removed.
			if (per.contains(Perks.FAST)) speed++;
			if (per.contains(Perks.SLOW) && speed > 1) speed--;
			if (per.contains(Perks.WEAK) && strength > 0) strength--;
			if (per.contains(Perks.STRONG)) strength++;
			if (per.contains(Perks.REGEN)) regBonus += 1f;
		}

		// level up N times, once the spells and perks are known
		if (!myActor.getID().equals("player")) {
			// Only monsters replay levels, toLevel - 1 times; the player stays at level 1 whatever
			// toLevel is.
			for (int i = 1; i < toLevel; i++) quietLevelUp();

			level = toLevel;
		}

		// variables init

		exp = 0;
		maxExp = Variables.expFirstLevel;

		healthRegen = 0;
		manaRegen = 0;
		poisoned = false;
	}

	/**
	 * perkId is the suffix for the localized name key "perks.<id>".
	 */
	public enum Perks {
		VENOMOUS("venomous"), // poisons the target on a damaging hit
		FAST("fast"), // +1 speed right now and speeds up more often on level up
		SLOW("slow"), // -1 speed right now and speeds up less often on level up
		WEAK("weak"), // -1 strength right now and -25% strength distribution on level up
		STRONG("strong"), // +1 strength right now and +25% strength distribution on level up
		REGEN("regen"); // +1 regeneration bonus right now and every 7 levels

		private String perkId;

		Perks(String id) {
			perkId = id;
		}

		public String perkName() {
			return ResourceLoader.getInstance().getGuiStrings().get("perks." + perkId);
		}
	}

	/**
	 * time counts the turns since the effect was applied or last refreshed.
	 */
	public static class TempEffect {

		public final Spells spell;
		int duration;
		int time;

		public TempEffect() {
			spell = null;
		}

		public TempEffect(Spells spell) {
			this.spell = spell;
			duration = spell.duration;
			time = 0;
		}
	}

	/**
	 * Restores the saved fields and adopts the descriptor's lists by reference; name, size,
	 * ranged, projectile, regBonus and the spell list keep their current values.
	 */
	public void load(ParametersDescriptor descriptor) {
		id = descriptor.id;
		strength = descriptor.s;
		dexterity = descriptor.d;
		constitution = descriptor.c;
		intellect = descriptor.i;
		perception = descriptor.p;
		level = descriptor.level;
        speed = descriptor.speed;
        health = descriptor.hp;
        maxHealth = descriptor.maxHp;
        mana = descriptor.mp;
        maxMana = descriptor.maxMp;
        exp = descriptor.exp;
		maxExp = descriptor.maxExp;
		per = descriptor.perks;
		te = descriptor.te;

		poisoned = false;
	}

	/**
	 * An immutable-field snapshot of the saved stats, vitals, experience, perks and effects.
	 */
	public static class ParametersDescriptor {

		public final String id;
		public final int s, d, c, i, p, level, speed;
		public final int hp, maxHp;
		public final int mp, maxMp;
        public final int exp, maxExp;
        public final List<Perks> perks;
        public final List<TempEffect> te;

        /**
         * Defaults for a blank descriptor: level 1, speed 1, 1 health and the first-level
         * experience threshold.
         */
        public ParametersDescriptor() {
            id = null;
            s = 0;
            d = 0;
            c = 0;
            i = 0;
            p = 0;
            level = 1;
            speed = 1;
            hp = 1;
            maxHp = 1;
            mp = 0;
            maxMp = 0;
            exp = 0;
            maxExp = Variables.expFirstLevel;
            perks = new ArrayList<>();
            te = new ArrayList<>();
        }

        /**
         * The lists are shared with the source object, not copied.
         */
        public ParametersDescriptor(RPGParameters parameters) {
            id = parameters.id;
            s = parameters.strength;
            d = parameters.dexterity;
            c = parameters.constitution;
            i = parameters.intellect;
            p = parameters.perception;
            level = parameters.level;
            speed = parameters.speed;
            hp = parameters.health;
			maxHp = parameters.maxHealth;
            mp = parameters.mana;
			maxMp = parameters.maxMana;
            exp = parameters.exp;
			maxExp = parameters.maxExp;
			perks = parameters.per;
			te = parameters.te;
        }

    }
}
