/*
 * Stand-in for the Cocos2d-x engine's renderer (org.cocos2dx.lib). It draws nothing; the touches
 * it is handed are kept, one line each ("down 0 12.0 34.0", "move 0 12.0 34.0 1 5.0 6.0"), so a
 * run can read which touches arrived.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxRenderer {
    public final List<String> touches = new ArrayList<String>();

    public void handleActionDown(int id, float x, float y) {
        touches.add("down " + id + " " + x + " " + y);
    }

    public void handleActionUp(int id, float x, float y) {
        touches.add("up " + id + " " + x + " " + y);
    }

    public void handleActionMove(int[] ids, float[] xs, float[] ys) {
        touches.add("move" + points(ids, xs, ys));
    }

    public void handleActionCancel(int[] ids, float[] xs, float[] ys) {
        touches.add("cancel" + points(ids, xs, ys));
    }

    private static String points(int[] ids, float[] xs, float[] ys) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            sb.append(' ').append(ids[i]).append(' ').append(xs[i]).append(' ').append(ys[i]);
        }
        return sb.toString();
    }
}
