/*
 * Base for export jobs run as a Supplier<Void>: get() times and debug-logs a call to the
 * subclass's export(). It holds the requester and locale given at construction. The application
 * context, entity manager and output location are set through setters and are read by subclasses
 * during export, so they must be set before get() runs. Simple work counters back a percentage
 * progress value.
 */
package de.melnoto.pcon.ui.data_tables.export;

import de.melnoto.pcon.config.security.auth.KcUser;
import de.melnoto.pcontrol.utils.LoggerUtils;

import jakarta.persistence.EntityManager;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public abstract class UserBackgroundJob implements Supplier<Void> {
	private final static Logger logger = LoggerFactory.getLogger(UserBackgroundJob.class);

	private KcUser requester;
	private EntityManager entityManager;
	private Locale locale;

	/**
	 * totalWork only changes through setTotalWork; doneWork through addWorkUnits or setDoneWork.
	 */
	private int totalWork = 0;
	private int doneWork = 0;

	private ApplicationContext applicationContext;
	private File outLocation;

	protected UserBackgroundJob(KcUser user, Locale locale) {
		this.requester = user;
		this.locale = locale;
	}

	/**
	 * Adds to the completed count only; the total must be set separately.
	 */
	protected void addWorkUnits(int workUnits) {
		doneWork += workUnits;
	}
	
	/**
	 * Returns -1 while no work is done. Example: 25 done of 200 gives 12.5; if the total is still
	 * 0 with work done, the double division gives Infinity.
	 */
	public double getProgress() {
		return (doneWork == 0) ? -1 : (double) doneWork / (double) totalWork * 100.0d;
	}

	protected abstract void export();

	@Override
	public Void get() {
		LocalDateTime taskStart = LocalDateTime.now();
		String userLog = "";
		String classNameLog = "";
		
		// User and class name are formatted only when debug logging is on; otherwise the debug
		// calls get empty strings.
		if(logger.isDebugEnabled()) {
			userLog = LoggerUtils.log(getRequester());
			classNameLog = ClassUtils.getShortCanonicalName(this.getClass());					
		}
		logger.debug("Started export task '{}' for {}.", classNameLog, userLog);
		
		export();
			
		LocalDateTime tastkEnd = LocalDateTime.now();
		Duration taskTime = Duration.between(taskStart, tastkEnd);
		logger.debug("Finished export task '{}' for {} in {}.", classNameLog, userLog, taskTime);
        
		return null;
	}
	
	/**
	 * Only English filenames!
	 * @return prefix, 32 random hex characters and suffix.
	 */
    protected String generateRandomFileName(String prefix, String suffix) {    	
    	// Removing the UUID's hyphens leaves 32 hex characters, e.g. "pay" + 32 hex + ".xlsx".
    	String fileId = prefix + 
    			UUID.randomUUID().toString().replace("-", "") + 
    			suffix;
		return fileId;
	}

	public KcUser getRequester() {
		return requester;
	}

	public Locale getLocale() {
		return locale;
	}

	public File getOutLocation() {
		return outLocation;
	}

	public void setOutLocation(File outLocation) {
		this.outLocation = outLocation;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public int getTotalWork() {
		return totalWork;
	}

	public void setTotalWork(int totalWork) {
		this.totalWork = totalWork;
	}

	public int getDoneWork() {
		return doneWork;
	}

	public void setDoneWork(int doneWork) {
		this.doneWork = doneWork;
	}

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

}
