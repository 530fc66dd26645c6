/*
 * Replaces NativeEventBridge's three onDispatchEvent entry points with a Robolectric shadow that
 * records each call as text, then checks that each dispatch method hands its event type's id and
 * its arguments to the matching entry point unchanged.
 */
package com.quanolor.android.plugins.nativeEventBridge;

import com.quanolor.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Events reach the engine with their id and arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NativeEventBridgeTest.ShadowNativeEventBridge.class)
public class NativeEventBridgeTest {

    /** What reached the engine's native event entry points. */
    @Implements(NativeEventBridge.class)
    public static class ShadowNativeEventBridge {
        /**
         * Static, so it is shared by every test in the run; the test clears it first so that only
         * its own calls are compared.
         */
        public static final List<String> events = new ArrayList<String>();

        @Implementation
        protected static void onDispatchEvent(int id, Object param) {
            events.add(id + " " + param);
        }

        @Implementation
        protected static void onDispatchEvent1(int id, String arg1) {
            events.add(id + " " + arg1);
        }

        @Implementation
        protected static void onDispatchEvent2(int id, String arg1, String arg2) {
            events.add(id + " " + arg1 + " " + arg2);
        }
    }

    @Test
    public void eachDispatchHandsIdAndArgumentsToEngine() {
        TestApp.stopWatchDog();
        ShadowNativeEventBridge.events.clear();
        NativeEventBridge.dispatchEvent(NativeEventBridge.Type.OPENURL_EVENT, 5);
        NativeEventBridge.dispatchEvent1(NativeEventBridge.Type.OPENURL_EVENT, "a");
        NativeEventBridge.dispatchEvent2(NativeEventBridge.Type.OPENURL_EVENT, "a", "b");

        // OPENURL_EVENT is expected to reach the entry points as id 1000001; the boxed int 5
        // prints as 5 through string concatenation.
        assertEquals(Arrays.asList("1000001 5", "1000001 a", "1000001 a b"), ShadowNativeEventBridge.events);
    }
}
