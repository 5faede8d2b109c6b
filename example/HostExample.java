/*
 * Host example: does the uni-app host's part for the plugin under Robolectric against the
 * stand-in media server at -Durl, then calls the stream client's other methods, printing the log.
 */
import android.app.Activity;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;

import com.hikvision.hatomplayer.PlayConfig;
import com.hikvision.hatomplayer.core.Quality;
import com.hikvision.hatomplayer.core.StreamType;
import com.hikvision.hatomplayer.stream.StreamDataCallback;
import com.hikvision.hatomplayer.stream.HPSStreamClient;
import com.lannotor.Seapeople.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Scanner;

import io.dcloud.feature.uniapp.UniAppHookProxy;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final String TAG = "HostExample";

    @Test
    public void run() throws Exception {
        // Sending ShadowLog output to System.out makes each Log call below print as it runs, from
        // this class and from the plugin alike.
        ShadowLog.stream = System.out;
        // The media server address comes from the -Durl system property. If that property is
        // missing, url is null and is passed on as null.
        String url = System.getProperty("url");
        Application app = RuntimeEnvironment.getApplication();
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // registration asset. The first nativePlugins entry names a hooksClass, which is built by
        // reflection and given the application, as happens at app start.
        JSONObject registration = new JSONObject(new Scanner(app.getAssets().open("dcloud_uniplugins.json")).useDelimiter("\\A").next())
                .getJSONArray("nativePlugins").getJSONObject(0);
        ((UniAppHookProxy) Class.forName(registration.getString("hooksClass")).getConstructor().newInstance()).onCreate(app);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The component class comes from the first plugin of that same entry. It is built through
        // its (instance, parent, data) constructor with no parent and no component data.
        UniVContainer<?> component = (UniVContainer<?>) Class.forName(registration.getJSONArray("plugins").getJSONObject(0).getString("class"))
                .getConstructor(UniSDKInstance.class, AbsVContainer.class, AbsComponentData.class)
                .newInstance(new UniSDKInstance(activity), null, null);
        // The host view's first child is taken to be the TextureView. Calling
        // onSurfaceTextureAvailable directly, at 640 by 360, hands the component its surface
        // without a layout pass.
        TextureView texture = (TextureView) component.getHostView().getChildAt(0);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 360);
        // call matches the UniComponentProp name, so dataUrl and videoHeight are the script-facing
        // prop names, not Java method names.
        call(component, "dataUrl", url);
        call(component, "videoHeight", 360);
        // Each step holds a method name followed by its arguments. The 500 ms sleep gives delivery
        // time to run, and logging the requested orientation shows the effect of
        // switchScreen(false) and then switchScreen(true).
        for (Object[] step : new Object[][]{{"startPlay"}, {"pausePlay"}, {"resumePlay"}, {"switchScreen", false}, {"switchScreen", true}}) {
            call(component, step);
            Thread.sleep(500);
            Log.i(TAG, step[0] + " done, orientation " + activity.getRequestedOrientation());
        }
        for (Runnable event : new Runnable[]{component::onActivityPause, component::onActivityResume, component::onActivityDestroy}) {
            event.run();
            Thread.sleep(500);
        }
        Log.i(TAG, "WXEntryActivity finishing: " + Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());

        // From here the stream client is driven without the component. play, talk and broadcast
        // all use the same server URL.
        HPSStreamClient client = new HPSStreamClient();
        client.playConfig = new PlayConfig();
        client.playUrl = client.voiceTalkUrl = client.broadcastUrl = url;
        client.broadcastIndexCodes = "camera1";
        client.streamDataCallback = new StreamDataCallback() {
            public void headData(byte[] data, int size, StreamType type) { Log.i(TAG, type + " header " + size); }
            public void bodyData(byte[] data, int size, StreamType type) { Log.i(TAG, type + " body " + size); }
            public void onPlaybackFinish() { Log.i(TAG, "playback finished"); }
            public void onError(StreamType type, int code, String message) { Log.i(TAG, type + " error " + code); }
            public void audioEncodeType(int encodeType) { Log.i(TAG, "audio encode type " + encodeType); }
        };
        // PlayerTest shows that startTime together with endTime gives a playback that ends with
        // onPlaybackFinish. Clearing the headers afterwards makes the next play a live one.
        client.playHeaders = Map.of("startTime", "20261224T080000Z", "endTime", "20261224T080100Z");
        Log.i(TAG, "playback " + client.play());
        Thread.sleep(1000);
        client.playHeaders = null;
        // String concatenation evaluates from left to right, so play runs before changeStream and
        // both rate changes. PlayerTest expects HPSClient.ERROR_RATE for a rate of 100.
        Log.i(TAG, "live " + client.play() + ", changeStream " + client.changeStream(Quality.SUB_STREAM)
                + ", changeRate " + client.changeRate(4) + ", changeRate 100: " + client.changeRate(100));
        Thread.sleep(500);
        Log.i(TAG, "talk " + client.talk() + ", send " + client.sendTalkData(new byte[160], 160));
        Thread.sleep(200);
        Log.i(TAG, "broadcast " + client.broadcast() + ", send " + client.sendBroadcastData(new byte[160], 160)
                + ", stopBroadcast " + client.stopBroadcast() + ", destroy " + client.destroy());
    }

    /**
     * Invokes each public method, inherited ones included, whose UniComponentProp name equals the
     * first element. A method without that annotation is invoked if it carries UniJSMethod and its
     * Java name matches. A name that matches nothing is silently ignored, and several matches are
     * all invoked.
     */
    private static void call(Object component, Object... nameAndArgs) throws Exception {
        for (Method method : component.getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null ? prop.name().equals(nameAndArgs[0])
                    : method.isAnnotationPresent(UniJSMethod.class) && method.getName().equals(nameAndArgs[0])) {
                // For a step with no arguments, copyOfRange from 1 gives an empty array, which
                // invoke accepts for a no-argument method.
                method.invoke(component, java.util.Arrays.copyOfRange(nameAndArgs, 1, nameAndArgs.length));
            }
        }
    }
}
