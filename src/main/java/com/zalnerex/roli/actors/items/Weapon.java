/*
 * Weapons are outfit with a damage value, built from a template that the ResourceLoader returns by
 * id, with strings under "weapons.<id>.". Each level above the template's adds one damage, 0.1 kg
 * weight, ten durability and two cost. WeaponDescriptor adds damage to the saved outfit state, and
 * load re-reads the equip slot from the template.
 */
package com.zalnerex.roli.actors.items;

import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;

public class Weapon extends Outfit {

	private int damage;
	public Weapon() {
		super();
		this.damage=1;
	}

	public Weapon(final String id, final int level, final DungeonStage stage, final DungeonMap map) {
		super(id, level, stage, map);
	}

	@Override
	public void levelUp() {
		super.levelUp();
		damage++;
		// Multiplying by ten, adding one and dividing back adds 0.1 kg, e.g. 3.0 becomes 31 then
		// 3.1.
		weight*=10;
		weight+=1;
		weight/=10;
		durability+=10;
		maxDurability+=10;
		baseCost+=2;
	}

	protected void cloneFrom(final String id) {
		Weapon other = ResourceLoader.getInstance().getWeapon(id);
		this.id=other.id;
		shortName=ResourceLoader.getInstance().getItemsStrings().get("weapons." + other.id + ".name");
		this.type=other.type;
		this.level=other.level;
		description=ResourceLoader.getInstance().getItemsStrings().get("weapons." + other.id + ".description");
		weight=other.weight;
		damage=other.damage;
		durability=other.durability;
		// Max durability is set from the template's current durability, so the new weapon starts
		// undamaged.
		maxDurability=other.durability;
		equipSlot=other.equipSlot;
		equipped=false;
		baseCost=other.baseCost;
	}

	public int getDamage() {
		return damage;
	}

	@Override public boolean identical(final Item other) {
		// Unlike potions, weapons must also match in damage and durability, and equipped or
		// enchanted weapons never stack.
		return (other instanceof Weapon && this.id.equals(other.id) && this.damage==((Weapon)other).damage && this.durability==((Weapon)other).durability
				&& !this.enchanted && !((Weapon)other).enchanted && !this.equipped && !((Weapon)other).equipped && this.level==other.level);
	}

	@Override public String toString() {
		return "Оружие [" + id + "] - " + shortName + ". Тип: " + type + " Урон: " + damage + ". Вес: " + weight + " кг. Прочность: " + durability + "/" + maxDurability +
				" Базовая стоимость: " + baseCost + ((this.enchanted)? ". Зачарование: " + enchantSpell.getName() : "");
	}

	public static class WeaponDescriptor extends OutfitDescriptor {
		public final int damage;

		public WeaponDescriptor() {
			super();
			damage=1;
		}
		public WeaponDescriptor(final Weapon weapon) {
			super(weapon);
			damage=weapon.damage;
		}

	}

	public void load(final WeaponDescriptor wde) {
		super.load(wde);
		damage=wde.damage;
		equipSlot=ResourceLoader.getInstance().getWeapon(wde.id).equipSlot;
	}
}
