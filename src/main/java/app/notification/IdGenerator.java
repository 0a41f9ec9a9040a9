package app.notification;

import java.util.concurrent.atomic.AtomicInteger;

public class IdGenerator {

    // starts from the clock (seconds), so a later process goes on above an earlier one's ids
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    // A new notification id on each call.
    public static int getID() {
        return lastId.incrementAndGet();
    }
}
