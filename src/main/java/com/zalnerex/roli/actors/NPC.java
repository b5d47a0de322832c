/*
 * Decides one action for a computer-controlled actor on each turn, trying options in a fixed
 * priority order: heal an ally, drink healing potions, break free of blocking tiles, flee from or
 * attack a visible hostile, walk toward a remembered destination, and otherwise wander.
 * iSeeHostile refreshes nearestHostile at the start of the combat step, and later steps read that
 * field. The fields destX, destY and moveToDest carry a target across turns, and fleeing and
 * fleeTurns carry a flee countdown. Any branch that returns early ends the turn, so at most one
 * move, attack or spell happens per call, although potions may be drunk before it.
 */
package com.zalnerex.roli.actors;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.AStar;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import java.awt.Point;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import rlforj.los.ILosAlgorithm;

/**
 * Holds the decision state that must survive between myTurn calls, since each call acts only once
 * and relies on what earlier turns stored.
 */
public abstract class NPC extends TBActor {

    protected AStar pathfinder;
    protected ILosAlgorithm losAlgorithm;

    //  destination
    protected int destX;
    /**
     * Starts at the spawn tile and is only followed while moveToDest is true.
     */
    protected int destY;

    // moving toward destination ?
    protected boolean moveToDest;

    // fleeing
    protected boolean fleeing;
    /**
     * Counts down once per turn in which a hostile is visible and fleeing is set.
     */
    protected int fleeTurns;

    /**
     * Set by iSeeHostile on each call, null when no live hostile is within perception range and
     * line of sight, and cleared when the target dies.
     */
    protected TBActor nearestHostile;

    // home, radius
    protected int homeX;
    protected int homeY;
    /**
     * A value of -1 in both homeX and homeY disables the home check in randomMovement; homeRadius
     * is compared against Euclidean tile distance.
     */
    protected int homeRadius;


    public NPC(String id, int level, int x, int y, DungeonMap map, DungeonStage stage, AStar pathfinder) {
        super(id, level, x, y, map, stage);
        this.pathfinder = pathfinder;
        this.losAlgorithm = stage.getLosAlgorithm();
        this.destX = x;
        this.destY = y;
        moveToDest = false;
        fleeing = false;
        fleeTurns = 0;
        nearestHostile = null;
        homeX = -1;
        homeY = -1;
        homeRadius = -1;
    }

    /**
     * Replaces the pathfinder that tryToMoveToDest uses to compute the next step.
     */
    public void setPf(AStar pathfinder) {
        this.pathfinder = pathfinder;
    }

    public boolean isFleeing() {
        return fleeing;
    }

