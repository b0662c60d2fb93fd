/*
 * Limits how many blocking web API calls can run at once by keeping a shared atomic count of free
 * slots. webCallExecute takes a slot, runs the supplied call and gives the slot back in a finally
 * block. When no slot is free it returns a map holding ERC 6 instead of running the call. The
 * constructor checks that the main thread pool keeps at least two threads after the guarded ones
 * are set aside.
 */
package de.melnoto.pcon.core.integration;

import de.melnoto.pcon.core.services.pdm_in.ScalableResourcesConfigurationService;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class BlockingCallGuardService {
	
	
	private static final Logger log = LoggerFactory.getLogger(BlockingCallGuardService.class);
	
	/**
	 * Free slots, shared by all callers; reaching zero means every slot is taken.
	 */
	private AtomicInteger freeBlockingWebApiThreads;
	private int freeTcpUpdateThreads;

	BlockingCallGuardService(ScalableResourcesConfigurationService resCfg) {
		this.freeBlockingWebApiThreads = new AtomicInteger( resCfg.guardBlockingApiThreads );
		// Values below 1 are raised to 1, so a configured 0 still yields one TCP update thread.
		this.freeTcpUpdateThreads = Math.max( 1, resCfg.guardFwUpdateThreads );
		// Example: 10 main threads, 4 API slots and 3 update threads leave 3, which passes; with 6
		// API slots only 1 is left, and startup fails.
		var nrOfNormalThreads = resCfg.tpMainThreads - this.freeBlockingWebApiThreads.get() - this.freeTcpUpdateThreads;
		if (nrOfNormalThreads < 2)
			throw new IllegalStateException( "At least 2 threads has to be available for normal operations." );
	}
	
	private boolean webCallStart() {
		// Decrementing first and then checking claims a slot without a race; going from 0 to -1
		// means rejection.
		var availableThreads = this.freeBlockingWebApiThreads.decrementAndGet();
		if (availableThreads >= 0) {
			log.trace( "Obtained thread, {} remain.", availableThreads );
			return true;
		}
		else {
			// Undoes the failed claim so the counter goes back to 0 rather than staying negative.
			this.freeBlockingWebApiThreads.incrementAndGet();
			log.warn( "XXX Blocking WEB API call rejected because all threads are already taken." );
			return false;
		}
	}
	
	private void webCallFinished() {
		var availableThreads = this.freeBlockingWebApiThreads.incrementAndGet();
		log.trace( "Released thread, {} remain.", availableThreads );
	}
	
	public Map<String, Object> webCallExecute(Supplier<Map<String, Object>> sup) {
		if (webCallStart()) {
			try {
				return sup.get();
			}
			finally {
				webCallFinished();
			}
		}
		return Map.of( "ERC", 6 );
	}
	
	public int getNumberOfTcpDownloadThreads() {
		return this.freeTcpUpdateThreads;
	}
	
}
