/*
 * Renders a controller settings card that shows the attached gamepads and edits a PadConfig of
 * deadzone, camera speed, Y inversion, stick swap and per-action button bindings. Config lives in
 * Compose state loaded from the app data directory, and every change goes through the local update
 * function, which saves it back. The device list is rebuilt from InputManager on resume and
 * whenever a device is added, removed or changed. Tapping a binding row sets `capturing`, which
 * opens PickButton. Inside it, CatchPad wraps the dialog window's callback so the next gamepad
 * press picks the button until the dialog leaves composition.
 */
package net.dramevan.mobile.ui.screens

import android.content.Context
import android.hardware.input.InputManager
import android.os.Handler
import android.os.Looper
import android.view.InputEvent
import android.view.Window
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindowProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.util.HashMap
import net.dramevan.mobile.R
import net.dramevan.mobile.game.PadAction
import net.dramevan.mobile.game.PadButton
import net.dramevan.mobile.game.PadConfig
import net.dramevan.mobile.game.PadReader
import net.dramevan.mobile.ui.components.OutlinedButton
import net.dramevan.mobile.ui.components.SectionLabel
import net.dramevan.mobile.ui.components.Slider
import net.dramevan.mobile.ui.components.TextButton
import net.dramevan.mobile.ui.components.UrpCard
import net.dramevan.mobile.ui.theme.UrpColors

/**
 * Returns an empty list when the input service is unavailable; otherwise keeps only devices
 * PadReader::isPad accepts, in inputDeviceIds order, with the family worked out from vendor id and
 * name.
 */
internal fun connectedPads(context: Context): List<Pad> {
    val im = context.getSystemService(Context.INPUT_SERVICE) as? InputManager ?: return emptyList()
    // getInputDevice can return null for an id whose device has already gone, so mapNotNull drops
    // those ids instead of failing.
    return im.inputDeviceIds.asList().mapNotNull { im.getInputDevice(it) }
        .filter(PadReader::isPad)
        .map { Pad(it.name, PadButton.family(it.vendorId, it.name)) }
}

/**
 * 控制器設定卡: 目前連著哪些手把 + 四項調整
 * (死區 / 鏡頭速度 / 反轉上下 / 交換搖桿) + 依區分組的按鍵改綁清單 + 重設為預設.
 *
 * 按鍵改綁的流程: 點一行 → 開 [PickButton] dialog, 由 [CatchPad] 攔手把按鍵,
 * 或直接從清單點選 → 改綁後經 [PadConfig.save] 存檔.
 */
