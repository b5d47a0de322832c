/*
 * Shows the player's inventory in a window centred on the GUI stage. It has a gold label, use and
 * drop buttons, a weight label, a scrolling list of item groups, and an info panel for the
 * selected item. show rebuilds the list from Item.makeTreeFromList, resolves selectedIndex to a
 * selectedItem and fills the info panel through showInfo. Clicks, arrow keys and the use and drop
 * buttons change the selection or the player's items, and then call show again. act clamps the
 * window to the stage and re-centres it every frame.
 */
package com.zalnerex.roli.actors.gui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.WidgetGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.zalnerex.roli.actors.Player;
import com.zalnerex.roli.actors.items.Armor;
import com.zalnerex.roli.actors.items.Item;
import com.zalnerex.roli.actors.items.Outfit;
import com.zalnerex.roli.actors.items.Potion;
import com.zalnerex.roli.actors.items.Weapon;
import com.zalnerex.roli.concepts.Spells;
import com.zalnerex.roli.stages.DungeonGUI;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import java.util.ArrayList;
import java.util.List;

public class InventoryWindow extends Window
{
    private Player player;
    private DungeonGUI stage;
    /**
     * The size requested through the constructor or resize; act clamps a copy of it into w and h.
     */
    private float prefW, prefH;
    private float w, h;
    private Table inventory;
    private Label.LabelStyle lS;
    private ScrollPane pane;
    private Cell paneCell;
    private Label weightLabel;
    private Label goldLabel;
    private Table info;
    private Table infoT;
    /**
     * The share of the width given to the info panel, 60 percent; the item list gets the rest.
     */
    private float infoWidth;
    private Image selectImage;
    private Item selectedItem;
    /**
     * The index of the selected group in the tree built by show; out-of-range values are clamped
     * there.
     */
    private int selectedIndex;
    /**
     * Kept as fields so the U and D keys can trigger them from onKeyDown.
     */
    private final ImageButton itemUse, itemDrop;

    private ResourceLoader loader = ResourceLoader.getInstance();

