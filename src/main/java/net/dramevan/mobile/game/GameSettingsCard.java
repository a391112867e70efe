/*
 * Shows the in-game settings sheet from a Values snapshot and sends each edit back through a
 * Listener. show stores the snapshot and hands render to the Sheet, which fills the rows. Each
 * control's callback builds a new settings value, writes it into the shared Values, tells the
 * listener and asks the sheet to rerender, so the rows show the new state. Values is the only
 * state kept between renders, so show must set it before any render. rebuild closes the sheet and
 * reopens it with the same Values.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.widget.FrameLayout;

import net.dramevan.mobile.R;

/**
 * The in-game settings card: chat, voice, camera, feedback and text settings in place, and links
 * to the graphics, controls, controller and quick-command panels. Every change goes to the
 * listener, which applies and stores it.
 */
final class GameSettingsCard
{
    /**
     * Each setter receives the new value after Values already holds it; graphics, controls,
     * controller and quickCommands take nothing and only open other panels from link rows.
     */
    interface Listener
    {
        void chatStyle( ChatStyle style );
        void timestamps( boolean on );
        void graphics();
        void controls();
        void controller();
        void serverAudio( boolean on );
        void voice( VoiceSettings voice );
        void gyro( GyroSettings gyro );
        void look( LookSettings look );
        void tracers( boolean on );
        void quickCommands();
        void access( AccessSettings access );
        void haptics( boolean on );
        void biggerMenus( boolean on );
    }

    /** What the card shows; kept up to date as the player changes it. */
    static final class Values
    {
        AccessSettings access;
        ChatStyle chatStyle;
        boolean timestamps, haptics, biggerMenus, serverAudio;
        VoiceSettings voice;
        GyroSettings gyro;
        /**
         * Read only by render: when false the gyro toggle row is left out and gyro is never read
         * there.
         */
        boolean gyroAvailable;
        LookSettings look;
        boolean tracers;
    }

    private final Activity activity;
    private final Listener listener;
    private final Sheet sheet;
    /**
     * Not copied: show keeps the caller's object and every edit writes into it, so the caller's
     * reference sees the changes; null until the first show.
     */
    private Values values;

    GameSettingsCard( Activity activity, FrameLayout parent, Listener listener )
    {
        this.activity = activity;
        this.listener = listener;
        sheet = new Sheet( activity, parent );
    }

    boolean isShowing() { return sheet.isShowing(); }

    boolean onBack() { return sheet.onBack(); }

    void close() { sheet.close(); }

    void show( Values initial )
    {
        values = initial;
        // render is passed, not called, so whenever the sheet runs it, it reads values as they
        // stand at that moment.
        sheet.show( sheet.s( R.string.game_menu_settings ), sheet.s( R.string.game_menu_settings_sub ), this::render );
    }

    /** Builds the card again, for a change of the menu text size. */
    void rebuild()
    {
        // When the card is hidden nothing happens, so a menu size change made while it is closed
        // only shows at the next show call.
        if( !sheet.isShowing() ) return;
        sheet.close();
        show( values );
    }

