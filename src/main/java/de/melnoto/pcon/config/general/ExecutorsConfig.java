package de.melnoto.pcon.config.general;

import java.util.concurrent.Executor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.VirtualThreadTaskExecutor;

/**
 * Global executor configuration. Multiple executors may be configured, specialized on different tasks.
 *
 * Reference the executors by their bean names in client classes (e.g. with @Async).
 */
@Configuration
public class ExecutorsConfig {
  public static final String EXECUTOR_BACKGROUND = "taskExecutorBackground";
  public static final String EXECUTOR_ASYNC = "taskExecutorAsync";

  /**
   * Use with @Async("taskExecutorBackground").
   */
  @Bean(name = EXECUTOR_BACKGROUND)
  Executor backroundTaskExecutor() {
    // The limit of 5 throttles the background work: a sixth concurrent submission blocks the
    // submitting thread until a running task finishes.
    var exec = new SimpleAsyncTaskExecutor("bg-task-");
    exec.setVirtualThreads(true);
    exec.setConcurrencyLimit(5);
    exec.setThreadPriority(Thread.MIN_PRIORITY);
    return exec;
  }
  
  /**
   * Use with @Async("taskExecutorAsync").
   */
  @Bean(name = EXECUTOR_ASYNC)
  Executor paymentForeignRetisterService() {
    // This executor has no concurrency limit, so every submission starts its own virtual thread.
    return new VirtualThreadTaskExecutor("async-");
  }
}
