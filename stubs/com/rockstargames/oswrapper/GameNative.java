// Stand-in for the game engine's class com.rockstargames.oswrapper.GameNative (the engine's Java
// side can't be had here). UrpGameActivity only checks that it loads.
package com.rockstargames.oswrapper;

public final class GameNative {
    private GameNative() {}
}
