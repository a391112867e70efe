package net.dramevan.mobile.game;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The pad's mouse — a pointer drawn over the game, moved by the pad; its taps
 * reach the views as synthetic touch events.
 */
final class PadCursor extends View {

   /** Screen widths per second at full deflection. */
   static final float SPEED = 0.9f;

   /** D-pad nudge, dp. */
   static final float NUDGE_DP = 10;

   private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
   private final float size;

   /**
    * -1 means not yet placed. show(), moveBy() and onDraw() test for it.
    */
   private float x = -1, y = -1;

   PadCursor(Context ctx) {
      super(ctx);
      var density = ctx.getResources().getDisplayMetrics().density;
      size = 11 * density;
      fill.setColor(0x66FFFFFF);
      edge.setStyle(Paint.Style.STROKE);
      edge.setStrokeWidth(2.5f * density);
      edge.setColor(Color.WHITE);
      // Not clickable, so the full-screen overlay doesn't consume the touches meant for the views
      // beneath it.
      setClickable(false);
      setFocusable(false);
   }

   /** Onto the screen, but hidden until shown. */
   static PadCursor attach(ViewGroup root) {
      var c = new PadCursor(root.getContext());
      c.setVisibility(GONE);
      root.addView(c, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
      return c;
   }

   /**
    * Show or hide. The first appearance puts it at the centre.
    */
   void show(boolean visible) {
      if (visible && x < 0 && getWidth() > 0) {
         x = getWidth() / 2f;
         y = getHeight() / 2f;
      }
      // Raised above any views added to the parent after attach().
      if (visible) bringToFront();
      setVisibility(visible ? VISIBLE : GONE);
   }

   boolean showing() {
      return getVisibility() == VISIBLE;
   }

   /**
    * One step of movement. {@code ux/uy} the deflection, {@code dtMs} the frame time: so
    * the speed doesn't depend on the frame rate.
    */
   void drift(float ux, float uy, long dtMs) {
      // Example: 1080 px wide, 16 ms frame, full deflection gives 1080 * 0.9 * 16 / 1000 ≈ 15.6
      // px. The max() keeps the step nonzero before layout.
      var step = Math.max(getWidth(), 1) * SPEED * dtMs / 1000f;
      moveBy(ux * step, uy * step);
   }

   /** One step on the D-pad: dx,dy in {-1,0,1}. */
   void nudge(int dx, int dy) {
      var px = NUDGE_DP * getResources().getDisplayMetrics().density;
      moveBy(dx * px, dy * px);
   }

   private void moveBy(float dx, float dy) {
      if (x < 0) {
         x = getWidth() / 2f;
         y = getHeight() / 2f;
      }
      // Kept within the view, from 0 to width - 1 inclusive.
      x = Math.max(0, Math.min(getWidth() - 1, x + dx));
      y = Math.max(0, Math.min(getHeight() - 1, y + dy));
      invalidate();
   }

   /**
    * A click at the cursor: a synthetic touch-screen ACTION_DOWN dispatched
    * through the activity, and the ACTION_UP 60 ms later.
    */
   void tap(Activity act) {
      var at = new int[2];
      getLocationInWindow(at);
      // Activity.dispatchTouchEvent takes window coordinates, so the view's offset is added.
      var windowX = at[0] + x;
      var windowY = at[1] + y;
      var t = SystemClock.uptimeMillis();
      // The UP reuses the down time t, so both events form one gesture. The last argument is the
      // meta state.
      var down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, windowX, windowY, 0);
      down.setSource(InputDevice.SOURCE_TOUCHSCREEN);
      act.dispatchTouchEvent(down);
      down.recycle();
      // windowX and windowY are captured, so moving the cursor during the 60 ms doesn't move the
      // release.
      postDelayed(() -> {
         var up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, windowX, windowY, 0);
         up.setSource(InputDevice.SOURCE_TOUCHSCREEN);
         act.dispatchTouchEvent(up);
         up.recycle();
      }, 60);
   }

   @Override
   protected void onDraw(Canvas canvas) {
      if (x < 0) {
         if (getWidth() == 0) return;
         x = getWidth() / 2f;
         y = getHeight() / 2f;
      }
      canvas.drawCircle(x, y, size, fill);
      canvas.drawCircle(x, y, size, edge);
   }
}
