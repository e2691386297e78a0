package uk.dralarix.sinach;

/**
 * How the players take a track: streamed, or downloaded first.
 */
public enum StreamType {
    STREAM,
    DOWNLOAD
}
