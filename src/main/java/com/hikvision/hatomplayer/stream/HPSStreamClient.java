/*
 * Drives a native HPSClient streaming library over three channels: live view or time-ranged
 * playback on session, two-way voice on talkSession, and one-way broadcast on broadcastSession.
 * Each channel is a native session id, with -1 meaning none. Every start method first stops any
 * session of its kind, creates a fresh one and registers an anonymous callback. On failure it
 * reads the native error code and destroys the session. Callbacks compare the reporting session id
 * before passing data or errors to streamDataCallback. Most methods return 0 on success, -1 when
 * no session exists or none could be created, or the native last-error code.
 */
package com.hikvision.hatomplayer.stream;

import android.text.TextUtils;

import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.util.Util;
import com.hikvision.hpsclient.AudioParam;
import com.hikvision.hpsclient.HPSBroadcastDataCallBack;
import com.hikvision.hpsclient.HPSClient;
import com.hikvision.hpsclient.HPSDataCallback;
import com.hikvision.hpsclient.HPSVoiceDataCallBack;

public class HPSStreamClient extends StreamClient {
    private boolean playbackFinished = false;

    /**
     * Applies the configured RTSP timeout only when it is positive; zero or negative leaves the
     * session's timeout untouched. It needs a valid session id, so play() calls it after creating
     * the session and before starting either stream.
     */
    private void applyRtspTimeout() {
        if (playConfig.timeout > 0) {
            HPSClient.setRtspTimeout(session, playConfig.timeout);
        }
    }

    /**
     * Starts one-way broadcast, stopping any earlier broadcast first so only one broadcast session
     * is held. Incoming broadcast data is ignored; only exceptions are forwarded, as
     * STREAM_BROADCAST errors carrying the native message.
     */
    @Override
    public int broadcast() {
        String tempUrl = Util.checkStringNotNull(broadcastUrl, "broadcastUrl is null");
        if (broadcastSession != -1) {
            stopBroadcast();
        }
        broadcastSession = HPSClient.createSession();
        if (broadcastSession == -1) {
            return -1;
        }
        String token = "";
        if (broadcastHeaders != null && !broadcastHeaders.isEmpty()) {
            token = broadcastHeaders.get("token");
        }
        if (!HPSClient.startBroadcast(broadcastSession, new HPSBroadcastDataCallBack() {
            @Override
            public void onHPSBroadcastData(int session, int index, byte[] data, int size) {

            }

            @Override
            public void onHPSBroadcastException(int session, int index, int errorNumber, String message) {
                if (session == broadcastSession) {
                    notifyError(StreamType.STREAM_BROADCAST, errorNumber, message);
                }
            }
        }, tempUrl, broadcastIndexCodes, token)) {
            // The error is read while the session still exists, before it is destroyed.
            // broadcastSession then returns to -1 so later calls see no broadcast.
            int error = HPSClient.getLastError(broadcastSession);
            HPSClient.destroySession(broadcastSession);
            broadcastSession = -1;
            return error;
        }
        return 0;
    }

    /**
     * Returns -1 when no live or playback session exists; otherwise returns the native error code
     * if the library refuses the rate.
     */
    @Override
    public int changeRate(float rate) {
        if (session == -1) {
            return -1;
        }
        if (!HPSClient.changeRate(session, rate)) {
            return HPSClient.getLastError(session);
        }
        return 0;
    }

    /**
     * Opens and starts the new live session before tearing down the old one, so the current stream
     * keeps running if the switch fails.
     */
    @Override
    public int changeStream(Quality quality) {
        Util.checkNotNull(playConfig, "playInfo is null ,you should setPlayConfig() before changeStream");
        String tempUrl = Util.checkStringNotNull(playUrl, "url is null,you should setDataSource() before changeStream");
        int newSession = createSession();
        if (newSession == -1) {
            return -1;
        }
        String token = "";
        if (playHeaders != null && !playHeaders.isEmpty()) {
            token = playHeaders.get("token");
        }
        // reset is false because the field session still holds the old stream, and a failed start
        // must not clear it.
        int error = startRealPlay(newSession, tempUrl, token, false);
        if (error != 0) {
            // Only the new session is released on failure; the old one is left playing.
            HPSClient.stop(newSession);
            HPSClient.destroySession(newSession);
            return error;
        }
        // stop() releases the old session; only then does the field point at the new one.
        stop();
        session = newSession;
        // stop() returns early without clearing the flag when there was no old session, so it is
        // reset here as well.
        playbackFinished = false;
        return 0;
    }

