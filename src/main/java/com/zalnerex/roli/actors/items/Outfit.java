/*
 * Outfit holds the state shared by wearable items: type, current and max durability, the doll slot
 * it fills, whether it is equipped, and an optional enchantment. Durability falls through
 * damageBy, and enchantments count down through enchantDecrease, which ends them at zero.
 * OutfitDescriptor copies all of this state except the slot for saving, and load writes it back
 * after Item restores the common fields.
 */
package com.zalnerex.roli.actors.items;

import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;

public abstract class Outfit extends Item {


	protected Outfit() {
		super();
		this.type=Type.SWORD;
		durability=1;
		maxDurability=1;
		equipSlot= EquipDoll.lArm;
		equipped=false;
		enchanted=false;
		enchantType=EnchantType.permanent;
		enchantSpell=null;
		enchantDuration=0;
	}

	public Outfit(final String id, final int level, final  DungeonStage stage, final DungeonMap map) {
		// Item's constructor has already copied the template and applied level-ups; the
		// enchantment fields are reset afterwards so a newly built piece starts unenchanted.
		super(id, level, stage, map);
		enchanted=false;
		enchantType=EnchantType.permanent;
		enchantDuration=0;
	}

	//------------------------ Разрушение снаряги

	public void damageBy(int amount) {

		// Durability is clamped at zero; e.g. 5 minus 8 logs the break message and leaves 0, and
		// any later hit that leaves it at or below zero logs the message again.
		durability-=amount;
		if (durability<=0) {
			stage.getGUI().addLogLine(ResourceLoader.getInstance().getLogLines().format("outfitBreaks", this.getName()));
			durability=0;
		}
	}
	public boolean isBroken() {
		return durability<=0;
	}
	// ----------------- Тип снаряги

	protected Type type;
	protected int durability;
	protected int maxDurability;
	protected EquipDoll equipSlot;
	protected boolean equipped;
	protected boolean enchanted;
	protected EnchantType enchantType;
	protected Spells enchantSpell;
	protected int enchantDuration;

	public enum Type {
		SWORD, AXE, SWORD_2, MACE, SPEAR, ARMOR, SHIELD
	}

	public enum EquipDoll {
		lArm("lArm"), rArm("rArm"), twoH("twoH"), torso("torso"), foots("foots"), helmet("helmet");
		private String id;
		EquipDoll(final String id) {
			this.id=id;
		}
		public String getSlotWornString() {
			return ResourceLoader.getInstance().getGuiStrings().get("slots." + id);
		}
	}

	public enum EnchantType {
		permanent, turns, hits
	}

	public Type getType() {
		return type;
	}
	public int getDurability() {
		return durability;
	}
	public int getMaxDurability() {
		return maxDurability;
	}
	public EquipDoll getSlot() {
		return equipSlot;
	}
	public void setEquipped(final boolean status) {
		equipped=status;
	}
	public boolean isEquipped() {
		return equipped;
	}
	public void enchant(final Spells spell, final EnchantType type) {
		this.enchantSpell=spell;
		this.enchantType=type;
		enchanted=true;
		// The number of turns or hits left is taken from the spell's duration field.
		enchantDuration=spell.duration;
	}
	public boolean isEnchanted() {
		return enchanted;
	}
	public Spells getEnchantSpell() {
		return enchantSpell;
	}
	public EnchantType getEnchantType() {
		return enchantType;
	}
	public int getEnchantDuration() {
		return enchantDuration;
	}
	public void enchantDecrease() {
		// Each call uses up one turn or hit; with a duration of 2 the second call ends the
		// enchantment and resets the type to permanent, while the spell reference is kept.
		enchantDuration--;
		if (enchantDuration<=0){
			enchanted=false;
			enchantType=EnchantType.permanent;
		}
	}

	/**
	 * Immutable snapshot of an outfit's fields on top of the common item fields; the equip slot is
	 * not stored, so subclasses re-read it from their template in load.
	 */
	public static class OutfitDescriptor extends Item.ItemDescriptor {
		public final Type type;
		public final int durability;
		public final int maxDurability;
		public final boolean equipped;
		public final boolean enchanted;
		public final EnchantType enchantType;
		public final Spells enchantSpell;
		public final int enchantDuration;

		public OutfitDescriptor() {
			super();
			type=Type.SWORD;
			durability=1;
			maxDurability=1;
			equipped=false;
			enchanted=false;
			enchantType=EnchantType.permanent;
			enchantSpell=null;
			enchantDuration=0;
		}

		public OutfitDescriptor(final Outfit outfit) {
			super(outfit);
			this.type=outfit.type;
			this.durability=outfit.durability;
			this.maxDurability=outfit.maxDurability;
			this.equipped=outfit.equipped;
			this.enchanted=outfit.enchanted;
			this.enchantType=outfit.enchantType;
			this.enchantSpell=outfit.enchantSpell;
			this.enchantDuration=outfit.enchantDuration;
		}
	}

	public void load(final OutfitDescriptor ode) {
		super.load(ode);
		this.type=ode.type;
		this.durability=ode.durability;
		this.maxDurability=ode.maxDurability;
		this.equipped=ode.equipped;
		this.enchanted=ode.enchanted;
		this.enchantType=ode.enchantType;
		this.enchantSpell=ode.enchantSpell;
		this.enchantDuration=ode.enchantDuration;
	}
}