    public InventoryWindow( Player player, DungeonGUI stage, float width, float height )
    {
        super( "", new Window.WindowStyle( ResourceLoader.getInstance().getFont(),
            Variables.white,
            new NinePatchDrawable( ResourceLoader.getInstance().getNP( false ) ) ) );

        this.player = player;
        this.stage = stage;
        this.w = width;
        this.h = height;
        prefW = width;
        prefH = height;
        selectImage = new Image( loader.getSelectFrame() );
        selectImage.setSize( Variables.TS, Variables.TS );
        // Deliberately past any real index, so the first show clamps it and selects the last
        // group.
        selectedIndex = 1000;

        inventory = new Table();
        inventory.align( Align.left );
        inventory.pad( 4 * Variables.gScale );

        lS = new Label.LabelStyle( loader.getFont(), Variables.white );
        pane = new ScrollPane( inventory );
        pane.setOverscroll( false, false );

        goldLabel = new Label( loader.getGuiStrings().get( "gold" ) + ": 50", lS );
        HorizontalGroup goldHg = new HorizontalGroup();
        Drawable goldIcon = new TextureRegionDrawable( loader.getTR( "items", "gold" ) );
        goldIcon.setMinWidth( goldIcon.getMinWidth() * Variables.gScale );
        goldIcon.setMinHeight( goldIcon.getMinHeight() * Variables.gScale );
        goldHg.addActor( new Image( goldIcon ) );
        goldHg.addActor( goldLabel );
        weightLabel =
            new Label( loader.getGuiStrings().get( "weight" ) + ": 100 / 100", lS );
        add( goldHg ).left();

        HorizontalGroup itemButtons = new HorizontalGroup();
        itemButtons.space( 4 * Variables.gScale );
        Drawable useD = new TextureRegionDrawable( loader.getTR( "gui", "useButton" ) );
        useD.setMinWidth( useD.getMinWidth() * Variables.gScale );
        useD.setMinHeight( useD.getMinHeight() * Variables.gScale );
        itemUse = new ImageButton( useD );
        // A potion is consumed. An outfit switches between equipped and unequipped, but a broken
        // outfit is never equipped. Any other item type only causes a rebuild.
        itemUse.addListener( new ChangeListener()
        {
            @Override
            public void changed( ChangeEvent event, Actor actor )
            {
                if ( selectedItem != null )
                {
                    if ( selectedItem instanceof Potion )
                    {
                        InventoryWindow.this.player.usePotion( (Potion) selectedItem );
                        // This clearing is brief, because show assigns selectedItem again from the
                        // group at selectedIndex.
                        selectedItem = null;
                    }
                    else if ( selectedItem instanceof Outfit )
                    {
                        if ( ( (Outfit) selectedItem ).isEquipped() )
                        {
                            InventoryWindow.this.player.unequipItem( (Outfit) selectedItem );
                        }
                        else if ( !( (Outfit) selectedItem ).isBroken() )
                        {
                            InventoryWindow.this.player.equipItem( (Outfit) selectedItem );
                        }
                    }
                    // Rebuilds the list so counts, durability bars and equipped suffixes match the
                    // new state.
                    show();
                }
            }
        } );
        itemButtons.addActor( itemUse );
        Drawable dropD = new TextureRegionDrawable( loader.getTR( "gui", "dropButton" ) );
        dropD.setMinWidth( dropD.getMinWidth() * Variables.gScale );
        dropD.setMinHeight( dropD.getMinHeight() * Variables.gScale );
        itemDrop = new ImageButton( dropD );
        itemDrop.addListener( new ChangeListener()
        {
            @Override
            public void changed( ChangeEvent event, Actor actor )
            {
                if ( selectedItem != null )
                {
                    InventoryWindow.this.player.dropItem( selectedItem );
                    selectedItem = null;
                    // show calls showInfo again, which makes the panel visible once more, so it
                    // stays hidden only when no items remain.
                    infoT.setVisible( false );
                    show();
                }
            }
        } );
        itemButtons.addActor( itemDrop );
        // An empty spacer cell between the gold row and the buttons.
        add().width( 4 * Variables.gScale );
        add( itemButtons ).left().row();
        // The table ends up with three rows: gold, spacer and buttons; then weight; then the list,
        // an empty cell and the info panel.
        add( weightLabel ).padLeft( 4 * Variables.gScale ).padBottom( 4 * Variables.gScale ).left().row();

        infoWidth = width * 0.6f;
        Table paneT = new Table();
        paneT.setBackground( new NinePatchDrawable( loader.getNP( true ) ) );
        paneT.align( Align.bottomLeft );
        paneT.pad( 4 * Variables.gScale );
        paneT.add( pane );
        paneCell = add( paneT );
        // For a width of 500, the info panel takes 300 and the list cell 200.
        paneCell.width( width - infoWidth ).left().bottom().growY();
        info = new Table();
        ScrollPane infoPane = new ScrollPane( info );
        infoPane.setOverscroll( false, false );
        infoT = new Table();
        infoT.setBackground( new NinePatchDrawable( loader.getNP( true ) ) );
        infoT.pad( 4 * Variables.gScale );
        infoT.add( infoPane );
        // Hidden until an item is selected.
        infoT.setVisible( false );
        add();
        add( infoT ).grow();

        align( Align.topLeft );
        pad( 4 * Variables.gScale );

        selectedItem = null;
    }

    /**
     * Recomputes the width split and re-runs showInfo for the selected item, so the wrapped
     * description follows the new panel width.
     */
    public void resize( float width, float height )
    {
        this.w = width;
        this.h = height;
        prefW = width;
        prefH = height;
        infoWidth = width * 0.6f;
        paneCell.width( width - infoWidth );
        if(selectedItem != null)
        {
            showInfo( selectedItem );
        }
    }

    public void onKeyDown( int keyCode )
    {
        // DOWN lowers the index and UP raises it without a bound check; show clamps the result
        // into range.
        switch ( keyCode )
        {
        case Input.Keys.DOWN:
            selectedIndex--;
            break;
        case Input.Keys.UP:
            selectedIndex++;
            break;
        case Input.Keys.D:
            // toggle() fires a ChangeEvent, so the key runs the same listener as a click on the
            // button.
            itemDrop.toggle();
            break;
        case Input.Keys.U:
            itemUse.toggle();
            break;
        default:
            break;
        }
        // Runs for every key, including unhandled ones, so the list and labels are always rebuilt.
        show();
    }

