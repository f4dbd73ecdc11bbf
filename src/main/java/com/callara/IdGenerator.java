package com.callara;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ within a run of the app, used as PendingIntent request codes.
 */
public class IdGenerator
{
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int nextId()
    {
        // Ids start at 1 and restart with each run. They repeat within a run only after wrapping
        // past Integer.MAX_VALUE.
        return lastId.incrementAndGet();
    }
}
