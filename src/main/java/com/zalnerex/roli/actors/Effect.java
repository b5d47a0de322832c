/*
 * Shows a short visual effect on the stage, either a directional projectile sprite that slides
 * from source to target or a sprite-sheet explosion animation. Every constructor turns tile
 * coordinates or actor centres into pixels and ends in the float constructor, which chooses the
 * sprite and sizes the bounds centred on the source tile. An optional start delay holds back both
 * drawing and acting. After it, act advances the move action and the animation clock, and
 * isComplete turns true once the duration has passed; the effect never removes itself.
 */
package com.zalnerex.roli.actors;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

public class Effect extends Actor {

    private final Type type;
    private TextureRegion tr;
    private Animation<TextureRegion> anim;
    private final float delay;
    private boolean onDelay;
    private float delayTimer;
    private float time;
    private final float duration;
    private boolean complete;

    public Effect(Type type, String id, int fromX, int fromY, int toX, int toY, float duration) {
        this(0, type, id, fromX, fromY, toX, toY, duration);
    }

    /**
     * Aims at the centre of a multi-tile actor: for size 3 the offset is one and a half tiles
     * minus half a tile, so exactly one tile, which lands on the middle tile.
     */
    public Effect(float delay, Type type, String id, TBActor from, TBActor to, float duration) {
        this(delay, type, id,
                (float) from.getTileX() * Variables.TS + (from.getTileSize() * Variables.TS / 2) - Variables.TS / 2,
                (float) from.getTileY() * Variables.TS + (from.getTileSize() * Variables.TS / 2) - Variables.TS / 2,
                (float) to.getTileX() * Variables.TS + (to.getTileSize() * Variables.TS / 2) - Variables.TS / 2,
                (float) to.getTileY() * Variables.TS + (to.getTileSize() * Variables.TS / 2) - Variables.TS / 2,
                duration);
    }

    public Effect(float delay, Type type, String id, int fromX, int fromY, int toX, int toY, float duration) {
        this(delay, type, id, (float) fromX * Variables.TS, (float) fromY * Variables.TS, (float) toX * Variables.TS, (float) toY * Variables.TS, duration);
    }

    public Effect(float delay, Type type, String id, float fromX, float fromY, float toX, float toY, float duration) {
        this.delay = delay;
        onDelay = delay > 0;
        delayTimer = 0;
        this.type = type;
        this.duration = duration;
        time = 0;
        complete = false;
        ResourceLoader loader = ResourceLoader.getInstance();
        int w, h;
        switch (type) {
            case PROJECTILE:
                w = Variables.TS;
                h = Variables.TS;
                // A new TextureRegion copy is made so that flipping it below leaves the loader's
                // shared region untouched.
                tr = new TextureRegion(loader.getTR("effects", id + "E"));
                // Angle of the vector from target back to source, in radians; the bounds 0.79 and
                // 2.35 split it into quarter sectors around pi/4 and 3pi/4. A source right of the
                // target gives an angle near 0, so the E copy is flipped horizontally; past 2.35
                // or below -2.35 the E copy stays unflipped.
                float angle = MathUtils.atan2(fromY - toY, fromX - toX);
                if (angle <= 2.35F && angle > 0.79F) tr = loader.getTR("effects", id + "N");
                else if (angle <= 0.79F && angle > -0.79F) tr.flip(true, false);
                else if (angle <= -0.79F && angle > -2.35F) {
                    tr = new TextureRegion(loader.getTR("effects", id + "N"));
                    tr.flip(false, true);
                }
                // The move targets the raw target position; for a projectile w and h equal one
                // tile, so the centring offset in setBounds is zero and start and end line up.
                addAction(Actions.moveTo(toX, toY, duration));
                break;
            case LITTLE_EXPLOSION:
                w = Variables.TS;
                h = Variables.TS;
                anim = loader.getAnimation("effects", id, w, h, duration);
                break;
            case BIG_EXPLOSION:
                w = Variables.TS * 3;
                h = Variables.TS * 3;
                anim = loader.getAnimation("effects", id, w, h, duration);
                break;
            default:
                w = Variables.TS;
                h = Variables.TS;
                break;
        }
        // Centres the effect on the source tile, so a 3-tile explosion is shifted one tile left
        // and down.
        setBounds(fromX + Variables.TS / 2 - w / 2, fromY + Variables.TS / 2 - h / 2, w, h);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        if (!onDelay)
            switch (type) {
                case PROJECTILE:
                    batch.draw(tr, getX(), getY(), getWidth(), getHeight());
                    break;
                case LITTLE_EXPLOSION:
                case BIG_EXPLOSION:
                    batch.draw(anim.getKeyFrame(time), getX(), getY(), getWidth(), getHeight());
                    break;
            }
    }

    @Override
    public void act(float delta) {
        if (onDelay) {
            delayTimer += delta;
            // The frame whose delta pushes the timer past the delay is still spent waiting;
            // movement and animation start on the next act.
            if (delayTimer > delay) onDelay = false;
            return;
        }
        super.act(delta);
        time += delta;
        // Only flags completion; the owner has to poll isComplete and remove the effect.
        if (time > duration) complete = true;
    }

    public boolean isComplete() {
        return complete;
    }


    public enum Type {PROJECTILE, LITTLE_EXPLOSION, BIG_EXPLOSION}
}
