/*
 * A single playback mode: only STREAM exists, with ordinal 0.
 */
package com.dev.app.najwa.karam;

/** How tracks are played; STREAM is sent to AudioService as 0. */
public enum PlayerType
{
    STREAM
}
