package com.miritix.luckydube;

/**
 * How the player gets its tracks; the name is what the podcast preferences store.
 */
enum PlayerType {
    /**
     * The stored value is the constant's name, so renaming it breaks the match with saved
     * preferences.
     */
    STREAM
}
