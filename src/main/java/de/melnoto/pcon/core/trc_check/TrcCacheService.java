/*
 * Builds one TracerGuard per device from the last tracers recorded by the runtime monitor and
 * caches it by device id, so later calls with the same id are answered from the tracer-guard cache
 * instead of loading again. Missing runtime info or a null tracer becomes -1 through the Optional
 * chain.
 */
package de.melnoto.pcon.core.trc_check;

import de.melnoto.pcon.config.DevelopmentProperties;
import de.melnoto.pcon.core.runtime_monitor.AliveMonitorService;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmRuntimeMonitor;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service
class TrcCacheService {

  private static final Logger log = LoggerFactory.getLogger(TrcCacheService.class);

  /**
   * With -1 the guard expects tracer 0 next, and since it warns only when the expected value is
   * above 0, any first tracer is accepted without a warning.
   */
  private static final int NO_TRACER_VALUE = -1;

  @Autowired
  private DevelopmentProperties devProps;

  @Autowired
  private AliveMonitorService runtimeService;
  
  @Cacheable(value = "tracer-guard", key = "#pdm.getId()")
  public TracerGuard getTrcGuard(Pdm pdm) {
    Optional<PdmRuntimeMonitor> rt = runtimeService.getRuntimeInfo(pdm);
    Integer payment  = rt.map(PdmRuntimeMonitor::getPayTracer).orElse(NO_TRACER_VALUE);
    Integer status   = rt.map(PdmRuntimeMonitor::getStaTracer).orElse(NO_TRACER_VALUE);
    Integer clearing = rt.map(PdmRuntimeMonitor::getClrTracer).orElse(NO_TRACER_VALUE);
    Integer system   = rt.map(PdmRuntimeMonitor::getSysTracer).orElse(NO_TRACER_VALUE);
    log.trace("Loading last tracers for PDM #{} into cache [payment, status, clearing, system] = [{}, {}, {}, {}].", 
        pdm.getId(), payment, status, clearing, system);
    
    return new TracerGuard(payment, status, clearing, system, devProps.isDisableTrcCheck());
  }
  
}
