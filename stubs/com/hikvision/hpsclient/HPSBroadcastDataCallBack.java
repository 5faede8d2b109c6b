/*
 * Stand-in for the native streaming library's callback of a broadcast session.
 */
package com.hikvision.hpsclient;

public interface HPSBroadcastDataCallBack {

    void onHPSBroadcastData(int session, int index, byte[] data, int size);

    void onHPSBroadcastException(int session, int index, int errorNumber, String message);
}
