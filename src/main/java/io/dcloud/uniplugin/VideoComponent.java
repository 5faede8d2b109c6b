/*
 * Hosts a native video player as a uni-app component: a FrameLayout holds a full-size TextureView
 * whose surface is handed to the one HatomPlayer created with the component. The page sets the
 * stream URL through the dataUrl property and drives playback through JS methods. Activity pause,
 * resume and destroy map onto pausePlay, resumePlay and stopPlay. Each player call runs in its own
 * AsyncTask off the UI thread, and isPlay and isStarted track what was last requested.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.hikvision.hatomplayer.DefaultHatomPlayer;
import com.hikvision.hatomplayer.HatomPlayer;
import com.hikvision.hatomplayer.PlayConfig;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

public class VideoComponent extends UniVContainer<FrameLayout> {
    HatomPlayer hatomPlayer = new DefaultHatomPlayer();
    TextureView playTextureView = null;
    /**
     * Becomes true when start, or resume after a start, is requested and false on stop or pause.
     * It flips before the background call runs, so it records the request rather than confirmed
     * player state.
     */
    public boolean isPlay = false;
    // True from startPlay until stopPlay, paused or not.
    boolean isStarted = false;
    /**
     * Kept for switchScreen, which casts it to Activity, so the host context must be an Activity
     * or that cast throws.
     */
    Context context;

    /**
     * Builds the host view and configures the player once per component, enabling hardware
     * decoding and privateData before any playback call.
     */
    @Override
    protected FrameLayout initComponentHostView(Context context) {
        this.context = context;
        FrameLayout frameLayout = new FrameLayout(context);

        playTextureView = new TextureView(context);
        PlayConfig playConfig = new PlayConfig();
        playConfig.hardDecode = true;// 是否硬解码播放
        playConfig.privateData = true;
        hatomPlayer.setPlayConfig(playConfig);

        frameLayout.setBackgroundColor(Color.YELLOW);

        // The player gets its render target only when the surface becomes available. Until then no
        // surface has been set on the player by this code.
        playTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                hatomPlayer.setSurfaceTexture(playTextureView.getSurfaceTexture());
                Log.d("TextureView","初始化完成");
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            // Returning true lets TextureView release the SurfaceTexture; a new one arrives through
            // onSurfaceTextureAvailable.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        frameLayout.addView(playTextureView);

        // getLayoutParams is non-null here only because addView above gave the view default
        // params.
        ViewGroup.LayoutParams params = playTextureView.getLayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        playTextureView.setLayoutParams(params);

        return frameLayout;
    }

    public VideoComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

    }

    public VideoComponent(UniSDKInstance instance, AbsVContainer parent, String type, boolean lazy, AbsComponentData basicComponentData) {
        super(instance, parent, type, lazy, basicComponentData);

    }

    public VideoComponent(UniSDKInstance instance, AbsVContainer parent, boolean isVirtualComponent, AbsComponentData basicComponentData) {
        super(instance, parent, isVirtualComponent, basicComponentData);

    }


    /**
     * Null or empty URLs are ignored, leaving any earlier source in place. Headers are passed as
     * null.
     */
    @UniComponentProp(name = "dataUrl")
    public void setPlayUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            Log.d("TextureView","设置参数" + url);
            hatomPlayer.setDataSource(url, null);
        }
    }

    @UniComponentProp(name = "videoHeight")
    public void setInitHeight(int height) {
        Log.d("TextureView","设置参数高度" + height);
    }

    /**
     * true requests portrait and false requests sensor landscape. requestLayout then asks the
     * texture view to re-measure for the new shape. Nothing happens before the host view exists.
     */
    @UniJSMethod
    public void switchScreen(Boolean type) {
        Log.d("TextureView","点击事件" + type);
        if (playTextureView != null) {

            if (type) {
                ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            playTextureView.requestLayout();
        }
    }

    /**
     * The isPlay guard rejects a second start while one is requested. It is set before the task
     * runs, so a quick repeat call is also rejected.
     */
    @UniJSMethod
    public void startPlay() {
        Log.d("TextureView","startPlay:"+isPlay);
        if (isPlay) {
            Log.d("TextureView","视频正在播放");
            return ;
        }
        isPlay = true;
        isStarted = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                hatomPlayer.start();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        };
        task.execute();
    }

    /**
     * Unlike startPlay this has no guard: it always calls resume on a background task, but marks
     * isPlay only after a start, so a later startPlay is not blocked.
     */
    @UniJSMethod
    public void resumePlay() {
        isPlay = isStarted;
        Log.d("TextureView","resumePlay"+isPlay);
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                hatomPlayer.resume();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        };
        task.execute();
    }

    /**
     * Calls stop only after a start, paused or not; otherwise it only logs.
     */
    @UniJSMethod
    public void stopPlay() {
        Log.d("TextureView","stopPlay"+isPlay);
        if (isStarted) {
            isPlay = false;
            isStarted = false;
            AsyncTask<Void, Void, Void>  task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    hatomPlayer.stop();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                }
            };
            task.execute();
        }else {
            Log.d("TextureView","视频未播放");
        }
    }

    /**
     * Runs unconditionally and clears isPlay, so a later startPlay is no longer blocked by the
     * guard.
     */
    @UniJSMethod
    public void pausePlay() {
        Log.d("TextureView","pausePlay"+isPlay);
        isPlay = false;
        AsyncTask<Void, Void, Void>  task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
               hatomPlayer.pause();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        };
        task.execute();
    }

    /**
     * Activity lifecycle events are forwarded so playback follows the host screen: resume here,
     * pause and stop below.
     */
    @Override
    public void onActivityResume() {
        super.onActivityResume();
        Log.d("TextureView","onActivityResume");
        resumePlay();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
        Log.d("TextureView","onActivityPause");
        pausePlay();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        Log.d("TextureView","onActivityDestroy");
        stopPlay();
    }
}