    /**
     * Releases the play and talk sessions and clears the end-of-playback flag. It returns 0 even
     * if stopTalk reports an error.
     */
    @Override
    public int destroy() {
        playbackFinished = false;
        if (session != -1 || talkSession != -1) {
            if (session != -1) {
                stop();
            }
            if (talkSession != -1) {
                stopTalk();

            }
        }

        return 0;
    }

    /**
     * Like resume(), returns -1 without a session, and otherwise returns the native error when the
     * library refuses.
     */
    @Override
    public int pause() {
        if (session == -1) {
            return -1;
        }
        if (!HPSClient.pause(session)) {
            return HPSClient.getLastError(session);
        }
        return 0;
    }

    /**
     * Chooses time-ranged playback when both the startTime and endTime headers are non-empty, and
     * live view otherwise. For example, startTime set with endTime missing falls through to live
     * play.
     */
    @Override
    public int play() {
        Util.checkNotNull(playConfig, "playInfo is null ,you should setPlayConfig() before play");
        String tempUrl = Util.checkStringNotNull(playUrl, "url is null,you should setDataSource() before play");
        // Any running play session is released before the field is overwritten, so its native id
        // is not lost.
        if (session != -1) {
            stop();
        }
        // Assigned to the field before starting because both start helpers and the playback
        // callbacks read session.
        session = createSession();
        if (session == -1) {
            return -1;
        }
        String startTime = "";
        String endTime = "";
        String token = "";
        if (playHeaders != null && !playHeaders.isEmpty()) {
            startTime = playHeaders.get("startTime");
            endTime = playHeaders.get("endTime");
            token = playHeaders.get("token");
        }
        applyRtspTimeout();
        if (hasTimeRange(startTime, endTime)) {
            return startPlayback(tempUrl, token, startTime, endTime);
        } else {
            // reset is true so a failed live start leaves session at -1.
            return startRealPlay(session, tempUrl, token, true);
        }
    }

    @Override
    public int resume() {
        if (session == -1) {
            return -1;
        }
        if (!HPSClient.resume(session)) {
            return HPSClient.getLastError(session);
        }

        return 0;
    }

    /**
     * Returns 0 once a broadcast session exists; the native send result is not checked.
     * sendTalkData behaves the same way for talkSession.
     */
    @Override
    public int sendBroadcastData(byte[] data, int size) {
        if (broadcastSession == -1) {
            return -1;
        }
        HPSClient.sendVoiceData(broadcastSession, data, size);

        return 0;
    }

    @Override
    public int sendTalkData(byte[] data, int size) {
        if (talkSession == -1) {
            return -1;
        }
        HPSClient.sendVoiceData(talkSession, data, size);

        return 0;
    }

    /**
     * Returns 0 when there is no session. Clearing the flag lets the next stream report its own
     * end of playback.
     */
    @Override
    public int stop() {
        if (session == -1) {
            return 0;
        }
        HPSClient.stop(session);
        HPSClient.destroySession(session);
        session = -1;
        playbackFinished = false;

        return 0;
    }

    @Override
    public int stopBroadcast() {
        if (broadcastSession == -1) {
            return 0;
        }
        HPSClient.stop(broadcastSession);
        HPSClient.destroySession(broadcastSession);
        broadcastSession = -1;

        return 0;
    }

    /**
     * Unlike stop(), this reports native failures. On failure talkSession keeps its id, so a later
     * call can try again to release it.
     */
    @Override
    public int stopTalk() {
        if(talkSession == -1){
            return 0;
        }
        if (!HPSClient.stop(talkSession)) {
            return HPSClient.getLastError(talkSession);
        }
        if (!HPSClient.destroySession(talkSession)) {
            return HPSClient.getLastError(talkSession);
        }
        talkSession = -1;
        return 0;
    }

