/*
 * Base class for creatures that take turns on a tile grid. The constructor loads textures by the
 * actor's id and calls reset, which builds the starting inventory and gold. Turn order comes from
 * readyToActProgress: nextMoment adds speed, canAct checks it against the turn bar, and spendTime
 * pays for one turn. Moves and attacks change tile coordinates at once and run a scene2d tween,
 * and act snaps the drawn position back to the grid once the animation ends. ActorDescriptor
 * captures saveable state, and load rebuilds an actor from it.
 */
package com.zalnerex.roli.actors;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Array;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.RPGParameters;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Istota na elementárněm turn-based herním plánu
 */
public abstract class TBActor extends MapActor {

	/**
	 * Snapshot of an actor's saveable state that load reads back. The no-argument constructor
	 * gives an empty snapshot with tile size 1, no items and a null type.
	 */
	public static class ActorDescriptor {
		public final ActorTypes type;
		public final String name;
		public final int tileX;
		public final int tileY;
		public final int tileSize;
		public final boolean dead;
		public final int remainsDead;
		public final int gold;
		public final RPGParameters.ParametersDescriptor parameters;
		public final List<Item.ItemDescriptor> items;
		public final boolean fightWithPlayer;

		public ActorDescriptor() {
			this.type = null;
			this.name = "nobody";
			this.tileX = 0;
			this.tileY = 0;
			this.tileSize = 1;
			this.dead = false;
			this.remainsDead = 0;
			this.gold = 0;
			this.parameters = new RPGParameters.ParametersDescriptor();
			this.items = new ArrayList<Item.ItemDescriptor>();
			this.fightWithPlayer = false;
		}

		/**
		 * The actor must be a Player, Monster or Trader, because any other type falls into the
		 * Trader branch and is cast to Trader to read its name.
		 */
		public ActorDescriptor(TBActor actor) {
			if (actor instanceof Player) {
				this.type = ActorTypes.Player;
				this.name = "nobody";
			} else if (actor instanceof Monster) {
				this.type = ActorTypes.Monster;
				this.name = "nobody";
			} else {
				this.type = ActorTypes.Trader;
				this.name = ((Trader) actor).getTraderName();
			}

			this.tileX = actor.getTileX();
			this.tileY = actor.getTileY();
			this.tileSize = actor.tileSize;
			this.dead = actor.dead;
			this.remainsDead = actor.remainsDead;
			this.gold = actor.gold;
			this.parameters = new RPGParameters.ParametersDescriptor(actor.parameters);

			this.items = new ArrayList<Item.ItemDescriptor>();
			// Only weapons, armors and potions are stored, so other item kinds are left out of the
			// snapshot.
			for (Item item : actor.items) {
				if (item instanceof Weapon)
					items.add(new Weapon.WeaponDescriptor((Weapon) item));
				else if (item instanceof Armor)
					items.add(new Armor.ArmorDescriptor((Armor) item));
				else if (item instanceof Potion)
					items.add(new Potion.PotionDescriptor((Potion) item));
			}

			this.fightWithPlayer = actor.fightWithPlayer;
		}
	}

	public enum ActorTypes {Player, Monster, Trader}

	/**
	 * Id definující postavu
	 */
	protected String id;

	/**
	 * Statická textura nehnutého obličeje potvůry
	 */
	protected TextureRegion trR;
	/**
	 * Left-facing idle frame, corpse frame and the small icon drawn under a living poisoned actor.
	 */
	protected TextureRegion trL;
	protected TextureRegion d;
	protected TextureRegion poisonIcon;

	/**
	 * Animované textury pro chůzi nebo útok fantoma
	 */
	protected Animation<TextureRegion> walkR;
	protected Animation<TextureRegion> walkL;
	protected Animation<TextureRegion> attackR;
	protected Animation<TextureRegion> attackL;

	/**
	 * Nese informaci, jesli hráč se pohybuje do strany
	 */
	protected boolean movement;

	/**
	 * Nese informaci, jesli potvůra útočí
	 */
	protected boolean attack;
	/**
	 * The dead flag is set by onDeath and cleared by resurrect or reset. remainsDead counts turns
	 * spent dead, and rotted() compares it with Variables.rotTurns.
	 */
	protected boolean dead;
	private int remainsDead;

	/**
	 * Sleduje informaci, kterým směrem se právě nachází hráč, aby pohybilo, potvůra dívala na správnou stranu
	 */
	protected boolean right;

