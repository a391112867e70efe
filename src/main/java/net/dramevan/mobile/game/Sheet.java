/*
 * Builds and removes one overlay at a time in the parent frame: a scrim view holding a card with
 * rows that the owner fills. scrim doubles as the open flag; begin sets it, and close clears it at
 * once and then fades the view out. show keeps the owner's render callback so that rerender can
 * clear the rows and run it again after each change. The row helpers only make views, and their
 * callbacks let the owner change its state and rerender.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The glass sheet the in-game settings panels share, as ControlsPanel and GraphicsPanel draw it:
 * a dimmed scrim, a centred card with a header and a close button, and scrolling rows that the
 * owner fills in its render step. Panels with a card of their own build it from the same parts:
 * {@link #begin}, {@link #header}, {@link #addClose}, {@link #addRows} and {@link #attach}.
 */
final class Sheet
{
    /**
     * Toggle gets the new value; Pick gets a chip index from chipsRow, or -1 or 1 from stepRow.
     */
    interface Toggle { void set( boolean value ); }
    interface Pick { void set( int value ); }

    private final Activity activity;
    private final FrameLayout parent;
    /**
     * Non-null exactly while a sheet counts as open.
     */
    private FrameLayout scrim;
    /**
     * Set only by show, as is render; rerender relies on them.
     */
    private ScrollView scroll;
    private LinearLayout rows;
    private Runnable render;

    Sheet( Activity activity, FrameLayout parent )
    {
        this.activity = activity;
        this.parent = parent;
    }

    boolean isShowing() { return scrim != null; }

    boolean onBack()
    {
        // Returns false when nothing is open, so the back press goes to other handlers.
        if( scrim == null ) return false;
        close();
        return true;
    }

    void close()
    {
        View view = scrim;
        if( view == null ) return;
        // Cleared before the fade, so a new sheet can open while this one fades out.
        scrim = null;
        // Cancels a fade-in that may still be running, so the fade-out starts from the current
        // alpha.
        view.animate().cancel();
        // The view is removed from the parent only when the 120 ms fade ends.
        view.animate().alpha( 0f ).setDuration( 120 ).withEndAction( () -> parent.removeView( view ) ).start();
    }

    /** Opens the sheet; {@code render} fills {@link #rows()} now and on each {@link #rerender()}. */
    void show( String title, String subtitle, Runnable render )
    {
        // A second show while one is open is ignored and keeps the first sheet's render.
        if( scrim != null ) return;
        this.render = render;
        LinearLayout card = begin( this::close );
        LinearLayout header = header( 20, 6, Ui.text( activity, title, 17, Ui.TEXT, Ui.BOLD ),
                Ui.text( activity, subtitle, 12, Ui.TEXT_MUTED, Ui.MEDIUM ) );
        addClose( header, 0, this::close );
        card.addView( header );
        rows = addRows( card, 16 );
        // Kept so rerender can save and restore the scroll offset.
        scroll = (ScrollView) rows.getParent();
        // The rows are filled before the card is attached, so the first frame already shows them.
        render.run();
        attach( card, 540, 0.92f, ViewGroup.LayoutParams.WRAP_CONTENT );
    }

    // --- the parts of a sheet, for panels that fill the card themselves ---

    /** Starts a sheet: the dimmed scrim, where a tap runs {@code close}, and the glass card it will hold. */
    LinearLayout begin( Runnable close )
    {
        // Setting scrim here makes the sheet count as showing from now on, before attach adds it
        // to the parent.
        scrim = new FrameLayout( activity );
        scrim.setBackgroundColor( Ui.SCRIM );
        // Taps on the dimmed area close the sheet.
        scrim.setClickable( true );
        scrim.setOnClickListener( view -> close.run() );

        LinearLayout card = new LinearLayout( activity );
        card.setOrientation( LinearLayout.VERTICAL );
        card.setBackground( Ui.glass( dp( 20 ), dp( 1 ) ) );
        card.setClipToOutline( true );
        card.setElevation( dp( 12 ) );
        // A clickable card takes its own taps, so they do not reach the scrim and close the sheet.
        card.setClickable( true );
        L10n.panel( card );
        return card;
    }

