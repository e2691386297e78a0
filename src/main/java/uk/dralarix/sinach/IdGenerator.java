package uk.dralarix.sinach;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives unique request codes for notifications and pending intents.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
