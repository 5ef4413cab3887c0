/*
 * Native classes that the engine tests reach by serviceName, among them an enum whose value field
 * differs from its ordinals, a proxied listener interface, a bean-factory player that emits events
 * through its emitter and a view that records its calling thread. Receiver collects each emitted
 * event as one string.
 */
package com.volcengine.VolcApiEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** Native classes a script drives in the tests, and a receiver that records events. */
public class Fixtures {
    /**
     * '$' is the binary-name separator for nested classes, so P + "Counter" names
     * Fixtures$Counter.
     */
    public static final String P = "com.volcengine.VolcApiEngine.Fixtures$";

    /**
     * Each event is stored as the event name, a space, then the event object; the methods are
     * synchronized because emitting threads and the test thread use it at once.
     */
    public static class Receiver implements IEventReceiver {
        public final List<String> events = new ArrayList<>();

        @Override
        public synchronized void OnEvent(String eventName, String eventObject) {
            events.add(eventName + " " + eventObject);
        }

        public synchronized String last() {
            return events.isEmpty() ? null : events.get(events.size() - 1);
        }
    }

    public enum Level {
        /**
         * Values differ from ordinals (LOW 0/10, HIGH 1/20, OFF 2/0), so a test can tell a value
         * match from an ordinal match.
         */
        LOW(10), HIGH(20), OFF(0);
        final int value;

        Level(int value) {
            this.value = value;
        }
    }

    public interface Listener {
        void onData(String data);

        boolean ready();

        default String tagged(String text) {
            return "tag:" + text;
        }
    }

    public static class Calc {
        public static String greeting = "hello";

        public static int add(int a, int b) {
            return a + b;
        }

        public static String levelName(Level level) {
            return level.name();
        }

        /**
         * Bytes are summed as signed values: {1, 2, 3} gives 6.
         */
        public static int sum(byte[] data) {
            int s = 0;
            for (byte b : data) s += b;
            return s;
        }

        public static int[] pair() {
            return new int[]{1, 2};
        }

        public static byte[] bytes() {
            return new byte[]{1, 2, 3};
        }

        public static int widthOf(Bitmap bitmap) {
            return bitmap.getWidth();
        }

        public static int countOf(Counter c) {
            return c.count;
        }

        public static void fire(Listener listener, String data) {
            listener.onData(data);
        }
    }

    public static class Counter {
        public int count;
        public String name;
        public Counter child;

        public Counter() {
        }

        /**
         * Counter has two one-argument constructors, so an argument's type decides between them.
         */
        public Counter(int start) {
            count = start;
        }

        public Counter(String name) {
            this.name = name;
        }

        public int inc(int by) {
            count += by;
            return count;
        }

        public void attach(Counter other) {
            child = other;
        }

        /**
         * A null bitmap gives -1 rather than an exception.
         */
        public int width(Bitmap bitmap) {
            return bitmap == null ? -1 : bitmap.getWidth();
        }
    }

    public static abstract class Player {
    }

    public static class PlayerImpl extends Player implements BeanFactory.EventReceiver {
        public BeanFactory.EventEmitter ee;

        /**
         * The emitter arrives through the constructor, and it is what play and ask use.
         */
        public PlayerImpl(BeanFactory.EventEmitter ee) {
            this.ee = ee;
        }

        public void play(String song) {
            ee.sendEvent("onPlay", song);
        }

        public Object ask(int question) {
            // Blocks until a result for the "onAsk" event is delivered, then returns it.
            return ee.sendEventSyncWithResult("onAsk", question);
        }
    }

    public static class LabelView extends View {
        public String label;
        public boolean onMain;

        public LabelView(Context context) {
            super(context);
        }

        public void setLabel(String text) {
            label = text;
            // Records whether setLabel ran on the main looper's thread.
            onMain = android.os.Looper.getMainLooper().isCurrentThread();
        }
    }
}
