package de.melnoto.pcon.core.integration;

import java.util.Map;
import java.util.function.Supplier;

/**
 * No limit here: every call runs directly in the caller's thread, and the TCP download budget is
 * unbounded.
 */
public class BlockingCallGuardVirtualThreadsService implements BlockingCallGuard {

    /**
     * Executes the given action and returns the result.
     */
    @Override
    public Map<String, Object> webCallExecute(Supplier<Map<String, Object>> sup) {
        return sup.get();
    }

    /**
     * Returns the maximum number of download threads.
     */
    @Override
    public int getNumberOfTcpDownloadThreads() {
        return Integer.MAX_VALUE;
    }
}
