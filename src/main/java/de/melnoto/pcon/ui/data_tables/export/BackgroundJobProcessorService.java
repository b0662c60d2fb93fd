/*
 * Runs user background jobs such as exports on the "taskExecutorBackground" executor. It writes
 * their results to a "job_results" subdirectory of the servlet temp directory and notifies the
 * requester of the outcome. Spring first sets the servlet and application contexts, and then init
 * creates the directory. Each addJob removes result files older than a day, checks the requester,
 * gives the job the entity manager, output directory and application context, and runs it
 * asynchronously. When the job finishes, onJobSuccess or onJobFailure sends the notification.
 */
package de.melnoto.pcon.ui.data_tables.export;

import de.melnoto.pcon.core.notification.NotificationService;
import de.melnoto.pcon.ui.services.I18nService;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;

/**
 * Processes background jobs (like exporting data) asynchronously.
 */
@Service
public class BackgroundJobProcessorService implements ServletContextAware, ApplicationContextAware {
    private static final Logger logger = LoggerFactory.getLogger(BackgroundJobProcessorService.class);

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private I18nService i18n;

    @Autowired
    @Qualifier("taskExecutorBackground")
    private Executor bgTaskExecutor;

    /**
     * Kept from setApplicationContext and handed to each job, so jobs can fetch their own beans.
     */
    private ApplicationContext applicationContext;

    /**
     * Directory to store files.
     */
    private File tempDir;

    /**
     * Name of the subdirectory of the servlet temp directory where job results go.
     */
    public static final String JOB_OUTPUT_DIR = "job_results";

    /**
     * Spring calls setServletContext before this init callback, so tempDir is already set here.
     * The mkdirs result is ignored, so a directory that can't be created only shows up later when
     * files are written.
     */
    @PostConstruct
    public void init() {
        logger.info("Background task processor initialized. Result directory is '{}'.", tempDir);

        if (!tempDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            tempDir.mkdirs();

            logger.debug("Non existing directory '{}' created.", tempDir);
        }
    }

    @PreDestroy
    public void shutdown() {
        // do nothing
    }

    public File getTempDir() {
        return tempDir;
    }

    /**
     * Add a job and process it asynchronously. A job has access to the entity manager, the output location and the
     * application context. The requester is notified when the job succeeds or fails.
     * <p>
     * If the requester is unknown, the task is aborted. If his email address is unknown, an
     * {@link IllegalStateException} is thrown.
     *
     * @param job The job to process.
     */
    public void addJob(UserBackgroundJob job) {
        // delete old downloads
        deleteOldDownloads();

        logger.atInfo()
                .setMessage("Adding background task for {}.")
                .addArgument(() -> LoggerUtils.log(job.getRequester()))
                .log();

        // A missing requester ends the call quietly with only a log entry. A known requester
        // without an e-mail gets a localized exception instead, because the failure e-mail would
        // have nowhere to go.
        if (job.getRequester() == null) {
            logger.error("Task aborted because the requester is unknown.");
            return;
        }

        // isAllBlank with one argument is true for null, an empty string or whitespace only.
        if (StringUtils.isAllBlank(job.getRequester().email())) {
            logger.atError()
                    .setMessage("Task aborted because the e-mail address of {} is unknown.")
                    .addArgument(() -> LoggerUtils.log(job.getRequester()))
                    .log();

            throw new IllegalStateException(i18n.getLocalizedMessageWithLocale("core.jobs.ui.aborted.noemail", job.getLocale()));
        }

        // required dependencies
        job.setEntityManager(entityManager);
        job.setOutLocation(tempDir);
        job.setApplicationContext(applicationContext);

        // The job itself is the Supplier. Its return value is ignored, and only whether it threw
        // decides which callback runs. The callbacks run on the thread that completes the future,
        // after addJob has returned.
        CompletableFuture.supplyAsync(job, bgTaskExecutor).whenComplete((v, exception) -> {
            if (exception == null) {
                onJobSuccess(job);
            } else {
                onJobFailure(job, exception);
            }
        });
    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        // The temp dir is the write place for servlet
        this.tempDir = (File) servletContext.getAttribute(ServletContext.TEMPDIR);
        // The sub dir for job results
        this.tempDir = new File(this.tempDir, JOB_OUTPUT_DIR);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    /**
     * Removes files in tempDir whose modification time is at or before the moment exactly one day
     * ago. For example, when called at 10:00, a file written at 09:59 the previous day is removed,
     * and one written at 10:01 is kept.
     */
    private void deleteOldDownloads() {
        // delete files older one day
        final var oldestAllowedFileDate = DateUtils.addDays(new Date(), -1);

        // A null directory filter makes iterateFiles look only at files directly in tempDir, not
        // in its subdirectories.
        final var filesToDeleteIterator = FileUtils.iterateFiles(tempDir, new AgeFileFilter(oldestAllowedFileDate), null);

        while (filesToDeleteIterator.hasNext()) {
            final var fileToDelete = filesToDeleteIterator.next();

            if (fileToDelete.isDirectory()) {
                // skip
                continue;
            }

            // deleteQuietly returns false instead of throwing. A file that can't be removed now,
            // for example because it is still open, is registered with forceDeleteOnExit so it is
            // removed when the JVM exits.
            if (!FileUtils.deleteQuietly(fileToDelete)) {
                // trying later - scheduling the file deletion on VM close
                try {
                    FileUtils.forceDeleteOnExit(fileToDelete);

                    logger.info("The temporary file '{}' can't be deleted. Scheduling deletion on VM exit.",
                            fileToDelete.getAbsolutePath());
                } catch (IOException e) {
                    var msg = "Failed to schedule file '" + fileToDelete.getAbsolutePath() + "' deletion on VM exit.";
                    logger.error(msg, e);
                }
            }

            logger.debug("The temporary file '{}' has been deleted.", fileToDelete.getAbsolutePath());
        }
    }

    /**
     * The notification gets the job's current out location. The clearing export replaces the
     * directory with the path of the written file during export, so here it points at the result
     * file.
     */
    public void onJobSuccess(UserBackgroundJob task) {
        logger.info("Export task finished successfully");

        // Fire the user notification
        notificationService.sendExportJobDone(
                task.getOutLocation(),
                task.getRequester(),
                task.getLocale());
    }

    public void onJobFailure(UserBackgroundJob task, Throwable ex) {
        logger.error("Filed to process background task.", ex);

        // The failure e-mail goes to the requester's address, which addJob has already checked is
        // not blank. Its body includes the full stack trace, put into the localized template.
        notificationService.sendEmail(
                task.getRequester().email(),
                i18n.getLocalizedMessageWithLocale("core.jobs.email.failed.subject", task.getLocale()),
                i18n.getLocalizedMessageWithLocale("core.jobs.email.failed.body", task.getLocale(), ExceptionUtils.getStackTrace(ex))
        );
    }
}
