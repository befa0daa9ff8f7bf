package com.mivorio.dev455392.app967411;

/**
 * How audio is played, stored by name under the "player_type" preference.
 */
public enum PlayerType {
    STREAM
}
