package com.sydalix.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.sydalix.sdk.renderer.StitchRenderer;
import com.sydalix.sdk.util.LifeTimeMonitor;
import com.sydalix.sdk.view.RenderView;

/**
 * Example of the app's side: a RenderView shows the stitched panorama of a 3840x1920 camera, and
 * LifeTimeMonitor hears whether this activity lives. The app hands the camera
 * {@code mRenderer.getSurfaceTexture()} once the surface exists.
 */
public class StitchActivity extends Activity {
    RenderView mRenderView;
    StitchRenderer mRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRenderView = new RenderView(this);
        mRenderer = new StitchRenderer(this, 3840, 1920);
        mRenderView.setRenderer(mRenderer);
        mRenderView.setGestureListener(mRenderer);
        setContentView(mRenderView);
        LifeTimeMonitor.getInstance().setStitchActivityLiving(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mRenderView.onResume();
    }

    @Override
    protected void onPause() {
        mRenderView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LifeTimeMonitor.getInstance().setStitchActivityLiving(false);
        super.onDestroy();
    }
}
