package com.vmware.tvs.vrealize.adapter.core.threading;

import com.integrien.alive.common.adapter3.Logger;
import com.vmware.tvs.vrealize.adapter.core.helpers.TimeConverter;
import com.vmware.vrops.logging.AdapterLoggerFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents work that may last longer than the collection thread of the
 * adapter.
 *
 * @param <T>
 *            the type of result the code produces for the adapter
 */
public class CollectionThread<T> {

    /**
     * The name of the thread.
     */
    private final String name;

    /**
     * Executor for the tasks.
     */
    private final ExecutorService executorService =
            Executors.newSingleThreadExecutor();

    private Logger logger;

    /**
     * Started task, if any.
     */
    private volatile FutureTask<T> task;

    /**
     * The current collection cycle, at the time the thread was started.
     */
    private int startCollectionCycle;

    /**
     * The time the thread was started.
     */
    private long startTime;

    /**
     * Constructor.
     *
     * @param logFactory
     *            logger factory
     * @param name
     *            the name of the thread
     */
    public CollectionThread(final AdapterLoggerFactory logFactory,
            final String name) {
        this.name = name;
        logger = logFactory.getLogger(CollectionThread.class);

        task = null;
    }

    /**
     * Tries to retrieve a particular result from the collection thread.
     *
     * Starts the provided task in the thread if not started yet.
     *
     * If the task does not finish in the given time, we return null. If a
     * previous task with the same name ran but did not complete, and it
     * completes now, just return the result and assume that it was the same
     * value that's asked for now.
     *
     * @param wantedTask
     *            the task we want to run.
     * @param waitTimeInSeconds
     *            how long to wait for the task to complete.
     * @param currentCollection
     *            the current collection number.
     * @return the result of the computation, or null if it was not complete yet
     */
    public synchronized T get(final FutureTask<T> wantedTask,
            final long waitTimeInSeconds, final int currentCollection) {
        if (executorService.isShutdown()) {
            logger.error("Executor is shut down.  Cannot execute task " + name);
            return null;
        }

        // An unfinished task stays in place, so a different wantedTask passed later is ignored
        // until the stored one completes or fails.
        if (task == null) {
            this.task = wantedTask;
            logger.info("Starting computation of " + name);

            // remember the collection cycle the task was started in
            startCollectionCycle = currentCollection;

            // start it
            startTime = System.currentTimeMillis();
            executorService.execute(task);
        }

        // wait for the computation to end in the remaining time
        try {
            // Blocks for up to waitTimeInSeconds; a timeout leaves the task running and stored for
            // the next call.
            final T ret =
                    task.get(waitTimeInSeconds, TimeUnit.SECONDS);
            // Clearing the task lets the next call start a fresh one.
            task = null;
            // A differing cycle means the result was started in an earlier collection and is
            // returned now as if it answered this request.
            if (startCollectionCycle == currentCollection) {
                logger.info("Retrieved " + name + ", took "
                        + TimeConverter.differenceInSeconds(System.currentTimeMillis(),
                                startTime)
                        + " s");
            } else {
                logger.info("Retrieved " + name + ", started from "
                        + "collection cycle " + startCollectionCycle
                        + ", took "
                        + TimeConverter.differenceInSeconds(System.currentTimeMillis(),
                                startTime));
            }
            return ret;
        } catch (InterruptedException | ExecutionException e) {
            // couldn't get result
            logger.error(e.getLocalizedMessage());
            logger.debug("Stack trace:", e);
            // Try to print stack trace from the inner exception
            final Throwable innerException = e.getCause();
            if (innerException != null) {
                logger.error(innerException.getLocalizedMessage());
                logger.debug("Future stack trace:", innerException);
            } else {
                logger.debug("No stack trace found in the Future.");
            }
            // After a failure the task is dropped, so the next call starts wantedTask again
            // instead of rethrowing the same error.
            task = null;
        } catch (final TimeoutException e) {
            // just log timing information and that's it
            logger.info("Did not retrieve " + name + " this collect cycle, "
                    + "total elapsed time is "
                    + TimeConverter.differenceInHMS(System.currentTimeMillis(), startTime));
        }
        // Null means no result this time, either from a timeout or a failure; callers cannot tell
        // the two apart from the return value.
        return null;
    }

    /**
     * @return true if the thread has a started task that did not complete.
     */
    public boolean isRunning() {
        // Not synchronized, since get holds the lock while it waits; the field is volatile, so the
        // latest value is read.
        return task != null;
    }

    /**
     * Terminate the thread at the end of the adapter.
     */
    public void terminate() {
        // Interrupts a running task; after this, every get call logs an error and returns null.
        executorService.shutdownNow();
    }
}