    public void show()
    {
        // Removing and re-adding places the window last among the stage's actors, so it draws
        // above the others.
        remove();
        stage.addActor( this );
        inventory.clearChildren();
        // Each inner list is one group of items; its first element stands for the group and its
        // size is the count shown.
        final ArrayList<List<Item>> tree = Item.makeTreeFromList( player.getItems() );
        if ( selectedIndex < 0 )
        {
            selectedIndex = 0;
        }
        // With no items, size - 1 is -1, so the index ends at -1 and no row matches the selection.
        if ( selectedIndex > tree.size() - 1 )
        {
            selectedIndex = tree.size() - 1;
        }
        int index = 0;
        for ( final List<Item> uniqueItem : tree )
        {
            final Item item = uniqueItem.get( 0 );
            if ( selectedIndex == index )
            {
                selectedItem = item;
            }
            // Each row has four columns: count, icon, durability bar and name. Empty cells keep
            // the columns aligned when a group has a single item or no durability.
            if ( uniqueItem.size() > 1 )
            {
                inventory.add( new Label( "" + uniqueItem.size(), lS ) ).align( Align.center )
                    .left();
            }
            else
            {
                inventory.add().left();
            }

            Drawable itemIcon =
                new TextureRegionDrawable( loader.getTR( "items", item.getID() ) );
            itemIcon.setMinHeight( itemIcon.getMinHeight() * Variables.gScale );
            itemIcon.setMinWidth( itemIcon.getMinWidth() * Variables.gScale );
            // A group, so overlays such as the poison mark and the selection frame can stack on
            // the icon.
            final WidgetGroup itemGraphic = new WidgetGroup( new Image( itemIcon ) );
            if ( item instanceof Outfit && ( (Outfit) item ).isEnchanted()
                && ( (Outfit) item ).getEnchantSpell() == Spells.POISON )
            {
                Drawable enchantIcon =
                    new TextureRegionDrawable( loader.getTR( "effects", "poisonIcon" ) );
                enchantIcon.setMinHeight( enchantIcon.getMinHeight() * Variables.gScale );
                enchantIcon.setMinWidth( enchantIcon.getMinWidth() * Variables.gScale );
                itemGraphic.addActor( new Image( enchantIcon ) );
            }
            if ( item == selectedItem )
            {
                // Adding the shared frame here also detaches it from any earlier parent.
                itemGraphic.addActor( selectImage );
                showInfo( item );
            }
            final int fIndex = index;
            itemGraphic.addListener( new ClickListener()
            {
                @Override
                public boolean touchDown( InputEvent event, float x, float y, int pointer,
                    int button )
                {
                    // Selecting by touch updates the frame, the info panel and the index without
                    // rebuilding the list; returning true tells the stage this listener handled
                    // the touch.
                    if ( selectedItem != null )
                    {
                        selectImage.remove();
                    }
                    selectedItem = item;
                    itemGraphic.addActor( selectImage );
                    showInfo( item );
                    selectedIndex = fIndex;

                    return true;
                }
            } );
            inventory.add( itemGraphic )
                .size( itemIcon.getMinWidth(), itemIcon.getMinHeight() ).left();
            if ( item instanceof Outfit )
            {
                // The bar shows the current durability out of the maximum, using the blue region
                // over the red one.
                inventory.add( new HPBar( 16 * Variables.gScale, 8 * Variables.gScale,
                    ( (Outfit) item ).getMaxDurability(),
                    ( (Outfit) item ).getDurability(), "blue", "red" ) )
                    .padRight( 2 * Variables.gScale );
            }
            else
            {
                inventory.add();
            }
            String itemText = item.getName();
            if ( item instanceof Outfit && ( (Outfit) item ).isEquipped() )
            {
                // Equipped outfits get their slot's worn text appended to the name.
                itemText += " (" + ( (Outfit) item ).getSlot().getSlotWornString() + ")";
            }
            Label itemLabel = new Label( itemText, lS );
            // The name label has the same selection handler as the icon, so clicking either one
            // selects the group.
            itemLabel.addListener( new ClickListener()
            {
                @Override
                public boolean touchDown( InputEvent event, float x, float y, int pointer,
                    int button )
                {
                    if ( selectedItem != null )
                    {
                        selectImage.remove();
                    }
                    selectedItem = item;
                    itemGraphic.addActor( selectImage );
                    showInfo( item );
                    selectedIndex = fIndex;

                    return true;
                }
            } );
            inventory.add( itemLabel ).expandX().align( Align.left ).row();
            index++;
        }
        // Layout runs before setting the scroll position so the percentage is measured against the
        // rebuilt content, and again after it so the pane moves to the bottom.
        pane.layout();
        pane.setScrollPercentY( 100 );
        pane.layout();
        goldLabel.setText( loader.getGuiStrings().get( "gold" ) + ": " + player.getGold() );
        weightLabel.setText( loader.getGuiStrings().get( "weight" ) + ": "
            + player.getInventoryWeight() + " / " + player.getParameters().getMaxWeight() );
    }

