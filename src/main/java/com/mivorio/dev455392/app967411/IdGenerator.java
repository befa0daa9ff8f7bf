package com.mivorio.dev455392.app967411;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call returns a new id for the life of the process, so two
 * PendingIntents never replace each other.
 */
public class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
