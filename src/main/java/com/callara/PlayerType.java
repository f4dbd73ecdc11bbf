package com.callara;

/**
 * How a track is played by default (preference "DEFAULT_PLAY_MODE", stored as the constant's
 * name): streamed from its address, or downloaded into the cache first and played from the file.
 */
public enum PlayerType
{
    /**
     * Stored by name, so renaming a constant leaves saved choices unreadable.
     */
    STREAM,
    DOWNLOAD
}
