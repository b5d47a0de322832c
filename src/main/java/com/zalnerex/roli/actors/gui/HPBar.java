/*
 * A bar actor that draws the empty region across its full size, then the full region over it with
 * a width proportional to hp / maxHP. The setters change the values used by the next draw.
 */
package com.zalnerex.roli.actors.gui;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.zalnerex.roli.utils.ResourceLoader;

public class HPBar extends Actor
{
    private TextureRegion full;
    private TextureRegion empty;

    private int hp;
    private int maxHP;

    public HPBar( float width, float height, int maxHP, int curHP, String fullId, String emptyId )
    {
        this.empty = ResourceLoader.getInstance().getTR( "", emptyId );
        this.full = ResourceLoader.getInstance().getTR( "", fullId );
        this.hp = curHP;
        this.maxHP = maxHP;

        setSize( width, height );
    }

    public void setHp( int hp )
    {
        this.hp = hp;
    }

    public void setMaxHP( int maxHP )
    {
        this.maxHP = maxHP;
    }

    @Override
    public void draw( Batch batch, float parentAlpha )
    {
        batch.draw( empty, getX(), getY(), getWidth(), getHeight() );
        // The division is done in float, so a 32-wide bar with hp 3 of 4 fills 24.
        batch.draw( full, getX(), getY(), getWidth() * hp / maxHP, getHeight() );
    }
}