    /**
     * Builds one text block of type, details and weight, then a separator, the wrapped
     * description, another separator, and the name with its level.
     */
    public void showInfo( Item item )
    {
        infoT.setVisible( true );
        info.clearChildren();
        String parText = loader.getGuiStrings().get( "itemType" ) + " ";
        if ( item instanceof Weapon )
        {
            parText += loader.getGuiStrings().format( "weapon", ( (Weapon) item ).getDamage() )
                + "\n";
            parText +=
                loader.getGuiStrings().format( "durability",
                    ( (Outfit) item ).getDurability(),
                    ( (Outfit) item ).getMaxDurability() )
                    + "\n";
            if ( ( (Outfit) item ).isEnchanted() )
            {
                parText += loader.getGuiStrings().get( "enchant" ) + " ";
                parText += ( (Outfit) item ).getEnchantSpell().getName() + " (";
                // Permanent enchantments show a fixed word. Others show the duration with its
                // unit, so a duration of 5 of type turns reads "(5 turns)" in the loaded strings.
                if ( ( (Outfit) item ).getEnchantType() == Outfit.EnchantType.permanent )
                {
                    parText += loader.getGuiStrings().get( "enchantPermanent" ) + ")";
                }
                else
                {
                    parText += ( (Outfit) item ).getEnchantDuration() + " ";
                    if ( ( (Outfit) item ).getEnchantType() == Outfit.EnchantType.turns )
                    {
                        parText += loader.getGuiStrings().get( "turns" ) + ")";
                    }
                    else if ( ( (Outfit) item ).getEnchantType() == Outfit.EnchantType.hits )
                    {
                        parText += loader.getGuiStrings().get( "hits" ) + ")";
                    }
                }
                parText += "\n";
            }
        }
        else if ( item instanceof Armor
            && ( (Outfit) item ).getType() == Outfit.Type.ARMOR )
        {
            parText += loader.getGuiStrings().get( "armor" ) + "\n";
            parText +=
                loader.getGuiStrings().format( "durability",
                    ( (Outfit) item ).getDurability(),
                    ( (Outfit) item ).getMaxDurability() )
                    + "\n";
        }
        else if ( item instanceof Armor
            && ( (Outfit) item ).getType() == Outfit.Type.SHIELD )
        {
            parText += loader.getGuiStrings().get( "shield" ) + "\n";
            parText +=
                loader.getGuiStrings().format( "durability",
                    ( (Outfit) item ).getDurability(),
                    ( (Outfit) item ).getMaxDurability() )
                    + "\n";
        }
        else if ( item instanceof Potion )
        {
            parText += loader.getGuiStrings().get( "potion" ) + "\n";
        }
        parText += loader.getGuiStrings().get( "weight" ) + ": " + item.getWeight() + " "
            + loader.getGuiStrings().get( "kg" );

        info.add( new Label( parText, lS ) ).left().row();
        info.add( new Label( "-------", lS ) ).row();
        Label description = new Label( item.getDescription(), lS );
        description.setWrap( true );
        // The description wraps to a width 18 * gScale narrower than the info panel's share.
        info.add( description ).align( Align.bottomLeft ).prefWidth( infoWidth - 18 * Variables.gScale )
            .left().row();
        info.add( new Label( "-------", lS ) ).row();

        info.add( new Label( item.getName() + " " + item.getLevel() + " "
            + loader.getGuiStrings().get( "level" ), lS ) );
    }

    /**
     * Later calls to show and the button actions use the new player.
     */
    public void setPlayer( Player player )
    {
        this.player = player;
    }

    @Override
    public void act( float delta )
    {
        super.act( delta );

        // The same clamping as in the constructor's sizing: the preferred size is reset each frame
        // and capped at the stage size, so the window regrows when the stage does.
        w = prefW;
        h = prefH;

        if ( w > stage.getWidth() )
        {
            w = stage.getWidth();
        }
        if ( h > stage.getHeight() )
        {
            h = stage.getHeight();
        }
        setBounds( stage.getWidth() / 2 - w / 2, stage.getHeight() / 2 - h / 2, w, h );
    }
}
