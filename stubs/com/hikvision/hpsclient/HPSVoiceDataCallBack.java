/*
 * Stand-in for the native streaming library's callback of a voice talk session.
 */
package com.hikvision.hpsclient;

public interface HPSVoiceDataCallBack {

    void onHPSVoiceData(int session, int frameType, byte[] data, int size);

    void onHPSVoiceException(int session, int errorNumber, int errorCode);
}