    /**
     * Starts two-way voice, then queries the session's audio parameters so streamDataCallback
     * learns the encode type. Received voice frames go to bodyData as STREAM_TALK; exceptions
     * forward errorCode with an empty message.
     */
    @Override
    public int talk() {
        final String tempUrl = Util.checkStringNotNull(voiceTalkUrl, "talkUrl is null");
        if (talkSession != -1) {
            stopTalk();
        }
        talkSession = HPSClient.createSession();
        if (talkSession == -1) {
            return -1;
        }
        String token = "";
        if (voiceTalkHeaders != null && !voiceTalkHeaders.isEmpty()) {
            token = voiceTalkHeaders.get("token");
        }
        if (!HPSClient.startVoiceTalk(talkSession, new HPSVoiceDataCallBack() {
            @Override
            public void onHPSVoiceData(int session, int frameType, byte[] data, int size) {
                if (session == talkSession && streamDataCallback != null) {
                    streamDataCallback.bodyData(data, size, StreamType.STREAM_TALK);
                }
            }

            @Override
            public void onHPSVoiceException(int session, int errorNumber, int errorCode) {
                if (session == talkSession) {
                    notifyError(StreamType.STREAM_TALK, errorCode, "");
                }
            }
        }, tempUrl, token)) {
            int error = HPSClient.getLastError(talkSession);
            HPSClient.destroySession(talkSession);
            talkSession = -1;
            return error;
        }
        AudioParam audioParam = new AudioParam();
        // When the audio query fails, the session is stopped, destroyed and cleared, and the native
        // error is returned.
        if (!HPSClient.getAudioInfo(talkSession, audioParam)) {
            int error = HPSClient.getLastError(talkSession);
            HPSClient.stop(talkSession);
            HPSClient.destroySession(talkSession);
            talkSession = -1;
            return error;
        }
        if (streamDataCallback != null) {
            streamDataCallback.audioEncodeType(audioParam.encodeType);
        }

        return 0;
    }

    /**
     * Creates a native session; -1 means creation failed.
     */
    private int createSession() {
        return HPSClient.createSession();
    }

    /**
     * Starts live view on playSession. The id is captured as final so callbacks match the session
     * they were registered with, not whatever the field holds later. reset is true from play(),
     * where the field is that session, and false from changeStream(), where the field still holds
     * the old stream and changeStream releases the new session itself on failure.
     */
    private int startRealPlay(final int playSession, String tempUrl, String token, boolean reset) {
        if (HPSClient.startRealPlay(playSession, new HPSDataCallback() {
            @Override
            public void onHPSException(int sessionID, int intParam, int code) {
                if (sessionID == playSession) {
                    notifyError(StreamType.STREAM_REAL_PLAY, code, "");
                }
            }

            @Override
            public void onHPSStreamData(int sessionID, int dataType, byte[] bytes, int length) {
                if (sessionID == playSession) {
                    dispatchData(dataType, bytes, length, StreamType.STREAM_REAL_PLAY);
                }
            }
        }, tempUrl, token, playConfig.waterConfig)) {
            return 0;
        } else {
            int error = HPSClient.getLastError(playSession);
            if (reset) {
                HPSClient.destroySession(playSession);
                session = -1;
            }
            return error;
        }
    }

    /**
     * Starts time-ranged playback on the field session. Its callbacks compare against the field
     * when each event arrives, so once stop() sets the field to -1, events from the old id no
     * longer match.
     */
    private int startPlayback(String tempUrl, String token, String startTime, String endTime) {
        if (HPSClient.playbackByTimeEx(session, new HPSDataCallback() {
            @Override
            public void onHPSException(int sessionID, int intParam, int code) {
                if (sessionID == session) {
                    notifyError(StreamType.STREAM_FILE, code, "");
                }
            }

            @Override
            public void onHPSStreamData(int sessionID, int dataType, byte[] bytes, int length) {
                if (sessionID == session) {
                    dispatchData(dataType, bytes, length, StreamType.STREAM_FILE);
                }
            }
        }, tempUrl, token, startTime, endTime, playConfig.waterConfig)) {
            return 0;
        } else {
            int error = HPSClient.getLastError(session);
            HPSClient.destroySession(session);
            session = -1;
            return error;
        }
    }

    // 1: stream header, 2 and 18: stream body, 100: end of playback
    private void dispatchData(int dataType, byte[] bytes, int length, StreamType streamType) {
        // With no callback set nothing is forwarded, not even the end-of-playback notice, and the
        // flag stays false.
        if (streamDataCallback == null) {
            return;
        }
        if (dataType == 1) {
            streamDataCallback.headData(bytes, length, streamType);
            return;
        }
        if (dataType == 2 || dataType == 18) {
            streamDataCallback.bodyData(bytes, length, streamType);
            return;
        }
        // The flag makes onPlaybackFinish fire at most once per stream. For example, two type-100
        // packets in a row call it once until stop() or changeStream() clears it. Any other data
        // type is dropped.
        if (dataType == 100 && !playbackFinished) {
            playbackFinished = true;
            streamDataCallback.onPlaybackFinish();
        }
    }

    /**
     * True only when both strings are non-empty; TextUtils.isEmpty treats null as empty.
     */
    private boolean hasTimeRange(String startTime, String endTime) {
        return !TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime);
    }

    /**
     * Every stream error in this class passes through here and is dropped when no callback is set.
     */
    private void notifyError(StreamType streamType, int code, String message) {
        if (streamDataCallback != null) {
            streamDataCallback.onError(streamType, code, message);
        }
    }
}
