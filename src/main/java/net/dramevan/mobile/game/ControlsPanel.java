package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.dramevan.mobile.L10n;
import net.dramevan.mobile.R;

/**
 * The controls sheet: a centered glass dialog with the driving choices, a link
 * to the button layout editor, the saved layouts and the share codes. With
 * {@code profilesOnly} only the saved layouts and sharing are shown.
 */
final class ControlsPanel
{
  /**
   * The panel tells the host about every change.
   */
  interface Listener
  {
    /** A setting or a saved layout changed */
    void changed(ControlsConfig config);

    /** "Edit layout" was tapped; the panel has already closed */
    void editLayout();

    /** A saved layout was loaded or a share code imported */
    void layoutLoaded(ControlsConfig next);
  }

  private final Activity activity;
  private final FrameLayout parent;
  private final Listener listener;

  private FrameLayout scrim;
  private ScrollView scroll;
  private LinearLayout rows;

  private ControlsConfig config;
  private boolean profilesOnly;
  /** Last action feedback, shown under the list */
  private String note;
  /**
   * The generated share code, or null while the share box is hidden.
   */
  private String shareCode;

  ControlsPanel(Activity activity, FrameLayout parent, Listener listener)
  {
    this.activity = activity;
    this.parent = parent;
    this.listener = listener;
  }

  boolean isShowing()
  {
    return scrim != null;
  }

  /** Back closes the panel; returns whether it was showing */
  boolean onBack()
  {
    if (scrim == null) return false;
    close();

    return true;
  }

  // --- open / close ---

  void close()
  {
    if (scrim == null) return;

    // The field is cleared before the fade starts, so isShowing() turns false at once and show()
    // can build a new sheet while this one still fades out.
    var view = scrim;
    scrim = null;
    // Cancelling first drops the fade-in if it is still running, so its alpha 1 can't overwrite
    // the fade-out.
    view.animate().cancel();
    // The captured view, not the field, is removed at the end, since by then the field may hold a
    // newer scrim.
    view.animate().alpha(0f).setDuration(120).withEndAction(() -> parent.removeView(view)).start();
  }

