/*
 * Turns modem data in an incoming PDM message into ModemLogin records and mirrors them onto the
 * PDM's runtime monitor. A device report (rdm) takes precedence over a bare signal-quality value
 * (csq). Either path yields an optional login; when one is present, it updates the monitor through
 * AliveMonitorService and is then saved.
 */
package de.melnoto.pcon.core.runtime_monitor;

import de.melnoto.pcon.core.pdm.msg.json.ModemLoginDeviceReport;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.ModemLogin;
import de.melnoto.pcon.model.NetworkType;
import de.melnoto.pcon.model.PdmRuntimeMonitor;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ModemLoggingService {
    private static final Logger log = LoggerFactory.getLogger(ModemLoggingService.class);

    private final ModemLoginRepository modemLoginRepo;

    private final AliveMonitorService aliveMonitorService;

    /**
     * @param modemLoginRepo
     * @param aliveMonitorService
     */
    public ModemLoggingService(ModemLoginRepository modemLoginRepo, AliveMonitorService aliveMonitorService) {
        this.modemLoginRepo = modemLoginRepo;
        this.aliveMonitorService = aliveMonitorService;
    }
    
    @Transactional
    public void processModemSignalAndLogin(PdmMessageDto m, PdmRuntimeMonitor pdmRtm) {
        Optional<ModemLogin> modemLogin;
        if (m.getRdm() != null) {
            log.debug("~ Modem login");
            modemLogin = createModemLogin7(m);
        } else if (m.getCsq() != null) {
            modemLogin = receivedModemSignalStrength(m, pdmRtm);
        } else {
            modemLogin = Optional.empty();
        }
        
        // Update the modem status and save the modemLogin entity if present
        modemLogin.ifPresent(ml -> {
            aliveMonitorService.updateModemStatus(pdmRtm, (int) ml.getSignalStrength(), ml.getNetType(), ml.getPdmTime());
            modemLoginRepo.save(ml);
        });
    }

    Optional<ModemLogin> receivedModemSignalStrength(PdmMessageDto m, PdmRuntimeMonitor pdmRtm) {
        Integer strength = m.getCsq();
        // Check for illegal values
        if (strength < 0 || strength > 31) {
            log.trace("Mobile network signal strength {} is out of range <0 - 31> and will be ignored.", strength);
            return Optional.empty();
        } else {
            short netSignalPercent = asuToPercentGprs(strength);
            
            // A login is produced only when the monitor has no signal yet or its stored signal
            // differs from the computed percentage. In that case the monitor receives the raw csq
            // value, and the login receives the percentage with network type GPRS.
            return Optional
                    .of(pdmRtm)
                    .filter(r -> r.getNetSignal() == null || netSignalPercent != r.getNetSignal())
                    .map(r -> {
                        r.setNetSignal(strength);
                        return new ModemLogin(m.getPdm(), m.getDatTim(), netSignalPercent, NetworkType.GPRS);
                    });
        }
    }

    Optional<ModemLogin> createModemLogin7(PdmMessageDto m) {
        ModemLoginDeviceReport report = m.getRdm();
        // Device reports always yield a login, without the change check applied to csq values.
        ModemLogin ml = new ModemLogin(m.getPdm(), m.getDatTim(), report.getSignal(), report.getNetType());
        return Optional.of(ml);
    }

    /**
     * Converts an ASU value (0 - 31) of the mobile network signal strength to a percentage
     * value, rounded up.
     */
    short asuToPercentGprs(int asu) {
        // The 31.0 forces floating-point division before rounding up. Example: asu 15 gives
        // ceil(1500 / 31.0) = ceil(48.39) = 49; 0 stays 0 and 31 gives 100.
        return (short) Math.ceil(100 * asu / 31.0);
    }
}
