/*
 * Runs the HUD layout editor as an overlay that takes every touch while it is open. open copies
 * the host's saved layout twice: original is kept for close, and layout is edited per mode. A
 * touch down picks the item under the finger through hit. Moves then drag it from where it
 * started, and the toolbar scales, hides or resets it. The game's own buttons are drawn as boxes
 * from load(mode); after a drag ends or after a scale, hide or reset, the working layout is sent
 * to the host unsaved so the engine moves them too. Chat and kill-feed places live outside the
 * layout and are stored separately on save.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The layout editor over the HUD: drag a key, a quick button, a game button, the chat or the kill
 * feed, make the picked one bigger or smaller or hide it, and save. Key places go to the control
 * layout, the chat's to the "urp_ui" preferences and the kill feed's through KillFeed.save.
 */
final class ControlsEditor
{
    /**
     * Callbacks into the game screen that shows the editor.
     */
    interface Host
    {
        ControlsConfig controls();
        /** The edited layout, sent to the game; {@code save} stores it. */
        void layoutChanged( ControlLayout layout, boolean save );
        int gameMode();
        void openProfiles();
        float[] radar();
        void placeChatDefault();
        void chatChanged();
    }

    /** Movable HUD items beside the key group, such as the quick-command buttons. */
    interface Extra
    {
        List<String> keys();
        String name( String key );
        void setLayout( ControlLayout layout, int mode );
        void setEditing( boolean editing );
        RectF rectFor( String key, ControlLayout.Tweak tweak );
    }

    /** One of the game's own touch buttons, as the engine reports it for a layout mode. */
    static final class GtaButton
    {
        final int id;
        final String name;
        /** Left, top, right, bottom in fractions of the screen width. */
        private final float l, t, r, b;

        GtaButton( int id, String name, float l, float t, float r, float b )
        {
            this.id = id;
            this.name = name;
            this.l = l;
            this.t = t;
            this.r = r;
            this.b = b;
        }

        /** Its place in pixels on a screen {@code width} wide, with the tweak applied. */
        RectF rect( ControlLayout.Tweak tweak, int width )
        {
            // Both centre coordinates and both tweak offsets are measured in screen widths, and
            // the scale grows the box around its centre. Example: l=0.1, r=0.2, t=0.3, b=0.4,
            // width 1000, dx=0.01, dy=0, scale 1.5 gives cx=160, cy=350 and half sizes 75, so the
            // rectangle is 85,275 to 235,425.
            float cx = ( l + r ) / 2f * width + tweak.dx * width;
            float cy = ( t + b ) / 2f * width + tweak.dy * width;
            float hw = ( r - l ) * width * tweak.scale / 2f, hh = ( b - t ) * width * tweak.scale / 2f;
            return new RectF( cx - hw, cy - hh, cx + hw, cy + hh );
        }
    }

    /**
     * Keys for the two items kept outside the layout. Their "#" prefix is what toggleHidden uses
     * to refuse them.
     */
    private static final String CHAT = "#chat", KILLS = "#kills";

    private final Activity activity;
    private final FrameLayout parent;
    private final KeyColumn keys;
    private final ChatLog chat;
    private final Host host;
    private final SharedPreferences prefs;
    private Extra extra;
    private KillFeed killFeed;

    private FrameLayout overlay;
    private TextView picked, modeChip, hideChip;
    private View mark;
    /**
     * boxes.get(i) draws gta.get(i); showMode rebuilds both together, and refresh relies on the
     * shared index.
     */
    private final List<TextView> boxes = new ArrayList<>();
    private List<GtaButton> gta = new ArrayList<>();
    /**
     * original is the layout as last saved, which close restores. layout is the working copy the
     * editor changes.
     */
    private ControlLayout original, layout;
    /**
     * chatLines is the chat's line count when the editor opened. close restores it, and save
     * compares against it to decide whether to report a change.
     */
    private int mode, chatLines;
    private String selected;
    private boolean chatMoved, feedMoved;
    /**
     * The finger's raw position and the item's top-left and tweak at touch down. drag adds the
     * whole distance moved since down to these, so small steps do not add up errors.
     */
    private float downX, downY, startX, startY;
    private ControlLayout.Tweak startTweak;

