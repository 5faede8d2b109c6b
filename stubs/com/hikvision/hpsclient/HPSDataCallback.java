/*
 * Stand-in for the native streaming library's callback of a live or playback session.
 */
package com.hikvision.hpsclient;

public interface HPSDataCallback {

    void onHPSException(int sessionID, int intParam, int code);

    void onHPSStreamData(int sessionID, int dataType, byte[] bytes, int length);
}
