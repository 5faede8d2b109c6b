/*
 * Stand-in for the video decoder and renderer, which draws on a device's surface: there is one
 * per surface; it takes the stream header with the decode options, then the body bytes, keeps
 * and counts what it received and logs it. It draws nothing.
 */
package standin;

import android.graphics.SurfaceTexture;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class VideoRenderer {
    private static final Map<SurfaceTexture, VideoRenderer> renderers = new HashMap<>();
    public final ByteArrayOutputStream header = new ByteArrayOutputStream();
    public final ByteArrayOutputStream body = new ByteArrayOutputStream();
    public boolean hardDecode;
    public boolean privateData;

    public static synchronized VideoRenderer forSurface(SurfaceTexture surface) {
        return renderers.computeIfAbsent(surface, s -> new VideoRenderer());
    }

    public synchronized void header(byte[] data, int size, boolean hardDecode, boolean privateData) {
        header.reset();
        header.write(data, 0, size);
        this.hardDecode = hardDecode;
        this.privateData = privateData;
        Log.d("VideoRenderer", "header " + size + " bytes, hardDecode=" + hardDecode + ", privateData=" + privateData);
    }

    public synchronized void body(byte[] data, int size) {
        body.write(data, 0, size);
        Log.d("VideoRenderer", "body " + size + " bytes, " + body.size() + " in all");
    }
}
