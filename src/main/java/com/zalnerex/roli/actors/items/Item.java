/*
 * Items are map actors built from a resource template: the constructor lets the subclass copy the
 * template through cloneFrom, then calls levelUp once per level above one, so subclasses put their
 * per-level growth in levelUp. ItemFactory binds a stage and map and names the templates that can
 * be built with them. makeTreeFromList groups a flat inventory into stacks using each subclass's
 * identical. ItemDescriptor and load carry the fields common to all items to and from saved state.
 */
package com.zalnerex.roli.actors.items;

import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.actors.MapActor;
import com.zalnerex.roli.stages.DungeonStage;

import java.util.ArrayList;
import java.util.List;

public abstract class Item extends MapActor {

	public Item() {
		super("", "red", -1, -1, null, null);
		id="nothing";
		shortName="nothing";
		setName(shortName);
		description="nothing";
		weight=0;
		baseCost=1;
		level=1;
	}

	public Item(final String id, final int level, final DungeonStage stage, final DungeonMap map) {
		super("items", id, -1, -1, stage, map);
		// cloneFrom runs inside this constructor, before any subclass constructor body, so fields
		// it sets must not have initializers in a subclass or those initializers would overwrite
		// the copied values.
		cloneFrom(id);
		// Level 3 calls levelUp twice; each override first increments level here, so a template at
		// level 1 ends at level 3.
		for (int i = 1;i<level;i++) levelUp();
		setName(shortName);
	}

	public void levelUp() {
		level++;
	}

	public static class ItemFactory {
		private final DungeonStage stage;
		private final DungeonMap map;

		public ItemFactory(final DungeonStage stage, final DungeonMap map) {
			this.stage=stage;
			this.map=map;
		}

		public Weapon sword(int level) {
			return new Weapon("sword", level, stage, map);
		}
		public Weapon tHSword(int level) {
			return new Weapon("twoHandedSword", level, stage, map);
		}
		public Weapon axe(int level) {
			return new Weapon("axe", level, stage, map);
		}
		public Weapon bastard(int level) {
			return new Weapon("bastard", level, stage, map);
		}
		public Armor shield(int level) {
			return new Armor("shield", level, stage, map);
		}
		public Armor ironArmor(int level) {
			return new Armor("ironArmor", level, stage, map);
		}

		public Potion poisonPotion(int level) {
			return new Potion("poisonPotion", level, stage, map);
		}
		public Potion hpPotion(int level) {
			return new Potion("hpPotion", level, stage, map);
		}

		public Potion strengthPotion(int level) {
			return new Potion("strengthPotion", level, stage, map);
		}
		public Potion dexterityPotion(int level) {
			return new Potion("dexterityPotion", level, stage, map);
		}
		public Potion constitutionPotion(int level) {
			return new Potion("constitutionPotion", level, stage, map);
		}
		public Potion intellectPotion(int level) {
			return new Potion("intellectPotion", level, stage, map);
		}
	}



	protected abstract void cloneFrom(final String id);

	public abstract boolean identical(final Item other);

	protected String id;
	protected String shortName;
	protected String description;
	protected float weight;
	protected int baseCost;
	protected int level;

	public String getID() {
		return id;
	}
	public String getDescription() {
		return description;
	}
	public float getWeight() {
		return weight;
	}
	public int getTileX() {
		return tileX;
	}
	public int getTileY() {
		return tileY;
	}
	public int getLevel() {
		return level;
	}
	public int getBaseCost() {
		return baseCost;
	}

	/**
	 * Each inner list is a stack of items that identical reports equal to the stack's first
	 * element; an empty input gives an empty result. For example a sword, a potion and a second
	 * matching sword give [[sword, sword], [potion]].
	 */
	public static ArrayList<List<Item>> makeTreeFromList(final List<Item> items) {
		ArrayList<List<Item>> inventoryTree=new ArrayList<List<Item>>();
		for (Item i:items) {
			// Only the first stack can ever be empty, and it is created here so the first item
			// lands in it.
			if (inventoryTree.size() == 0) inventoryTree.add(new ArrayList<Item>());
			boolean done=false;
			for (List<Item> itemUnique:inventoryTree) {
				if (itemUnique.size() == 0) {
					itemUnique.add(i);
					done=true;
					break;
				}
				else if (i.identical(itemUnique.get(0))) {
					itemUnique.add(i);
					done=true;
					break;
				}
			}
			if (!done) {
				ArrayList<Item> newUnique=new ArrayList<Item>();
				newUnique.add(i);
				inventoryTree.add(newUnique);
			}
		}
		return inventoryTree;
	}

	public static abstract class ItemDescriptor {
		public final int tileX;
		public final int tileY;
		public final String id;
		public final int level;
		public final int bCost;

		public ItemDescriptor() {
			tileX=0;
			tileY=0;
			id="ничто";
			level=1;
			bCost=1;
		}

		public ItemDescriptor(final Item item) {
			tileX=item.tileX;
			tileY=item.tileY;
			id=item.id;
			level=item.level;
			bCost=item.baseCost;
		}
	}

	/**
	 * Restores only position, id, level and base cost; subclasses restore their own fields after
	 * calling this.
	 */
	protected void load(ItemDescriptor ide) {
		setTilePosition(ide.tileX, ide.tileY);
		this.id=ide.id;
		this.level=ide.level;
		this.baseCost=ide.bCost;
	}
}
