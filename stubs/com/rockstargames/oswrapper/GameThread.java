// Stand-in for the game engine's render thread com.rockstargames.oswrapper.GameThread: it draws
// nothing; surface and gamepad calls are recorded by the engine stand-in (urpclient.Engine).
package com.rockstargames.oswrapper;

import android.view.Surface;

import urpclient.Engine;

public final class GameThread {
    public static GameThread INSTANCE = new GameThread();

    public void onSurfaceCreated() {
        Engine.record("onSurfaceCreated");
    }

    public void onSurfaceChanged(Surface surface, int width, int height) {
        Engine.record("onSurfaceChanged", width, height);
    }

    public void onSurfaceDestroyed() {
        Engine.record("onSurfaceDestroyed");
    }

    public void onGamepadAxesChanged(int device, float lx, float ly, float rx, float ry, float lt, float rt) {
        Engine.record("onGamepadAxesChanged", device, lx, ly, rx, ry, lt, rt);
    }

    public void onGamepadButtonDown(int device, int button) {
        Engine.record("onGamepadButtonDown", device, button);
    }

    public void onGamepadButtonUp(int device, int button) {
        Engine.record("onGamepadButtonUp", device, button);
    }

    public void onGamepadConnected(int device) {
        Engine.record("onGamepadConnected", device);
    }
}