@Composable
fun ControllerCard() {
    val context = LocalContext.current
    // 每次此卡進到前景都從磁碟重讀一次, 因為 Compose 的 remember
    // 只初始化一次.
    val path = context.applicationInfo.dataDir
    // The initial load happens once per composition; later reloads come from the resume effect
    // below, which overwrites this same state.
    val config = remember { mutableStateOf(PadConfig.load(path)) }
    // 同理重掃: 進到前景 / 插拔手把 (DisposableEffect 監聽) 時
    // 都直接重新列舉一次 attached device.
    val pads = remember { mutableStateOf(connectedPads(context)) }
    // Holds the action being rebound; null means no dialog is shown, so every exit path of the
    // dialog must set it back to null.
    val capturing = remember { mutableStateOf<PadAction?>(null) }
    LifecycleResumeEffect(Unit) {
        config.value = PadConfig.load(path)
        pads.value = connectedPads(context)
        // Nothing is acquired on resume, so there is nothing to release on pause.
        onPauseOrDispose { }
    }
    // Keyed on Unit, so the listener is registered once for the card's lifetime and removed in
    // onDispose; without that, callbacks would keep writing into state of a card that is gone.
    DisposableEffect(Unit) {
        val im = context.getSystemService(Context.INPUT_SERVICE) as? InputManager
        // 監聽回呼走 main looper.
        val listener = object : InputManager.InputDeviceListener {
            // All three callbacks ignore the id and re-enumerate the whole list, so added, removed
            // and renamed devices are handled by the same path.
            override fun onInputDeviceAdded(id: Int) { pads.value = connectedPads(context) }
            override fun onInputDeviceRemoved(id: Int) { pads.value = connectedPads(context) }
            override fun onInputDeviceChanged(id: Int) { pads.value = connectedPads(context) }
        }
        im?.registerInputDeviceListener(listener, Handler(Looper.getMainLooper()))
        onDispose { im?.unregisterInputDeviceListener(listener) }
    }

    // 顯示用的家族取第一個 pad 的; 沒有連接手把就用 XBOX.
    val family = pads.value.firstOrNull()?.family ?: PadButton.Family.XBOX

    // Skips both the state write and the disk write when the new config equals the current one by
    // ==, so re-committing an unchanged slider value or resetting an already-default config does
    // no I/O.
    fun update(new: PadConfig) {
        if (new == config.value) return
        config.value = new
        new.save(path)
    }

    UrpCard {
        SectionLabel(stringResource(R.string.card_pad_title), color = UrpColors.blueHi)
        Text(
            stringResource(R.string.card_pad_intro),
            color = UrpColors.textMuted,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        )

        // —— 已連接控制器 (顯示即可, 沒有可調狀態) ——
        val connected = pads.value
        Text(
            if (connected.isEmpty()) stringResource(R.string.card_pad_none)
            else connected.joinToString { it.name },
            color = if (connected.isEmpty()) UrpColors.textSecondary else UrpColors.online,
            style = MaterialTheme.typography.titleMedium,
        )

        // —— 調整 ——
        StepSlider(
            label = stringResource(R.string.card_pad_deadzone),
            hint = stringResource(R.string.card_pad_deadzone_hint),
            value = config.value.deadzone,
            min = PadConfig.DEADZONE_MIN,
            max = PadConfig.DEADZONE_MAX,
            step = PadConfig.DEADZONE_STEP,
            onValueChange = { v -> update(config.value.withDeadzone(v)) },
        )
        StepSlider(
            label = stringResource(R.string.card_pad_camera_speed),
            hint = stringResource(R.string.card_pad_camera_speed_hint),
            value = config.value.lookSpeed,
            min = PadConfig.SPEED_MIN,
            max = PadConfig.SPEED_MAX,
            step = PadConfig.SPEED_STEP,
            onValueChange = { v -> update(config.value.withLookSpeed(v)) },
        )
        ToggleRow(
            title = stringResource(R.string.card_pad_invert),
            subtitle = stringResource(R.string.card_pad_invert_hint),
            checked = config.value.invertY,
            onChange = { v -> update(config.value.withInvertY(v)) },
        )
        ToggleRow(
            title = stringResource(R.string.card_pad_swap),
            subtitle = stringResource(R.string.card_pad_swap_hint),
            checked = config.value.swapSticks,
            onChange = { v -> update(config.value.withSwapSticks(v)) },
        )

        // —— 按鍵改綁 (依區分組) ——
        PadAction.Where.values().forEach { where ->
            // 區段標題一律大寫.
            Text(
                where.title(context).uppercase(),
                color = UrpColors.blueHi,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
            )
            // Actions keep their enum declaration order within each group; a group with no actions
            // still shows its title.
            PadAction.values().filter { it.where == where }.forEach { action ->
                val bound = config.value.bindings[action]
                Row(
                    Modifier.fillMaxWidth()
                        .clickable { capturing.value = action }
                        .padding(vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(action.label(context), color = UrpColors.textPrimary,
                        style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
                    // A missing key in bindings means unbound; the bound button's label is
                    // resolved against the first pad's family, so the same binding can read
                    // differently depending on which pad is plugged in.
                    Text(
                        bound?.label(context, family) ?: stringResource(R.string.card_pad_not_set),
                        color = if (bound == null) UrpColors.textMuted else UrpColors.blueGlow,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                // The divider is drawn after each action row, including the last one in a group.
                HorizontalDivider(color = UrpColors.glassBorder)
            }
        }

        // —— 重設 ——
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                SettingTitle(stringResource(R.string.card_pad_reset_title), stringResource(R.string.card_pad_reset_hint))
            }
            Spacer(Modifier.width(12.dp))
            // Reset goes through update, so it is saved like any other edit; the enabled check
            // builds a fresh defaults() value on each recomposition to compare against.
            OutlinedButton(
                onClick = { update(PadConfig.defaults()) },
                enabled = config.value != PadConfig.defaults(), // 已是預設就灰掉, 點不下去
                shape = RectangleShape,
                border = BorderStroke(1.dp, UrpColors.sunset.copy(alpha = 0.6f)),
            ) { Text(stringResource(R.string.card_pad_reset_btn)) }
        }
    }

    // —— 改綁 dialog (capturing 非 null 時彈) ——
    val action = capturing.value
    // Reading capturing.value here means that setting it to null in onPick or onDismiss removes
    // PickButton from composition, which disposes CatchPad and restores the window callback.
    if (action != null) {
        val now = config.value.bindings[action]
        // onPick first saves the new binding and then closes the dialog; a null button from the
        // confirm button stores the action as unbound through withBinding.
        PickButton(
            action = action,
            now = now,
            family = family,
            onPick = { btn -> update(config.value.withBinding(action, btn)); capturing.value = null },
            onDismiss = { capturing.value = null },
        )
    }
}

/**
 * 改綁 dialog. 開啟時以 [CatchPad] 攔手把按鍵; 下方列出所有按鍵 (依 [family]
 * 顯示名稱) 可直接點選, 確認鈕則設為未綁定.
 */
@Composable
private fun PickButton(
    action: PadAction,
    now: PadButton?,
    family: PadButton.Family,
    onPick: (PadButton?) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = UrpColors.surfaceHigh,
        title = { Text(action.label(context), color = UrpColors.textPrimary) },
        text = {
            // 監聽掛在 dialog 開啟就綁上, 由 DisposableEffect 在 dispose 時解綁.
            CatchPad(onPick)
            val nowLabel = now?.label(context, family) ?: stringResource(R.string.card_pad_not_set_lower)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                // The string resource is formatted with the current binding's label, or a
                // lowercase "not set" when the action is unbound.
                Text(stringResource(R.string.card_pad_press, nowLabel), color = UrpColors.textSecondary)
                // 按鍵 picker: 四顆一列, 每顆用家族別名, 點一下即視為「用這顆當這鍵」,
                // 跟抓流程等價.
                val all = PadButton.values().toList()
                // Splits every PadButton into rows of four in enum order; for example, ten buttons
                // give rows of 4, 4 and 2.
                all.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { b ->
                            Text(
                                b.label(context, family),
                                color = if (b == now) UrpColors.blueGlow else UrpColors.textPrimary,
                                style = MaterialTheme.typography.labelMedium,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                modifier = Modifier.weight(1f)
                                    .clickable { onPick(b) }
                                    .padding(vertical = 8.dp),
                            )
                        }
                        // 最後一列不滿四顆 → 補空欄, 維持對齊.
                        repeat(4 - row.size) {
                            // Pads a short row with weighted spacers so its cells keep the same
                            // width as full rows; a row of 2 gets 2 spacers, and a full row gets
                            // none.
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onPick(null) }) { Text(stringResource(R.string.card_pad_set_unbound)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.card_pad_cancel)) }
        },
    )
}

