// Stand-in for the older game build's activity com.rockstargames.gtasa.GTASA: it starts the engine
// stand-in (urpclient.Engine), shows the game's view and reports no gamepad of its own.
package com.rockstargames.gtasa;

import android.app.Activity;
import android.os.Bundle;

import com.rockstargames.oswrapper.GameView;

import urpclient.Engine;

public class GTASA extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Engine.start(null, null);
        setContentView(new GameView(this));
    }

    /** -1: no gamepad. */
    public int GetGamepadType(int playerId) {
        return -1;
    }

    public int GetGamepadButtons(int playerId) {
        return 0;
    }

    public float GetGamepadAxis(int playerId, int axis) {
        return 0f;
    }
}
