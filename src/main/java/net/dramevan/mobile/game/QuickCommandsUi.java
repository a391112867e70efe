/*
 * Drives the in-game quick commands from one QuickCommands list, loaded from dataDir at start and
 * replaced whole on every change. Taps on QuickButtons, hardware keys and panel rows all go
 * through run, which sends the text, opens the chat with it, or first asks in a sheet. One Sheet
 * serves three views chosen by showing: the panel, the settings editor and the ask question.
 * render rebuilds the rows from the fields showing, asking, editing, note and shareCode, so each
 * action sets those fields and then rerenders. Edits pass through set, which swaps the list in,
 * saves it and refreshes buttons and suggestions.
 */
package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The quick commands in the game: their on-screen buttons, the panel of all commands, the
 * "ask first" question, hardware keys, and the sheet where the list is edited and shared. The list
 * is the launcher's, saved under the data directory.
 */
final class QuickCommandsUi
{
    /**
     * Lets this class reach the game screen: sending or typing a command, opening the layout
     * editor, and reading or replacing the control layout.
     */
    interface Host
    {
        /**
         * run passes the text already trimmed.
         */
        void send( String command );
        /** Opens the chat input with this text. */
        void type( String command );
        void note( String text );
        void editLayout();
        /**
         * Read when a share code is built, so the code carries the current button places.
         */
        ControlLayout layout();
        /** Button places that came with imported commands. */
        void quickLayout( ControlLayout quick );
    }

    /**
     * Values of showing, which picks what render draws into the one sheet.
     */
    private static final int PANEL = 0, SETTINGS = 1, ASK = 2;
    /** Typed commands kept to be offered as quick commands. */
    private static final int RECENT = 5;

    private final Activity activity;
    private final Host host;
    /**
     * Taken once from the application info; load and save both use this folder.
     */
    private final String dataDir;
    private final Sheet sheet;
    private final QuickButtons buttons;
    /**
     * Set in the constructor and afterwards only by use, which replaces it whole.
     */
    private QuickCommands commands;
    /**
     * Rebuilt by use from the list in use, so suggestions follow every change.
     */
    private CommandSuggest suggest;
    private String serverName = "";
    /**
     * Most recent first, at most RECENT entries.
     */
    private final List<String> recent = new ArrayList<>();
    /**
     * shownLayout starts null and shownMode at -1, so the first update made outside editing
     * applies a layout to the buttons.
     */
    private ControlLayout shownLayout;
    private int shownMode = -1;

    /**
     * One of PANEL, SETTINGS or ASK, set by open.
     */
    private int showing;
    /**
     * asking is the command the ask sheet confirms; editing is the command open in the form, a new
     * one with id 0 when adding, or null when no form is open.
     */
    private QuickCommand asking, editing;
    /**
     * note is a short message drawn under the settings rows; shareCode is the code on show, or
     * null when hidden. open clears both.
     */
    private String note, shareCode;

    QuickCommandsUi( Activity activity, FrameLayout parent, Host host )
    {
        this.activity = activity;
        this.host = host;
        dataDir = activity.getApplicationInfo().dataDir;
        sheet = new Sheet( activity, parent );
        // Each button reports its key, and tapped turns the key into a command.
        buttons = new QuickButtons( activity, parent, ( key, view ) -> tapped( key ) );
        // use rather than set, so loading does not write the file back.
        use( QuickCommands.load( dataDir ) );
    }

    QuickButtons buttons() { return buttons; }

    CommandSuggest suggest() { return suggest; }

    boolean isShowing() { return sheet.isShowing(); }

    boolean onBack() { return sheet.onBack(); }

    void close() { sheet.close(); }

    void setServerName( String name ) { serverName = name == null ? "" : name; }

    /** A line the player sent by hand; a command not in the list yet is offered as one. */
    void typed( String line )
    {
        // Example: "/help" is kept, while "hello", a lone "/", or a line already in the list is
        // dropped.
        String text = QuickCommand.cleanText( line ).trim();
        if( !text.startsWith( "/" ) || text.length() < 2 || commands.hasText( text ) ) return;
        // A repeated line moves to the front: typing /a, /b, then /a again leaves [/a, /b]. When a
        // sixth entry arrives, the oldest, at index 5, is dropped.
        recent.remove( text );
        recent.add( 0, text );
        if( recent.size() > RECENT ) recent.remove( RECENT );
    }