/**
 * 把 dialog window 的 [Window.Callback] 換成 wrap, 攔到的 KEY / Motion 手把事件
 * 一律回呼 [onPick]. 用 DisposableEffect 在 dismiss 時把 callback 還原 —
 * 換句話說「我們只攔 dialog 開啟後這一段」. window 找不到就 no-op, 只剩
 * [PadButton] picker 可用.
 */
@Composable
private fun CatchPad(onPick: (PadButton?) -> Unit) {
    // The view supplied inside the dialog content is used to reach the dialog's own window rather
    // than the activity's.
    val view = LocalView.current
    DisposableEffect(view) {
        // dialog 內容 view 的 parent 提供 dialog 自己的 window.
        val win = (view.parent as? DialogWindowProvider)?.window
        // The original callback is both the delegate for every method not overridden below and the
        // value restored on dispose.
        val orig = win?.callback
        val readers = HashMap<Int, PadReader>()

        // 每個裝置一個 PadReader, 第一次遇到時建立.
        fun reader(event: InputEvent): PadReader? {
            return catchPadReader(readers, event)
        }

        // The wrap is installed only when both the window and its callback exist, and onDispose
        // checks the same condition, so restore happens only after a wrap.
        if (win != null && orig != null) {
            win.callback = object : Window.Callback by orig {
                // Only ACTION_DOWN is offered for capture, so a press picks on the way down and
                // the matching ACTION_UP goes to the original callback.
                override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
                    if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                        val b = reader(event)?.captureButton(event)
                        // Returning true consumes the event, so the dialog's normal key handling
                        // never sees a press that was turned into a binding.
                        if (b != null) { onPick(b); return true }
                    }
                    return orig.dispatchKeyEvent(event)
                }

                // Motion events are offered for capture regardless of their action; anything
                // captureButton does not map to a button passes through unchanged.
                override fun dispatchGenericMotionEvent(event: android.view.MotionEvent): Boolean {
                    val b = reader(event)?.captureButton(event)
                    if (b != null) { onPick(b); return true }
                    return orig.dispatchGenericMotionEvent(event)
                }
            }
        }
        // Restoring on dispose limits the interception to the time the dialog is in composition; a
        // re-run for a new view also restores the old window first.
        onDispose {
            if (win != null && orig != null) win.callback = orig
        }
    }
}

