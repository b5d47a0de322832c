/*
 * A non-hostile NPC that anchors its home point at its spawn tile, takes a name that no other
 * trader on the current level holds, and prices items around their base cost. Variables.tradersIn
 * lowers the buying price and raises the selling price by the same fraction. load puts the saved
 * name in place of the random one picked at construction.
 */
package com.zalnerex.roli.actors;

import com.badlogic.gdx.math.MathUtils;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.AStar;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import java.util.ArrayList;
import java.util.List;

public class Trader extends NPC
{
    private String traderName;

    public Trader( String id, int level, int x, int y, DungeonMap map, DungeonStage stage,
        AStar pathfinder )
    {
        super( id, level, x, y, map, stage, pathfinder );

        homeX = x;
        homeY = y;
        homeRadius = getParameters().getP() * 2;
        fightWithPlayer = false;

        // Copied so that the removals below leave the loader's own name list untouched.
        List<String> availableNames =
            new ArrayList<String>( ResourceLoader.getInstance().getNames( true ) );
        for ( Trader trader : stage.getCurrentLevelTraders() )
        {
            availableNames.remove( trader.traderName );
        }
        // MathUtils.random(n) includes n, so size - 1 can pick any remaining name.
        traderName = availableNames.get( MathUtils.random( availableNames.size() - 1 ) );
    }

    public String getTraderName()
    {
        return traderName;
    }

    public int getBuyingCostOf( Item item )
    {
        // With a base cost of 100 and tradersIn 0.25 this gives 75; an Outfit at 50 of 100
        // durability scales that to 37.5, truncated to 37.
        int cost = (int) ( item.getBaseCost() - ( item.getBaseCost() * Variables.tradersIn ) );
        if ( item instanceof Outfit )
        {
            cost =
                (int) ( cost * ( (float) ( (Outfit) item ).getDurability() / ( (Outfit) item ).getMaxDurability() ) );
        }
        // The price never drops below a tenth of the base cost, so it stays at 10 for base 100
        // however worn the item is.
        if ( cost < item.getBaseCost() / 10 )
        {
            cost = item.getBaseCost() / 10;
        }
        return cost;
    }

    public int getSellingCostOf( Item item )
    {
        // With a base cost of 100 and tradersIn 0.25 this gives 125.
        return (int) ( item.getBaseCost() + ( item.getBaseCost() * Variables.tradersIn ) );
    }

    @Override
    public void load( ActorDescriptor ad )
    {
        super.load( ad );
        traderName = ad.name;
    }
}