  void show(ControlsConfig initial, boolean profilesOnly)
  {
    // Calling show() while a sheet is open does nothing; the old config and profilesOnly flag stay
    // in place.
    if (scrim != null) return;

    config = initial;
    this.profilesOnly = profilesOnly;
    // Feedback and the share box are reset on every open, so a reopened sheet starts without old
    // notes or an old code.
    note = null;
    shareCode = null;

    scrim = new FrameLayout(activity);
    scrim.setBackgroundColor(Ui.SCRIM);
    scrim.setClickable(true);
    // A tap on the dimmed area outside the panel closes the sheet.
    scrim.setOnClickListener(v -> close());

    var panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setBackground(Ui.glass(dp(20), dp(1)));
    panel.setClipToOutline(true);
    panel.setElevation(dp(12));
    panel.setClickable(true); // taps inside don't reach the scrim
    L10n.panel(panel);

    // Header: accent bar + title + hint, close button on the right
    var header = new LinearLayout(activity);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(android.view.Gravity.CENTER_VERTICAL);
    header.setPaddingRelative(dp(20), dp(12), dp(12), dp(6));
    var bar = new View(activity);
    bar.setBackground(Ui.accent(dp(2)));
    header.addView(bar, new LinearLayout.LayoutParams(dp(4), dp(20)));
    var titles = new LinearLayout(activity);
    titles.setOrientation(LinearLayout.VERTICAL);
    titles.addView(Ui.text(activity, resString(profilesOnly ? R.string.gctl_saved_layouts : R.string.gctl_controls_title), 17f, Ui.TEXT, Ui.BOLD));
    titles.addView(Ui.text(activity, resString(profilesOnly ? R.string.gctl_controls_profiles_subtitle : R.string.gctl_controls_subtitle), 12f, Ui.TEXT_MUTED, Ui.MEDIUM));
    var hp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    hp.setMarginStart(dp(12));
    header.addView(titles, hp);
    var close = new IconButton(activity, IconButton.CLOSE, false);
    close.setOnClickListener(v -> close());
    header.addView(close, new LinearLayout.LayoutParams(dp(36), dp(36)));
    panel.addView(header);

    // Scrolling rows
    rows = new LinearLayout(activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    rows.setPadding(dp(16), 0, dp(16), dp(12));
    scroll = new ScrollView(activity);
    scroll.addView(rows);
    panel.addView(scroll, new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    render();

    // The panel is 92% of the screen width, capped at 540dp; on a 1080px-wide screen that is about
    // 994px, then the cap applies.
    int width = activity.getResources().getDisplayMetrics().widthPixels;
    int margin = dp(12);
    scrim.setPadding(margin, margin, margin, margin);
    scrim.addView(panel, new FrameLayout.LayoutParams(
      Math.min(dp(540), Math.round(width * 0.92f)),
      FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    parent.addView(scrim, new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Starts fully transparent, then fades in over 140ms; close() fades out over 120ms.
    scrim.setAlpha(0f);
    scrim.animate().alpha(1f).setDuration(140).start();
  }

  // --- state ---

  private void set(ControlsConfig next)
  {
    // Equal configs are skipped, so a tap on the chip that is already selected neither notifies
    // the listener nor rebuilds the rows.
    if (next.equals(config)) return;
    config = next;
    listener.changed(config);
    rerender();
  }

  /** Rebuilds the rows and keeps the scroll position */
  private void rerender()
  {
    // The scroll offset is read before the rows are rebuilt, and restored on the next frame, after
    // the new rows have been laid out; an immediate scrollTo would be clamped to the empty list.
    int scrollY = scroll.getScrollY();
    render();
    scroll.post(() -> scroll.scrollTo(0, scrollY));
  }

  // --- rows ---

  private void render()
  {
    rows.removeAllViews();
    // The labels and selected chips come from this snapshot; the click lambdas read the field
    // config at tap time, so they build on whatever is current then.
    var current = config;

    if (!profilesOnly)
    {
      rows.addView(heading(resString(R.string.gctl_driving)));
      rows.addView(choiceRow(
        resString(R.string.gctl_steering), resString(R.string.gctl_steering_detail),
        ControlsConfig.steeringNames(activity), current.steering,
        option -> set(config.withSteering(option))));
      rows.addView(choiceRow(
        resString(R.string.gctl_tilt), resString(R.string.gctl_tilt_detail),
        ControlsConfig.tiltNames(activity), current.tilt,
        option -> set(config.withTilt(option))));
      rows.addView(choiceRow(
        resString(R.string.gctl_bikes), resString(R.string.gctl_bikes_detail),
        new String[] { resString(R.string.gctl_level_off), resString(R.string.gctl_steer_analog) },
        current.bikeAnalog, option -> set(config.withBikeAnalog(option))));

      rows.addView(heading(resString(R.string.gctl_buttons)));
      rows.addView(linkRow(resString(R.string.gctl_edit_layout),
        resString(R.string.gctl_edit_layout_detail), resString(R.string.gctl_chip_edit),
        () -> { close(); listener.editLayout(); }));
    }

    // Profiles
    rows.addView(heading(resString(R.string.gctl_saved_layouts)));
    // The placeholder row shows only when nothing is saved; the save row always follows.
    if (current.profileNames().isEmpty()) rows.addView(plainRow(resString(R.string.gctl_no_layouts)));
    for (var name : current.profileNames()) rows.addView(profileRow(name));
    rows.addView(saveRow());

    // Sharing
    rows.addView(heading(resString(R.string.gctl_share)));
    rows.addView(linkRow(resString(R.string.gctl_share_layout), resString(R.string.gctl_share_layout_detail),
      resString(R.string.gctl_chip_share), () -> {
        // The code is built from the active layout at tap time and stays visible until the sheet
        // closes, even if the layout changes later.
        shareCode = ControlsConfig.shareCode(config.layout());
        rerender();
      }));
    if (shareCode != null) rows.addView(shareBox(shareCode));
    rows.addView(importRow());

    if (note != null)
    {
      var hint = Ui.text(activity, note, 12f, Ui.SUNSET_GOLD, Ui.MEDIUM);
      hint.setPaddingRelative(dp(12), dp(8), 0, 0);
      rows.addView(hint);
    }
  }

  private TextView heading(String title)
  {
    var heading = Ui.text(activity, title.toUpperCase(), 11f, Ui.SUNSET, Ui.BOLD);
    heading.setLetterSpacing(0.08f);
    heading.setPaddingRelative(dp(12), dp(14), 0, dp(2));
    return heading;
  }

  private interface Pick { void set(int option); }

  /**
   * A labeled choice row: title + caption, then the chips below it at full
   * width. With {@code wordLabels} a leading chip (option -1) stands for the
   * games' own choice.
   */
  private View choiceRow(String title, String caption, String[] labels,
    int selected, Pick pick)
  {
    return choiceRow(title, caption, labels, selected, pick, true);
  }

  private View choiceRow(String title, String caption, String[] labels,
    int selected, Pick pick, boolean wordLabels)
  {
    var row = column(title, caption);
    var chips = new LinearLayout(activity);
    chips.setOrientation(LinearLayout.HORIZONTAL);

    // With wordLabels the loop starts at -1 for the leading "games" chip, so three labels give
    // four chips at equal weight.
    for (int option = wordLabels ? -1 : 0; option < labels.length; option++)
    {
      var chip = chip(option < 0 ? resString(R.string.gctl_games) : labels[option],
        option == selected);
      int value = option;
      chip.setOnClickListener(v -> pick.set(value));
      var cp = new LinearLayout.LayoutParams(0, dp(32), 1f);
      // Only the first chip has no start margin, whichever index it has.
      if (option > (wordLabels ? -1 : 0)) cp.setMarginStart(dp(6));
      chips.addView(chip, cp);
    }
    var rp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rp.topMargin = dp(8);
    row.addView(chips, rp);

    return row;
  }

  /**
   * A row with a single action chip; the whole row is tappable too.
   */
  private View linkRow(String title, String caption, String linkLabel, Runnable onTap)
  {
    var row = baseRow(title, caption);
    var chip = chip(linkLabel, true);
    chip.setOnClickListener(v -> onTap.run());
    row.setOnClickListener(v -> onTap.run());
    row.addView(chip, new LinearLayout.LayoutParams(dp(72), dp(32)));

    return row;
  }

  /** A labeled row without a control (placeholder lines) */
  private View plainRow(String title)
  {
    var row = baseRow(title, resString(R.string.gctl_save_below));
    row.setClickable(false);
    return row;
  }

  /** One saved profile: a chip loads it, a trailing chip deletes it */
  private View profileRow(String name)
  {
    var row = baseRow(name,
      resString(sameAsCurrent(name) ? R.string.gctl_in_use : R.string.gctl_tap_load));

    var load = chip(resString(R.string.gctl_chip_load), true);
    load.setOnClickListener(v -> {
      // Loading goes to layoutLoaded, not changed, and skips the equality check in set().
      config = config.withProfileLoaded(name);
      note = L10n.s(activity, R.string.gctl_loaded, name);
      listener.layoutLoaded(config);
      rerender();
    });
    row.addView(load, new LinearLayout.LayoutParams(dp(64), dp(32)));

    var del = chip("\u2715", false);
    del.setOnClickListener(v -> {
      // The note is set before set(), because set() rebuilds the rows and this way the note
      // appears in them.
      note = L10n.s(activity, R.string.gctl_deleted, name);
      set(config.withProfileRemoved(name));
    });
    var deleteLp = new LinearLayout.LayoutParams(dp(36), dp(32));
    deleteLp.setMarginStart(dp(6));
    row.addView(del, deleteLp);

    return row;
  }

  /** Whether the saved profile equals the active layout ("in use" vs "tap to load") */
  private boolean sameAsCurrent(String name)
  {
    var stored = config.profile(name);
    // A missing profile counts as not in use.
    return stored != null && stored.equals(config.layout());
  }

  /** Name field + save over the current active layout */
  private View saveRow()
  {
    var row = baseRow(resString(R.string.gctl_save_as), resString(R.string.gctl_save_as_detail));

    var name = field(resString(R.string.gctl_name_hint));
    name.setImeOptions(EditorInfo.IME_ACTION_DONE);
    row.addView(name, new LinearLayout.LayoutParams(dp(150), dp(36)));

    var save = chip(resString(R.string.gctl_chip_save), true);
    Runnable doSave = () -> {
      String cleaned = ControlsConfig.cleanName(name.getText().toString());
      if (cleaned.isEmpty())
      {
        note = resString(R.string.gctl_name_first);
        rerender();
        return;
      }
      // Saving under a new name needs a free slot; an existing name is updated
      // in place, so it saves fine at the limit
      if (config.profileNames().size() >= ControlsConfig.MAX_PROFILES
        && config.profile(cleaned) == null)
      {
        note = L10n.p(activity, R.plurals.gctl_too_many, ControlsConfig.MAX_PROFILES, ControlsConfig.MAX_PROFILES);
        rerender();
        return;
      }
      // The note is set before set() so the rebuilt rows show it; if the saved config equals the
      // current one, no rebuild happens and the note waits for the next one.
      note = L10n.s(activity, R.string.gctl_saved_as, cleaned);
      set(config.withProfileSaved(cleaned));
    };
    save.setOnClickListener(v -> doSave.run());
    // Returning true consumes the Done action, so the keyboard action does nothing beyond saving.
    name.setOnEditorActionListener((v, id, e) -> { doSave.run(); return true; });
    var sp = new LinearLayout.LayoutParams(dp(64), dp(32));
    sp.setMarginStart(dp(6));
    row.addView(save, sp);

    return row;
  }

  /**
   * The generated share code as box: the QR code at a fixed size beside the
   * code text with its own copy chip.
   */
  private View shareBox(String code)
  {
    var box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.HORIZONTAL);
    box.setGravity(android.view.Gravity.CENTER_VERTICAL);
    box.setPaddingRelative(dp(12), dp(10), dp(10), dp(10));
    box.setBackground(Ui.rounded(0x0AFFFFFF, dp(12)));
    var mp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    mp.topMargin = dp(6);
    box.setLayoutParams(mp);

    int qrSize = dp(132);
    var qr = new ImageView(activity);
    var bitmap = qrBitmap(code, qrSize);
    // If encoding fails the ImageView stays empty but keeps its fixed size, so the layout doesn't
    // shift.
    if (bitmap != null) qr.setImageBitmap(bitmap);
    box.addView(qr, new LinearLayout.LayoutParams(qrSize, qrSize));

    var side = new LinearLayout(activity);
    side.setOrientation(LinearLayout.VERTICAL);
    var codeText = Ui.text(activity, code, 11f, Ui.TEXT_2, Ui.MEDIUM);
    codeText.setTextIsSelectable(true);
    codeText.setMaxLines(5);
    codeText.setEllipsize(TextUtils.TruncateAt.END);
    side.addView(codeText);

    var copy = chip(resString(R.string.gctl_chip_copy_code), true);
    copy.setOnClickListener(v -> {
      var clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
      // Without a clipboard service nothing is copied, yet the "copied" note still shows.
      if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("URP controls", code));
      note = resString(R.string.gctl_code_copied);
      rerender();
    });
    var cp = new LinearLayout.LayoutParams(dp(110), dp(32));
    cp.topMargin = dp(8);
    side.addView(copy, cp);
    var sp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    sp.setMarginStart(dp(12));
    box.addView(side, sp);

    return box;
  }

  /**
   * Renders the text as a QR bitmap of about {@code sizePx}, or null when it
   * can't be encoded or the size isn't positive.
   */
  static Bitmap qrBitmap(String text, int sizePx)
  {
    var code = QrCode.encode(text.getBytes(StandardCharsets.UTF_8),
      QrCode.Ecc.M, -1);
    // -1 is passed as the QR mask; null from encode (text too long) and a size of zero or less
    // both give null.
    if (code == null || sizePx <= 0) return null;

    // Quiet zone of two modules around the matrix
    int border = 2;
    // The cell size is rounded down, so the bitmap can be smaller than sizePx; for example a
    // 25-module code plus a 2-module border on each side is 29 cells, and at 400px that is 13px
    // per cell, 377px in all. The cell is always at least one pixel, so a tiny size gives a bitmap
    // larger than asked.
    int cell = Math.max(1, sizePx / (code.size + border * 2));
    int edge = (code.size + border * 2) * cell;

    var bitmap = Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    // One black block of cell×cell pixels is reused for every dark module.
    var pixels = new int[cell * cell];
    Arrays.fill(pixels, Color.BLACK);
    for (int y = 0; y < code.size; y++)
      for (int x = 0; x < code.size; x++)
        if (code.get(x, y))
          bitmap.setPixels(pixels, 0, cell, (x + border) * cell, (y + border) * cell, cell, cell);

    return bitmap;
  }

  /** Code field + "use" — the import side of sharing */
  private View importRow()
  {
    var row = baseRow(resString(R.string.gctl_use_code), resString(R.string.gctl_use_code_detail));

    var code = field("URP1-...");
    row.addView(code, new LinearLayout.LayoutParams(dp(150), dp(36)));

    var use = chip(resString(R.string.gctl_chip_use), true);
    use.setOnClickListener(v -> {
      var imported = ControlsConfig.fromShareCode(code.getText().toString());
      if (imported == null)
      {
        note = resString(R.string.gctl_not_a_code);
        rerender();
        return;
      }
      // An imported layout goes to layoutLoaded, like a loaded profile, and the plural uses the
      // imported item count.
      config = config.withSharedLayout(imported);
      note = L10n.p(activity, R.plurals.gctl_code_in_use, imported.size(), imported.size());
      listener.layoutLoaded(config);
      rerender();
    });
    var up = new LinearLayout.LayoutParams(dp(64), dp(32));
    up.setMarginStart(dp(6));
    row.addView(use, up);

    return row;
  }

  /** Inline single-line text field */
  private EditText field(String hint)
  {
    return field(activity, hint);
  }

  /** The inline text field, for the other in-game sheets too. */
  static EditText field(Activity activity, String hint)
  {
    var field = new EditText(activity);
    field.setHint(hint);
    field.setHintTextColor(Ui.TEXT_MUTED);
    field.setTextColor(Ui.TEXT);
    field.setTextSize(13f * Ui.textScale());
    field.setSingleLine(true);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    field.setPadding(Ui.dp(activity, 10), 0, Ui.dp(activity, 10), 0);
    field.setBackground(Ui.rounded(0x14FFFFFF, Ui.dp(activity, 10), Ui.dp(activity, 1), Ui.GLASS_BORDER));
    return field;
  }

  /** Vertical row: title and caption, further children go below */
  private LinearLayout column(String title, String caption)
  {
    var row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.VERTICAL);
    row.setPaddingRelative(dp(12), dp(8), dp(8), dp(8));
    row.setBackground(Ui.rounded(0x0AFFFFFF, dp(12)));
    row.addView(Ui.text(activity, title, 15f, Ui.TEXT, Ui.BOLD));
    row.addView(Ui.text(activity, caption, 12f, Ui.TEXT_MUTED, Ui.MEDIUM));
    var lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(6);
    row.setLayoutParams(lp);
    return row;
  }

  /** Horizontal row: caption block on the left, controls go to the right */
  private LinearLayout baseRow(String title, String caption)
  {
    var row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    row.setPaddingRelative(dp(12), dp(8), dp(8), dp(8));
    row.setBackground(Ui.pressable(Ui.rounded(0x0AFFFFFF, dp(12)), dp(12)));

    var captions = new LinearLayout(activity);
    captions.setOrientation(LinearLayout.VERTICAL);
    captions.addView(Ui.text(activity, title, 15f, Ui.TEXT, Ui.BOLD));
    captions.addView(Ui.text(activity, caption, 12f, Ui.TEXT_MUTED, Ui.MEDIUM));
    row.addView(captions, new LinearLayout.LayoutParams(
      0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

    var lp = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    lp.topMargin = dp(6);
    row.setLayoutParams(lp);
    return row;
  }

  private TextView chip(String label, boolean active)
  {
    return chip(activity, label, active);
  }

  /** A chip as this panel draws it, for the other in-game sheets too. */
  static TextView chip(Activity activity, String label, boolean active)
  {
    // Auto-sized: long labels shrink rather than clip at the chip edges
    var chip = Ui.text(activity, label, 12f, active ? 0xFFFFFFFF : Ui.TEXT_2, Ui.BOLD);
    chip.setGravity(Gravity.CENTER);
    chip.setBackground(Ui.pressable(active ? Ui.accent(Ui.dp(activity, 16)) : Ui.rounded(0x14FFFFFF, Ui.dp(activity, 16)), Ui.dp(activity, 16)));
    fit(chip);
    return chip;
  }

  /**
   * Keeps the label on one line, stepping its size down to two thirds of the
   * design size instead of clipping.
   */
  static void fit(TextView chip)
  {
    chip.setMaxLines(1);
    // The text size is in pixels; for 36px the chip may shrink to 24px in 1px steps, and the
    // bounds stay at least 2 and 1 so the range is never empty.
    int upper = Math.max(2, Math.round(chip.getTextSize()));
    int lower = Math.max(1, upper * 2 / 3);
    chip.setAutoSizeTextTypeUniformWithConfiguration(lower, upper, 1, TypedValue.COMPLEX_UNIT_PX);
  }

  private String resString(int resId)
  {
    return L10n.s(activity, resId);
  }

  private int dp(float value)
  {
    return Ui.dp(activity, value);
  }
}
