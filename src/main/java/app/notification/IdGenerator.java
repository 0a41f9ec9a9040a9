package app.notification;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    // A new notification id on each call.
    public static int getID() {
        return lastId.incrementAndGet();
    }
}
