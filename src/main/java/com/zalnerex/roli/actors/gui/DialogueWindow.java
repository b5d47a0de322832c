/*
 * Runs a conversation with a trader in a window centred on the GUI stage, with numbered reply
 * options above and the current node's text below. show loads the dialogue and calls refresh,
 * which rebuilds both parts from the dialogue's current node. Options are chosen by click or by
 * digit keys, and both paths go through selectOption. A failed choice appends its message to the
 * text once, until a later choice succeeds. Every frame, act clamps the window to the stage,
 * re-centres it and hides it once the dialogue has ended.
 */
package com.zalnerex.roli.actors.gui;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.zalnerex.roli.actors.Trader;
import com.zalnerex.roli.concepts.dialogues.Dialogue;
import com.zalnerex.roli.stages.DungeonGUI;
import com.zalnerex.roli.stages.DungeonStage;
import com.zalnerex.roli.utils.ResourceLoader;
import com.zalnerex.roli.utils.Variables;

import java.util.HashMap;
import java.util.Map;

public class DialogueWindow extends Window
{
    private final DungeonGUI stage;
    private final float prefW;
    private final float prefH;
    private float w;
    private float h;
    private Dialogue dialogue;
    /**
     * Set after a failed choice appends its message, so repeating the failure does not stack the
     * same text again.
     */
    private boolean lastOptionFailed;

    private final Label text;
    private final VerticalGroup options;
    /**
     * Maps the 1-based number shown beside each option to that option's key in the dialogue.
     */
    private Map<Integer, Integer> indexes;
    private final Label.LabelStyle lS;
    private final ResourceLoader loader;

    public DialogueWindow( DungeonGUI stage, float width, float height )
    {
        super( "", new Window.WindowStyle( ResourceLoader.getInstance().getFont(),
            Variables.white,
            new NinePatchDrawable( ResourceLoader.getInstance().getNP( false ) ) ) );

        this.stage = stage;
        this.w = width;
        this.h = height;
        prefW = width;
        prefH = height;
        lastOptionFailed = false;
        indexes = new HashMap<Integer, Integer>();

        loader = ResourceLoader.getInstance();
        lS = new Label.LabelStyle( loader.getFont(), Variables.white );
        Table oT = new Table();
        oT.setBackground( new NinePatchDrawable( loader.getNP( true ) ) );
        options = new VerticalGroup();
        ScrollPane oP = new ScrollPane( options );
        oP.setOverscroll( false, false );
        oT.add( oP );
        add( oT ).growX().row();

        Table tT = new Table();
        tT.setBackground( new NinePatchDrawable( loader.getNP( true ) ) );
        text = new Label( "text", lS );
        text.setAlignment( Align.center );
        text.setWrap( true );
        ScrollPane tP = new ScrollPane( text );
        tP.setOverscroll( false, false );
        tT.add( tP ).prefWidth( width );
        add( tT ).grow();
    }

    public void onKeyDown( int keyCode )
    {
        // NUM_0 is excluded, so only keys 1 to 9 select an option; these key codes are
        // consecutive, so NUM_3 minus NUM_0 gives 3.
        if ( keyCode > Input.Keys.NUM_0 && keyCode <= Input.Keys.NUM_9 )
        {
            selectOption( keyCode - Input.Keys.NUM_0 );
        }
        else if ( keyCode > Input.Keys.NUMPAD_0 && keyCode <= Input.Keys.NUMPAD_9 )
        {
            selectOption( keyCode - Input.Keys.NUMPAD_0 );
        }

    }

    public void show( DungeonStage dungeonStage, Trader npc )
    {
        stage.dialogHide();
        stage.addActor( this );
        // Always loads the dialogue with id "test" for this trader.
        dialogue = loader.getDialogue( dungeonStage, npc, "test" );
        refresh();
    }

    private void refresh()
    {
        text.setText( dialogue.getCurrentNodeText() );
        options.clear();
        int index = 0;
        indexes.clear();
        for ( Map.Entry<Integer, String> entry : dialogue.getCurrentNodeOptions().entrySet() )
        {
            // Numbering starts at 1 to match the digit keys.
            index++;
            indexes.put( index, entry.getKey() );
            Label option = new Label( index + " - " + entry.getValue(), lS );
            final int clickIndex = index;
            option.addListener( new ClickListener()
            {
                @Override
                public void clicked( InputEvent event, float x, float y )
                {
                    selectOption( clickIndex );
                }
            } );
            // Inserting at position 0 puts later options above earlier ones, so three options read
            // 3, 2, 1 from top to bottom.
            options.addActorAt( 0, option );
        }
    }

    private void selectOption( int id )
    {
        // A number with no listed option, such as key 7 when only three are shown, maps to null
        // and is ignored.
        if ( indexes.get( id ) != null && dialogue.haveOptionWithId( indexes.get( id ) ) )
        {
            String res = dialogue.selectOption( indexes.get( id ) );
            // "ok" means the dialogue advanced; any other result is a key into the loader's
            // dialogue lines, naming the message to show.
            if ( res.equals( "ok" ) )
            {
                refresh();
                lastOptionFailed = false;
            }
            else if ( !lastOptionFailed )
            {
                text.setText( text.getText() + "\n" + loader.getDialoguesLines().get( res ) );
                lastOptionFailed = true;
            }
        }
    }

    @Override
    public void act( float delta )
    {
        super.act( delta );

        // Resetting to the preferred size each frame lets the window grow back when the stage
        // widens; a preferred width of 800 on a 600-wide stage gives width 600 at x 0.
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

        // Checked after layout, so the window closes on the frame after the dialogue reaches its
        // end.
        if ( dialogue != null && dialogue.isEnded() )
        {
            stage.dialogHide();
        }
    }
}
