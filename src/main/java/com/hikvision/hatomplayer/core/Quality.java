/*
 * The streams a camera offers: the main stream at full quality and the lighter sub stream.
 */
package com.hikvision.hatomplayer.core;

public enum Quality {
    MAIN_STREAM,
    SUB_STREAM
}
