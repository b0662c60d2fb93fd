package de.melnoto.pcon.core.integration;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Gate for blocking web calls and source of the TCP download thread budget; one implementation per
 * thread model.
 */
public interface BlockingCallGuard {

    /**
     * Executes the given action and returns the result.
     */
    Map<String, Object> webCallExecute(Supplier<Map<String, Object>> sup);

    /**
     * Returns the number of reserved threads for file downloads via TCP.
     *
     * @return Real amount of threads or {@code Integer.MAX_VALUE}.
     */
    int getNumberOfTcpDownloadThreads();
}
