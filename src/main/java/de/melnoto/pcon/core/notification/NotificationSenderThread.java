package de.melnoto.pcon.core.notification;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NotificationSenderThread<T extends NotificationMessage> extends Thread {

    private static final Logger log = LoggerFactory.getLogger(NotificationSenderThread.class);

    private static final Duration RECOVERY_TIME_OUT = Duration.ofMinutes(1);
    private Throwable lastException;
    private LocalDateTime inRecoveryFrom;

    private BlockingQueue<T> queue;
    private Consumer<T> consumer;

    public NotificationSenderThread(String name, BlockingQueue<T> queue, Consumer<T> consumer) {
        super(name);
        // Daemon, so a thread blocked in take() does not keep the JVM from exiting.
        this.setDaemon(true);

        this.queue = queue;
        this.consumer = consumer;
    }

    /**
     * Takes messages from the queue and passes them to the consumer until the shutdown marker arrives.
     */
    @Override
    public void run() {
        boolean active = true;
        T msg = null;
        while (active) {
            try {
                // Recovery state is cleared at the start of each pass, so it resets once the
                // thread is back to taking messages after the pause.
                lastException = null;
                inRecoveryFrom = null;
                msg = null;
                msg = queue.take();
                if (msg.getType() == NotificationMessage.RecordTarget.SHUTDOWN_MARKER) {
                    // Intentional stop, terminate thread.
                    active = false;
                } else {
                    consumer.accept(msg);
                }
            } catch (InterruptedException | RuntimeException e) {
                // The failed message is offered back to the queue for another attempt. If the
                // queue has no room, it is dropped and an error is logged.
                if (msg != null && !queue.offer(msg)) {
                    log.error("Message for '{}' is lost. It cannot be put back to the queue. Queue is full {}.",
                            msg.getReceiver(), queue.size());
                }
                log.error("Email was not sent. Next try in " + RECOVERY_TIME_OUT.toSeconds() + " seconds.", e);
                lastException = e;
                inRecoveryFrom = LocalDateTime.now();

                // Stop thread temporarily (sleep during recovery time) and resume operation then.
                try {
                    // Pauses one minute before the next attempt. An interrupt during the pause is
                    // only logged, and the loop continues.
                    sleep(RECOVERY_TIME_OUT.toMillis());
                } catch (InterruptedException e1) {
                    log.error("Mail thread can't sleep", e1);
                }
            } catch (Exception e) {
                lastException = e;
                // Catches completely unknown condition. Thread must shut down in this case.
                log.error("Sender thread failed permanently. There will be no resume.", e);
                throw e; // Go out with error, there is no resume!
            }
        } // while

    }

    public void shutDown() {
        // The marker is queued behind pending messages, so they are all handled before the thread
        // ends. Only its type is read by run().
        T terminator = (T) NotificationMessage.shutDown();
        queue.add(terminator);
    }

    public Throwable getLastEcException() {
        return lastException;
    }

    public Duration resumedIn() {
        if (inRecoveryFrom == null) {
            return  Duration.ZERO;
        }
        return  Duration.between(LocalDateTime.now(), inRecoveryFrom).plus(RECOVERY_TIME_OUT);
    }

    /**
     * Checks if Thread has not been interrupted and did not produce any errors so far.
     */
    public boolean isOk() {
        // False once the thread has ended, and also during the one-minute recovery after a
        // failure.
        return isAlive() && getLastEcException() == null;
    }

    /**
     * Returns the size of the internal queue that contains notifications to be sent.
     */
    public int numberOfMessagesInQueue() {
        return queue.size();
    }
}
