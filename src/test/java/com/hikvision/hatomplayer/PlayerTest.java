/*
 * Runs HPSStreamClient against a MediaServer on a local port, with the test instance itself as the
 * stream callback. Header and body bytes accumulate in stream, and the other deliveries become
 * short strings in events, which the tests poll with await. Each test gets a fresh instance, so
 * client, server and buffers start empty. tearDown releases the client's sessions before closing
 * the server.
 */
package com.hikvision.hatomplayer;

import static org.junit.Assert.*;

import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.stream.StreamDataCallback;
import com.hikvision.hatomplayer.stream.HPSStreamClient;
import com.hikvision.hpsclient.HPSClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.dcloud.uniplugin.ComponentAppProxy;
import standin.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest implements StreamDataCallback {
    private final byte[] media = new byte[3000];
    private MediaServer server;
    private String url;
    private final HPSStreamClient client = new HPSStreamClient();
    private final ByteArrayOutputStream stream = new ByteArrayOutputStream();
    /**
     * The list is copy-on-write because callbacks add to it from the client's reader thread while
     * the test thread reads it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fixed seed means every run serves the same 3000 bytes that the assertions compare
        // against.
        new Random(1).nextBytes(media);
        // Port 0 lets the system pick a free port, which getPort then reports for the URL.
        server = new MediaServer(0, media, 7);
        url = "rtsp://127.0.0.1:" + server.getPort() + "/cam";
        client.playConfig = new PlayConfig();
        client.playUrl = url;
        client.streamDataCallback = this;
    }

    @After
    public void tearDown() throws Exception {
        client.destroy();
        client.stopBroadcast();
        server.close();
    }

    @Test
    public void appStartInitialisesSdk() {
        new ComponentAppProxy().onCreate(RuntimeEnvironment.getApplication());
        // The check is assertSame, so the SDK must store exactly the application object, which is
        // what getApplicationContext returns here.
        assertSame(RuntimeEnvironment.getApplication(), HatomPlayerSDK.context);
    }

    @Test
    public void timeRangedPlaybackDeliversFileAndFinishesOnce() throws Exception {
        client.playHeaders = Map.of("token", "t0k3n", "startTime", "20261224T000000Z", "endTime", "20261224T000100Z");
        assertEquals(0, client.play());
        // After finish arrives, the 200 ms sleep gives a duplicate finish, or late bytes, time to
        // show up before stream is compared byte for byte and events must hold exactly one
        // "finish".
        await(() -> events.contains("finish"));
        Thread.sleep(200);
        assertArrayEquals(media, stream.toByteArray());
        assertEquals(List.of("finish"), events);
    }

    @Test
    public void liveWithoutEndTimeKeepsStreamingUntilServerFails() throws Exception {
        client.playHeaders = Map.of("startTime", "20261224T000000Z");
        assertEquals(0, client.play());
        // Without endTime the stream must run past two full copies of the media (more than 6000
        // bytes). Closing the server must then produce a lost-connection error and no finish.
        await(() -> stream.size() > 2 * media.length);
        server.close();
        await(() -> events.contains("error STREAM_REAL_PLAY " + HPSClient.ERROR_CONNECTION_LOST));
        assertFalse(events.contains("finish"));
    }

    @Test
    public void changeStreamSwitchesOrKeepsOldStream() throws Exception {
        assertEquals(0, client.play());
        int old = client.session;
        assertEquals(0, client.changeStream(Quality.SUB_STREAM));
        assertNotEquals(old, client.session);
        old = client.session;
        // After a successful switch, pointing playUrl at a dead port makes the next change fail
        // with ERROR_CONNECT. The session id must stay the same, and the byte count must keep
        // growing, which shows the old stream still plays.
        client.playUrl = unreachableUrl();
        assertEquals(HPSClient.ERROR_CONNECT, client.changeStream(Quality.MAIN_STREAM));
        assertEquals(old, client.session);
        int size = stream.size();
        await(() -> stream.size() > size);
    }

    @Test
    public void changeRateNeedsSessionAndPlayableRate() {
        // Before play there is no session, so changeRate gives -1. A rate of 2 is accepted, while
        // 100 falls outside the stub's range of 1/8 to 8.
        assertEquals(-1, client.changeRate(2));
        assertEquals(0, client.play());
        assertEquals(0, client.changeRate(2));
        assertEquals(HPSClient.ERROR_RATE, client.changeRate(100));
    }

    @Test
    public void talkReportsEncodeTypeAndEchoesVoice() throws Exception {
        client.voiceTalkUrl = url;
        assertEquals(0, client.talk());
        // This is checked without await, so the encode type must already have been reported when
        // talk() returns.
        assertEquals(List.of("encode 7"), events);
        assertEquals(0, client.sendTalkData(new byte[]{1, 2, 3}, 3));
        await(() -> events.contains("talk 3"));
        assertEquals(0, client.stopTalk());
        assertEquals(-1, client.sendTalkData(new byte[1], 1));
    }

    @Test
    public void talkWithoutAudioInfoLeavesNoSession() throws Exception {
        // The socket accepts connections but never sends audio info, so talk fails with
        // ERROR_NO_AUDIO only after the stub's 5000 ms wait, and no talk session may remain.
        try (ServerSocket silent = new ServerSocket(0)) {
            client.voiceTalkUrl = "rtsp://127.0.0.1:" + silent.getLocalPort() + "/";
            assertEquals(HPSClient.ERROR_NO_AUDIO, client.talk());
            assertEquals(-1, client.talkSession);
        }
    }

    @Test
    public void broadcastSendsAudioAndReportsLostServer() throws Exception {
        client.broadcastUrl = url;
        client.broadcastIndexCodes = "cam1,cam2";
        assertEquals(0, client.broadcast());
        assertEquals(0, client.sendBroadcastData(new byte[100], 100));
        // voiceReceived counts the voice bytes that arrived at the server. The test waits for
        // exactly the 100 that were sent.
        await(() -> server.voiceReceived.get() == 100);
        server.close();
        await(() -> events.contains("error STREAM_BROADCAST " + HPSClient.ERROR_CONNECTION_LOST));
        assertEquals(0, client.stopBroadcast());
        assertEquals(-1, client.sendBroadcastData(new byte[1], 1));
    }

    @Test
    public void errorsAndRelease() throws Exception {
        client.playUrl = null;
        // A null playUrl throws before any connection is made, with the exact message checked
        // here.
        NullPointerException e = assertThrows(NullPointerException.class, client::play);
        assertEquals("url is null,you should setDataSource() before play", e.getMessage());
        client.playUrl = unreachableUrl();
        assertEquals(HPSClient.ERROR_CONNECT, client.play());
        assertEquals(-1, client.session);
        client.playUrl = url;
        client.voiceTalkUrl = url;
        assertEquals(0, client.play());
        assertEquals(0, client.talk());
        // destroy has to reset both the play session and the talk session to -1, after which pause
        // returns -1.
        assertEquals(0, client.destroy());
        assertEquals(-1, client.session);
        assertEquals(-1, client.talkSession);
        assertEquals(-1, client.pause());
    }

    /**
     * Binding port 0 and closing the socket at once yields a port with nothing listening, so a
     * connection to it fails. Another process could take that port in between.
     */
    static String unreachableUrl() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            return "rtsp://127.0.0.1:" + closed.getLocalPort() + "/";
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 s, then asserts once more. A condition that turned
     * true late still passes, and one that stays false fails here.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * headData and bodyData synchronize on the test instance so their writes to stream do not
     * interleave.
     */
    public synchronized void headData(byte[] data, int size, StreamType streamType) {
        stream.write(data, 0, size);
    }

    public synchronized void bodyData(byte[] data, int size, StreamType streamType) {
        // Echoed talk audio is counted in events instead of being written to stream, so it never
        // mixes with the media bytes.
        if (streamType == StreamType.STREAM_TALK) {
            events.add("talk " + size);
        } else {
            stream.write(data, 0, size);
        }
    }

    public void onPlaybackFinish() {
        events.add("finish");
    }

    public void onError(StreamType streamType, int code, String message) {
        events.add("error " + streamType + " " + code);
    }

    public void audioEncodeType(int encodeType) {
        events.add("encode " + encodeType);
    }
}
