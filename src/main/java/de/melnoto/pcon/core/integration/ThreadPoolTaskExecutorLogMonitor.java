/*
 * Writes trace-level snapshots of two Spring thread pools, given through the asm and exe
 * properties, together with system load average and heap usage. logAsm and logExe each check their
 * own pool and then build the text through mkLogStr. They skip all work unless trace logging is on
 * and that pool's queue holds more than one task. The only state is the two executor references
 * plus JVM MXBeans shared by all instances.
 */
package de.melnoto.pcon.core.integration;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class ThreadPoolTaskExecutorLogMonitor {

    private final static Logger log = LoggerFactory.getLogger(ThreadPoolTaskExecutorLogMonitor.class);

    private static final String LOG_TEMPLATE = "iii: {}";
    private ThreadPoolTaskExecutor asm;
    private ThreadPoolTaskExecutor exe;

    private final static OperatingSystemMXBean osMXBean = ManagementFactory.getOperatingSystemMXBean();
    private final static MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();

    public ThreadPoolTaskExecutor getAsm() {
        return asm;
    }

    public void setAsm(ThreadPoolTaskExecutor asm) {
        this.asm = asm;
    }

    public ThreadPoolTaskExecutor getExe() {
        return exe;
    }

    public void setExe(ThreadPoolTaskExecutor exe) {
        this.exe = exe;
    }

    public void logAsm() {
        // The trace check runs first, so the queue is never inspected while tracing is off; a null
        // executor also returns here without logging.
        if (!log.isTraceEnabled() || !isQueueUsed(getAsm())) {
            return;
        }
        log.trace(LOG_TEMPLATE, mkLogStr(getAsm(), "ASM"));
    }

    public void logExe() {
        if (!log.isTraceEnabled() || !isQueueUsed(getExe())) {
            return;
        }
        log.trace(LOG_TEMPLATE, mkLogStr(getExe(), "EXE"));
    }

    /**
     * A null executor yields "Executor NAME: N/A", yet the CPU and memory parts are still
     * appended.
     */
    static String mkLogStr(ThreadPoolTaskExecutor te, String name) {
        StringBuilder result = new StringBuilder();
        result.append("Executor " + name + ":");
        if (te != null) {
            ThreadPoolExecutor ex = te.getThreadPoolExecutor();
            result.append(" Threads:");
            result.append(" active " + ex.getActiveCount());
            result.append(" (max " + ex.getLargestPoolSize() + ")");
            result.append(", pool ");
            result.append(ex.getPoolSize() + " / " + te.getMaxPoolSize());
            result.append(" , tasks " + ex.getCompletedTaskCount());
            if (ex.getQueue() != null) {
                BlockingQueue<Runnable> q = ex.getQueue();
                result.append("; Queue");
                int used = q.size();
                int free = q.remainingCapacity();
                result.append(" used " + used);
                result.append(", free " + free);
                // Capacity is derived as used plus remaining, e.g. 3 queued and 97 free gives
                // capacity 100.
                result.append(", capacity " + (used + free));
            }
        } else {
            result.append(" N/A");
        }

        // getSystemLoadAverage is negative where the platform offers no load average, and that
        // value is printed as is.
        result.append(String.format("; CPU %.2f", osMXBean.getSystemLoadAverage()));
        int oneMB = 1024 * 1024;
        MemoryUsage mem = memoryMXBean.getHeapMemoryUsage();
        // Bytes are divided by 1,048,576 with integer division, so 1,610,612,736 used bytes shows
        // as 1536 MB; an undefined max of -1 prints as 0.
        result.append(String.format(", MEM %d/%d/%d MB", mem.getUsed()/oneMB, mem.getCommitted()/oneMB, mem.getMax()/oneMB));

        return result.toString();
    }

    /*
    * -------------------------------------------------------------------------------------------------------------------------------
    * Helper
    * -------------------------------------------------------------------------------------------------------------------------------
    */
    private static boolean isQueueUsed(ThreadPoolTaskExecutor te) {
        if (te != null && te.getThreadPoolExecutor().getQueue() != null) {
            int used = te.getThreadPoolExecutor().getQueue().size();
            // A single waiting task does not count as use, so only two or more queued tasks
            // trigger a log line.
            return used > 1;
        }
        return false;
    }
}