    /** Follows the HUD each poll: hidden under menus, placed by the layout unless it is being edited. */
    void update( boolean hidden, ControlsConfig controls, int mode, boolean editing )
    {
        // While the layout is being edited the buttons stay where the editor puts them; otherwise
        // setLayout runs only when the mode or the layout differs from the last one applied.
        if( !editing && ( mode != shownMode || !controls.layout().equals( shownLayout ) ) )
        {
            shownLayout = controls.layout();
            shownMode = mode;
            buttons.setLayout( shownLayout, mode );
        }
        // Hiding follows every poll, whether or not the layout is being edited.
        buttons.setHidden( hidden );
    }

    /** Takes the list again from disk, where the launcher may have changed it. */
    void reload()
    {
        QuickCommands fresh = QuickCommands.load( dataDir );
        // An equal list is left alone, so a poll that finds no change rebuilds neither buttons nor
        // suggestions.
        if( !fresh.equals( commands ) ) use( fresh );
    }

    /**
     * Swaps the list in memory and refreshes everything drawn from it; it does not save.
     */
    private void use( QuickCommands next )
    {
        commands = next;
        buttons.setCommands( next );
        suggest = new CommandSuggest( next.list() );
    }

    /**
     * Every edit from the sheet ends here: a changed list is used, saved, and a share code on show
     * is rebuilt to match. The sheet rerenders either way, so a note set just before appears even
     * when nothing changed.
     */
    private void set( QuickCommands next )
    {
        if( !next.equals( commands ) )
        {
            use( next );
            next.save( dataDir );
            if( shareCode != null ) shareCode = next.shareCode( host.layout() );
        }
        sheet.rerender();
    }

    // --- running ---

    private void tapped( String key )
    {
        // The panel key opens the sheet.
        if( ControlLayout.QUICK_PANEL.equals( key ) ) open( PANEL );
        // Any other key is mapped to an id, and every command with that id runs.
        int id = ControlLayout.quickId( key );
        for( QuickCommand c : commands.list() ) if( c.id == id ) run( c );
    }

    private void run( QuickCommand c )
    {
        // An invalid command does nothing, whether it comes from a button, a key or the panel.
        if( !c.isValid() ) return;
        // ASK only opens the sheet, and the text is sent when Send is tapped; TYPE puts the
        // untrimmed text in the chat input; any other mode sends the trimmed text at once.
        if( c.mode == QuickCommand.ASK )
        {
            asking = c;
            open( ASK );
        }
        else if( c.mode == QuickCommand.TYPE ) host.type( c.text );
        else host.send( c.text.trim() );
    }

    /** A hardware key: a bound command runs, and Enter, T or slash open the chat. */
    boolean onKey( KeyEvent e, boolean free )
    {
        // Only presses coming from a keyboard count; returning false leaves the event to other
        // handlers.
        if( e.getAction() != KeyEvent.ACTION_DOWN || !KeyboardBinds.fromKeyboard( e ) ) return false;
        // When free is false, no key is handled, bound or not.
        if( !free ) return false;
        // The binding name is built from the key code plus Alt and Ctrl; a null name skips the
        // lookup.
        String name = KeyboardBinds.nameOf( e.getKeyCode(), e.isAltPressed(), e.isCtrlPressed() );
        QuickCommand bound = name == null ? null : commands.forKey( name );
        if( bound != null )
        {
            // A held key repeats ACTION_DOWN; only the first press runs the command, but the
            // repeats are still consumed.
            if( e.getRepeatCount() == 0 ) run( bound );
            return true;
        }
        int action = KeyboardBinds.chatAction( e.getKeyCode(), e.isAltPressed(), e.isCtrlPressed(), e.getUnicodeChar() );
        if( action == KeyboardBinds.NONE ) return false;
        // OPEN_SLASH opens the chat with "/" already typed; other chat actions open it empty.
        host.type( action == KeyboardBinds.OPEN_SLASH ? "/" : "" );
        return true;
    }

    // --- sheets ---

    void openSettings() { open( SETTINGS ); }

    /**
     * Closes any open sheet first, because Sheet.show does nothing while one is up, then resets
     * the per-view state so nothing from an earlier view carries over.
     */
    private void open( int which )
    {
        sheet.close();
        showing = which;
        editing = null;
        note = null;
        shareCode = null;
        // Settings use the intro as subtitle. The panel and the ask sheet show the server name, or
        // the intro when no name is set; the ask sheet's title is the command's label.
        if( which == SETTINGS )
            sheet.show( sheet.s( R.string.card_qc_title ), sheet.s( R.string.card_qc_intro ), this::render );
        else
            sheet.show( which == ASK ? asking.label : sheet.s( R.string.gmisc_name_panel ),
                    serverName.isEmpty() ? sheet.s( R.string.card_qc_intro ) : serverName, this::render );
    }

