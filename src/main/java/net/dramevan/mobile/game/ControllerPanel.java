/*
 * Shows the gamepad settings sheet and keeps the current PadConfig. Each edit builds a new config
 * with its with-methods, and set passes it to the listener and redraws. Binding takes two steps.
 * startCapture marks an action and asks the pad for the next button; the pad's callback or the
 * unbound chip then ends it. A pending capture is cancelled through stopCapture before a new
 * capture starts, when the panel closes, and on back.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import net.dramevan.mobile.R;

/**
 * The gamepad settings in the game: sticks, camera and which button does what. A binding is set
 * by pressing the button on the pad, caught through PadInput.capture, or cleared. Every change goes
 * to the listener, which stores and applies it.
 */
final class ControllerPanel
{
    private final Activity activity;
    private final Consumer<PadConfig> listener;
    private final Sheet sheet;
    private PadConfig config;
    private PadInput pad;
    /** The action waiting for a button press, or null. */
    private PadAction capturing;

    ControllerPanel( Activity activity, FrameLayout parent, Consumer<PadConfig> listener )
    {
        this.activity = activity;
        this.listener = listener;
        sheet = new Sheet( activity, parent );
    }

    boolean isShowing() { return sheet.isShowing(); }

    /**
     * Back first ends a pending capture and keeps the panel open, returning true. Only when no
     * capture is pending does the sheet handle back.
     */
    boolean onBack()
    {
        if( capturing != null )
        {
            stopCapture();
            sheet.rerender();
            return true;
        }
        return sheet.onBack();
    }

    void close()
    {
        stopCapture();
        sheet.close();
    }

    /** {@code pad} is null when the game reads no gamepad; a binding can then only be cleared. */
    void show( PadConfig initial, PadInput pad )
    {
        config = initial;
        this.pad = pad;
        capturing = null;
        sheet.show( sheet.s( R.string.card_pad_title ), sheet.s( R.string.card_pad_intro ), this::render );
    }

    private void set( PadConfig next )
    {
        // An equal config is dropped, so a change that changes nothing neither calls the listener
        // nor redraws the sheet.
        if( next.equals( config ) ) return;
        config = next;
        listener.accept( next );
        sheet.rerender();
    }

    private void render()
    {
        Sheet s = sheet;
        PadConfig c = config;
        // When a controller is found, element 0 is shown as its name and element 1 names the
        // button family used for every label. With no pad the labels use the XBOX family.
        String[] first = pad != null ? pad.firstController() : null;
        PadButton.Family family = first != null ? PadButton.Family.valueOf( first[1] ) : PadButton.Family.XBOX;
        s.rows().addView( s.baseRow( first != null ? first[0] : s.s( R.string.card_pad_none ), "" ) );

        // The handlers read c, the config this render pass drew. That is current because set
        // redraws after each real change.
        s.rows().addView( s.stepRow( s.s( R.string.card_pad_deadzone ), s.s( R.string.card_pad_deadzone_hint ), c.deadzone + "%",
                d -> set( c.withDeadzone( PadConfig.step( c.deadzone, d, PadConfig.DEADZONE_MIN, PadConfig.DEADZONE_MAX, PadConfig.DEADZONE_STEP ) ) ) ) );
        s.rows().addView( s.stepRow( s.s( R.string.card_pad_camera_speed ), s.s( R.string.card_pad_camera_speed_hint ), c.lookSpeed + "%",
                d -> set( c.withLookSpeed( PadConfig.step( c.lookSpeed, d, PadConfig.SPEED_MIN, PadConfig.SPEED_MAX, PadConfig.SPEED_STEP ) ) ) ) );
        s.rows().addView( s.toggleRow( s.s( R.string.card_pad_invert ), s.s( R.string.card_pad_invert_hint ), c.invertY,
                on -> set( c.withInvertY( on ) ) ) );
        s.rows().addView( s.toggleRow( s.s( R.string.card_pad_swap ), s.s( R.string.card_pad_swap_hint ), c.swapSticks,
                on -> set( c.withSwapSticks( on ) ) ) );

        // Actions come in enum order. A heading is added whenever the group differs from the
        // previous action's, so one group gets one heading only if its actions sit together in the
        // enum.
        PadAction.Where where = null;
        for( PadAction action : PadAction.values() )
        {
            if( action.where != where )
            {
                where = action.where;
                s.rows().addView( s.heading( where.title( activity ) ) );
            }
            PadButton button = c.bindings.get( action );
            String now = button != null ? button.label( activity, family ) : s.s( R.string.card_pad_not_set_lower );
            // The action waiting for a press gets an unbound chip and a cancel chip instead of its
            // link row.
            if( action == capturing )
            {
                LinearLayout row = s.baseRow( action.label( activity ), s.s( R.string.card_pad_press, now ) );
                TextView none = s.chip( s.s( R.string.card_pad_set_unbound ), false );
                // The capture is stopped before clearing, so the pad no longer waits. The extra
                // rerender also covers an action that was already unbound, where set returns
                // without redrawing.
                none.setOnClickListener( v -> { stopCapture(); set( config.withBinding( action, null ) ); sheet.rerender(); } );
                row.addView( none, new LinearLayout.LayoutParams( s.dp( 88 ), s.dp( 32 ) ) );
                TextView cancel = s.chip( s.s( R.string.card_pad_cancel ), true );
                cancel.setOnClickListener( v -> { stopCapture(); sheet.rerender(); } );
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( s.dp( 72 ), s.dp( 32 ) );
                lp.setMarginStart( s.dp( 6 ) );
                row.addView( cancel, lp );
                s.rows().addView( row );
            }
            else
                s.rows().addView( s.linkRow( action.label( activity ), "",
                        button != null ? button.label( activity, family ) : s.s( R.string.card_pad_not_set ),
                        () -> startCapture( action ) ) );
        }

        s.rows().addView( s.linkRow( s.s( R.string.card_pad_reset_title ), s.s( R.string.card_pad_reset_hint ),
                s.s( R.string.card_pad_reset_btn ), () -> set( PadConfig.defaults() ) ) );
    }

    /** The next button pressed on the pad is bound to the action. */
    private void startCapture( PadAction action )
    {
        // Any earlier capture is cancelled on the pad before this one starts.
        stopCapture();
        capturing = action;
        // capturing is cleared before set, so the redraw shows the action as a normal row again.
        // The later rerender covers a press of the button already bound, where set does nothing.
        if( pad != null ) pad.capture( button -> {
            capturing = null;
            set( config.withBinding( action, button ) );
            sheet.rerender();
        } );
        sheet.rerender();
    }

    private void stopCapture()
    {
        if( capturing != null && pad != null ) pad.cancelCapture();
        capturing = null;
    }
}
