/*
 * Options of one player; timeout is the RTSP timeout in seconds, applied only when positive.
 */
package com.hikvision.hatomplayer;

public class PlayConfig {
    public boolean hardDecode;
    public boolean privateData;
    public int timeout;
    public String waterConfig;
}
