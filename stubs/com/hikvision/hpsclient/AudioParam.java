/*
 * Stand-in for the native streaming library's audio parameters of a talk session.
 */
package com.hikvision.hpsclient;

public class AudioParam {
    public int encodeType;
}
