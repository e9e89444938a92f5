/*
 * The single way of playing tracks, read back from preferences by name.
 */
package id.pritafen.lagusedihlengkap;

/**
 * How tracks are played. STREAM stays first: its ordinal is the 0 the PLAYER_TYPE extras send.
 */
public enum PlayerType {
    STREAM
}