    ControlsEditor( Activity activity, FrameLayout parent, KeyColumn keys, ChatLog chat, Host host )
    {
        this.activity = activity;
        this.parent = parent;
        this.keys = keys;
        this.chat = chat;
        this.host = host;
        prefs = activity.getSharedPreferences( "urp_ui", Activity.MODE_PRIVATE );
    }

    void setExtra( Extra extra )
    {
        this.extra = extra;
        // The extras take the saved layout in the game's current mode at once, before any editing.
        extra.setLayout( host.controls().layout(), host.gameMode() );
    }

    void setKillFeed( KillFeed feed ) { killFeed = feed; }

    /**
     * overlay is non-null exactly between open and finish.
     */
    boolean isEditing() { return overlay != null; }

    /** The game's buttons for a layout mode; none when the engine can't tell. */
    static List<GtaButton> load( int mode )
    {
        List<GtaButton> out = new ArrayList<>();
        float[] rects;
        String[] names;
        try
        {
            // Without the native library both calls fail, and the editor then shows no game
            // buttons.
            rects = GameHost.nativeTouchWidgets( mode );
            names = GameHost.nativeTouchWidgetNames( mode );
        }
        catch( UnsatisfiedLinkError e )
        {
            return out;
        }
        // Groups of five: id, left, top, right, bottom; names run in the same order.
        for( int i = 0; rects != null && i + 4 < rects.length; i += 5 )
        {
            int id = Math.round( rects[i] );
            // A missing or null name becomes "". Names are matched to groups by index, so group
            // i/5 takes names[i/5].
            String name = names != null && i / 5 < names.length && names[i / 5] != null ? names[i / 5] : "";
            // Entries are skipped when the id is outside 0..GTA_WIDGETS-1 or the box has no width
            // or height. For example, left 0.3 with right 0.2 is skipped.
            if( id >= 0 && id < ControlLayout.GTA_WIDGETS && rects[i + 3] > rects[i + 1] && rects[i + 4] > rects[i + 2] )
                out.add( new GtaButton( id, name, rects[i + 1], rects[i + 2], rects[i + 3], rects[i + 4] ) );
        }
        return out;
    }