/**
 * 百分比滑桿: 顯示 [label] + 當前 [value] + hint, 拖到放手才提交 ([onValueChange]
 * 在 [Slider] 的 onValueChangeFinished 觸發), 拖動中 live 跟著動. [step] 把目
 * 前值吸到最近的 step 點.
 */
@Composable
private fun StepSlider(
    label: String,
    hint: String,
    value: Int,
    min: Int,
    max: Int,
    step: Int,
    onValueChange: (Int) -> Unit,
) {
    // remember(value) 讓外部 config 變了 (例如 reset) 就丟本地拖動狀態回放外部值.
    val v = remember(value) { mutableFloatStateOf(value.toFloat()) }
    // The percent text reads the local drag value, so it follows the thumb live while the stored
    // config changes only on release.
    Column(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp), horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(label, color = UrpColors.textPrimary, style = MaterialTheme.typography.titleMedium)
                Text(hint, color = UrpColors.textSecondary, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.width(12.dp))
            Text(
                "${v.floatValue.toInt()}%",
                color = UrpColors.blueGlow,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.End,
                softWrap = false,
                modifier = Modifier.widthIn(min = 56.dp),
            )
        }
        // Compose counts steps as the discrete points between the two ends; for example, min 0,
        // max 100 and step 5 give 100/5 − 1 = 19, which means 21 positions in all, and a range
        // narrower than one step gives 0.
        val stepCount = ((max - min) / step - 1).coerceAtLeast(0)
        // Snapping rounds the raw value to a multiple of step measured from zero, not from min;
        // for example, with step 5 a drag to 12.4 gives round(2.48) = 2, which is 10. The
        // committed value is then truncated to Int in onValueChangeFinished.
        Slider(
            value = v.floatValue,
            onValueChange = { v.floatValue = (Math.round(it / step) * step).toFloat() },
            valueRange = min.toFloat()..max.toFloat(),
            steps = stepCount,
            onValueChangeFinished = { onValueChange(v.floatValue.toInt()) },
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = UrpColors.blue,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = UrpColors.surfaceHigher,
                inactiveTickColor = Color.Transparent,
            ),
        )
    }
}
