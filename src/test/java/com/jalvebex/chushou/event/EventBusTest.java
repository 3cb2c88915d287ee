package com.jalvebex.chushou.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvebex.chushou.event.annotations.EventMethod;

import org.junit.Test;

public class EventBusTest {
    public static class PictureObserver {
        String picture;

        @EventMethod(eventId = 8)
        public void onPicture(String picture) {
            this.picture = picture;
        }
    }

    @Test
    public void deliversToTheMethodOfTheEventId() {
        EventBus bus = new EventBus();
        PictureObserver observer = new PictureObserver();
        bus.register(observer);

        assertTrue(bus.postSingleEvent(8, "a.jpg"));
        assertEquals("a.jpg", observer.picture);
        // no method for another id, nor for another number of arguments
        assertFalse(bus.postSingleEvent(9, "b.jpg"));
        assertFalse(bus.postSingleEvent(8, "b.jpg", 1));
        assertEquals("a.jpg", observer.picture);

        bus.unregister(observer);
        assertFalse(bus.postSingleEvent(8, "c.jpg"));
    }
}