    /** A header: the accent bar, {@code barHeight} dp high, then the stacked title lines filling the width. */
    LinearLayout header( int barHeight, int bottom, TextView... lines )
    {
        LinearLayout header = new LinearLayout( activity );
        header.setOrientation( LinearLayout.HORIZONTAL );
        header.setGravity( Gravity.CENTER_VERTICAL );
        header.setPaddingRelative( dp( 20 ), dp( 12 ), dp( 12 ), dp( bottom ) );
        View bar = new View( activity );
        bar.setBackground( Ui.accent( dp( 2 ) ) );
        header.addView( bar, new LinearLayout.LayoutParams( dp( 4 ), dp( barHeight ) ) );
        LinearLayout labels = new LinearLayout( activity );
        labels.setOrientation( LinearLayout.VERTICAL );
        for( TextView line : lines ) labels.addView( line );
        // Zero width with weight 1 gives the title lines the space left after the bar and any
        // close button.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 );
        labelParams.setMarginStart( dp( 12 ) );
        header.addView( labels, labelParams );
        return header;
    }

    /** Ends a header with the close button, {@code margin} dp after what stands before it. */
    void addClose( LinearLayout header, int margin, Runnable close )
    {
        IconButton button = new IconButton( activity, IconButton.CLOSE, false );
        button.setOnClickListener( view -> close.run() );
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( dp( 36 ), dp( 36 ) );
        params.setMarginStart( dp( margin ) );
        header.addView( button, params );
    }

