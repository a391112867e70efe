package net.dramevan.mobile.game;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Log of the buttons a game showed the player, kept per mode — the source for
 * the layout designer's ghost overlay. Stored as a text file in the data
 * directory's "files" folder.
 */
public final class ControlsSeen
{
  /** One recorded button: a data-model key + the rectangle it got on screen,
   *  fractions of the screen, plus the label seen at recording time (empty
   *  when the line has none) */
  public static final class Item
  {
    public final int mode;
    public final String key;
    public final String name;
    public final float left, top, right, bottom;

    public Item(int mode, String key, String name,
      float left, float top, float right, float bottom)
    {
      this.mode = mode;
      this.key = key;
      // A null label is stored as "", so encode never writes "null".
      this.name = name == null ? "" : name;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public float width() { return right - left; }

    public float height() { return bottom - top; }
  }

  static final String FILE_NAME = "controls_seen.txt";
  private static final String TAG = "urphost";

  private final List<Item> items;

  public ControlsSeen(List<Item> items)
  {
    // A copy wrapped read-only, so later changes to the caller's list don't reach the log.
    this.items = Collections.unmodifiableList(new ArrayList<>(items));
  }

  /** Buttons recorded for a mode, in recorded order */
  public List<Item> items(int mode)
  {
    var result = new ArrayList<Item>();
    for (var item : items)
      if (item.mode == mode) result.add(item);

    return result;
  }

  public boolean isEmpty() { return items.isEmpty(); }

  // --- serialization: one item per line; the name is the verbatim rest ---

  String encode()
  {
    var out = new StringBuilder();
    for (var item : items)
      out.append(String.format(Locale.ROOT, "%d %s %.4f %.4f %.4f %.4f %s\n",
        item.mode, item.key, item.left, item.top, item.right, item.bottom,
        item.name.replace('\n', ' ')));

    return out.toString();
  }

  /** Lenient: unknown/broken lines are skipped, rectangles are validated so a
   *  bad record can't blow up the ghost paint */
  static ControlsSeen decode(String text)
  {
    var items = new ArrayList<Item>();
    if (text != null)
      for (var line : text.split("\n"))
      {
        // Six space-separated fields, the label verbatim as the rest of the
        // line — labels are free text and may contain spaces
        var parts = line.split(" ", 7);
        if (parts.length < 6) continue;

        try
        {
          int mode = Integer.parseInt(parts[0]);
          // Only modes 0 to 2 and keys accepted by ControlLayout.validKey are kept.
          if (mode < 0 || mode >= ControlLayout.MODES
            || !ControlLayout.validKey(parts[1])) continue;

          float left = Float.parseFloat(parts[2]);
          float top = Float.parseFloat(parts[3]);
          float right = Float.parseFloat(parts[4]);
          float bottom = Float.parseFloat(parts[5]);
          // The negated comparisons also reject NaN. Rectangles may reach one screen beyond each
          // edge, from -1 to 2, but they must not be empty.
          if (!(right > left) || !(bottom > top)
            || left < -1f || top < -1f || right > 2f || bottom > 2f) continue;

          items.add(new Item(mode, parts[1], parts.length > 6 ? parts[6] : "",
            left, top, right, bottom));
        }
        catch (NumberFormatException ignored) { }
      }

    return new ControlsSeen(items);
  }

  // --- persistence ---

  static File file(String dataDir)
  {
    return new File(new File(dataDir, "files"), FILE_NAME);
  }

  /** Loads the log; an unreadable file reads as empty */
  public static ControlsSeen load(String dataDir)
  {
    var file = file(dataDir);
    if (!file.exists()) return new ControlsSeen(Collections.emptyList());
    try
    {
      return decode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      Log.e(TAG, "Can't read the seen buttons", e);
      return new ControlsSeen(Collections.emptyList());
    }
  }

  void save(String dataDir)
  {
    var file = file(dataDir);
    // The tmp file is written fully, then renamed over the target, so readers never see a
    // half-written log; if the write fails the old file stays.
    file.getParentFile().mkdirs();

    var tmp = new File(file.getPath() + ".tmp");
    try (var out = new FileOutputStream(tmp))
    {
      out.write(encode().getBytes(StandardCharsets.UTF_8));
    }
    catch (IOException e)
    {
      Log.e(TAG, "Can't save the seen buttons", e);
      return;
    }
    if (!tmp.renameTo(file))
      Log.e(TAG, "Can't save the seen buttons (rename)");
  }
}
