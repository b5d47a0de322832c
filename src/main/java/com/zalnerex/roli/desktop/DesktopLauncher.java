/*
 * Starts the game on the desktop: an LWJGL3 application runs a new RoLiGame with the default
 * window configuration.
 */
package com.zalnerex.roli.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.zalnerex.roli.RoLiGame;

public class DesktopLauncher {
    public static void main(String[] args) {
        new Lwjgl3Application(new RoLiGame(), new Lwjgl3ApplicationConfiguration());
    }
}
