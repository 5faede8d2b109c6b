/*
 * A player of one camera stream: configured, given a data source and a surface, then started,
 * paused, resumed and stopped.
 */
package com.hikvision.hatomplayer;

import android.graphics.SurfaceTexture;

import java.util.Map;

public interface HatomPlayer {

    void setPlayConfig(PlayConfig playConfig);

    /**
     * headers may carry token, and startTime with endTime for time-ranged playback.
     */
    void setDataSource(String url, Map<String, String> headers);

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    void start();

    void stop();

    void pause();

    void resume();
}
