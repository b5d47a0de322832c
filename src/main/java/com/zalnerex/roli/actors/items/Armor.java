/*
 * Armor is outfit built from a template that the ResourceLoader returns by id, copying its stats
 * and looking up the display name and description in the item strings under "armor.<id>.". Each
 * level above the template's adds fixed amounts to weight, durability and cost. ArmorDescriptor
 * snapshots an armor for saving, and load restores it and then re-reads the equip slot from the
 * template, since the descriptor does not carry it.
 */
package com.zalnerex.roli.actors.items;

import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;

public class Armor extends Outfit {
	
	public Armor() {}

	public Armor(String id, int level, final DungeonStage stage, final DungeonMap map) {
		super(id, level, stage, map);
	}

	@Override
	public void levelUp() {
		super.levelUp();
		// Scaling by ten, adding two and dividing back adds 0.2 kg per level, e.g. 5.0 becomes 52
		// then 5.2.
		weight*=10;
		weight+=2;
		weight/=10;
		durability+=20;
		maxDurability+=20;
		baseCost+=2;
	}

	protected void cloneFrom(final String id) {
		Armor other = ResourceLoader.getInstance().getArmor(id);
		this.id=other.id;
		shortName=ResourceLoader.getInstance().getItemsStrings().get("armor." + other.id + ".name");
		this.level=other.level;
		this.type=other.type;
		description=ResourceLoader.getInstance().getItemsStrings().get("armor." + other.id + ".description");
		weight=other.weight;
		durability=other.durability;
		// Max durability takes the template's current durability, so a freshly built piece starts
		// undamaged.
		maxDurability=other.durability;
		equipSlot=other.equipSlot;
		equipped=false;
		baseCost=other.baseCost;
	}

	@Override public boolean identical(final Item other) {
		// Equipped or enchanted armor never matches anything, so each such piece stays in its own
		// stack in makeTreeFromList.
		return other instanceof Armor && this.id.equals(other.id) && this.durability==((Armor)other).durability && !this.enchanted && !((Armor)other).enchanted &&
				!this.equipped && !((Armor)other).equipped && this.level==other.level;
	}

	@Override public String toString() {
		return "Броня [" + id + "] - " + shortName + ". Тип: " + type + ". Вес: " + weight + " кг. Прочность: " + durability + "/" + maxDurability +
				" Базовая стоимость: " + baseCost + ((this.enchanted)? ". Зачарование: " + enchantSpell.getName() : "");
	}

	public static class ArmorDescriptor extends OutfitDescriptor {
		public ArmorDescriptor() {}
		public ArmorDescriptor(final Armor armor) {
			super(armor);
		}
	}

	public void load(final ArmorDescriptor ade) {
		super.load(ade);
		equipSlot=ResourceLoader.getInstance().getArmor(ade.id).equipSlot;
	}
}
