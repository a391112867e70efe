// Stand-in for the game engine's view com.rockstargames.oswrapper.GameView: a plain SurfaceView
// that tells the engine stand-in's GameThread about its surface. hasFocus is read and written by
// WarmGameActivity through reflection.
package com.rockstargames.oswrapper;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {
    private boolean hasFocus;

    public GameView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        getHolder().addCallback(this);
    }

    @Override
    public void onWindowFocusChanged(boolean focus) {
        super.onWindowFocusChanged(focus);
        hasFocus = focus;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        GameThread.INSTANCE.onSurfaceCreated();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        GameThread.INSTANCE.onSurfaceChanged(holder.getSurface(), width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        GameThread.INSTANCE.onSurfaceDestroyed();
    }
}