	/**
	 * Časovač pro animace
	 */
	protected float animationTimer;

	protected RPGParameters parameters;

	/**
	 * Readiness grows by speed each moment, and the actor may act at Variables.turnBarLength.
	 * spendTime subtracts one bar, so any surplus carries into the next turn. spellsCd counts
	 * turns until the next cast.
	 */
	protected int readyToActProgress;
	protected int spellsCd;

	/**
	 * equippedItems is meant to be a subset of items. Items that are dropped or transferred are
	 * unequipped first so the two lists stay consistent.
	 */
	protected List<Item> items;
	protected List<Outfit> equippedItems;

	protected int gold;

	protected boolean fightWithPlayer;

	/**
	 * Vertical offset in unscaled pixels, multiplied by Variables.gScale in draw. Living sprites
	 * are drawn lowered by it, while the corpse is drawn at the unshifted Y.
	 */
	protected float yShift;

	/**
	 * Zdroje textur a stringů
	 */
	private ResourceLoader loader;

	/**
	 * parameters is created before reset because reset and generateDropList read it. Animation
	 * frames are sized TS times tileSize, so tileSize must already be set by the superclass.
	 */
	public TBActor(String id, int level, int x, int y, DungeonMap map, DungeonStage stage) {
		super("characters", id, x, y, stage, map);
		setTilePosition(x, y);

		this.id = id;

		parameters = new RPGParameters(this, level);

		loader = ResourceLoader.getInstance();
		trR = loader.getTR("characters", id + "Right");
		trL = loader.getTR("characters", id + "Left");
		d = loader.getTR("characters", id + "Dead");
		walkR = loader.getAnimation("characters", id + "WalkRight", Variables.TS * tileSize, Variables.TS * tileSize, -1);
		walkL = loader.getAnimation("characters", id + "WalkLeft", Variables.TS * tileSize, Variables.TS * tileSize, -1);
		attackR = loader.getAnimation("characters", id + "AttackRight", Variables.TS * tileSize, Variables.TS * tileSize, -1);
		attackL = loader.getAnimation("characters", id + "AttackLeft", Variables.TS * tileSize, Variables.TS * tileSize, -1);
		poisonIcon = loader.getTR("effects", "poisonIcon");
		setName(parameters.getName());

		// reset creates equippedItems before generateDropList, which adds the player's starting
		// gear to that list.
		reset(level);

		fightWithPlayer = false;

		yShift = 4f;
	}

