/*
 * Replaces the Cocos2d-x surface's touch handling. On the UI thread it copies pointer ids and
 * coordinates out of each MotionEvent. It then hands them to the renderer on the GL thread through
 * queueEvent, one runnable per event. setCocos2dxRenderer must run before any touch arrives,
 * because every queued runnable calls the stored renderer.
 */
package jp.co.obraria.appli.android.als.view;

import android.content.Context;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class AlsGLSurfaceView extends Cocos2dxGLSurfaceView {
    private Cocos2dxRenderer mCocos2dxRenderer;
    private int original_width = 0;
    private int original_height = 0;

    public AlsGLSurfaceView(Context context) {
        super(context);
    }

    @Override
    public void setCocos2dxRenderer(Cocos2dxRenderer cocos2dxRenderer) {
        super.setCocos2dxRenderer(cocos2dxRenderer);
        // Kept here because the queued runnables below call the renderer directly.
        this.mCocos2dxRenderer = cocos2dxRenderer;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Values are copied into new arrays before queueing because the runnables run later on the
        // GL thread, after the event object may have been recycled.
        final int pointerNum = motionEvent.getPointerCount();
        final int ids[] = new int[pointerNum];
        final float xs[] = new float[pointerNum];
        final float ys[] = new float[pointerNum];

        for (int i = 0; i < pointerNum; i++) {
            ids[i] = motionEvent.getPointerId(i);
            xs[i] = motionEvent.getX(i);
            ys[i] = motionEvent.getY(i);
        }

        // Masking drops the pointer index bits, so the multi-touch down and up actions match their
        // case labels whatever pointer caused them.
        int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // A plain ACTION_DOWN always concerns the first pointer, so index 0 is used.
                final int idDown = motionEvent.getPointerId(0);
                final float xDown = xs[0];
                final float yDown = ys[0];
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionDown(idDown, xDown, yDown);
                    }
                });
            }
            break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // The pointer index sits in the high bits. For example, action 0x0105 gives
                // ACTION_POINTER_DOWN (5) after masking, and index 0x0105 >> 8 = 1, the second
                // pointer.
                final int indexPointDown = motionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int idPointerDown = motionEvent.getPointerId(indexPointDown);
                final float xPointerDown = motionEvent.getX(indexPointDown);
                final float yPointerDown = motionEvent.getY(indexPointDown);
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionDown(idPointerDown, xPointerDown, yPointerDown);
                    }
                });
            }
            break;

            case MotionEvent.ACTION_UP: {
                final int idUp = motionEvent.getPointerId(0);
                final float xUp = xs[0];
                final float yUp = ys[0];
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionUp(idUp, xUp, yUp);
                    }
                });
            }
            break;

            case MotionEvent.ACTION_POINTER_UP: {
                // Same index extraction as for pointer down. Only the lifted pointer is reported,
                // not the whole set.
                final int indexPointUp = motionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int idPointerUp = motionEvent.getPointerId(indexPointUp);
                final float xPointerUp = motionEvent.getX(indexPointUp);
                final float yPointerUp = motionEvent.getY(indexPointUp);
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionUp(idPointerUp, xPointerUp, yPointerUp);
                    }
                });
            }
            break;

            // Every current pointer is sent at once. The arrays are fresh for each event and are
            // not changed after capture, so the GL thread reads stable values.
            case MotionEvent.ACTION_MOVE: {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionMove(ids, xs, ys);
                    }
                });
            }
            break;

            case MotionEvent.ACTION_CANCEL: {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mCocos2dxRenderer.handleActionCancel(ids, xs, ys);
                    }
                });
            }
            break;

            // Other actions, such as hover or scroll, are not forwarded.
            default:
                break;
        }

        // Returning true consumes every event, so the rest of the gesture keeps arriving here.
        return true;
    }
}
