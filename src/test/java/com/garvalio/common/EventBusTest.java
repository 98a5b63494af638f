package com.garvalio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * EventBus hands posted events to the registered @Subscribe handlers on the main thread,
 * as the list views post ExpandEvents to MainAct and MainRunAct.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    public static class Listener {
        final List<String> got = new ArrayList<>();

        @Subscribe
        public void on(String event) {
            got.add(event);
        }
    }

    @Test
    public void postedEventsReachTheHandlerOnTheMainLooperInOrder() throws Exception {
        Listener listener = new Listener();
        EventBus.getInstance().register(listener);
        try {
            Thread poster = new Thread(() -> {
                EventBus.getInstance().postEvent("first");
                EventBus.getInstance().postEvent("second");
            });
            poster.start();
            poster.join();
            assertTrue(listener.got.isEmpty());

            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("first", "second"), listener.got);
        } finally {
            EventBus.getInstance().unregister(listener);
        }

        EventBus.getInstance().postEvent("late");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("first", "second"), listener.got);
    }
}
