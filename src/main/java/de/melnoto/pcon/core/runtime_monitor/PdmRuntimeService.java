/*
 * Read-only lookups of the runtime monitor for one PDM or for a collection of PDMs, delegating
 * directly to the repository.
 */
package de.melnoto.pcon.core.runtime_monitor;

import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.PdmRuntimeMonitor;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PdmRuntimeService {
    @Autowired
    private PdmRuntimeMonitorRepository runtimeRepo;
    
    @Transactional(readOnly = true)
    public Optional<PdmRuntimeMonitor> getLastMonitor(Pdm pdm) {
        return runtimeRepo.findByPdm(pdm);
    }
    
    @Transactional(readOnly = true)
    public List<PdmRuntimeMonitor> getLastMonitors(Collection<Pdm> pdms) {
        // A PDM without a monitor has no entry in the result, so the list may be shorter than
        // pdms.
        return runtimeRepo.findByPdmIn(pdms);
    }
}