    private void render()
    {
        // The lambdas below capture these locals as they were at this render, so each step works
        // from that snapshot, e.g. text size 14 with d = +1 asks for withTextSp(15).
        Values v = values;
        Sheet s = sheet;
        ChatStyle chat = v.chatStyle;
        s.rows().addView( s.heading( s.s( R.string.set_chat ) ) );
        s.rows().addView( s.stepRow( s.s( R.string.set_chat_text_size ), "", chat.textSp + " sp",
                d -> chatStyle( chat.withTextSp( chat.textSp + d ) ) ) );
        s.rows().addView( s.stepRow( s.s( R.string.set_chat_lines ), "", Integer.toString( chat.lines ),
                d -> chatStyle( chat.withLines( chat.lines + d ) ) ) );
        // Background moves 10 per step: at 40% a step of +1 asks for 50%; any limit is left to
        // withBackground.
        s.rows().addView( s.stepRow( s.s( R.string.set_chat_background ), "", chat.background + "%",
                d -> chatStyle( chat.withBackground( chat.background + d * 10 ) ) ) );
        String[] edges = new String[ChatStyle.EDGE_NAMES.length];
        // Edge names are string resource ids turned into text on every render; their index is what
        // chat.edge holds and what the chip callback returns.
        for( int i = 0; i < edges.length; i++ ) edges[i] = s.s( ChatStyle.EDGE_NAMES[i] );
        s.rows().addView( s.chipsRow( s.s( R.string.set_chat_edge ), s.s( R.string.set_chat_edge_sub ), edges,
                chat.edge, e -> chatStyle( chat.withEdge( e ) ) ) );
        s.rows().addView( s.stepRow( s.s( R.string.set_chat_hide ), s.s( R.string.set_chat_hide_sub ),
                ChatStyle.hideLabel( activity, chat.hideSeconds ),
                d -> chatStyle( chat.withHideSeconds( ChatStyle.stepHide( chat.hideSeconds, d ) ) ) ) );
        // Timestamps skip the chatStyle helper, so there is no equality check and every toggle
        // reaches the listener.
        s.rows().addView( s.toggleRow( s.s( R.string.set_chat_timestamps ), s.s( R.string.set_chat_timestamps_sub ),
                v.timestamps, on -> { v.timestamps = on; listener.timestamps( on ); s.rerender(); } ) );

        VoiceSettings voice = v.voice;
        s.rows().addView( s.heading( s.s( R.string.set_voice ) ) );
        s.rows().addView( s.toggleRow( s.s( R.string.set_voice ), s.s( R.string.set_voice_sub ), voice.enabled,
                on -> voice( voice.withEnabled( on ) ) ) );
        // Key, mic and speaker rows exist only while voice is on; toggling voice rerenders, which
        // adds or drops them.
        if( voice.enabled )
        {
            // Chip 0 is hold-to-talk and chip 1 tap-to-talk; the subtitle follows the current
            // mode.
            s.rows().addView( s.chipsRow( s.s( R.string.set_voice_key ),
                    s.s( voice.pushToTalk ? R.string.set_voice_key_hold : R.string.set_voice_key_tap ),
                    new String[] { s.s( R.string.set_voice_hold_to_talk ), s.s( R.string.set_voice_tap_to_talk ) },
                    voice.pushToTalk ? 0 : 1, i -> voice( voice.withPushToTalk( i == 0 ) ) ) );
            s.rows().addView( s.stepRow( s.s( R.string.set_voice_mic_volume ), s.s( R.string.set_voice_mic_volume_sub ),
                    voice.micVolume + "%", d -> voice( voice.withMicVolume( VoiceSettings.step( voice.micVolume, d ) ) ) ) );
            s.rows().addView( s.stepRow( s.s( R.string.set_voice_volume ), s.s( R.string.set_voice_volume_sub ),
                    voice.speakerVolume + "%",
                    d -> voice( voice.withSpeakerVolume( VoiceSettings.step( voice.speakerVolume, d ) ) ) ) );
        }
        s.rows().addView( s.toggleRow( s.s( R.string.gset_server_audio ), s.s( R.string.gset_server_audio_detail ),
                v.serverAudio, on -> { v.serverAudio = on; listener.serverAudio( on ); s.rerender(); } ) );

        s.rows().addView( s.heading( s.s( R.string.gctl_buttons ) ) );
        s.rows().addView( s.linkRow( s.s( R.string.gctl_graphics_title ), s.s( R.string.gctl_graphics_subtitle ),
                s.s( R.string.gctl_chip_edit ), listener::graphics ) );
        s.rows().addView( s.linkRow( s.s( R.string.gctl_controls_title ), s.s( R.string.gctl_controls_subtitle ),
                s.s( R.string.gctl_chip_edit ), listener::controls ) );
        s.rows().addView( s.linkRow( s.s( R.string.card_pad_title ), s.s( R.string.card_pad_intro ),
                s.s( R.string.gctl_chip_edit ), listener::controller ) );
        s.rows().addView( s.linkRow( s.s( R.string.card_qc_title ), s.s( R.string.card_qc_intro ),
                s.s( R.string.gctl_chip_edit ), listener::quickCommands ) );

        LookSettings look = v.look;
        s.rows().addView( s.heading( s.s( R.string.gset_look ) ) );
        s.rows().addView( s.stepRow( s.s( R.string.gctl_mode_foot ), "", LookSettings.percentLabel( look.foot ),
                d -> look( look.withFoot( LookSettings.step( look.foot, d ) ) ) ) );
        s.rows().addView( s.stepRow( s.s( R.string.gctl_act_aim ), "", LookSettings.percentLabel( look.aim ),
                d -> look( look.withAim( LookSettings.step( look.aim, d ) ) ) ) );
        s.rows().addView( s.stepRow( s.s( R.string.gctl_mode_driving ), "", LookSettings.percentLabel( look.car ),
                d -> look( look.withCar( LookSettings.step( look.car, d ) ) ) ) );
        // The toggle keeps the current speeds and only flips enabled, and like the other inline
        // toggles it has no equality check.
        if( v.gyroAvailable )
            s.rows().addView( s.toggleRow( s.s( R.string.gset_gyro ), s.s( R.string.gset_gyro_detail ), v.gyro.enabled,
                    on -> { v.gyro = new GyroSettings( on, v.gyro.horizontal, v.gyro.vertical ); listener.gyro( v.gyro ); s.rerender(); } ) );

        AccessSettings access = v.access;
        s.rows().addView( s.heading( s.s( R.string.gset_access ) ) );
        // The label shows AccessSettings.percent of the value, while the step works on the raw
        // menuPercent.
        s.rows().addView( s.stepRow( s.s( R.string.gset_menu_text ), "", AccessSettings.percent( access.menuPercent ) + "%",
                d -> access( access.withMenuPercent( AccessSettings.step( access.menuPercent, d ) ) ) ) );
        s.rows().addView( s.stepRow( s.s( R.string.gset_world_text ), "", AccessSettings.percent( access.worldPercent ) + "%",
                d -> access( access.withWorldPercent( AccessSettings.step( access.worldPercent, d ) ) ) ) );
        s.rows().addView( s.chipsRow( s.s( R.string.gset_colour_blind ), "", AccessSettings.modeNames( activity ),
                access.colourMode, m -> access( access.withColourMode( m ) ) ) );
        s.rows().addView( s.toggleRow( s.s( R.string.gset_high_contrast ), "", access.highContrast,
                on -> access( access.withHighContrast( on ) ) ) );
        s.rows().addView( s.toggleRow( s.s( R.string.gset_readable_chat ), "", access.readableChat,
                on -> access( access.withReadableChat( on ) ) ) );
        s.rows().addView( s.toggleRow( s.s( R.string.gset_haptics ), s.s( R.string.gset_haptics_detail ), v.haptics,
                on -> { v.haptics = on; listener.haptics( on ); s.rerender(); } ) );
        s.rows().addView( s.toggleRow( s.s( R.string.gset_bigger_menus ), s.s( R.string.gset_bigger_menus_detail ),
                v.biggerMenus, on -> { v.biggerMenus = on; listener.biggerMenus( on ); s.rerender(); } ) );
        s.rows().addView( s.toggleRow( s.s( R.string.gset_tracers ), s.s( R.string.gset_tracers_detail ), v.tracers,
                on -> { v.tracers = on; listener.tracers( on ); s.rerender(); } ) );
    }

    private void chatStyle( ChatStyle next )
    {
        // A step that yields the same style, e.g. at a limit of ChatStyle, stores, sends and
        // redraws nothing.
        if( next.equals( values.chatStyle ) ) return;
        values.chatStyle = next;
        listener.chatStyle( next );
        sheet.rerender();
    }

    private void voice( VoiceSettings next )
    {
        if( next.equals( values.voice ) ) return;
        values.voice = next;
        listener.voice( next );
        sheet.rerender();
    }

    private void look( LookSettings next )
    {
        // Unlike the other helpers there is no equality check, so an unchanged look still reaches
        // the listener and rerenders.
        values.look = next;
        listener.look( next );
        sheet.rerender();
    }

    private void access( AccessSettings next )
    {
        if( next.equals( values.access ) ) return;
        // The listener rebuilds the card itself when the menu size changed.
        boolean resize = next.menuPercent != values.access.menuPercent;
        // Must come after resize is computed: once values.access is replaced, the comparison above
        // would always see equal values.
        values.access = next;
        listener.access( next );
        if( !resize ) sheet.rerender();
    }
}
