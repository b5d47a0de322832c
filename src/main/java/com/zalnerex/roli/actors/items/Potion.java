/*
 * Potions are items whose effect is a spell copied from the template that the ResourceLoader
 * returns by id, with name and description looked up under "potions.<id>." in the item strings.
 * Two potions stack when their id and level match. load restores the effect from the template,
 * because the descriptor carries only the common item fields.
 */
package com.zalnerex.roli.actors.items;

import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;

public class Potion extends Item {
	public Potion() {}

	private Spells effect;

	public Spells getEffect() {
		return effect;
	}

	public Potion(final String id, final int level, final DungeonStage stage, final DungeonMap map) {
		super(id, level, stage, map);
	}

	@Override
	public boolean identical(final Item other) {
		return (other instanceof Potion && this.id.equals(other.id) && this.level==other.level);
	}

	@Override protected void cloneFrom(final String id) {
		Potion other = ResourceLoader.getInstance().getPotion(id);
		this.id=other.id;
		shortName=ResourceLoader.getInstance().getItemsStrings().get("potions." + other.id + ".name");
		this.level=other.level;
		description=ResourceLoader.getInstance().getItemsStrings().get("potions." + other.id + ".description");
		weight=other.weight;
		baseCost=other.baseCost;
		effect=other.effect;
	}

	@Override
	public String toString() {
		// The effect name is read without a null check, so the effect must already have been set
		// by cloneFrom or load.
		return "Зелье [" + id + "] - " + shortName + ". Эффект: " + (effect.getName() + ". Вес: " + weight +
				" кг. Базовая стоимость: " + baseCost);
	}

	public static class PotionDescriptor extends ItemDescriptor {
		public PotionDescriptor() {}
		public PotionDescriptor(final Potion potion) {
			super(potion);
		}
	}

	public void load(final PotionDescriptor pde) {
		super.load(pde);
		effect=ResourceLoader.getInstance().getPotion(pde.id).effect;
	}
}
