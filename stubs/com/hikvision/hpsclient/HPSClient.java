/*
 * Stand-in for the native streaming library, which no registry serves: a small replacement that
 * really connects over TCP to the host and port of the URL (554 when the URL names none), sends
 * one request line (mode, path, token, start and end time, index codes, tab-separated) and then
 * exchanges frames (type and length as ints, then the bytes) with the media server of
 * standin.MediaServer. A reader thread per session hands what arrives to the session's callback.
 */
package com.hikvision.hpsclient;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.IntConsumer;

public class HPSClient {
    public static final int HEADER = 1, BODY = 2, AUDIO_INFO = 3, VOICE = 4, RATE = 5, END = 100;
    public static final int ERROR_NO_SESSION = 1, ERROR_CONNECT = 2, ERROR_CONNECTION_LOST = 3,
            ERROR_NO_AUDIO = 4, ERROR_RATE = 5;
    private static final int MAX_SESSIONS = 64, AUDIO_WAIT_MS = 5000;
    private static final float MIN_RATE = 1 / 8f, MAX_RATE = 8;
    private static final AtomicInteger nextId = new AtomicInteger();
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();

    private static class Session {
        volatile int lastError;
        int timeout;
        Socket socket;
        DataOutputStream out;
        boolean paused;
        volatile boolean stopped;
        int encodeType = -1;
    }

    public static int createSession() {
        if (sessions.size() >= MAX_SESSIONS) {
            return -1;
        }
        int id = nextId.getAndIncrement();
        sessions.put(id, new Session());
        return id;
    }

    public static boolean destroySession(int session) {
        Session s = sessions.remove(session);
        if (s != null) {
            close(s);
        }
        return s != null;
    }

    /** Seconds, for connecting and reading. */
    public static boolean setRtspTimeout(int session, int timeout) {
        Session s = sessions.get(session);
        if (s != null) {
            s.timeout = timeout * 1000;
        }
        return s != null;
    }

    public static boolean startRealPlay(int session, HPSDataCallback callback, String url, String token, String waterConfig) {
        return start(session, "REAL", url, token, "", "", "",
                (type, data) -> callback.onHPSStreamData(session, type, data, data.length),
                code -> callback.onHPSException(session, 0, code));
    }

    public static boolean playbackByTimeEx(int session, HPSDataCallback callback, String url, String token,
                                           String startTime, String endTime, String waterConfig) {
        return start(session, "PLAYBACK", url, token, startTime, endTime, "",
                (type, data) -> callback.onHPSStreamData(session, type, data, data.length),
                code -> callback.onHPSException(session, 0, code));
    }

    public static boolean startVoiceTalk(int session, HPSVoiceDataCallBack callback, String url, String token) {
        return start(session, "TALK", url, token, "", "", "",
                (type, data) -> callback.onHPSVoiceData(session, type, data, data.length),
                code -> callback.onHPSVoiceException(session, 0, code));
    }

    public static boolean startBroadcast(int session, HPSBroadcastDataCallBack callback, String url, String indexCodes, String token) {
        return start(session, "BROADCAST", url, token, "", "", indexCodes,
                (type, data) -> callback.onHPSBroadcastData(session, 0, data, data.length),
                code -> callback.onHPSBroadcastException(session, 0, code, "connection lost"));
    }

    public static boolean getAudioInfo(int session, AudioParam audioParam) {
        Session s = sessions.get(session);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            long end = System.currentTimeMillis() + AUDIO_WAIT_MS;
            try {
                while (s.encodeType < 0 && !s.stopped && System.currentTimeMillis() < end) {
                    s.wait(end - System.currentTimeMillis());
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (s.encodeType < 0) {
                s.lastError = ERROR_NO_AUDIO;
                return false;
            }
            audioParam.encodeType = s.encodeType;
            return true;
        }
    }

    public static boolean sendVoiceData(int session, byte[] data, int size) {
        return send(session, VOICE, data, size);
    }

    /** The server paces delivery by the rate. */
    public static boolean changeRate(int session, float rate) {
        if (!(rate >= MIN_RATE && rate <= MAX_RATE)) {
            Session s = sessions.get(session);
            if (s != null) {
                s.lastError = ERROR_RATE;
            }
            return false;
        }
        return send(session, RATE, ByteBuffer.allocate(4).putFloat(rate).array(), 4);
    }

    public static boolean pause(int session) {
        return setPaused(session, true);
    }

    public static boolean resume(int session) {
        return setPaused(session, false);
    }

    public static boolean stop(int session) {
        Session s = sessions.get(session);
        if (s != null) {
            close(s);
        }
        return s != null;
    }

    public static int getLastError(int session) {
        Session s = sessions.get(session);
        return s == null ? ERROR_NO_SESSION : s.lastError;
    }

    private static boolean start(int session, String mode, String url, String token, String startTime, String endTime,
                                 String indexCodes, BiConsumer<Integer, byte[]> frames, IntConsumer lost) {
        Session s = sessions.get(session);
        if (s == null) {
            return false;
        }
        DataInputStream in;
        try {
            URI uri = URI.create(url);
            s.socket = new Socket();
            s.socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort()), s.timeout);
            s.socket.setSoTimeout(s.timeout);
            in = new DataInputStream(new BufferedInputStream(s.socket.getInputStream()));
            s.out = new DataOutputStream(s.socket.getOutputStream());
            String request = String.join("\t", mode, uri.getRawPath(), nonNull(token), nonNull(startTime),
                    nonNull(endTime), nonNull(indexCodes)) + "\n";
            s.out.write(request.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            close(s);
            s.lastError = ERROR_CONNECT;
            return false;
        }
        new Thread(() -> read(s, in, frames, lost), "HPSClient-" + session).start();
        return true;
    }

    private static void read(Session s, DataInputStream in, BiConsumer<Integer, byte[]> frames, IntConsumer lost) {
        try {
            while (true) {
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                synchronized (s) {
                    if (type == AUDIO_INFO) {
                        s.encodeType = ByteBuffer.wrap(data).getInt();
                        s.notifyAll();
                        continue;
                    }
                    while (s.paused && !s.stopped) {
                        s.wait();
                    }
                }
                if (s.stopped) {
                    return;
                }
                frames.accept(type, data);
                if (type == END) {
                    return;
                }
            }
        } catch (IOException | InterruptedException e) {
            if (!s.stopped) {
                s.lastError = ERROR_CONNECTION_LOST;
                lost.accept(ERROR_CONNECTION_LOST);
            }
        }
    }

    private static boolean send(int session, int type, byte[] data, int size) {
        Session s = sessions.get(session);
        if (s == null || s.out == null) {
            return false;
        }
        try {
            synchronized (s.out) {
                s.out.writeInt(type);
                s.out.writeInt(size);
                s.out.write(data, 0, size);
            }
            return true;
        } catch (IOException e) {
            s.lastError = ERROR_CONNECTION_LOST;
            return false;
        }
    }

    private static boolean setPaused(int session, boolean paused) {
        Session s = sessions.get(session);
        if (s == null) {
            return false;
        }
        synchronized (s) {
            s.paused = paused;
            s.notifyAll();
        }
        return true;
    }

    private static void close(Session s) {
        synchronized (s) {
            s.stopped = true;
            s.notifyAll();
        }
        try {
            if (s.socket != null) {
                s.socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
