/*
 * Stand-in for the game's native library (the C++ side reached through the Java "native"
 * methods). The Robolectric shadows in this package record every call here, one line each,
 * "name(arg, arg)", and keep the values the setters store, so a run can read both.
 */
package jp.co.obraria.appli.android.als.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeSide {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public static final Map<String, Object> values = Collections.synchronizedMap(new HashMap<String, Object>());

    public static void record(String method, Object... args) {
        StringBuilder sb = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            sb.append(i == 0 ? "" : ", ").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        }
        calls.add(sb.append(')').toString());
    }

    public static void reset() {
        calls.clear();
        values.clear();
    }
}
