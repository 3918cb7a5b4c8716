package com.eltaria.zmc4k.pluginandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start example (not a test): hosts the plug-in under Robolectric, then reads Unity's calls
 * from standard input, one a line: "Method args" for Bridge or "Class.member args" for another
 * class of this package, and "sleep MS". Run it with src/test/example.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(StartExample.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int savers = 0;
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split(" +");
            if (words[0].isEmpty()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                call(activity, words);
            } catch (Exception ex) {
                System.out.println("error: " + (ex.getCause() != null ? ex.getCause() : ex));
            }
            Host.idle();
            for (String message : Host.unity()) {
                System.out.println("unity: " + message);
            }
            List<ShadowLog.LogItem> saver = ShadowLog.getLogsForTag("ScreenSaver");
            for (; savers < saver.size(); savers++) {
                System.out.println("screen saver: " + saver.get(savers).msg);
            }
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started: " + i + (i.getExtras() != null ? " " + i.getExtras() : ""));
            }
        }
    }

    private static void call(Activity activity, String[] words) throws Exception {
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (words[0].equals("sleep")) {
            Thread.sleep(Long.parseLong(args[0]));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(args[0])));
            return;
        }
        int dot = words[0].lastIndexOf('.');
        Class<?> type = dot < 0 ? Bridge.class : Class.forName(Bridge.class.getPackageName() + "." + words[0].substring(0, dot));
        String name = words[0].substring(dot + 1);
        for (Method m : type.getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            long texts = Arrays.stream(params).filter(p -> !Activity.class.isAssignableFrom(p)).count();
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && texts == args.length) {
                Object[] values = new Object[params.length];
                for (int i = 0, a = 0; i < params.length; i++) {
                    values[i] = Activity.class.isAssignableFrom(params[i]) ? activity : value(params[i], args[a++]);
                }
                Object result = m.invoke(null, values);
                if (m.getReturnType() != void.class) {
                    print(result);
                }
                return;
            }
        }
        if (args.length == 0) {
            for (Field f : type.getFields()) {
                if (f.getName().equals(name) && Modifier.isStatic(f.getModifiers())) {
                    print(f.get(null));
                    return;
                }
            }
        }
        throw new NoSuchMethodException(words[0] + " with " + args.length + " argument(s)");
    }

    private static Object value(Class<?> type, String text) {
        if (text.equals("null")) {
            return null;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == String[].class) {
            return text.isEmpty() ? new String[0] : text.split(",");
        }
        return text;
    }

    private static void print(Object result) {
        if (result != null && result.getClass().isArray()) {
            System.out.println("-> " + Array.getLength(result) + " item(s)");
            for (int i = 0; i < Array.getLength(result); i++) {
                System.out.println("   " + Array.get(result, i));
            }
        } else {
            System.out.println("-> " + result);
        }
    }
}
