package de.melnoto.pcon.core.services.pdm_in;

import de.melnoto.pcon.repositories.UserRepository;
import de.melnoto.pcon.repositories.pdm.PdmRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Logs current resources and provides cache/execution parameters (constants).
 */
@Service
public class ScalableResourcesConfigurationService {
	/**
	 * Logs the runtime figures and cache sizes once, at construction.
	 */
	private static final Logger log = LoggerFactory.getLogger(ScalableResourcesConfigurationService.class);

	/**
	 * Number of detected CPUs.
	 */
	private final int cpuCount;

	/**
	 * Current heap size at start.
	 */
	private final long heapCurrent;

	/**
	 * Maximal heap memory.
	 */
	private final long heapMax;

	/**
	 * Public final fields hold Init/Max pairs that cache setup reads directly. Each Init is not
	 * larger than its Max.
	 */
	public final int crUiLogbookInit;
	public final int crUiLogbookMax;
	public final int crAareaServicesInit;
	public final int crAareaServicesMax;
	public final int crTracerGuardInit;

	public final int crTracerGuardMax;
	public final int crLastVoltageInit;
	public final int crLastVoltageMax;
	public final int crFwdRulesInit;
	public final int crFwdRulesMax;
	public final int crAreaPartnersInit;
	public final int crAreaPartnersMax;

	/**
	 * Constructor.
	 *
	 * @param pdmRepo  PDM repository provides number of PDMs
	 * @param userRepo user repository provides number of users
	 */
	public ScalableResourcesConfigurationService(PdmRepository pdmRepo, UserRepository userRepo) {
		Runtime runtime = Runtime.getRuntime();
		this.cpuCount = runtime.availableProcessors();
		// Snapshot at startup only; the committed heap can grow later, up to heapMax.
		this.heapCurrent = runtime.totalMemory();
		this.heapMax = runtime.maxMemory();

		// The guard also skips the two repository count queries when info logging is off.
		if (log.isInfoEnabled()) {
			// Integer division truncates to whole MB, for example 536870912 bytes gives 512.
			log.info("Detected {} CPUs, heap size current {} MB, maximal {} MB.", cpuCount, heapCurrent / (1024 * 1024),
					heapMax / (1024 * 1024));
			long pdmCount = pdmRepo.count();
			long userCount = userRepo.count();
			log.info("There is {} PDMs and {} users.", pdmCount, userCount);
		}

		// fixed cache sizes

		// UI log-book
		this.crUiLogbookInit = 5;
		this.crUiLogbookMax = 30;

		// UI area service
		this.crAareaServicesInit = 0;
		this.crAareaServicesMax = 30;

		// tracer guard
		this.crTracerGuardInit = 100;
		this.crTracerGuardMax = 10000;

		// last voltage
		this.crLastVoltageInit = 100;
		this.crLastVoltageMax = 1000;

		// forwarding rules
		this.crFwdRulesInit = 100;
		this.crFwdRulesMax = 1000;

		// area partners
		this.crAreaPartnersInit = 100;
		this.crAreaPartnersMax = 1000;

		// Called last so that every cache size is already assigned when it is logged.
		printResourceConfiguration();
	}

	/**
	 * Prints resource configuration to log.
	 */
	public void printResourceConfiguration() {
		if (log.isDebugEnabled()) {
			log.debug("Cache regions: ");
			log.debug(" + Log-book: {} / {}", crUiLogbookInit, crUiLogbookMax);
			log.debug(" + AreaService: {} / {}", crAareaServicesInit, crAareaServicesMax);
			log.debug(" + Tracer guard: {} / {}", crTracerGuardInit, crTracerGuardMax);
			log.debug(" + Last voltage: {} / {}", crLastVoltageInit, crLastVoltageMax);
			log.debug(" + Forwarding rules: {} / {}", crFwdRulesInit, crFwdRulesMax);
			log.debug(" + Area partners: {} / {}", crAreaPartnersInit, crAreaPartnersMax);
		}
	}
}