    @Override
    public void myTurn() {
        // The parent turn logic runs first, and the actor may die during it, which is why isDead
        // is checked before any decision.
        super.myTurn();
        if (isDead())
            return;

        // cast healing spell?
        if (spellsCd == 0 && getParameters().getSpells().contains(Spells.HEAL)) {
            // Heals only the first injured ally, among those the stage reports within perception
            // radius, that is also in line of sight; mana is deducted after the cast and the turn
            // ends.
            if (getParameters().getMana() >= Spells.HEAL.cost) {
                for (TBActor ally : stage.injuredAlliesAround(this, getParameters().getP())) {
                    if (stage.existLOS(this, ally)) {
                        cast(ally, Spells.HEAL);
                        getParameters().reduceMana(Spells.HEAL.cost);
                        return;
                    }
                }
            }
        }
        // drink potion if you have less then 1/3 hp
        if (getParameters().getI() >= Variables.hpPotI) {
            Potion hpPotion = haveHpPotion();
            // Keeps drinking while health is below maxHealth / hpF; for example, with a maximum of
            // 30 and hpF of 3 the threshold is 10, so at 9 health it drinks until health reaches
            // 10 or no potion is left. Drinking does not end the turn.
            while (hpPotion != null && getParameters().getHealth() < getParameters().getMaxHealth() / Variables.hpF) {
                usePotion(hpPotion);
                hpPotion = haveHpPotion();
            }
        }

        // am I trapped?
        if (map.isObstacle(tileX, tileY, tileSize)) {
            // Every obstacle tile under the actor's square footprint of tileSize by tileSize is
            // used, and the actor then takes destructionBackfire damage, relights the stage and
            // loses the turn.
            for (int yT = 0; yT < tileSize; yT++) {
                for (int xT = 0; xT < tileSize; xT++) {
                    if (map.isObstacle(tileX + xT, tileY + yT))
                        map.useTile(tileX + xT, tileY + yT);
                }
            }
            if (this.isIlluminated()) {
                stage.getGUI().addLogLine(ResourceLoader.getInstance().getLogLines().format("wallBreak", getName()));
            }
            this.parameters.damageBy(Variables.destructionBackfire);
            stage.updateLights();
            return;
        }

        // if you can SEE hostile then attack it
        if (iSeeHostile()) {
            // flee if intelligent enough, you have < 1/3 hp and the enemy's hp is greater or equal your hp
            if (getParameters().getI() > Variables.itf && getParameters().getHealth() < getParameters().getMaxHealth() / Variables.hpF && nearestHostile.getParameters().getHealth() >= parameters.getHealth()) {
                // Logged only when fleeing starts and the actor is lit, so the message does not
                // repeat on every turn of the same escape.
                if (!fleeing && isIlluminated())
                    stage.getGUI().addLogLine(ResourceLoader.getInstance().getLogLines().format("flee", getName()));
                fleeing = true;
                fleeTurns = Variables.fT; // escape for 3 turns
            }

            // keep fleeing while flee turns remain
            if (fleeing) {
                // The counter is reset to fT on each turn the trigger holds and is then
                // decremented in the same turn; with fT of 3 the actor flees on the trigger turn
                // and two more, and the third call still runs away even though it has just cleared
                // fleeing.
                fleeTurns--;
                if (fleeTurns <= 0)
                    fleeing = false;

                // If no direction away is free, the actor falls through and fights instead.
                if (runaway())
                    return;
            }
            // head for the nearest hostile
            destX = nearestHostile.getTileX();
            destY = nearestHostile.getTileY();
            moveToDest = true;
            // Ranged actors shoot every turn they see a hostile and never advance in this branch.
            if (getParameters().isRanged()) {
                shoot(nearestHostile);
                if (nearestHostile.isDead()) {
                    nearestHostile = null;
                    moveToDest = false;
                }
                return;
            } else if (spellsCd == 0 && getParameters().getSpells().contains(Spells.FIREBALL)
                    && getParameters().getMana() >= Spells.FIREBALL.cost && MathUtils.randomBoolean()
                    && (destX != getTileX() || Math.abs(getTileY() - destY) != 1)
                    && (destY != getTileY() || Math.abs(getTileX() - destX) != 1)) {
                // The fireball is cast only on a coin flip and only when the target is not exactly
                // one tile straight up, down, left or right; adjacent targets fall through to
                // melee in tryToMoveToDest.
                cast(nearestHostile, Spells.FIREBALL);
                if (nearestHostile.isDead()) {
                    nearestHostile = null;
                    moveToDest = false;
                }
                // Mana is charged even when the target died from the cast.
                getParameters().reduceMana(Spells.FIREBALL.cost);
                return;
            }
        } else {
            // Losing sight cancels fleeing without resetting fleeTurns, which is overwritten the
            // next time the trigger holds.
            fleeing = false;
        }
        if (moveToDest) {
            // destination reached or unreachable: wander instead
            if (destX == getTileX() && destY == getTileY()) {
                moveToDest = false;
                randomMovement();
            } else if (!tryToMoveToDest()) {
                moveToDest = false;
                randomMovement();
            }
        } else {
            randomMovement();
        }
    }

    /**
     * Removes each direction that points toward the hostile on either axis, so a hostile to the
     * upper left leaves RIGHT and DOWN, and one in the same column removes neither LEFT nor RIGHT.
     * It then tries the remaining directions in random order and takes the first one whose
     * footprint is free of obstacles and living actors, returning false if none is.
     */
    private boolean runaway() {
        LinkedList<Variables.Dir> directions = new LinkedList<>(Arrays.asList(Variables.Dir.values()));
        if (nearestHostile.getTileX() < getTileX())
            directions.remove(Variables.Dir.LEFT);
        if ((nearestHostile.getTileX() > getTileX()))
            directions.remove(Variables.Dir.RIGHT);
        if ((nearestHostile.getTileY() < getTileY()))
            directions.remove(Variables.Dir.UP);
        if ((nearestHostile.getTileY() > getTileY()))
            directions.remove(Variables.Dir.DOWN);
        while (directions.size() > 0) {
            int nextX = getTileX();
            int nextY = getTileY();
            Variables.Dir randomDirection;
            if (directions.size() == 1)
                randomDirection = directions.get(0);
            else
                randomDirection = directions.get(MathUtils.random(directions.size() - 1));

            switch (randomDirection) {
                case RIGHT:
                    nextX += 1;
                    break;
                case LEFT:
                    nextX -= 1;
                    break;
                case UP:
                    nextY -= 1;
                    break;
                case DOWN:
                    nextY += 1;
                    break;
            }
            if (!map.isObstacle(nextX, nextY, tileSize)) {
                boolean canMove = true;
                TBActor actor;
                for (int xT = 0; xT < tileSize; xT++) {
                    for (int yT = 0; yT < tileSize; yT++) {
                        actor = stage.actorAt(nextX + xT, nextY + yT);
                        if (actor != null && actor != this && !actor.isDead())
                            canMove = false;
                    }
                }
                if (canMove) {
                    moveTowards(randomDirection);
                    return true;
                }
            }
            // Each failed direction is dropped, so every direction is tried at most once and the
            // loop ends.
            directions.remove(randomDirection);
        }
        return false;
    }

