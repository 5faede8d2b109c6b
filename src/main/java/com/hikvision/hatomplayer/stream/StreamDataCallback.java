/*
 * Receives what a stream client's sessions deliver.
 */
package com.hikvision.hatomplayer.stream;

import com.hikvision.hatomplayer.core.StreamType;

/**
 * The same callback receives play, talk and broadcast data, and the StreamType tells them apart.
 * Only the first size bytes of data are used by the tests.
 */
public interface StreamDataCallback {

    void headData(byte[] data, int size, StreamType streamType);

    void bodyData(byte[] data, int size, StreamType streamType);

    void onPlaybackFinish();

    void onError(StreamType streamType, int code, String message);

    void audioEncodeType(int encodeType);
}
