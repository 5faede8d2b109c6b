/*
 * Plays one camera stream through a stream client and hands the bytes it delivers to the
 * surface's renderer. Results other than 0 and stream errors are logged.
 */
package com.hikvision.hatomplayer;

import android.graphics.SurfaceTexture;
import android.util.Log;

import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.stream.StreamDataCallback;
import com.hikvision.hatomplayer.stream.HPSStreamClient;

import java.util.Map;

import standin.VideoRenderer;

/**
 * Every setter only fills a field of the client this player owns, and start attaches the callback
 * and calls play. Configuration, data source and surface therefore have to be set before start.
 */
public class DefaultHatomPlayer implements HatomPlayer {
    private static final String TAG = "DefaultHatomPlayer";
    private final HPSStreamClient client = new HPSStreamClient();
    /**
     * The field is volatile so a surface set on one thread is visible to the callbacks, which may
     * run on another thread.
     */
    private volatile SurfaceTexture surfaceTexture;

    private final StreamDataCallback callback = new StreamDataCallback() {
        @Override
        public void headData(byte[] data, int size, StreamType streamType) {
            PlayConfig config = client.playConfig;
            // The renderer is looked up for the current surface on every call. The decode flags
            // are read from the client's config as it is at that moment, so a surface or config
            // changed between frames takes effect on the next frame.
            VideoRenderer.forSurface(surfaceTexture).header(data, size, config.hardDecode, config.privateData);
        }

        @Override
        public void bodyData(byte[] data, int size, StreamType streamType) {
            VideoRenderer.forSurface(surfaceTexture).body(data, size);
        }

        @Override
        public void onPlaybackFinish() {
            log("playback finished");
        }

        @Override
        public void onError(StreamType streamType, int code, String message) {
            Log.e(TAG, streamType + " error " + code + " " + message);
        }

        @Override
        public void audioEncodeType(int encodeType) {
            log("audio encode type " + encodeType);
        }
    };

    @Override
    public void setPlayConfig(PlayConfig playConfig) {
        client.playConfig = playConfig;
    }

    @Override
    public void setDataSource(String url, Map<String, String> headers) {
        client.playUrl = url;
        client.playHeaders = headers;
    }

    @Override
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    @Override
    public void start() {
        // The callback is attached here rather than at construction, so nothing reaches the
        // renderer before the first start.
        client.streamDataCallback = callback;
        result("start", client.play());
    }

    @Override
    public void stop() {
        result("stop", client.stop());
    }

    @Override
    public void pause() {
        result("pause", client.pause());
    }

    @Override
    public void resume() {
        result("resume", client.resume());
    }

    /**
     * A result of 0 is logged only when HatomPlayerSDK.printLog is set. Any other code is always
     * logged as an error, for example "resume failed: -1", which VideoComponentTest waits for.
     */
    private void result(String action, int code) {
        if (code != 0) {
            Log.e(TAG, action + " failed: " + code);
        } else {
            log(action);
        }
    }

    private static void log(String message) {
        if (HatomPlayerSDK.printLog) {
            Log.d(TAG, message);
        }
    }
}