    /**
     * Sheet clears the rows before each call, so this only adds views.
     */
    private void render()
    {
        Sheet s = sheet;
        // The ask sheet is a single row with the command text plus Cancel and Send; Send closes
        // the sheet before sending.
        if( showing == ASK )
        {
            QuickCommand c = asking;
            LinearLayout row = s.baseRow( c.text.trim(), s.s( R.string.gmisc_summary_ask ) );
            TextView cancel = s.chip( s.s( R.string.set_cancel ), false );
            cancel.setOnClickListener( v -> sheet.close() );
            row.addView( cancel, new LinearLayout.LayoutParams( s.dp( 72 ), s.dp( 32 ) ) );
            TextView send = s.chip( s.s( R.string.gmisc_mode_send ), true );
            send.setOnClickListener( v -> { sheet.close(); host.send( c.text.trim() ); } );
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( s.dp( 72 ), s.dp( 32 ) );
            lp.setMarginStart( s.dp( 6 ) );
            row.addView( send, lp );
            s.rows().addView( row );
            return;
        }
        // The panel lists only valid commands. A tap closes the sheet before run, so an ASK
        // command can open its own sheet.
        if( showing == PANEL )
        {
            for( QuickCommand c : commands.list() )
                if( c.isValid() ) s.rows().addView( s.linkRow( c.label, c.summary( activity ),
                        QuickCommand.modeNames( activity )[c.mode], () -> { sheet.close(); run( c ); } ) );
            // An empty list gets one row that leads to settings.
            if( commands.isEmpty() )
                s.rows().addView( s.linkRow( s.s( R.string.card_qc_none ), "", s.s( R.string.gctl_chip_edit ),
                        () -> open( SETTINGS ) ) );
            return;
        }
        settingsRows();
    }

    private void settingsRows()
    {
        Sheet s = sheet;
        List<QuickCommand> list = commands.list();
        for( int i = 0; i < list.size(); i++ )
        {
            QuickCommand c = list.get( i );
            // The command being edited is matched by id, not by object, because each choice in the
            // form replaces editing with a new object.
            if( editing != null && editing.id == c.id ) { s.rows().addView( form( c ) ); continue; }
            LinearLayout row = s.baseRow( c.label, s.s( c.onScreen ? R.string.card_qc_on_button : R.string.card_qc_in_panel, c.summary( activity ) ) );
            // Up appears on every row but the first and down on every row but the last; withMoved
            // gets -1 or 1.
            if( i > 0 ) addChip( row, "\u2191", false, () -> set( commands.withMoved( c.id, -1 ) ) );
            if( i < list.size() - 1 ) addChip( row, "\u2193", false, () -> set( commands.withMoved( c.id, 1 ) ) );
            // Only one form is open at a time, since editing holds a single command.
            addChip( row, s.s( R.string.card_qc_edit ), true, () -> { editing = c; sheet.rerender(); } );
            addChip( row, "\u2715", false, () -> {
                // The note is set before set, whose rerender shows it.
                note = s.s( R.string.card_qc_deleted, c.label );
                set( commands.withRemoved( c.id ) );
            } );
            s.rows().addView( row );
        }
        if( commands.isEmpty() ) s.rows().addView( s.baseRow( s.s( R.string.card_qc_none ), "" ) );
        // The form for a new command (id 0) goes below the list; otherwise the add row shows only
        // while the list has room.
        if( editing != null && editing.id == 0 ) s.rows().addView( form( editing ) );
        else if( !commands.isFull() )
            s.rows().addView( s.linkRow( s.s( R.string.card_qc_new ), "", "+",
                    () -> { editing = new QuickCommand(); sheet.rerender(); } ) );

        // Starters and the commands typed lately that the list does not hold yet.
        List<QuickCommand> offered = new ArrayList<>();
        // Starters already in the list are not offered again.
        for( QuickCommand c : QuickCommands.starters( true ) ) if( !commands.hasText( c.text ) ) offered.add( c );
        // Recent lines become SEND commands with id 0 and an empty label, shown on screen. They
        // are checked again because the list may have gained them since they were typed.
        for( String text : recent ) if( !commands.hasText( text ) ) offered.add( new QuickCommand( 0, "", text, QuickCommand.SEND, true, "" ) );
        // Nothing is offered once the list is full.
        if( !offered.isEmpty() && !commands.isFull() )
        {
            s.rows().addView( s.heading( s.s( R.string.card_qc_starter ) ) );
            for( QuickCommand c : offered )
                s.rows().addView( s.linkRow( c.label, c.text, "+", () -> {
                    note = s.s( R.string.card_qc_added, c.label );
                    set( commands.withAdded( c ) );
                } ) );
        }

        s.rows().addView( s.heading( s.s( R.string.gctl_buttons ) ) );
        s.rows().addView( s.toggleRow( s.s( R.string.card_qc_panel_button ), s.s( R.string.card_qc_panel_button_hint ),
                commands.panelButton, on -> set( commands.withPanelButton( on ) ) ) );
        // Closes the sheet before handing over to the layout editor.
        s.rows().addView( s.linkRow( s.s( R.string.gctl_edit_layout ), s.s( R.string.gctl_edit_layout_detail ),
                s.s( R.string.gctl_chip_edit ), () -> { sheet.close(); host.editLayout(); } ) );

        s.rows().addView( s.heading( s.s( R.string.card_qc_share_section ) ) );
        s.rows().addView( s.linkRow( s.s( R.string.card_qc_share_title ), s.s( R.string.card_qc_share_hint ),
                s.s( shareCode == null ? R.string.card_share : R.string.card_hide ), () -> {
                    // The code is built when shown and dropped when hidden; while it is shown, set
                    // rebuilds it.
                    shareCode = shareCode == null ? commands.shareCode( host.layout() ) : null;
                    sheet.rerender();
                } ) );
        if( shareCode != null ) s.rows().addView( shareBox( shareCode ) );
        s.rows().addView( importRow() );
        // The note is drawn last, below sharing and import.
        if( note != null )
        {
            TextView hint = Ui.text( activity, note, 12, 0xFFA9B6FF, Ui.MEDIUM );
            hint.setPaddingRelative( s.dp( 12 ), s.dp( 8 ), 0, 0 );
            s.rows().addView( hint );
        }
    }

