/*
 * Holds game-wide shared values: a direction enum, palette colours, the pixel scale with its
 * derived tile size, tuning constants and a mutable turn counter. setGScale keeps gScale and TS in
 * step.
 */
package com.zalnerex.roli.utils;

import com.badlogic.gdx.graphics.Color;

public class Variables {

    public enum Dir { RIGHT, LEFT, UP, DOWN;
        /**
         * A null argument falls through every check and yields UP.
         */
        public static Dir getOpposite(Dir to) {
            if (to == RIGHT)
                return LEFT;
            if (to == LEFT)
                return RIGHT;
            if (to == UP)
                return DOWN;
            if (to == DOWN)
                return UP;
            return UP;
        }
    }

    public static final Color black = new Color(20/255f, 12/255f,28/255f, 1);
    public static final Color white = new Color(222/255f, 238/255f,214/255f, 1);

    public static final Color blue = new Color(89/255f, 125/255f,206/255f, 1);
    public static final Color grey = new Color(117/255f, 113/255f,97/255f, 1);

    public static int gScale = 2;
    /**
     * Source tiles are 16 pixels, scaled by gScale, so TS is 32 at scale 2.
     */
    public static int TS = 16 * gScale;

    public static final float AD = 0.2f, explosionAnimationDuration = 0.4f, AF = 0.1f;

    public static final int turnBarLength = 10, spellCD = 3, poisonDamage = 15, destructionBackfire = 3,
    itf = 3, hpF = 3, fT = 3, dI = 3, pickI = 5, hpPotI = 5, lL = 3, lLExp = 10,
            maxLogLines = 60, expFirstLevel = 100, xpForTurn = 1, xpForDmg = 2, xpReward = 20;

    public static final float tradersIn = 0.2f;

    public static final int rotTurns = 30;

    /**
     * Assigning gScale directly would leave TS stale; this also reruns ResourceLoader's font
     * reload and setNPSizing.
     */
    public static void setGScale(int gScale) {
        Variables.gScale = gScale;
        TS = 16 * gScale;
        ResourceLoader.getInstance().reloadFont();
        ResourceLoader.getInstance().setNPSizing();
    }

    public static long turns = 0;
}
