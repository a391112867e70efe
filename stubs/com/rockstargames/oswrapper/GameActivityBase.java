// Stand-in for the game engine's activity com.rockstargames.oswrapper.GameActivityBase: it starts
// the engine stand-in (urpclient.Engine) and puts the game's view in its window.
package com.rockstargames.oswrapper;

import android.app.Activity;
import android.os.Bundle;

import urpclient.Engine;

public class GameActivityBase extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Engine.start(getIntent().getStringArrayExtra("packNames"),
                getIntent().getStringArrayExtra("packPaths"));
        setContentView(new GameView(this));
    }
}
