/*
 * Shows a modal graphics-settings overlay on top of a parent FrameLayout and keeps it in step with
 * an immutable GraphicsConfig. show() builds the scrim, card, header and scrolling row list, then
 * calls render(), which rebuilds every row from the current config. Each chip, toggle or slider
 * hands a new config to set(), which stores it, reports it to the listener and re-renders. The
 * scrim field doubles as the open flag: show() does nothing while it is non-null and close()
 * clears it before fading out.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

// Graphics settings overlay: a dimmed scrim with a scrollable card of quality, view and
// performance rows. Every change is reported to the listener and the rows are re-rendered.
final class GraphicsPanel
{
    interface Listener { void changed( GraphicsConfig config ); }

    private final Activity activity;
    private final FrameLayout parent;
    private final Listener listener;

    /**
     * Non-null only while the overlay is open; isShowing(), onBack() and show() all key off it.
     */
    private FrameLayout scrim;
    private LinearLayout rows;
    private ScrollView scroll;
    /**
     * The config the rows were last rendered from; row callbacks build their next value from this
     * field, not from the snapshot captured at render time.
     */
    private GraphicsConfig config;
    /**
     * Frame-rate choices for this display, computed once per show() and reused by every render.
     */
    private List<Integer> fpsChoices;

    GraphicsPanel( Activity activity, FrameLayout parent, Listener listener )
    {
        this.activity = activity;
        this.parent = parent;
        this.listener = listener;
    }

    boolean isShowing() { return scrim != null; }

    boolean onBack()
    {
        if( scrim == null ) return false;
        close();
        return true;
    }

    void close()
    {
        // The view is held in a local because the field is cleared first, so isShowing() turns
        // false at once and a new show() can build a fresh overlay while this one is still fading
        // out.
        View view = scrim;
        if( view == null ) return;
        scrim = null;
        // Cancels a fade-in still running from show() so it cannot fight the fade-out.
        view.animate().cancel();
        // The view is detached from the parent only after the 120 ms fade ends.
        view.animate().alpha( 0f ).setDuration( 120 ).withEndAction( () -> parent.removeView( view ) ).start();
    }

    void show( GraphicsConfig initial )
    {
        if( scrim != null ) return;
        config = initial;
        fpsChoices = GraphicsConfig.fpsChoices( DisplayRate.refreshRates( activity ) );

        scrim = new FrameLayout( activity );
        scrim.setBackgroundColor( Ui.SCRIM );
        // A clickable scrim takes every touch outside the card, so taps never reach the game
        // underneath, and a tap there closes the panel.
        scrim.setClickable( true );
        scrim.setOnClickListener( view -> close() );

        LinearLayout card = new LinearLayout( activity );
        card.setOrientation( LinearLayout.VERTICAL );
        card.setBackground( Ui.glass( dp( 20 ), dp( 1 ) ) );
        card.setClipToOutline( true );
        card.setElevation( dp( 12 ) );
        // Making the card clickable consumes taps on its padding and gaps, so they do not fall
        // through to the scrim and close the panel.
        card.setClickable( true );
        L10n.panel( card );

        LinearLayout header = new LinearLayout( activity );
        header.setOrientation( LinearLayout.HORIZONTAL );
        header.setGravity( Gravity.CENTER_VERTICAL );
        header.setPaddingRelative( dp( 20 ), dp( 12 ), dp( 12 ), dp( 6 ) );

        View bar = new View( activity );
        bar.setBackground( Ui.accent( dp( 2 ) ) );
        header.addView( bar, new LinearLayout.LayoutParams( dp( 4 ), dp( 20 ) ) );

        LinearLayout labels = new LinearLayout( activity );
        labels.setOrientation( LinearLayout.VERTICAL );
        labels.addView( Ui.text( activity, text( R.string.gctl_graphics_title ), 17, Ui.TEXT, Ui.BOLD ) );
        labels.addView( Ui.text( activity, text( R.string.gctl_graphics_subtitle ), 12, Ui.TEXT_MUTED, Ui.MEDIUM ) );
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 );
        labelParams.setMarginStart( dp( 12 ) );
        header.addView( labels, labelParams );

        IconButton close = new IconButton( activity, IconButton.CLOSE, false );
        close.setOnClickListener( view -> close() );
        header.addView( close, new LinearLayout.LayoutParams( dp( 36 ), dp( 36 ) ) );
        card.addView( header );

        rows = new LinearLayout( activity );
        rows.setOrientation( LinearLayout.VERTICAL );
        rows.setPadding( dp( 16 ), 0, dp( 16 ), dp( 12 ) );

        scroll = new ScrollView( activity );
        scroll.addView( rows );
        card.addView( scroll, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );

        // Rows must exist before the card is measured, so render() runs before the scrim is
        // attached.
        render();

        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        int margin = dp( 12 );
        scrim.setPadding( margin, margin, margin, margin );
        // The card is 520 dp wide or 92% of the screen, whichever is narrower; for example on a
        // 1080 px screen at density 2.75, 520 dp is 1430 px and 92% is 994 px, so the card is 994
        // px wide.
        scrim.addView( card, new FrameLayout.LayoutParams( Math.min( dp( 520 ), Math.round( screenWidth * 0.92f ) ),
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER ) );

        parent.addView( scrim, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ) );
        // Starts fully transparent so the 140 ms fade-in has something to animate from.
        scrim.setAlpha( 0f );
        scrim.animate().alpha( 1f ).setDuration( 140 ).start();
    }

    private void set( GraphicsConfig next )
    {
        // An unchanged config, for example a tap on the chip that is already selected, produces no
        // listener call and no rebuild.
        if( next.equals( config ) ) return;
        config = next;
        listener.changed( next );

        // Re-render in place rather than reopening, so toggling one thing keeps the
        // scroll position.
        int y = scroll.getScrollY();
        render();
        // Posting defers the scroll until the rebuilt rows have been laid out; scrolling at once
        // would be clamped against the emptied list.
        scroll.post( () -> scroll.scrollTo( 0, y ) );
    }

    private void render()
    {
        // Every render discards all rows and builds them again, so rows never patch themselves and
        // each one shows exactly the current config.
        rows.removeAllViews();
        GraphicsConfig c = config;

        // ----- quality -----

        rows.addView( heading( text( R.string.gctl_quality ) ) );

        rows.addView( toggleRow( text( R.string.gctl_potato ),
                c.potato ? text( R.string.gctl_potato_on ) : text( R.string.gctl_potato_off ),
                c.potato, on -> set( config.withPotato( on ) ) ) );

        // Potato mode swaps the whole picture block for one hint row; the view and performance
        // sections render either way.
        if( !c.potato ) pictureRows( c );
        else
        {
            // In potato mode the picture controls are hidden and replaced by a note.
            TextView hint = Ui.text( activity, text( R.string.gctl_potato_hidden ), 12, Ui.TEXT_MUTED, Ui.MEDIUM );
            hint.setPaddingRelative( dp( 12 ), dp( 8 ), dp( 12 ), dp( 4 ) );
            rows.addView( hint );
        }

        // ----- view -----

        rows.addView( heading( text( R.string.gctl_view ) ) );

        // The FOV slider is built even in potato mode, so field of view stays adjustable there.
        rows.addView( sliderRow( text( R.string.gctl_fov ), text( R.string.gctl_fov_detail ),
                GraphicsConfig.MIN_FOV, GraphicsConfig.MAX_FOV, c.fov, "°", v -> set( config.withFov( v ) ) ) );

        // ----- performance -----

        performanceRows( c );
    }

    private void pictureRows( GraphicsConfig c )
    {
        // A CUSTOM preset highlights no chip (index -1); otherwise the chip index is the preset's
        // ordinal, while a tap maps the index back through the order array.
        GraphicsConfig.Preset preset = c.preset();
        String[] labels = new String[]{ text( R.string.gctl_low ), text( R.string.gctl_medium ),
                text( R.string.gctl_high ), text( R.string.gctl_ultra ) };
        GraphicsConfig.Preset[] order = new GraphicsConfig.Preset[]{ GraphicsConfig.Preset.LOW,
                GraphicsConfig.Preset.MEDIUM, GraphicsConfig.Preset.HIGH, GraphicsConfig.Preset.ULTRA };

        rows.addView( chipsRow( text( R.string.gctl_preset ),
                text( preset == GraphicsConfig.Preset.CUSTOM ? R.string.gctl_preset_custom : R.string.gctl_preset_detail ),
                labels, preset == GraphicsConfig.Preset.CUSTOM ? -1 : preset.ordinal(),
                index -> set( config.withPreset( order[index] ) ) ) );

        rows.addView( sliderRow( text( R.string.gctl_resolution ), text( R.string.gctl_resolution_detail ),
                50, 100, c.resolutionScale, "%", v -> set( config.withResolutionScale( v ) ) ) );

        rows.addView( sliderRow( text( R.string.gctl_draw_distance ), text( R.string.gctl_draw_distance_detail ),
                0, 100, c.drawDistance, "", v -> set( config.withDrawDistance( v ) ) ) );

        rows.addView( chipsRow( text( R.string.gctl_effects ), text( R.string.gctl_effects_detail ),
                GraphicsConfig.effectNames( activity ), c.effects, index -> set( config.withEffects( index ) ) ) );

        rows.addView( chipsRow( text( R.string.gctl_shadows ), text( R.string.gctl_shadows_detail ),
                GraphicsConfig.shadowNames( activity ), c.shadows, index -> set( config.withShadows( index ) ) ) );

        rows.addView( chipsRow( text( R.string.gctl_particles ), text( R.string.gctl_particles_detail ),
                GraphicsConfig.effectNames( activity ), c.particles, index -> set( config.withParticles( index ) ) ) );

        rows.addView( toggleRow( text( R.string.gctl_reflections ), text( R.string.gctl_reflections_detail ),
                c.reflections, on -> set( config.withReflections( on ) ) ) );

        // With world reflections on, car reflections read as on and cannot be switched
        // separately.
        rows.addView( toggleRow( text( R.string.gctl_car_reflections ),
                text( c.reflections ? R.string.gctl_car_reflections_part : R.string.gctl_car_reflections_detail ),
                c.carReflections || c.reflections, on -> {
                    if( !config.reflections ) set( config.withCarReflections( on ) );
                } ) );
    }

    private void performanceRows( GraphicsConfig c )
    {
        rows.addView( heading( text( R.string.gctl_performance ) ) );

        // One label per frame-rate choice; the chip whose value equals shownFps() is highlighted,
        // and if none matches, selected stays 0 and the first chip is highlighted.
        String[] rateLabels = new String[fpsChoices.size()];
        int shown = GraphicsConfig.shownFps( c.fpsLimit, fpsChoices );
        int selected = 0;
        for( int index = 0; index < rateLabels.length; index++ )
        {
            rateLabels[index] = GraphicsConfig.fpsLabel( activity, fpsChoices.get( index ) );
            // fpsChoices.get() returns an Integer, which is unboxed here, so this is a value
            // comparison rather than a reference comparison.
            if( fpsChoices.get( index ) == shown ) selected = index;
        }

        rows.addView( chipsRow( text( R.string.gctl_frame_rate ),
                text( c.batterySaver ? R.string.gctl_frame_rate_saver : R.string.gctl_frame_rate_detail ),
                rateLabels, selected, index -> set( config.withFpsLimit( fpsChoices.get( index ) ) ) ) );

        rows.addView( toggleRow( text( R.string.gctl_battery_saver ), text( R.string.gctl_battery_saver_detail ),
                c.batterySaver, on -> set( config.withBatterySaver( on ) ) ) );

        rows.addView( toggleRow( text( R.string.gctl_fps_counter ), text( R.string.gctl_fps_counter_detail ),
                c.fpsCounter, on -> set( config.withFpsCounter( on ) ) ) );

        rows.addView( toggleRow( text( R.string.gctl_frame_times ), text( R.string.gctl_frame_times_detail ),
                c.frameTimes, on -> set( config.withFrameTimes( on ) ) ) );

        rows.addView( toggleRow( text( R.string.gctl_ping ), text( R.string.gctl_ping_detail ),
                c.showPing, on -> set( config.withShowPing( on ) ) ) );

        // PerfReporter.lowEnd() may report null, and the row's state comes from autoQualityOn()
        // with that value rather than from a stored flag.
        Boolean lowEnd = PerfReporter.lowEnd();
        rows.addView( toggleRow( text( R.string.gctl_auto_quality ), text( R.string.gctl_auto_quality_detail ),
                c.autoQualityOn( lowEnd ), on -> set( config.withAutoQuality( on ) ) ) );

        rows.addView( toggleRow( text( R.string.gctl_reports ), text( R.string.gctl_reports_detail ),
                c.perfReports, on -> set( config.withPerfReports( on ) ) ) );
    }

    // ---------------------------------------------------------------- rows

    private TextView heading( String label )
    {
        // Headings are upper-cased in the default locale and drawn in the accent colour.
        TextView view = Ui.text( activity, label.toUpperCase(), 11, Ui.SUNSET, Ui.BOLD );
        view.setLetterSpacing( 0.08f );
        view.setPaddingRelative( dp( 12 ), dp( 14 ), 0, dp( 2 ) );
        return view;
    }

    /**
     * Small callback types so rows do not depend on which config field they change.
     */
    private interface Toggle { void set( boolean value ); }
    private interface Pick { void set( int index ); }

    /**
     * A row with labels on the left and an on/off chip on the right; the chip and the whole row
     * share one click handler.
     */
    private View toggleRow( String title, String detail, boolean value, Toggle toggle )
    {
        LinearLayout row = baseRow( title, detail );

        TextView chip = chip( text( value ? R.string.gctl_chip_on : R.string.gctl_chip_off ), value );
        // value is the state at render time; because each set() re-renders, a new listener with
        // the current value replaces this one after every change.
        View.OnClickListener flip = view -> toggle.set( !value );
        chip.setOnClickListener( flip );
        row.setOnClickListener( flip );
        row.addView( chip, new LinearLayout.LayoutParams( dp( 64 ), dp( 32 ) ) );
        return row;
    }

    private View chipsRow( String title, String detail, String[] labels, int selected, Pick pick )
    {
        // Titles and details sit above a horizontal strip of chips; selected equal to -1, or any
        // index outside the labels, highlights none of them.
        LinearLayout column = column( title, detail );

        LinearLayout chips = new LinearLayout( activity );
        chips.setOrientation( LinearLayout.HORIZONTAL );
        for( int index = 0; index < labels.length; index++ )
        {
            TextView chip = chip( labels[index], index == selected );
            final int chipIndex = index;
            chip.setOnClickListener( view -> pick.set( chipIndex ) );

            // Zero width with weight 1 makes every chip the same width; the 6 dp start margin goes
            // only between chips.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( 0, dp( 32 ), 1 );
            if( index > 0 ) params.setMarginStart( dp( 6 ) );
            chips.addView( chip, params );
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.topMargin = dp( 8 );
        column.addView( chips, params );
        return column;
    }

    /**
     * Maps an integer range onto a SeekBar whose positions are steps of 5 from min; value is
     * reported as min + progress × 5.
     */
    private View sliderRow( String title, String detail, int min, int max, int value, String suffix, Pick pick )
    {
        LinearLayout column = column( title, detail );

        LinearLayout line = new LinearLayout( activity );
        line.setOrientation( LinearLayout.HORIZONTAL );
        line.setGravity( Gravity.CENTER_VERTICAL );

        SeekBar bar = new SeekBar( activity );
        // Integer division: with min 50, max 100 and value 73, max becomes 10 and progress 4, so
        // the thumb sits at 70 while the readout still shows 73 until the user drags.
        bar.setMax( ( max - min ) / 5 );
        bar.setProgress( ( value - min ) / 5 );
        bar.setProgressTintList( ColorStateList.valueOf( Ui.SUNSET ) );
        bar.setThumbTintList( ColorStateList.valueOf( 0xFFFFFFFF ) );
        bar.setProgressBackgroundTintList( ColorStateList.valueOf( Ui.OUTLINE ) );

        TextView readout = Ui.text( activity, value + suffix, 13, Ui.TEXT, Ui.BOLD );
        readout.setGravity( Gravity.END );

        // The readout updates live; the setting itself changes on release.
        bar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
        {
            @Override public void onProgressChanged( SeekBar seek, int progress, boolean fromUser )
            {
                // This fires for every progress change, including changes not made by the user,
                // and only updates the label text.
                readout.setText( ( min + progress * 5 ) + suffix );
            }

            @Override public void onStartTrackingTouch( SeekBar seek ) { }

            @Override public void onStopTrackingTouch( SeekBar seek )
            {
                // Committing only on release means one set(), with one listener call and one
                // re-render, per drag instead of one per step.
                pick.set( min + seek.getProgress() * 5 );
            }
        } );

        line.addView( bar, new LinearLayout.LayoutParams( 0, dp( 36 ), 1 ) );
        line.addView( readout, new LinearLayout.LayoutParams( dp( 48 ), ViewGroup.LayoutParams.WRAP_CONTENT ) );
        column.addView( line );
        return column;
    }

    // ---------------------------------------------------------------- primitives

    private LinearLayout column( String title, String detail )
    {
        LinearLayout column = new LinearLayout( activity );
        column.setOrientation( LinearLayout.VERTICAL );
        column.setPaddingRelative( dp( 12 ), dp( 8 ), dp( 8 ), dp( 8 ) );
        column.setBackground( Ui.rounded( 0x0AFFFFFF, dp( 12 ) ) );
        column.addView( Ui.text( activity, title, 15, Ui.TEXT, Ui.BOLD ) );
        column.addView( Ui.text( activity, detail, 12, Ui.TEXT_MUTED, Ui.MEDIUM ) );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.topMargin = dp( 6 );
        column.setLayoutParams( params );
        return column;
    }

    /**
     * Unlike column(), this background reacts to presses because the whole row is tappable.
     */
    private LinearLayout baseRow( String title, String detail )
    {
        LinearLayout row = new LinearLayout( activity );
        row.setOrientation( LinearLayout.HORIZONTAL );
        row.setGravity( Gravity.CENTER_VERTICAL );
        row.setPaddingRelative( dp( 12 ), dp( 8 ), dp( 8 ), dp( 8 ) );
        row.setBackground( Ui.pressable( Ui.rounded( 0x0AFFFFFF, dp( 12 ) ), dp( 12 ) ) );

        LinearLayout labels = new LinearLayout( activity );
        labels.setOrientation( LinearLayout.VERTICAL );
        labels.addView( Ui.text( activity, title, 15, Ui.TEXT, Ui.BOLD ) );
        labels.addView( Ui.text( activity, detail, 12, Ui.TEXT_MUTED, Ui.MEDIUM ) );
        row.addView( labels, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.topMargin = dp( 6 );
        row.setLayoutParams( params );
        return row;
    }

    private TextView chip( String label, boolean selected )
    {
        // Selected chips use white text on the accent background; unselected chips use secondary
        // text on a faint fill.
        TextView chip = Ui.text( activity, label, 12, selected ? 0xFFFFFFFF : Ui.TEXT_2, Ui.BOLD );
        chip.setGravity( Gravity.CENTER );
        chip.setBackground( Ui.pressable( selected ? Ui.accent( dp( 16 ) ) : Ui.rounded( 0x14FFFFFF, dp( 16 ) ),
                dp( 16 ) ) );
        // ControlsPanel.fit is applied to every chip label here.
        ControlsPanel.fit( chip );
        return chip;
    }

    private String text( int id )
    {
        return L10n.s( activity, id );
    }

    private int dp( float value ) { return Ui.dp( activity, value ); }
}
