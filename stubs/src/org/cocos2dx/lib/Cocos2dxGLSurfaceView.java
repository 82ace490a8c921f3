/*
 * Stand-in for the Cocos2d-x engine's GL view (org.cocos2dx.lib). There is no GL thread here:
 * queueEvent runs the event on the main looper, in order.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class Cocos2dxGLSurfaceView extends SurfaceView {
    private final Handler mGLHandler = new Handler(Looper.getMainLooper());
    private Cocos2dxRenderer mRenderer;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        mRenderer = renderer;
    }

    public Cocos2dxRenderer getCocos2dxRenderer() {
        return mRenderer;
    }

    public void queueEvent(Runnable event) {
        mGLHandler.post(event);
    }
}