    /** The scrolling column of rows under the header, {@code side} dp in from the card's sides. */
    LinearLayout addRows( LinearLayout card, int side )
    {
        LinearLayout rows = new LinearLayout( activity );
        rows.setOrientation( LinearLayout.VERTICAL );
        // The 12 dp bottom padding keeps the last row clear of the card's lower edge.
        rows.setPadding( dp( side ), 0, dp( side ), dp( 12 ) );
        ScrollView scroll = new ScrollView( activity );
        scroll.addView( rows );
        card.addView( scroll, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT ) );
        return rows;
    }

    /**
     * Shows the card from {@link #begin} centred on its scrim, at most {@code maxWidth} dp and
     * {@code share} of the screen wide, and fades it in.
     */
    void attach( LinearLayout card, int maxWidth, float share, int height )
    {
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Keeps the card 12 dp clear of every screen edge.
        scrim.setPadding( dp( 12 ), dp( 12 ), dp( 12 ), dp( 12 ) );
        // Example: with maxWidth 540 and share 0.92 on a screen 500 dp wide, the card is min(540,
        // 460) = 460 dp.
        scrim.addView( card, new FrameLayout.LayoutParams( Math.min( dp( maxWidth ), Math.round( screenWidth * share ) ),
                height, Gravity.CENTER ) );
        parent.addView( scrim, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ) );
        // Starts transparent and fades in over 140 ms.
        scrim.setAlpha( 0f );
        scrim.animate().alpha( 1f ).setDuration( 140 ).start();
    }

    LinearLayout rows() { return rows; }

    /** Renders the rows again and keeps the scroll position. */
    void rerender()
    {
        // Does nothing once the sheet is closed, even while the old view is still fading out.
        if( scrim == null ) return;
        // Example: scrolled 300 px down, the rows are rebuilt and the view returns to 300. Posting
        // waits for the new rows to be laid out; otherwise scrollTo would be clamped to the
        // emptied column.
        int y = scroll.getScrollY();
        rows.removeAllViews();
        render.run();
        scroll.post( () -> scroll.scrollTo( 0, y ) );
    }

    // --- rows ---

    TextView heading( String title )
    {
        // Uppercased by the rules of the default locale.
        TextView heading = Ui.text( activity, title.toUpperCase( Locale.getDefault() ), 11, Ui.SUNSET, Ui.BOLD );
        heading.setLetterSpacing( 0.08f );
        heading.setPaddingRelative( dp( 12 ), dp( 14 ), 0, dp( 2 ) );
        return heading;
    }

    View toggleRow( String title, String detail, boolean value, Toggle toggle )
    {
        LinearLayout row = baseRow( title, detail );
        // The callback gets the opposite of the value the row was built with; the chip shows the
        // new state only after the owner rerenders.
        TextView chip = chip( s( value ? R.string.gctl_chip_on : R.string.gctl_chip_off ), value );
        View.OnClickListener flip = view -> toggle.set( !value );
        chip.setOnClickListener( flip );
        row.setOnClickListener( flip );
        row.addView( chip, new LinearLayout.LayoutParams( dp( 64 ), dp( 32 ) ) );
        return row;
    }

    View chipsRow( String title, String detail, String[] labels, int selected, Pick pick )
    {
        LinearLayout column = baseRow( title, detail );
        column.setOrientation( LinearLayout.VERTICAL );
        // In a vertical column, the zero width that baseRow gave the captions would hide them, so
        // they get the full width instead.
        column.getChildAt( 0 ).setLayoutParams( new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT ) );
        LinearLayout chips = new LinearLayout( activity );
        for( int index = 0; index < labels.length; index++ )
        {
            TextView chip = chip( labels[index], index == selected );
            // A copy of index, because the lambda needs an effectively final variable.
            int value = index;
            chip.setOnClickListener( view -> pick.set( value ) );
            // Equal weights split the width evenly among the chips.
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

    /** A value between − and + chips; {@code step} gets -1 or 1. */
    View stepRow( String title, String detail, String value, Pick step )
    {
        LinearLayout row = baseRow( title, detail );
        TextView less = chip( "\u2212", false );
        less.setOnClickListener( view -> step.set( -1 ) );
        row.addView( less, new LinearLayout.LayoutParams( dp( 36 ), dp( 32 ) ) );
        TextView shown = Ui.text( activity, value, 13, Ui.TEXT, Ui.BOLD );
        shown.setGravity( Gravity.CENTER );
        row.addView( shown, new LinearLayout.LayoutParams( dp( 64 ), ViewGroup.LayoutParams.WRAP_CONTENT ) );
        TextView more = chip( "+", false );
        more.setOnClickListener( view -> step.set( 1 ) );
        row.addView( more, new LinearLayout.LayoutParams( dp( 36 ), dp( 32 ) ) );
        return row;
    }

    /** A row with one action chip; the whole row is tappable too. */
    View linkRow( String title, String detail, String action, Runnable onTap )
    {
        LinearLayout row = baseRow( title, detail );
        // The chip and the whole row run the same action.
        TextView chip = chip( action, true );
        chip.setOnClickListener( view -> onTap.run() );
        row.setOnClickListener( view -> onTap.run() );
        row.addView( chip, new LinearLayout.LayoutParams( dp( 72 ), dp( 32 ) ) );
        return row;
    }

    /** Horizontal row: caption block on the left, controls go to the right. */
    LinearLayout baseRow( String title, String detail )
    {
        LinearLayout row = new LinearLayout( activity );
        row.setOrientation( LinearLayout.HORIZONTAL );
        row.setGravity( Gravity.CENTER_VERTICAL );
        row.setPaddingRelative( dp( 12 ), dp( 8 ), dp( 8 ), dp( 8 ) );
        row.setBackground( Ui.pressable( Ui.rounded( 0x0AFFFFFF, dp( 12 ) ), dp( 12 ) ) );
        LinearLayout captions = new LinearLayout( activity );
        captions.setOrientation( LinearLayout.VERTICAL );
        captions.addView( Ui.text( activity, title, 15, Ui.TEXT, Ui.BOLD ) );
        // A null or empty detail adds no second line.
        if( detail != null && !detail.isEmpty() )
            captions.addView( Ui.text( activity, detail, 12, Ui.TEXT_MUTED, Ui.MEDIUM ) );
        row.addView( captions, new LinearLayout.LayoutParams( 0, ViewGroup.LayoutParams.WRAP_CONTENT, 1 ) );
        // The row carries its own top margin, which applies when it is added without params, as
        // the callers of rows() do.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        params.topMargin = dp( 6 );
        row.setLayoutParams( params );
        return row;
    }

    TextView chip( String label, boolean active ) { return ControlsPanel.chip( activity, label, active ); }

    EditText field( String hint ) { return ControlsPanel.field( activity, hint ); }

    String s( int id, Object... args ) { return L10n.s( activity, id, args ); }

    int dp( float value ) { return Ui.dp( activity, value ); }
}
