/*
 * Stand-in for the camera's media server, which is a device: serves a file's own bytes on this
 * machine to the streaming library replacement of com.hikvision.hpsclient. Live view sends the
 * first HEADER_SIZE bytes as the stream header, then the rest in body parts, over and over;
 * time-ranged playback sends them once and then the end notice. Talk is answered with the audio
 * encode type and received voice is sent back; broadcast audio is taken in. Body parts are paced
 * by the rate the client asks for.
 * Start: java standin.MediaServer PORT FILE [ENCODE_TYPE]
 */
package standin;

import com.hikvision.hpsclient.HPSClient;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaServer implements Closeable {
    public static final int HEADER_SIZE = 40, PART_SIZE = 1024, PART_INTERVAL_MS = 40;
    private final ServerSocket serverSocket;
    private final byte[] media;
    private final int encodeType;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    public final AtomicLong voiceReceived = new AtomicLong();

    public MediaServer(int port, byte[] media, int encodeType) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.media = media;
        this.encodeType = encodeType;
        new Thread(this::accept, "MediaServer").start();
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = new MediaServer(Integer.parseInt(args[0]), Files.readAllBytes(Paths.get(args[1])),
                args.length > 2 ? Integer.parseInt(args[2]) : 1);
        System.out.println("MediaServer: serving " + args[1] + " on rtsp://127.0.0.1:" + server.getPort() + "/");
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                clients.add(client);
                new Thread(() -> serve(client), "MediaServer-client").start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            String[] request = in.readLine().split("\t", -1);
            System.out.println("MediaServer: " + String.join(" ", request));
            float[] rate = {1};
            if (request[0].equals("REAL") || request[0].equals("PLAYBACK")) {
                new Thread(() -> readClient(in, out, rate, false), "MediaServer-rate").start();
                stream(out, rate, request[0].equals("PLAYBACK"));
            } else {
                if (request[0].equals("TALK")) {
                    send(out, HPSClient.AUDIO_INFO, ByteBuffer.allocate(4).putInt(encodeType).array());
                }
                readClient(in, out, rate, request[0].equals("TALK"));
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        } finally {
            clients.remove(client);
        }
    }

    private void stream(DataOutputStream out, float[] rate, boolean playback) throws IOException, InterruptedException {
        send(out, HPSClient.HEADER, Arrays.copyOf(media, Math.min(HEADER_SIZE, media.length)));
        do {
            for (int i = HEADER_SIZE; i < media.length; i += PART_SIZE) {
                Thread.sleep((long) (PART_INTERVAL_MS / rate[0]));
                send(out, HPSClient.BODY, Arrays.copyOfRange(media, i, Math.min(i + PART_SIZE, media.length)));
            }
        } while (!playback && media.length > HEADER_SIZE);
        if (playback) {
            send(out, HPSClient.END, new byte[0]);
        }
    }

    private void readClient(DataInputStream in, DataOutputStream out, float[] rate, boolean echo) {
        try {
            while (true) {
                int type = in.readInt();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (type == HPSClient.RATE) {
                    rate[0] = ByteBuffer.wrap(data).getFloat();
                } else if (type == HPSClient.VOICE) {
                    voiceReceived.addAndGet(data.length);
                    if (echo) {
                        send(out, HPSClient.VOICE, data);
                    }
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void send(DataOutputStream out, int type, byte[] data) throws IOException {
        synchronized (out) {
            out.writeInt(type);
            out.writeInt(data.length);
            out.write(data);
        }
    }

}
