/*
 * Drives the game activity under Robolectric to check that settings cards, the layout editor,
 * saved profiles, quick commands, pad and voice input, screenshots and engine-driven keys reach
 * the Engine and the config files under the app's data directory. Each test starts the game with
 * play(), acts on the decor view through GameRun's helpers or the local touch and drag, lets the
 * main looper run, and then asserts on Engine.sent(name), which lists the arguments recorded for a
 * named native call, and on what the config classes load back from disk. Call play() first: root,
 * back() and menu() all read the controller it sets.
 */
package net.dramevan.mobile.game

import android.Manifest
import android.content.ContentUris
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import java.io.ByteArrayOutputStream
import java.io.File
import net.dramevan.mobile.R
import net.dramevan.mobile.game.GameRun.app
import net.dramevan.mobile.game.GameRun.click
import net.dramevan.mobile.game.GameRun.idle
import net.dramevan.mobile.game.GameRun.tap
import net.dramevan.mobile.game.GameRun.texts
import net.dramevan.mobile.game.GameRun.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.InputDeviceBuilder
import urpclient.Engine

/** Issue 14's jobs, each in the game activity on the engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class ControlsJobsTest {
    /**
     * A getter, so it is read again on each use; it names the directory whose config files the
     * tests load back to check what was saved.
     */
    private val data get() = app.applicationInfo.dataDir
    /**
     * lateinit, so any use before play() throws; the restart tests replace it with a new
     * controller after destroying the old one.
     */
    private lateinit var game: ActivityController<UrpGameActivity>
    /**
     * A getter rather than a stored view, so after a restart it follows the new activity's window.
     */
    private val root: View get() = game.get().window.decorView

    private fun s(id: Int) = app.getString(id)
    /**
     * GameRun.start also idles the main looper for 600 ms, so the activity has drawn and polled
     * the engine before the test acts.
     */
    private fun play() { game = GameRun.start() }
    private fun back() = GameRun.back(game.get())
    /**
     * Back opens the in-game menu, then the entry with the string [item] is clicked; both helpers
     * idle 300 ms, so the next page is showing when the test continues.
     */
    private fun menu(item: Int) {
        back()
        click(root, s(item))
    }
    /**
     * Only visible KeyButtons are counted, because GameRun.all skips views that are not VISIBLE;
     * tests use it to see which on-screen keys the HUD shows.
     */
    private fun keys() = GameRun.all(root, KeyButton::class.java).map { it.contentDescription.toString() }
    /** The row of a settings sheet that holds the title. */
    private fun row(title: Int) = GameRun.view(root, s(title)).parent.parent as View
    /**
     * Builds a single-pointer event at the view's on-screen centre, moved [dx] to the right, and
     * sends it through the root so the window's own hit-testing decides which view gets it.
     */
    private fun touch(v: View, action: Int, dx: Float = 0f) {
        val at = IntArray(2).also { v.getLocationOnScreen(it) }
        val e = MotionEvent.obtain(0, 0, action, at[0] + v.width / 2f + dx, at[1] + v.height / 2f, 0)
        root.dispatchTouchEvent(e)
        // MotionEvent.obtain takes the event from a pool; recycle hands it back once dispatch is
        // done.
        e.recycle()
    }
    /** A finger's drag of the view by [dx] to the right. */
    private fun drag(v: View, dx: Float) {
        touch(v, MotionEvent.ACTION_DOWN)
        touch(v, MotionEvent.ACTION_MOVE, dx)
        // The lift keeps the same offset as the move, so the gesture ends dx to the right of where
        // it began.
        touch(v, MotionEvent.ACTION_UP, dx)
    }

    @Test
    fun settingsChangedOnTheCardReachTheEngineAndTheFiles() {
        play()
        // The status line names the joined server with {RRGGBB} colour codes; the 300 ms idle lets
        // the activity poll it before Back opens the menu.
        Engine.feed("status", "Joined {22DD22}Harbor City {FFFFFF}RP")
        idle(300)
        back()
        // The menu is titled with the joined server's name, without its colour codes.
        assertTrue(texts(root).contains("Harbor City RP"))
        // The next clicks turn tracers on, raise world text one step with that row's "+", and flip
        // haptics; each change is then checked in the engine call, the prefs or a file.
        click(root, s(R.string.game_menu_settings))
        click(root, s(R.string.gset_tracers))
        click(row(R.string.gset_world_text), "+")
        click(root, s(R.string.gset_haptics))
        assertEquals("true", Engine.sent("nativeSetTracers").last())
        assertTrue(app.getSharedPreferences("urp_ui", 0).getBoolean("tracers", false))
        val world = AccessSettings.load(data).worldPercent
        assertTrue(world > 100)
        // The access line sent to the engine starts with the world percent and a tab, so if the
        // file holds some percent p the line must begin with p followed by a tab.
        assertTrue(Engine.sent("nativeSetAccess").last().startsWith("$world\t"))
        assertTrue(File(data, "files/" + IngameSettings.FILE).readText().contains("haptics=false"))
    }

    @Test
    fun theGraphicsPanelOpensFromTheCardAndItsChangeReachesTheEngine() {
        play()
        menu(R.string.game_menu_settings)
        click(root, s(R.string.gctl_graphics_title))
        click(root, s(R.string.gctl_fps_counter))
        assertTrue(GraphicsConfig.load(data, false).fpsCounter)
        // The engine gets the array form of the saved graphics config; comparing by
        // contentToString shows that the file and the engine agree.
        assertEquals(GraphicsConfig.load(data, false).toNative().contentToString(), Engine.sent("nativeSetGraphics").last())
    }

    @Test
    fun aKeyMovedInTheLayoutEditorIsSavedAndStaysAfterARestart() {
        play()
        menu(R.string.game_menu_move_hud)
        val tab = GameRun.view(root, "TAB")
        val before = tab.x
        // A 60 px drag to the right; the Save chip then writes the new place.
        drag(tab, 60f)
        click(root, s(R.string.gctl_chip_save))
        val moved = tab.x
        // The view must sit 60 px right of where it started, within 2 px.
        assertEquals(before + 60f, moved, 2f)
        assertTrue(ControlsConfig.load(data).layout().get(0, "tab").dx > 0)
        // A full pause, stop and destroy, so the next play() builds a new activity from the files
        // and the place can only come from what was saved.
        game.pause().stop().destroy()
        play()
        assertEquals(moved, GameRun.view(root, "TAB").x, 1f)
    }

    @Test
    fun aGameButtonMovedInTheLayoutEditorReachesTheGameAndStaysAfterARestart() {
        // Has to run again after each play(), because GameRun's launch calls Engine.reset(), which
        // would otherwise leave no widgets.
        fun gameButtons() {
            // Two groups of five floats, one for each name below, each a leading number followed
            // by four values between 0 and 1.
            Engine.widgets = floatArrayOf(3f, 0.40f, 0.20f, 0.46f, 0.26f, 5f, 0.50f, 0.20f, 0.56f, 0.26f)
            Engine.widgetNames = arrayOf("sprint", "jump")
        }
        play()
        gameButtons()
        menu(R.string.game_menu_move_hud)
        // The engine's lower-case names appear capitalised as labels in the editor.
        assertTrue(texts(root).containsAll(listOf("Sprint", "Jump")))
        val sprint = GameRun.view(root, "Sprint")
        val before = sprint.x
        drag(sprint, 60f)
        click(root, s(R.string.gctl_chip_save))
        assertEquals(before + 60f, sprint.x, 2f)
        val saved = ControlsConfig.load(data).layout()
        // The saved move lands under the "gta3" key in slot 0.
        assertTrue(saved.get(0, "gta3").dx > 0)
        // The recorded argument has its newlines written as a backslash and n, so the expected
        // text is escaped the same way.
        assertEquals(saved.toNative().replace("\n", "\\n"), Engine.sent("nativeSetTouchLayout").last())
        game.pause().stop().destroy()
        play()
        gameButtons()
        // After the restart the saved layout is sent again when the game starts, without the
        // editor being opened.
        assertEquals(saved.toNative().replace("\n", "\\n"), Engine.sent("nativeSetTouchLayout").last())
        menu(R.string.game_menu_move_hud)
        // sprint still holds the first activity's view, so its x is the place that was saved.
        assertEquals(sprint.x, GameRun.view(root, "Sprint").x, 1f)
    }

    @Test
    fun aSavedControlsProfileIsPicked() {
        val wide = ControlLayout().apply { set(0, "tab", ControlLayout.Tweak(0.1f, 0f, 1.2f, 1f, false)) }
        // Saves "Wide" as a profile and then makes an empty layout the active one, so only loading
        // the profile can bring back the 1.2 scale.
        ControlsConfig.defaults().withLayout(wide).withProfileSaved("Wide").withLayout(ControlLayout()).save(data)
        play()
        menu(R.string.game_menu_move_hud)
        click(root, s(R.string.gctl_saved_layouts))
        assertTrue(texts(root).contains("Wide"))
        click(root, s(R.string.gctl_chip_load))
        assertEquals(1.2f, ControlsConfig.load(data).layout().get(0, "tab").scale, 0.001f)
        assertEquals(wide.toNative().replace("\n", "\\n"), Engine.sent("nativeSetTouchLayout").last())
    }

    @Test
    fun gamepadSettingsAreChanged() {
        play()
        menu(R.string.game_menu_settings)
        click(root, s(R.string.card_pad_title))
        click(root, s(R.string.card_pad_invert))
        assertTrue(PadConfig.load(data).invertY)
    }

    @Test
    fun aQuickCommandButtonSendsItsCommand() {
        play()
        menu(R.string.game_menu_settings)
        click(root, s(R.string.card_qc_title))
        click(root, s(R.string.card_qc_new))
        // single() throws unless exactly one visible field has that hint.
        fun field(hint: Int) = GameRun.all(root, EditText::class.java) { it.hint == s(hint) }.single()
        field(R.string.card_qc_label_hint).setText("Heal")
        field(R.string.card_qc_sends_hint).setText("/heal 75")
        // A key picked before Save redraws the form with what is typed so far.
        click(row(R.string.card_qc_key), "+")
        click(root, s(R.string.card_save))
        // Back closes the card so that the new on-screen "Heal" button can be tapped.
        back()
        tap(GameRun.view(root, "Heal"))
        // Exactly one send, carrying the typed text unchanged.
        assertEquals(listOf("/heal 75"), Engine.sent("nativeSendText"))
    }

    @Test
    fun aGamepadButtonReachesTheEngine() {
        // A Robolectric input device with id 7 whose sources are both gamepad and joystick.
        val pad = InputDeviceBuilder.newBuilder().setId(7).setName("Test pad")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        play()
        for (a in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            // The event carries device id 7 and the gamepad source, and the shadow's setDevice
            // ties it to the built pad.
            game.get().dispatchKeyEvent(KeyEvent(0, 0, a, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 0, 0, InputDevice.SOURCE_GAMEPAD)
                .also { shadowOf(it).setDevice(pad) })
        idle(300)
        assertEquals(1, Engine.sent("onGamepadButtonDown").size)
        assertEquals(1, Engine.sent("onGamepadButtonUp").size)
    }

    @Test
    fun pushToTalkSendsMicrophoneFrames() {
        // Granted before play() so the microphone can be opened without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        play()
        val talk = GameRun.view(root, s(R.string.gctl_key_talk))
        touch(talk, MotionEvent.ACTION_DOWN)
        // Capture frames arrive from background work, so the test polls for up to five seconds
        // instead of using a fixed idle.
        waitFor { Engine.sent("nativeVoiceCapture").isNotEmpty() }
        touch(talk, MotionEvent.ACTION_UP)
        assertTrue(Engine.sent("nativeVoiceCapture").isNotEmpty())
        // Marks player id 7 as talking; the HUD shows a dot, the name with its underscore as a
        // space, and the id in brackets.
        Engine.talking[7] = "Bob_Smith"
        idle(300)
        assertTrue(texts(root).contains("\u25CF  Bob Smith (7)"))
    }

    @Test
    fun theScreenshotKeySavesAPicture() {
        play()
        val png = ByteArrayOutputStream()
        // The content URI for row 1 of primary external images; registering an output stream for
        // it sends the saved picture into png, so the test relies on the insert getting id 1.
        val shot = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1)
        shadowOf(app.contentResolver).registerOutputStream(shot, png)
        tap(GameRun.view(root, "F8"))
        // The message is built with the folder and file-name prefix, and startsWith allows for the
        // rest of the file name.
        val saved = app.getString(R.string.game_screenshot_saved, "Pictures/URP Mobile/urp-")
        waitFor { texts(root).any { it.startsWith(saved) } }
        assertTrue(texts(root).any { it.startsWith(saved) })
        // Bytes 1 to 3 of a PNG signature spell "PNG".
        assertEquals("PNG", String(png.toByteArray(), 1, 3))
    }

    @Test
    fun theDriveByKeysShowWhileTheEngineOffersThem() {
        play()
        // Level 1 shows AIM without FIRE.
        Engine.driveBy = 1
        idle(300)
        assertTrue("FIRE" !in keys())
        // Tapping AIM sends nativeDriveBy once, with an empty argument.
        tap(GameRun.view(root, "AIM"))
        Engine.driveBy = 2
        idle(300)
        // A tap is a press and then a lift, recorded as "true" then "false".
        tap(GameRun.view(root, "FIRE"))
        assertEquals(listOf(""), Engine.sent("nativeDriveBy"))
        assertEquals(listOf("true", "false"), Engine.sent("nativeDriveByFire"))
        // Level 0 hides both keys.
        Engine.driveBy = 0
        idle(300)
        assertTrue(keys().none { it == "AIM" || it == "FIRE" })
    }

    @Test
    fun theFootKeysShowWhereTheEngineSaysTheyApply() {
        play()
        val foot = listOf("SEAT", "A", "D", "SPACE")
        Engine.passengerNear = true; Engine.showsLeftRight = true; Engine.showsSpace = true
        idle(300)
        assertTrue(keys().containsAll(foot))
        // D is shown but not tapped; the A tap sends "-1" on the press and "0" on the lift.
        for (k in listOf("SEAT", "A", "SPACE")) tap(GameRun.view(root, k))
        assertEquals(1, Engine.sent("nativeEnterAsPassenger").size)
        assertEquals(listOf("-1", "0"), Engine.sent("nativeSetLeftRight"))
        assertEquals(1, Engine.sent("nativeSpaceKey").size)
        Engine.passengerNear = false; Engine.showsLeftRight = false; Engine.showsSpace = false
        idle(300)
        assertTrue(keys().none { it in foot })
    }

    @Test
    fun backCancelsAnOpenTextDrawSelectionBeforeTheMenu() {
        play()
        // While a selection is open, the first Back only cancels it and leaves the menu closed;
        // the second Back then opens the menu.
        Engine.textDrawSelect = true
        back()
        assertEquals(1, Engine.sent("nativeCancelTextDrawSelect").size)
        assertTrue(s(R.string.game_menu_settings) !in texts(root))
        back()
        assertTrue(s(R.string.game_menu_settings) in texts(root))
    }
}
