/*
 * Tests VideoComponent as the host would use it. Each test builds an Activity and the component
 * around a UniSDKInstance, then gives its TextureView a SurfaceTexture through the listener. The
 * renderer that VideoRenderer.forSurface returns for that surface is the one the player writes
 * into, and its header and body buffers are checked. Log messages are read back from ShadowLog.
 * tearDown stops play before closing the server.
 */
package io.dcloud.uniplugin;

import static com.hikvision.hatomplayer.PlayerTest.await;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.lannotor.Seapeople.R;
import com.lannotor.Seapeople.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Random;

import io.dcloud.feature.uniapp.UniSDKInstance;
import standin.MediaServer;
import standin.VideoRenderer;

@RunWith(RobolectricTestRunner.class)
public class VideoComponentTest {
    private final byte[] media = new byte[3000];
    private MediaServer server;
    private Activity activity;
    private VideoComponent component;
    private FrameLayout view;
    private VideoRenderer renderer;

    @Before
    public void setUp() throws Exception {
        new Random(2).nextBytes(media);
        server = new MediaServer(0, media, 1);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        component = new VideoComponent(new UniSDKInstance(activity), null, null);
        view = component.getHostView();
        TextureView textureView = (TextureView) view.getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        textureView.setSurfaceTexture(surface);
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 360);
        renderer = VideoRenderer.forSurface(surface);
        // setUp points the component at the server, so the tests only need startPlay.
        component.setPlayUrl("rtsp://127.0.0.1:" + server.getPort() + "/live");
    }

    @After
    public void tearDown() throws Exception {
        component.stopPlay();
        server.close();
    }

    @Test
    public void viewPropsAndStartPlayRenderServedBytes() throws Exception {
        assertEquals(Color.YELLOW, ((ColorDrawable) view.getBackground()).getColor());
        ViewGroup.LayoutParams params = view.getChildAt(0).getLayoutParams();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.height);
        // Rendering still works after these calls, so an empty or null URL must leave the earlier
        // valid URL in place.
        component.setPlayUrl("");
        component.setPlayUrl(null);
        component.setInitHeight(360);
        assertTrue(logged("设置参数高度360"));
        component.startPlay();
        // The first HEADER_SIZE bytes must arrive as header and the rest as body. The body is
        // compared only over that length, because a live stream may go on repeating the data.
        await(() -> renderer.body.size() >= media.length - MediaServer.HEADER_SIZE);
        assertArrayEquals(Arrays.copyOf(media, MediaServer.HEADER_SIZE), renderer.header.toByteArray());
        assertArrayEquals(Arrays.copyOfRange(media, MediaServer.HEADER_SIZE, media.length),
                Arrays.copyOf(renderer.body.toByteArray(), media.length - MediaServer.HEADER_SIZE));
        // Both flags arrive through the player's PlayConfig, so the component has to enable hard
        // decoding and private data.
        assertTrue(renderer.hardDecode && renderer.privateData);
        // A second startPlay while playing is expected to log a message instead of starting again.
        component.startPlay();
        assertTrue(logged("视频正在播放"));
    }

    @Test
    public void stopReleasesStreamAndOnlyLogsWhenNotPlaying() throws Exception {
        component.startPlay();
        await(() -> renderer.body.size() > 0);
        component.stopPlay();
        assertHalted();
        // After stopPlay there is no session left, so resume reaches DefaultHatomPlayer.result
        // with -1. A second stopPlay must only log.
        component.resumePlay();
        await(() -> logged("resume failed: -1"));
        component.stopPlay();
        assertTrue(logged("视频未播放"));
    }

    @Test
    public void switchScreenSetsOrientation() {
        component.switchScreen(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        component.switchScreen(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void pauseAndResumeThroughJsAndActivityLifecycle() throws Exception {
        // Lifecycle events before any play must not throw.
        component.onActivityPause();
        component.onActivityResume();
        component.startPlay();
        await(() -> renderer.body.size() > 0);
        component.pausePlay();
        assertHalted();
        int size = renderer.body.size();
        // After a JavaScript pause, onActivityResume must set isPlay again and restart delivery.
        component.onActivityResume();
        assertTrue(component.isPlay);
        await(() -> renderer.body.size() > size);
        component.onActivityPause();
        assertFalse(component.isPlay);
        component.onActivityDestroy();
        assertFalse(component.isPlay);
        // The log is cleared so that the awaited failure comes from this resume and not an earlier
        // one.
        ShadowLog.clear();
        component.resumePlay();
        await(() -> logged("resume failed: -1"));
    }

    @Test
    public void weChatCallbackActivityStartsFromManifest() {
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // WXEntryActivity finishes itself during setup.
        assertTrue(entry.isFinishing());
        assertEquals("Seapeople", entry.getString(R.string.app_name));
    }

    private void assertHalted() throws InterruptedException {
        // The first sleep lets frames already in flight land. The second window must then add no
        // body bytes.
        Thread.sleep(300);
        int size = renderer.body.size();
        Thread.sleep(300);
        assertEquals(size, renderer.body.size());
    }

    private static boolean logged(String message) {
        // Only an exact message match counts.
        return ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals(message));
    }
}
