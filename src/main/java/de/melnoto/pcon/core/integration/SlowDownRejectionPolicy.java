/*
 * Handles tasks that a ThreadPoolExecutor refuses by only logging them. The submitter gets no
 * RejectedExecutionException and the task never runs.
 */
package de.melnoto.pcon.core.integration;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.integration.ip.tcp.connection.TcpNioConnection;

public class SlowDownRejectionPolicy implements RejectedExecutionHandler {

  private final static Logger log = LoggerFactory.getLogger(SlowDownRejectionPolicy.class);

  public SlowDownRejectionPolicy() {
  }

  /**
   * Logs the rejected task; the task itself is dropped.
   */
  @Override
  public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
    // The log level depends on the task type: PdmRunnableTask and unknown tasks log at debug,
    // TcpNioConnection only at trace.
    if (r instanceof PdmRunnableTask) {
      log.debug("XXX Task rejected because of high load.");
    } else if (r instanceof TcpNioConnection) {
      log.trace("TcpNioConnection rejected.");
    } else {
      log.debug("Task {} was rejected.", r.getClass().getName());
    }
  }
}