    // moves toward given destination. Attacks the nearest hostile if it is adjacent
    private boolean tryToMoveToDest() {
        // if I am next to the nearest hostile, attack it
        if (nearestHostile != null && nearestHostile.tileX >= tileX - nearestHostile.tileSize && nearestHostile.tileX <= tileX + tileSize
                && nearestHostile.tileY >= tileY - nearestHostile.tileSize && nearestHostile.tileY <= tileY + tileSize
                && (!(nearestHostile.tileX == tileX - nearestHostile.tileSize && nearestHostile.tileY == tileY - nearestHostile.tileSize))
                && (!(nearestHostile.tileX == tileX + tileSize && nearestHostile.tileY == tileY - nearestHostile.tileSize))
                && (!(nearestHostile.tileX == tileX + tileSize && nearestHostile.tileY == tileY + tileSize))
                && (!(nearestHostile.tileX == tileX - nearestHostile.tileSize) || nearestHostile.tileY != tileY + tileSize)) {
            // The test accepts any hostile whose top-left tile lies in a box that extends by the
            // hostile's size on the low side and by this actor's size on the high side, except the
            // four diagonal corners. With both sizes 1 this leaves the four orthogonal neighbours,
            // plus the actor's own tile.
            attack(nearestHostile);
            if (nearestHostile.isDead()) {
                moveToDest = false;
                nearestHostile = null;
            }
            return true;
        }

        // A null path means the destination is unreachable; the first node is treated as the next
        // step.
        List<Point> nodes = pathfinder.findPath(this, destX, destY);
        if (nodes == null)
            return false;
        Point step = nodes.get(0);
        int nextX = getTileX(), nextY = getTileY();
        // A horizontal difference takes precedence over a vertical one, so the actor moves along x
        // first.
        Variables.Dir dir = Variables.Dir.RIGHT;
        if (step.x < getTileX()) {
            nextX -= 1;
            dir = Variables.Dir.LEFT;
        } else if (step.x > getTileX()) {
            nextX += 1;
            dir = Variables.Dir.RIGHT;
        } else if (step.y < getTileY()) {
            nextY -= 1;
            dir = Variables.Dir.UP;
        } else if (step.y > getTileY()) {
            nextY += 1;
            dir = Variables.Dir.DOWN;
        }
        boolean canMove = true;

        // check if another actor is in the path
        TBActor actor = null;
        // The actor is only looked up again while the last result was empty, this actor or a
        // corpse; once a living actor blocks a tile, canMove stays false.
        for (int yT = 0; yT < tileSize; yT++) {
            for (int xT = 0; xT < tileSize; xT++) {
                // if it's a first run or last actor was you or a corpse, check if actor not changed. Based on all possible steps.
                if (actor == null || actor == this || actor.isDead())
                    actor = stage.actorAt(nextX + xT, nextY + yT);
                if (actor != null && actor != this && !actor.isDead())
                    canMove = false;
            }
        }

        if (canMove) {
            // Opening a closed door consumes the turn in place of stepping; the animation flag is
            // true when the door lies to the right.
            if (map.isThereAClosedDoor(nextX, nextY)) {
                startMoveAnimation(nextX > getTileX());
                map.useTile(nextX, nextY);
                stage.updateLights();
            } else
                moveTowards(dir);
        }

        return true;
    }