    void open()
    {
        // A second open while editing changes nothing.
        if( overlay != null ) return;
        // Two copies keep the host's layout untouched until save, and keep original apart from the
        // edits.
        original = host.controls().layout().copy();
        layout = original.copy();
        mode = ControlLayout.clampMode( host.gameMode() );
        chatLines = chat.lines();
        chatMoved = feedMoved = false;
        selected = null;

        overlay = new FrameLayout( activity );
        overlay.setBackgroundColor( 0x33000000 );
        // Returning true for every action keeps touches from reaching the HUD below.
        overlay.setOnTouchListener( ( v, e ) -> touch( e ) );
        mark = new View( activity );
        mark.setBackground( Ui.rounded( 0x226F82FF, dp( 8 ), dp( 2 ), Ui.SUNSET ) );
        mark.setVisibility( View.GONE );
        // The mark starts at 1x1 pixels; place sizes it to the picked item.
        overlay.addView( mark, new FrameLayout.LayoutParams( 1, 1 ) );
        overlay.addView( toolbar(), new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL ) );
        parent.addView( overlay, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ) );

        keys.setEditing( true );
        if( extra != null ) extra.setEditing( true );
        if( killFeed != null ) killFeed.setEditing( true );
        showMode();
    }

    /** Leaves the editor; what was not saved goes back to the last saved layout. */
    void close()
    {
        if( overlay == null ) return;
        // close sends original unsaved, which takes back changes already pushed to the game during
        // editing.
        host.layoutChanged( original, false );
        keys.setLayout( original, host.gameMode() );
        if( extra != null ) extra.setLayout( original, host.gameMode() );
        chat.setLines( chatLines );
        finish();
        host.placeChatDefault();
    }

    /** Takes the saved layout again, after a profile was loaded. */
    void reload()
    {
        if( overlay == null ) return;
        // A loaded profile becomes the new baseline, so a later close returns to it and not to the
        // layout at open.
        original = host.controls().layout().copy();
        layout = original.copy();
        showMode();
    }

    private void save()
    {
        // The host gets a separate copy.
        host.layoutChanged( layout.copy(), true );
        int w = parent.getWidth(), h = parent.getHeight();
        // The chat is stored as fractions of the parent. Example: parent 2000x1000, left 500, top
        // 100, width 800 gives 0.25, 0.1 and 0.4. This is skipped while the parent has no size,
        // which keeps the division safe.
        if( chatMoved && w > 0 && h > 0 )
        {
            RectF r = chat.bounds();
            prefs.edit().putFloat( "chat_x", r.left / w ).putFloat( "chat_y", r.top / h )
                    .putFloat( "chat_w", chat.width() / (float) w ).apply();
        }
        if( chat.lines() != chatLines ) host.chatChanged();
        if( feedMoved && killFeed != null ) killFeed.save();
        finish();
        // The extras go back to the game's real mode, since the toolbar may have switched the
        // edited mode.
        if( extra != null ) extra.setLayout( layout, host.gameMode() );
        host.placeChatDefault();
    }

    private void finish()
    {
        // Shared by save and close; it ends edit mode on every part that close and save do not
        // handle themselves.
        parent.removeView( overlay );
        overlay = null;
        boxes.clear();
        keys.setEditing( false );
        if( extra != null ) extra.setEditing( false );
        if( killFeed != null ) killFeed.setEditing( false );
    }

    // --- the toolbar ---

    private View toolbar()
    {
        LinearLayout bar = new LinearLayout( activity );
        bar.setGravity( Gravity.CENTER_VERTICAL );
        bar.setBackground( Ui.glass( dp( 18 ), dp( 1 ) ) );
        bar.setElevation( dp( 10 ) );
        bar.setPadding( dp( 8 ), dp( 6 ), dp( 8 ), dp( 6 ) );
        bar.setClickable( true );
        L10n.panel( bar );
        // Each press moves to the next mode and wraps after the last, then redraws that mode.
        modeChip = chip( bar, "", true, () -> { mode = ( mode + 1 ) % ControlLayout.MODES; showMode(); } );
        picked = Ui.text( activity, "", 12, Ui.TEXT_2, Ui.BOLD );
        picked.setMaxWidth( dp( 140 ) );
        picked.setSingleLine( true );
        picked.setPadding( dp( 8 ), 0, dp( 8 ), 0 );
        bar.addView( picked );
        chip( bar, "\u2212", false, () -> scale( -1 ) );
        chip( bar, "+", false, () -> scale( 1 ) );
        hideChip = chip( bar, L10n.s( activity, R.string.game_keys_hide ), false, this::toggleHidden );
        chip( bar, L10n.s( activity, R.string.card_pad_reset_btn ), false, this::reset );
        chip( bar, L10n.s( activity, R.string.gctl_saved_layouts ), false, host::openProfiles );
        chip( bar, L10n.s( activity, R.string.set_cancel ), false, this::close );
        chip( bar, L10n.s( activity, R.string.gctl_chip_save ), true, this::save );
        return bar;
    }

    private TextView chip( LinearLayout bar, String label, boolean active, Runnable action )
    {
        TextView chip = Ui.text( activity, label, 12, active ? 0xFFFFFFFF : Ui.TEXT_2, Ui.BOLD );
        chip.setGravity( Gravity.CENTER );
        chip.setPadding( dp( 10 ), 0, dp( 10 ), 0 );
        chip.setBackground( Ui.pressable( active ? Ui.accent( dp( 16 ) ) : Ui.rounded( 0x14FFFFFF, dp( 16 ) ), dp( 16 ) ) );
        chip.setOnClickListener( v -> action.run() );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, dp( 32 ) );
        lp.setMarginStart( dp( 4 ) );
        bar.addView( chip, lp );
        return chip;
    }

    /** Shows the keys and the game's buttons of the edited mode. */
    private void showMode()
    {
        modeChip.setText( ControlLayout.modeNames( activity )[mode] );
        for( TextView box : boxes ) overlay.removeView( box );
        boxes.clear();
        gta = load( mode );
        for( GtaButton b : gta )
        {
            TextView box = Ui.text( activity, ControlLayout.label( activity, ControlLayout.gta( b.id ), b.name ), 10, Ui.TEXT, Ui.MEDIUM );
            box.setGravity( Gravity.CENTER );
            box.setBackground( Ui.rounded( 0x18FFFFFF, dp( 8 ), dp( 1 ), Ui.GLASS_BORDER ) );
            boxes.add( box );
            // Each box goes in at index 0, below the mark and the toolbar.
            overlay.addView( box, 0, new FrameLayout.LayoutParams( 1, 1 ) );
        }
        // A picked game button missing from the new mode is dropped. Keys and other items stay
        // picked.
        if( selected != null && ControlLayout.gtaId( selected ) >= 0 && find( selected ) == null ) selected = null;
        refresh();
    }

    /** Puts every edited item where the layout says. */
    private void refresh()
    {
        keys.setLayout( layout, mode );
        if( extra != null ) extra.setLayout( layout, mode );
        int w = parent.getWidth();
        for( int i = 0; i < gta.size(); i++ )
        {
            GtaButton b = gta.get( i );
            ControlLayout.Tweak t = layout.get( mode, ControlLayout.gta( b.id ) );
            place( boxes.get( i ), b.rect( t, w ) );
            // Hidden items stay visible at 35% opacity, so they can still be picked and shown
            // again.
            boxes.get( i ).setAlpha( t.hidden ? 0.35f : 1f );
        }
        RectF r = selected == null ? null : rectOf( selected );
        mark.setVisibility( r == null ? View.GONE : View.VISIBLE );
        if( r != null ) place( mark, r );
        picked.setText( selected == null ? "" : nameOf( selected ) );
        hideChip.setText( L10n.s( activity, selected != null && layout.get( mode, selected ).hidden
                ? R.string.game_keys_show : R.string.game_keys_hide ) );
    }

    private static void place( View v, RectF r )
    {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // The size is rounded and kept at least 1 pixel.
        lp.width = Math.max( 1, Math.round( r.width() ) );
        lp.height = Math.max( 1, Math.round( r.height() ) );
        v.setLayoutParams( lp );
        v.setX( r.left );
        v.setY( r.top );
    }

    private GtaButton find( String key )
    {
        for( GtaButton b : gta ) if( ControlLayout.gta( b.id ).equals( key ) ) return b;
        return null;
    }

    private String nameOf( String key )
    {
        if( CHAT.equals( key ) ) return L10n.s( activity, R.string.set_chat );
        if( KILLS.equals( key ) ) return "";
        if( extra != null && extra.keys().contains( key ) ) return extra.name( key );
        GtaButton b = find( key );
        return ControlLayout.label( activity, key, b == null ? null : b.name );
    }

    private RectF rectOf( String key )
    {
        if( CHAT.equals( key ) ) return chat.bounds();
        if( KILLS.equals( key ) ) return killFeed == null ? null : killFeed.bounds();
        ControlLayout.Tweak t = layout.get( mode, key );
        if( extra != null && extra.keys().contains( key ) ) return extra.rectFor( key, t );
        GtaButton b = find( key );
        if( b != null ) return b.rect( t, parent.getWidth() );
        // A key with no view has no rectangle, so hit skips it.
        return keys.view( key ) == null ? null : keys.rectFor( key, t );
    }

    /** The topmost item under a point: quick buttons, keys, the game's buttons, then chat and feed. */
    private String hit( float x, float y )
    {
        List<String> order = new ArrayList<>();
        if( extra != null ) order.addAll( extra.keys() );
        for( String key : keys.keys() )
        {
            View v = keys.view( key );
            if( v != null && v.getVisibility() == View.VISIBLE ) order.add( key );
        }
        // Game buttons are added from the last to the first.
        for( int i = gta.size() - 1; i >= 0; i-- ) order.add( ControlLayout.gta( gta.get( i ).id ) );
        order.add( CHAT );
        order.add( KILLS );
        for( String key : order )
        {
            RectF r = rectOf( key );
            if( r != null && r.contains( x, y ) ) return key;
        }
        return null;
    }

    // --- editing ---

    private boolean touch( MotionEvent e )
    {
        switch( e.getActionMasked() )
        {
            case MotionEvent.ACTION_DOWN:
                // A touch on empty space clears the selection.
                selected = hit( e.getX(), e.getY() );
                downX = e.getRawX();
                downY = e.getRawY();
                if( selected != null )
                {
                    startTweak = layout.get( mode, selected );
                    RectF r = rectOf( selected );
                    // hit only returns a key whose rectangle exists, so r is never null here.
                    startX = r.left;
                    startY = r.top;
                }
                refresh();
                return true;
            case MotionEvent.ACTION_MOVE:
                if( selected != null ) drag( e.getRawX() - downX, e.getRawY() - downY );
                return true;
            case MotionEvent.ACTION_UP:
                // The game moves its own buttons once the finger lifts.
                if( selected != null && ControlLayout.gtaId( selected ) >= 0 ) host.layoutChanged( layout.copy(), false );
                return true;
            default:
                return true;
        }
    }

    private void drag( float dx, float dy )
    {
        // Zero sizes become 1 so the divisions below stay finite.
        int w = Math.max( 1, parent.getWidth() ), h = Math.max( 1, parent.getHeight() );
        if( CHAT.equals( selected ) )
        {
            RectF r = chat.bounds();
            // The chat is clamped inside the parent. Example: width 1000, chat 300 wide, startX
            // 650, dx 200 gives 850, clamped to 700.
            chat.view().setX( Math.max( 0, Math.min( w - r.width(), startX + dx ) ) );
            chat.view().setY( Math.max( 0, Math.min( h - r.height(), startY + dy ) ) );
            chatMoved = true;
        }
        else if( KILLS.equals( selected ) )
        {
            killFeed.moveTo( startX + dx, startY + dy );
            feedMoved = true;
        }
        else
        {
            // The game's buttons measure both offsets in screen widths, the overlay's own items
            // in width and height.
            boolean game = ControlLayout.gtaId( selected ) >= 0;
            // Example: parent 2000x1000 and a move of 100,50 pixels. A game button gains 0.05 and
            // 0.025, an overlay item 0.05 and 0.05.
            layout.set( mode, selected, startTweak.withOffset( startTweak.dx + dx / w, startTweak.dy + dy / ( game ? w : h ) ) );
        }
        refresh();
    }

    private void scale( int direction )
    {
        // The kill feed has no size, and the chat's size is its line count.
        if( selected == null || KILLS.equals( selected ) ) return;
        if( CHAT.equals( selected ) )
            chat.setLines( chat.lines() + direction );
        else
        {
            ControlLayout.Tweak t = layout.get( mode, selected );
            // Each press changes the scale by 0.1.
            layout.set( mode, selected, t.withScale( t.scale + direction * 0.1f ) );
            // A game button's new scale reaches the engine at once, unsaved.
            if( ControlLayout.gtaId( selected ) >= 0 ) host.layoutChanged( layout.copy(), false );
        }
        refresh();
    }

    private void toggleHidden()
    {
        // The chat and the kill feed can't be hidden.
        if( selected == null || selected.startsWith( "#" ) ) return;
        ControlLayout.Tweak t = layout.get( mode, selected );
        layout.set( mode, selected, t.withHidden( !t.hidden ) );
        if( ControlLayout.gtaId( selected ) >= 0 ) host.layoutChanged( layout.copy(), false );
        refresh();
    }

    /** Puts back the picked item, or with nothing picked every item of this mode. */
    private void reset()
    {
        if( CHAT.equals( selected ) )
        {
            // The chat's stored place is removed at once, not only on save.
            prefs.edit().remove( "chat_x" ).remove( "chat_y" ).remove( "chat_w" ).apply();
            chatMoved = false;
            host.placeChatDefault();
        }
        else if( KILLS.equals( selected ) )
        {
            // The kill feed's stored place is removed at once as well.
            prefs.edit().remove( "kills_right" ).remove( "kills_top" ).apply();
            feedMoved = false;
        }
        else if( selected != null )
            layout.reset( mode, selected );
        else
        {
            layout.resetMode( mode );
            // Resetting the whole mode also lays out the key column again, using the host's radar
            // values.
            keys.resetLayout( host.radar() );
        }
        // The engine gets the reset layout unsaved, so its buttons move back at once.
        host.layoutChanged( layout.copy(), false );
        refresh();
    }

    private int dp( float value ) { return Ui.dp( activity, value ); }
}
