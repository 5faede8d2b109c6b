/*
 * The state a stream client works on, filled in by the player: session ids are -1 while there is
 * none.
 */
package com.hikvision.hatomplayer.stream;

import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.Quality;

import java.util.Map;

/**
 * Each operation returns an int code; the player and the tests treat 0 as success.
 */
public abstract class StreamClient {
    /**
     * The session ids are volatile so a reset on one thread is seen on others. PlayerTest checks
     * for -1 after a failed start and after destroy.
     */
    public volatile int session = -1;
    public volatile int talkSession = -1;
    public volatile int broadcastSession = -1;
    public PlayConfig playConfig;
    public String playUrl;
    public Map<String, String> playHeaders;
    public String voiceTalkUrl;
    public Map<String, String> voiceTalkHeaders;
    public String broadcastUrl;
    public Map<String, String> broadcastHeaders;
    public String broadcastIndexCodes;
    /**
     * One callback serves every session of this client.
     */
    public StreamDataCallback streamDataCallback;

    public abstract int play();

    public abstract int pause();

    public abstract int resume();

    public abstract int stop();

    public abstract int changeStream(Quality quality);

    public abstract int changeRate(float rate);

    public abstract int talk();

    public abstract int sendTalkData(byte[] data, int size);

    public abstract int stopTalk();

    public abstract int broadcast();

    public abstract int sendBroadcastData(byte[] data, int size);

    public abstract int stopBroadcast();

    public abstract int destroy();
}
