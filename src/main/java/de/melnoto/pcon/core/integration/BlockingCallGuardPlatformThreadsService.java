package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.core.services.pdm_in.ScalableResourcesConfigurationService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Guards invocations of long running/block-prone operations. So timeouts, errors etc. can be handled properly.
 */
class BlockingCallGuardPlatformThreadsService implements BlockingCallGuard {

    private static final Logger log = LoggerFactory.getLogger(BlockingCallGuardPlatformThreadsService.class);

    /**
     * Counts down on each started blocking web call.
     */
    private AtomicInteger freeBlockingWebApiThreads;

    /**
     * Fixed at construction and at least 1, even if configured as 0 or negative.
     */
    private int freeTcpUpdateThreads;

    /**
     * Reserves blocking-call and TCP update threads out of the main pool and needs at least 2 left
     * over. For example, 10 main minus 4 blocking minus 2 TCP leaves 4, but 10-6-3 leaves 1 and
     * fails startup.
     */
    BlockingCallGuardPlatformThreadsService(ScalableResourcesConfigurationService resCfg) {
        freeBlockingWebApiThreads = new AtomicInteger(resCfg.guardBlockingApiThreads);
        freeTcpUpdateThreads = Math.max(1, resCfg.guardFwUpdateThreads);
        int nrOfNormalThreads = resCfg.tpMainThreads - freeBlockingWebApiThreads.get() - freeTcpUpdateThreads;
        if (nrOfNormalThreads < 2) {
            throw new IllegalStateException("At least 2 threads has to be available for normal operations.");
        }
    }

    private boolean webCallStart() {
        // Decrements first and undoes it on a negative result, so concurrent callers never hold
        // more slots than configured, and no lock is needed.
        int availableThreads = freeBlockingWebApiThreads.decrementAndGet();
        if (availableThreads >= 0) {
            log.trace("Obtained thread, {} remain.", availableThreads);
            return true;
        }
        // return thread
        freeBlockingWebApiThreads.incrementAndGet();
        log.warn("XXX Blocking WEB API call rejected because all threads are already taken.");
        return false;
    }

    private void webCallFinished() {
        int availableThreads = freeBlockingWebApiThreads.incrementAndGet();
        log.trace("Released thread, {} remain.", availableThreads);
    }

    /**
     * Executes the given action and returns the result. <br>
     * Rejects the call if approved number of parallel blocking calls is reached.
     */
    @Override
    public Map<String, Object> webCallExecute(Supplier<Map<String, Object>> sup) {
        if (webCallStart()) {
            try {
                return sup.get();
            } finally {
                // Released in finally so a throwing supplier does not leak a slot.
                webCallFinished();
            }
        }
        // A rejected call never runs the supplier and gets this fixed error map instead.
        return Map.of("ERC", Integer.valueOf(6));
    }

    /**
     * Returns the lowest possible number of reserved threads.
     */
    @Override
    public int getNumberOfTcpDownloadThreads() {
        return freeTcpUpdateThreads;
    }
}