    /** The fields of one command; a new one has id 0. */
    private LinearLayout form( QuickCommand c )
    {
        Sheet s = sheet;
        LinearLayout box = s.baseRow( s.s( c.id == 0 ? R.string.card_qc_new : R.string.card_qc_edit_title ), "" );
        box.setOrientation( LinearLayout.VERTICAL );
        EditText label = s.field( s.s( R.string.card_qc_label_hint ) );
        // A new command whose label is only the one labelFor derives from its text starts with an
        // empty label field.
        label.setText( c.id == 0 && c.label.equals( QuickCommand.labelFor( c.text ) ) ? "" : c.label );
        EditText text = s.field( s.s( R.string.card_qc_sends_hint ) );
        text.setText( c.text );
        box.addView( label, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, s.dp( 36 ) ) );
        box.addView( text, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, s.dp( 36 ) ) );
        // The choices below rebuild the form from what is typed so far.
        Runnable keep = () -> editing = new QuickCommand( c.id, label.getText().toString(), text.getText().toString(),
                editing.mode, editing.onScreen, editing.key );
        // Each choice first runs keep, which copies the typed label and text into editing while
        // taking mode, place and key from editing rather than c. That way earlier choices and
        // typed text survive the rerender.
        box.addView( s.chipsRow( s.s( R.string.card_qc_when ), s.s( R.string.card_qc_type_more ),
                QuickCommand.modeNames( activity ), c.mode, m -> { keep.run(); editing = editing.withMode( m ); sheet.rerender(); } ) );
        // Index 0 means its own button and 1 means the panel only.
        box.addView( s.chipsRow( s.s( R.string.card_qc_where ), "",
                new String[] { s.s( R.string.card_qc_own_button ), s.s( R.string.card_qc_panel_only ) },
                c.onScreen ? 0 : 1, w -> { keep.run(); editing = editing.withOnScreen( w == 0 ); sheet.rerender(); } ) );
        // KeyboardBinds.step moves the key one binding back or forward for each − or + tap.
        box.addView( s.stepRow( s.s( R.string.card_qc_key ), s.s( R.string.card_qc_key_hint ),
                c.key.isEmpty() ? s.s( R.string.card_qc_key_none ) : c.key,
                d -> { keep.run(); editing = editing.withKey( KeyboardBinds.step( editing.key, d ) ); sheet.rerender(); } ) );
        LinearLayout actions = new LinearLayout( activity );
        // Delete is offered only for a command already in the list.
        if( c.id != 0 ) addChip( actions, s.s( R.string.card_qc_delete ), false, () -> {
            editing = null;
            note = s.s( R.string.card_qc_deleted, c.label );
            set( commands.withRemoved( c.id ) );
        } );
        addChip( actions, s.s( R.string.set_cancel ), false, () -> { editing = null; sheet.rerender(); } );
        // Save reads the fields one last time before checking them.
        addChip( actions, s.s( R.string.card_save ), true, () -> {
            keep.run();
            QuickCommand built = editing;
            // An invalid command, or one whose text is only a slash, keeps the form open and shows
            // a problem note.
            if( !built.isValid() || built.text.trim().equals( "/" ) )
            {
                note = s.s( R.string.card_qc_problem );
                sheet.rerender();
                return;
            }
            // Id 0 adds a command; any other id replaces the stored command with that id.
            editing = null;
            note = s.s( c.id == 0 ? R.string.card_qc_added : R.string.card_qc_saved, built.label );
            set( c.id == 0 ? commands.withAdded( built ) : commands.withReplaced( built ) );
        } );
        box.addView( actions );
        return box;
    }

    private void addChip( LinearLayout row, String label, boolean active, Runnable action )
    {
        TextView chip = sheet.chip( label, active );
        chip.setOnClickListener( v -> action.run() );
        // A label of one or two characters, such as an arrow, gets a 36 dp chip, and a longer
        // label such as "Edit" gets 72 dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( sheet.dp( label.length() > 2 ? 72 : 36 ), sheet.dp( 32 ) );
        lp.setMarginStart( sheet.dp( 6 ) );
        row.addView( chip, lp );
    }

    /** The code as QR beside its text, with a copy chip. */
    private LinearLayout shareBox( String code )
    {
        Sheet s = sheet;
        // baseRow supplies only the padding, background and margins; its caption block is removed.
        LinearLayout box = s.baseRow( "", "" );
        box.removeAllViews();
        int size = s.dp( 132 );
        ImageView qr = new ImageView( activity );
        // A null bitmap leaves the image empty but keeps its 132 dp space.
        Bitmap bitmap = ControlsPanel.qrBitmap( code, size );
        if( bitmap != null ) qr.setImageBitmap( bitmap );
        box.addView( qr, new LinearLayout.LayoutParams( size, size ) );
        LinearLayout side = new LinearLayout( activity );
        side.setOrientation( LinearLayout.VERTICAL );
        TextView text = Ui.text( activity, code, 11, Ui.TEXT_2, Ui.MEDIUM );
        text.setTextIsSelectable( true );
        // A long code shows at most five lines, ending in an ellipsis; the copy chip still copies
        // the whole code.
        text.setMaxLines( 5 );
        text.setEllipsize( TextUtils.TruncateAt.END );
        side.addView( text );
        addChip( side, s.s( R.string.card_copy ), true, () -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService( Context.CLIPBOARD_SERVICE );
            // The copy is made only when the clipboard service is present.
            if( clipboard != null ) clipboard.setPrimaryClip( ClipData.newPlainText( "URP quick commands", code ) );
            note = s.s( R.string.card_code_copied );
            sheet.rerender();
        } );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1 );
        lp.setMarginStart( s.dp( 12 ) );
        box.addView( side, lp );
        return box;
    }

    /** A pasted code replaces the list and brings the places of its buttons. */
    private LinearLayout importRow()
    {
        Sheet s = sheet;
        LinearLayout row = s.baseRow( s.s( R.string.card_qc_paste_hint ), "" );
        EditText code = s.field( QuickCommands.CODE_PREFIX + "..." );
        row.addView( code, new LinearLayout.LayoutParams( s.dp( 150 ), s.dp( 36 ) ) );
        addChip( row, s.s( R.string.card_use ), true, () -> {
            String pasted = code.getText().toString();
            // null means the pasted text could not be read as a quick-command code.
            QuickCommands.Shared imported = QuickCommands.fromShareCode( pasted );
            if( imported == null )
            {
                // A code carrying the controls prefix is a layout code and gets its own note
                // instead of the generic bad-code note.
                note = s.s( pasted.trim().startsWith( ControlsConfig.CODE_PREFIX ) ? R.string.card_qc_layout_code : R.string.card_qc_bad_code );
                sheet.rerender();
                return;
            }
            int n = imported.commands.size();
            // n picks the plural form and also fills the number in the text.
            note = L10n.p( activity, R.plurals.card_qc_from_code, n, n );
            // The layout goes to the host before set uses and saves the list.
            host.quickLayout( imported.layout );
            set( imported.commands );
        } );
        return row;
    }
}