	/**
	 * Builds the starting inventory and, as a side effect, sets gold and fills equippedItems. The
	 * ids player, smith and redDragon get fixed lists. Every other id rolls each item
	 * independently, for example 3% for a sword and 10% for a health potion, so the list can be
	 * empty. Gold has a 60% chance, drawn from 0 to level times 30 inclusive, which is 0 to 60 at
	 * level 2.
	 */
	private List<Item> generateDropList(RPGParameters parameters, int level) {
		List<Item> list = new ArrayList<Item>();

		Item.ItemFactory fac = new Item.ItemFactory(stage, map);

		if (id.equals("player")) {
			Weapon sword = fac.sword(level);
			sword.setEquipped(true);
			equippedItems.add(sword);
			Armor shield = fac.shield(level);
			shield.setEquipped(true);
			equippedItems.add(shield);
			Armor armor = fac.ironArmor(level);
			armor.setEquipped(true);
			equippedItems.add(armor);
			// The equipped gear is also placed in the list, so the inventory holds everything in
			// equippedItems. The player's potions are always level 1.
			list.addAll(Arrays.asList(sword, shield, armor, fac.poisonPotion(1), fac.dexterityPotion(1), fac.strengthPotion(1), fac.constitutionPotion(1), fac.intellectPotion(1)));
			gold = 50;
		} else if (id.equals("smith")) {
			list.addAll(Arrays.asList(fac.sword(level), fac.tHSword(level), fac.shield(level), fac.ironArmor(level), fac.hpPotion(level), fac.hpPotion(level)));
			gold = 100;
		} else if (id.equals("redDragon")) {
			list.addAll(Arrays.asList(fac.strengthPotion(level), fac.constitutionPotion(level), fac.intellectPotion(level)));
			gold = 350;
		} else {

			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.sword(level));
			if (MathUtils.randomBoolean(0.02f))
				list.add(fac.tHSword(level));
			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.axe(level));
			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.bastard(level));

			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.shield(level));

			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.poisonPotion(level));
			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.strengthPotion(level));
			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.dexterityPotion(level));
			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.constitutionPotion(level));
			if (MathUtils.randomBoolean(0.03f))
				list.add(fac.intellectPotion(level));

			if (MathUtils.randomBoolean(0.02f))
				list.add(fac.ironArmor(level));

			if (MathUtils.randomBoolean(0.1f))
				list.add(fac.hpPotion(level));

			//gold
			if (MathUtils.randomBoolean(0.6f))
				gold = MathUtils.random(parameters.getLevel() * 30);
		}

		return list;
	}

	@Override
	public void draw(Batch batch, float parentAlpha) {
		// s is the sprite side in pixels, tileSize tiles of Variables.TS each. Nothing is drawn
		// unless the actor is illuminated.
		float s = getTileSize() * Variables.TS;
		float dy = getY() - yShift * Variables.gScale;
		if (isIlluminated()) {
			// State priority is dead, then walking, then attacking, then idle. The right flag
			// picks the facing for every state except dead.
			if (dead) {
				batch.draw(d, getX(), getY(), s, s);
			} else if (movement) {
				if (right) {
					batch.draw(walkR.getKeyFrame(animationTimer), getX(), dy, s, s);
				} else {
					batch.draw(walkL.getKeyFrame(animationTimer), getX(), dy, s, s);
				}
			} else if (attack) {
				if (right) {
					batch.draw(attackR.getKeyFrame(animationTimer), getX(), dy, s, s);
				} else {
					batch.draw(attackL.getKeyFrame(animationTimer), getX(), dy, s, s);
				}
			} else {
				if (right) {
					batch.draw(trR, getX(), dy, s, s);
				} else {
					batch.draw(trL, getX(), dy, s, s);
				}
			}
			//if dead: dont draw poison icon
			if (!dead && getParameters().isPoisoned())
				batch.draw(poisonIcon, getX() + s / 2f - poisonIcon.getRegionWidth() * Variables.gScale / 2, dy - poisonIcon.getRegionHeight() * Variables.gScale, poisonIcon.getRegionWidth() * Variables.gScale, poisonIcon.getRegionHeight() * Variables.gScale);


		}
	}

	/**
	 * Metoda act zároveň funguje jako přepisovač grid pozice herní tile na absolutní vykreslovací pozici
	 */
	@Override
	public void act(float delta) {
		// super.act runs the queued moveBy tweens first.
		super.act(delta);

		// pokud postava nemá naplánovanou animaci, nastaví tuto pozici na<br />
		// pozici gridu s ohledem na velikost tile
		if (!movement && !attack) {
			// With no animation running, the position is forced to tile times TS, which discards
			// any offset left by lunges. While animating, the tweens move the actor until
			// animationTimer passes Variables.AD, and the next act then snaps it.
			setPosition(tileX * Variables.TS, tileY * Variables.TS);
		} else {
			animationTimer += delta;
			if (animationTimer > Variables.AD) {
				movement = false;
				attack = false;
			}
		}

	}

	/**
	 * Called once per time tick. For example, with speed 25 and a bar of 100, the actor can act
	 * every fourth moment.
	 */
	public void nextMoment() {
		readyToActProgress += parameters.getSpeed();
	}

	public void spendTime() {
		readyToActProgress -= Variables.turnBarLength;
	}

	/**
	 * For a living actor, the spell cooldown ticks down, parameters.onTurn runs, and turn-based
	 * enchantments on any carried outfit decrease. If health reaches zero during this turn,
	 * onDeath is called with the actor as its own killer. A dead actor only counts rot turns.
	 */
	public void myTurn() {
		if (!isDead()) {
			if (spellsCd > 0)
				spellsCd--;

			parameters.onTurn();

			//decrease enchant turns
			for (Item item : items) {
				if (item instanceof Outfit) {
					if (((Outfit) item).isEnchanted() && ((Outfit) item).getEnchantType() == Outfit.EnchantType.turns) {
						((Outfit) item).enchantDecrease();
					}
				}
			}

			if (isDead()) {
				onDeath(this);
			}
		} else {
			remainsDead++;
		}
	}

	public boolean rotted() {
		return remainsDead >= Variables.rotTurns;
	}

	public RPGParameters getParameters() {
		return parameters;
	}

	public int getRTAP() {
		return readyToActProgress;
	}

	public String getID() {
		return id;
	}

	public boolean canAct() {
		return readyToActProgress >= Variables.turnBarLength;
	}

	public boolean playingAnimation() {
		return movement || attack;
	}

	/**
	 * Horizontal distance is closed before vertical. If the target equals the current tile, the
	 * final branch still moves down.
	 */
	public void moveTowards(int x, int y) {
		if (x < getTileX()) {
			moveLeft();
		} else if (x > getTileX()) {
			moveRight();
		} else if (y < getTileY()) {
			moveUp();
		} else {
			moveDown();
		}
	}

	public void moveTowards(Variables.Dir direction) {
		switch (direction) {
			case RIGHT:
				moveRight();
				break;
			case LEFT:
				moveLeft();
				break;
			case UP:
				moveUp();
				break;
			case DOWN:
				moveDown();
				break;
			default:
				break;
		}
	}

	/**
	 * The tile coordinate changes immediately, and the sprite tweens over Variables.AD seconds. Up
	 * and down use the no-argument animation start, so the facing stays as it was.
	 */
	private void moveRight() {
		tileX++;
		addAction(Actions.moveBy(Variables.TS, 0f, Variables.AD));
		startMoveAnimation(true);
	}

	private void moveLeft() {
		tileX--;
		addAction(Actions.moveBy(-Variables.TS, 0f, Variables.AD));
		startMoveAnimation(false);
	}

	/**
	 * Moving up lowers tileY and moves by -TS on the Y axis, matching tileY times TS in act.
	 */
	private void moveUp() {
		tileY--;
		addAction(Actions.moveBy(0, -Variables.TS, Variables.AD));
		startMoveAnimation();
	}

	private void moveDown() {
		tileY++;
		addAction(Actions.moveBy(0, Variables.TS, Variables.AD));
		startMoveAnimation();
	}

	/**
	 * The actor is the attacker and the argument is the target. The value returned by attackBy is
	 * reported as the damage. The venom line is logged only when the target is visible and took
	 * more than zero damage. A target whose health reaches zero gets onDeath with this attacker as
	 * its killer.
	 */
	private void damage(TBActor actor, String verb) {
		//actor is the target, this is the attacker

		int dmg;
		dmg = actor.getParameters().attackBy(this);

		if (isIlluminated()) {
			stage.getGUI().addLogLine(loader.getLogLines().format("damageDealt",
					loader.getCharactersStrings().format(id, 0),
					verb,
					loader.getCharactersStrings().format(actor.id, 1),
					dmg));
		}

		if (parameters.isVenomous() && actor.isIlluminated() && dmg > 0) {
			stage.getGUI().addLogLine(loader.getLogLines().format("poisoned", actor.getName(), Spells.POISON.duration));
		}

		if (actor.isDead()) {
			actor.onDeath(this);
		}
	}

	public void attack(TBActor actor) {
		// Lunges half a tile toward the target and back, taking 0.1 seconds each way. The left
		// test uses the target's right edge. For example, a two-tile target at x=3 covers 3 to 4,
		// so an attacker at x=5 lunges left.
		if (actor.getTileX() - 1 + actor.getTileSize() < getTileX()) {
			addAction(Actions.sequence(Actions.moveBy(-Variables.TS / 2, 0f, .1f), Actions.moveBy(Variables.TS / 2, 0f, .1f)));
		} else if (actor.getTileX() > getTileX()) {
			addAction(Actions.sequence(Actions.moveBy(Variables.TS / 2, 0f, .1f), Actions.moveBy(-Variables.TS / 2, 0f, .1f)));
		} else if (actor.getTileY() < getTileY()) {
			addAction(Actions.sequence(Actions.moveBy(0f, -Variables.TS / 2, .1f), Actions.moveBy(0f, Variables.TS / 2, .1f)));
		} else {
			addAction(Actions.sequence(Actions.moveBy(0f, Variables.TS / 2, .1f), Actions.moveBy(0f, -Variables.TS / 2, .1f)));
		}

		// In the same column the facing is kept. Otherwise the actor faces right when the target's
		// right edge is at or beyond its own column.
		if (actor.getTileX() == getTileX()) {
			startAttackAnimation();
		} else {
			startAttackAnimation(actor.getTileX() - 1 + actor.getTileSize() >= getTileX());
		}

		//damage
		damage(actor, loader.getLogLines().get("damageAttacks"));
	}

	/**
	 * The projectile effect is added only if either side is visible. The damage applies
	 * regardless, and the facing here uses only the target's left column.
	 */
	public void shoot(TBActor actor) {
		if (isIlluminated() || actor.isIlluminated())
			stage.addEffect(new Effect(0f, Effect.Type.PROJECTILE, getParameters().getProjectileId(), this, actor, Variables.AD));

		if (actor.getTileX() == getTileX()) {
			startAttackAnimation();
		} else {
			startAttackAnimation(actor.getTileX() > getTileX());
		}


		//damage
		damage(actor, loader.getLogLines().get("damageShoot"));
	}

	/**
	 * The cooldown is set before the spell runs.
	 */
	public void cast(TBActor actor, Spells spell) {
		spellsCd = Variables.spellCD;
		spell.cast(stage, this, actor);
	}

	public void startMoveAnimation() {
		movement = true;
		animationTimer = 0f;
	}

	public void startAttackAnimation() {
		attack = true;
		animationTimer = 0f;
	}

	public void startAttackAnimation(boolean right) {
		this.right = right;
		startAttackAnimation();
	}

	public void startMoveAnimation(boolean right) {
		this.right = right;
		startMoveAnimation();
	}

	/**
	 * Items and gold are scattered before stage.corpse receives the actor and its killer.
	 */
	public void onDeath(TBActor killer) {
		dead = true;

		if (isIlluminated())
			stage.getGUI().addLogLine(loader.getLogLines().format("dead", getName()));

		if (items.size() > 0 || gold > 0)
			dropAllItems();

		stage.corpse(this, killer);
	}

	/**
	 * Candidate tiles run from -1 to tileSize on both axes, covering the footprint plus a one-tile
	 * ring. For tileSize 1 that is a 3 by 3 block, including the actor's own tile. Each item picks
	 * a random free tile independently, so several items can share one tile. If every candidate is
	 * an obstacle, drops fall on the actor's tile. Gold drops as a single pile.
	 */
	protected void dropAllItems() {
		Array<Point> placesForDrop = new Array<Point>();
		for (int y = -1; y <= tileSize; y++)
			for (int x = -1; x <= tileSize; x++)
				if (!map.isObstacle(getTileX() + x, getTileY() + y))
					placesForDrop.add(new Point(getTileX() + x, getTileY() + y));

		for (Item item : items) {
			if (item instanceof Outfit && equippedItems.contains(item))
				unequipItem((Outfit) item);
			if (placesForDrop.size > 0) {
				int rndIndex = MathUtils.random(placesForDrop.size - 1);
				stage.addItem(item, placesForDrop.get(rndIndex).x, placesForDrop.get(rndIndex).y);
			} else {
				stage.addItem(item, getTileX(), getTileY());
			}
		}
		items.clear();

		if (gold > 0) {
			if (placesForDrop.size > 0) {
				int rndIndex = MathUtils.random(placesForDrop.size - 1);
				stage.addGold(gold, placesForDrop.get(rndIndex).x, placesForDrop.get(rndIndex).y);
			} else {
				stage.addGold(gold, getTileX(), getTileY());
			}
		}
		gold = 0;
	}

	/**
	 * Does nothing if the item is not held. Only a Player's drops notify the stage.
	 */
	public void dropItem(Item item, int x, int y) {
		if (items.contains(item)) {
			if (item instanceof Outfit && equippedItems.contains(item))
				unequipItem((Outfit) item);

			stage.addItem(item, x, y);
			items.remove(item);
			if (this instanceof Player)
				stage.onItemDrop(item);
		}
	}

	public void dropItem(Item item) {
		dropItem(item, getTileX(), getTileY());
	}

	/**
	 * There is no duplicate check, so picking up an item that is already held adds it to the list
	 * twice.
	 */
	public void pickupItem(Item item) {
		item.remove();
		items.add(item);
	}

	/**
	 * The recipient receives the item unequipped, directly in its list.
	 */
	public void transferItem(Item item, TBActor actor) {
		if (items.contains(item)) {
			if (item instanceof Outfit && equippedItems.contains(item))
				unequipItem((Outfit) item);

			items.remove(item);
			actor.items.add(item);
		}
	}

	public void pickupGold(Gold gold) {
		gold.remove();
		this.gold += gold.getAmount();
	}

	public void addGold(int amount) {
		gold += amount;
	}

	/**
	 * Clamps at zero, so spending 50 with 30 held leaves 0.
	 */
	public void spendGold(int amount) {
		gold -= amount;
		if (gold < 0)
			gold = 0;
	}

	/**
	 * A two-handed item clears both arms and any two-handed item. A one-arm item clears any
	 * two-handed item and whatever sits in the same arm. Any other slot clears only the same slot.
	 * The iterator's remove is used so the list can shrink while it is being scanned.
	 */
	public void equipItem(Outfit item) {
		if (!items.contains(item))
			pickupItem(item);

		Outfit.EquipDoll slot = item.getSlot();

		for (Iterator<Outfit> iterator = equippedItems.iterator(); iterator.hasNext(); ) {
			Outfit equippedItem = iterator.next();
			if (slot == Outfit.EquipDoll.twoH) {
				//every weapon in arms - unequip all
				if (equippedItem.getSlot() == Outfit.EquipDoll.lArm || equippedItem.getSlot() == Outfit.EquipDoll.rArm || equippedItem.getSlot() == Outfit.EquipDoll.twoH) {
					equippedItem.setEquipped(false);
					iterator.remove();
				}
			} else {
				if (slot == Outfit.EquipDoll.lArm || slot == Outfit.EquipDoll.rArm) {
					//if equipping one hand and there is 2H weapon or an item in the same hand - unequip it
					if (equippedItem.getSlot() == Outfit.EquipDoll.twoH) {
						equippedItem.setEquipped(false);
						iterator.remove();
					} else if (equippedItem.getSlot() == slot) {
						equippedItem.setEquipped(false);
						iterator.remove();
					}
				} else {
					if (equippedItem.getSlot() == slot) {
						equippedItem.setEquipped(false);
						iterator.remove();
					}
				}
			}

		}
		item.setEquipped(true);
		equippedItems.add(item);
	}

	public void unequipItem(Outfit item) {
		if (items.contains(item) && equippedItems.contains(item)) {
			item.setEquipped(false);
			equippedItems.remove(item);
		}
	}

	/**
	 * Returns the first match or null. A two-handed item is not returned when asking for lArm or
	 * rArm.
	 */
	public Outfit getEquippedItemInSlot(Outfit.EquipDoll slot) {
		for (Outfit item : equippedItems)
			if (item.getSlot() == slot)
				return item;

		return null;
	}

	public List<Item> getItems() {
		return items;
	}

	/**
	 * @return total weight of all carried items
	 */
	public float getInventoryWeight() {
		float weight = 0f;
		for (Item item : items) {
			weight += item.getWeight() * 10;
		}

		return weight / 10f;
	}

	public int getGold() {
		return gold;
	}

	/**
	 * Drops items from the front of the list, oldest first, until the weight is at or below the
	 * maximum. The names of the dropped items are collected into one log line, which is shown only
	 * if something was dropped and the actor is visible.
	 */
	public void checkOverweight() {
		int iter = 0;
		String message = "";
		//check overweight
		while (parameters.getMaxWeight() < getInventoryWeight()) {
			if (iter == 0)
				message = loader.getLogLines().format("overweightDropStart", getName());
			else
				message += ", [";
			iter++;
			Item item = items.get(0);
			message += item.getName() + "]";
			dropItem(item);
		}
		message += loader.getLogLines().get("overweightDropEnd");
		if (iter > 0 && isIlluminated())
			stage.getGUI().addLogLine(message);
	}


	public boolean isDead() {
		return parameters.getHealth() <= 0;
	}

	/**
	 * A poison potion needs a weapon in the two-handed slot or the right arm. Without one it
	 * returns early, and the potion is neither consumed nor logged. Other potions cast their
	 * effect on the actor itself and are then removed.
	 */
	public void usePotion(Potion potion) {
		if (items.contains(potion)) {
			if (potion.getID().equals("poisonPotion")) {
				Weapon weapon;
				if (getEquippedItemInSlot(Outfit.EquipDoll.twoH) != null)
					weapon = (Weapon) getEquippedItemInSlot(Outfit.EquipDoll.twoH);
				else
					weapon = (Weapon) getEquippedItemInSlot(Outfit.EquipDoll.rArm);
				//poison needs a weapon to be applied to
				if (weapon == null)
					return;
			}
			potion.getEffect().cast(stage, this, this);
			items.remove(potion);
		}

		if (isIlluminated()) {
			String message = loader.getLogLines().format("usePotion", getName(), potion.getName());
			if (potion.getID().equals("hpPotion"))
				message += " " + loader.getLogLines().format("hpRestored", Spells.HEALTH_POTION.value);

			stage.getGUI().addLogLine(message);
		}
	}

	/**
	 * Returns the first held health potion, or null.
	 */
	public Potion haveHpPotion() {
		for (Item item : items) {
			if (item instanceof Potion && item.getID().equals("hpPotion"))
				return (Potion) item;
		}
		return null;
	}

	public void levelUp() {
		if (isIlluminated()) {
			stage.getGUI().addLogLine(loader.getLogLines().format("levelUp", getName(), getParameters().getLevel()));
			stage.addEffect(new Effect(0f, Effect.Type.BIG_EXPLOSION, "levelUp", this, this, Variables.explosionAnimationDuration));
		}
	}

	/**
	 * Clears the death state and rot counter, adds health through healBy, and lets the stage
	 * restore the actor.
	 */
	public void resurrect(int health) {
		dead = false;
		remainsDead = 0;
		parameters.healBy(health);
		stage.resurrect(this);
	}

	/**
	 * Restores the animation, turn and cooldown state for the given level and replaces the whole
	 * inventory with a freshly generated one. equippedItems must be renewed before
	 * generateDropList fills it.
	 */
	public void reset(int level) {
		movement = false;
		attack = false;
		dead = false;
		right = true;
		remainsDead = 0;
		animationTimer = 0f;

		readyToActProgress = 0;
		spellsCd = 0;

		parameters.reset(level);

		equippedItems = new ArrayList<Outfit>();
		gold = 0;

		items = generateDropList(parameters, level);
	}

	/**
	 * A player and a non-player are hostile only when the non-player is fighting the player. For
	 * example, a Trader becomes hostile only after startFightingPlayer. Monster pairs and Trader
	 * pairs are never hostile, while a Monster and a Trader are.
	 */
	public boolean isHostileTo(TBActor actor) {
		//hero vs. npcs
		if (this instanceof Player && !actor.isFightingWithPlayer() || actor instanceof Player && !isFightingWithPlayer())
			return false;

		//enemies never fight with enemies
		if (this instanceof Monster && actor instanceof Monster)
			return false;

		//NPCs never fight with NPCs
		if (this instanceof Trader && actor instanceof Trader)
			return false;

		return true;
	}

	public boolean isFightingWithPlayer() {
		return fightWithPlayer;
	}

	public void startFightingPlayer() {
		fightWithPlayer = true;
	}

	/**
	 * Opening doors needs the value from getI to reach Variables.dI.
	 */
	public boolean canOpenDoors() {
		return getParameters().getI() >= Variables.dI;
	}

	/**
	 * Restores position, size, death state, gold and parameters. The id, type and name are not
	 * restored here. Items are rebuilt with this actor's stage and map, and any outfit descriptor
	 * that is not a WeaponDescriptor is built as Armor. Outfits marked equipped go into both
	 * lists.
	 */
	public void load(ActorDescriptor ad) {
		setTilePosition(ad.tileX, ad.tileY);
		tileSize = ad.tileSize;
		dead = ad.dead;
		remainsDead = ad.remainsDead;
		gold = ad.gold;
		parameters.load(ad.parameters);

		items = new ArrayList<Item>();
		equippedItems = new ArrayList<Outfit>();

		for (Item.ItemDescriptor item : ad.items) {
			if (item instanceof Outfit.OutfitDescriptor) {
				Outfit newOutfit;

				if (item instanceof Weapon.WeaponDescriptor) {
					newOutfit = new Weapon(item.id, item.level, stage, map);
					newOutfit.load((Weapon.WeaponDescriptor) item);
				} else {
					newOutfit = new Armor(item.id, item.level, stage, map);
					newOutfit.load((Armor.ArmorDescriptor) item);
				}

				if (((Outfit.OutfitDescriptor) item).equipped) {
					equippedItems.add(newOutfit);
				}
				items.add(newOutfit);

			} else if (item instanceof Potion.PotionDescriptor) {
				Potion potion = new Potion(item.id, item.level, stage, map);
				potion.load((Potion.PotionDescriptor) item);
				items.add(potion);
			}
		}

		fightWithPlayer = ad.fightWithPlayer;
	}
}