    /**
     * minDst starts at perception + 1 so that any tile within range (distance of perception or
     * less) beats it. Every tile of a multi-tile actor is tested, and the hostile with the closest
     * visible tile becomes nearestHostile; for example, with perception 5 a tile at 4.2 is chosen
     * over one at 4.9.
     */
    private boolean iSeeHostile() {
        float minDst = getParameters().getP() + 1.0F;
        boolean result = false;
        // Reset on each call so a hostile seen in an earlier turn is not kept once it is out of
        // sight.
        nearestHostile = null;

        for (TBActor actor : stage.getCurrentLevelActors()) {
            if (isHostileTo(actor) && !actor.isDead()) {
                for (int yT = 0; yT < actor.getTileSize(); yT++) {
                    for (int xT = 0; xT < actor.getTileSize(); xT++) {
                        float dst = Vector2.dst(getTileX(), getTileY(), actor.getTileX() + xT, actor.getTileY() + yT);
                        if (dst <= getParameters().getP() && losAlgorithm.existsLineOfSight(map, getTileX(), getTileY(), actor.getTileX() + xT, actor.getTileY() + yT, false)) {
                            result = true;
                            if (dst < minDst) {
                                minDst = dst;
                                nearestHostile = actor;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    private void randomMovement() {
        // check if you are outside your home radius, if so return home
        boolean goHome = false;
        if (homeX != -1 && homeY != -1)
            if (Vector2.dst(getTileX(), getTileY(), homeX, homeY) > homeRadius) {
                // Only the destination is set here and nothing else happens this turn; the next
                // myTurn walks home through the moveToDest branch.
                goHome = true;
                moveToDest = true;
                destX = homeX;
                destY = homeY;
            }
        if (!goHome) {
            // if I am intelligent enough, pick up all gold and the items I can carry
            if (getParameters().getI() >= Variables.pickI) {
                boolean pickedUp = false;
                List<MapActor> items = stage.itemsAt(getTileX(), getTileY(), tileSize);
                if (items.size() > 0) {
                    for (MapActor item : items) {
                        // Gold is always taken, while other items are cast to Item and taken only
                        // if their weight fits under the carrying limit.
                        if (item instanceof Gold) {
                            stage.pickUp(this, item);
                            pickedUp = true;
                        } else {
                            if (((Item) item).getWeight() + getInventoryWeight() <= getParameters().getMaxWeight()) {
                                stage.pickUp(this, item);
                                pickedUp = true;
                            }
                        }
                    }
                }
                // if you picked up an item turn is over.
                if (pickedUp)
                    return;
            }

            // resurrect someone
            if (getParameters().getSpells().contains(Spells.RESURRECTION) && spellsCd == 0) {
                if (getParameters().getMana() >= Spells.RESURRECTION.cost) {
                    List<TBActor> corpses = stage.corpsesAround(getTileX(), getTileY(), getParameters().getP());
                    if (corpses.size() > 0)
                        for (TBActor corpse : corpses)
                            for (int yT = 0; yT < corpse.getTileSize(); yT++) {
                                for (int xT = 0; xT < corpse.getTileSize(); xT++) {
                                    if (!(isHostileTo(corpse))
                                            && Vector2.dst(getTileX(), getTileY(), corpse.getTileX() + xT, corpse.getTileY() + yT) <= getParameters().getP() && losAlgorithm.existsLineOfSight(map, getTileX(), getTileY(), corpse.getTileX() + xT, corpse.getTileY() + yT, false)) {
                                        cast(corpse, Spells.RESURRECTION);
                                        getParameters().reduceMana(Spells.RESURRECTION.cost);
                                        return;
                                    }
                                }
                            }
                }
            }

            // Wandering tries all four directions in random order with the same obstacle and
            // occupancy checks as runaway; if none is free the actor stays put.
            LinkedList<Variables.Dir> directions = new LinkedList<>(Arrays.asList(Variables.Dir.values()));
            while (directions.size() > 0) {
                Variables.Dir randomDirection;
                if (directions.size() == 1)
                    randomDirection = directions.get(0);
                else
                    randomDirection = directions.get(MathUtils.random(directions.size() - 1));

                int nextX = getTileX();
                int nextY = getTileY();
                switch (randomDirection) {
                    case RIGHT:
                        nextX += 1;
                        break;
                    case LEFT:
                        nextX -= 1;
                        break;
                    case UP:
                        nextY -= 1;
                        break;
                    case DOWN:
                        nextY += 1;
                        break;
                }

                if (!map.isObstacle(nextX, nextY, tileSize)) {

                    boolean canMove = true;

                    // check if another actor is in the path
                    TBActor actor;
                    for (int yT = 0; yT < tileSize; yT++) {
                        for (int xT = 0; xT < tileSize; xT++) {
                            actor = stage.actorAt(nextX + xT, nextY + yT);
                            if (actor != null && actor != this && !actor.isDead())
                                canMove = false;
                        }
                    }
                    if (canMove) {
                        moveTowards(randomDirection);
                        return;
                    }
                }
                directions.remove(randomDirection);
            }

        }
    }
}
