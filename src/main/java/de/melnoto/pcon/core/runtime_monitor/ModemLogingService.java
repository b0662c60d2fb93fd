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
public class ModemLogingService {
    private static final Logger log = LoggerFactory.getLogger(ModemLogingService.class);
    
    private final ModemLoginRepository modemLoginRepo;
    private final AliveMonitorService aliveMonitorService;

    public ModemLogingService(ModemLoginRepository modemLoginRepo, AliveMonitorService aliveMonitorService) {
        this.modemLoginRepo = modemLoginRepo;
        this.aliveMonitorService = aliveMonitorService;
    }

    /**
     * Stores the modem signal strength and cellular network type.
     */
    @Transactional
    public void procesModemSignalAndLogin(PdmMessageDto m, PdmRuntimeMonitor pdmRtm){
        Optional<ModemLogin> modemLogin;
        // A modem device report takes precedence; the CSQ value is only read when no device report
        // is present.
        if (m.getRdm()!=null){
            log.debug("~ Modem login");
            modemLogin = createModemLogin7( m);
        } else if (m.getCsq() != null){
            modemLogin = recievedModemSignalStrength(m, pdmRtm);
        } else {
            modemLogin = Optional.empty();
        }
        
        // Nothing is saved or forwarded unless a login was produced. An out-of-range or unchanged
        // CSQ yields none.
        modemLogin.ifPresent( ml -> {
            aliveMonitorService.updateModemStatus(pdmRtm, ml.getSignalStrength(), ml.getNetType(), ml.getPdmTime());
            modemLoginRepo.save(ml);
        });
    }
    
    /**
     * Processes the signal strength of the mobile signal and stores it in the PDM 
     * run time monitor. GPRS signal strength is received with the CSQ message. 
     * Only values between 0 - 31 are accepted. These values are converted to the 
	 * common signal strength in percent.
     */
     Optional<ModemLogin> recievedModemSignalStrength(PdmMessageDto m, PdmRuntimeMonitor pdmRtm) {
		
		// the signal strength of the mobile signal is received as CSQ
		Integer strength = m.getCsq(); 
		
		// The caller checks CSQ for null before calling this. Values outside 0-31 produce no
		// login.
		if (strength < 0 || strength > 31){
            log.trace("Mobile network signal strength {} is out of range <0 - 31> and will be ignored.", strength);
            return Optional.empty();
        }
		
		// CSQ is mapped linearly onto 0-100 and rounded up. For example, 15 gives ceil(1500 /
		// 31.0) = ceil(48.39) = 49, 31 gives 100 and 0 gives 0.
		final short netSignalPercent = asuToPercentGprs(strength);
		
        // process signal strength only if it was changed
        return Optional.of(pdmRtm)
                .filter(r -> r.getNetSignal()==null || netSignalPercent != r.getNetSignal())
                .map(r -> {
                    r.setNetSignal(strength);
                    return new ModemLogin(m.getPdm(), m.getDatTim(), netSignalPercent, NetworkType.GPRS);
                });
	}
		
    // Creates a modem login from the modem device report
    Optional<ModemLogin> createModemLogin7(PdmMessageDto m){
        ModemLoginDeviceReport report = m.getRdm();
        // Signal and network type are taken from the report as is, without the range check applied
        // to CSQ.
        ModemLogin ml = new ModemLogin(m.getPdm(), m.getDatTim(), report.getSignal(), report.getNetType());
        return Optional.of(ml);
    }
    
	/**
     * CSQ -> % conversion, GPRS
     * 
     * @param asu CSQ value as received in pdm-message
     * @return signal strength in percent
     */
	short asuToPercentGprs(final int asu){
		
		// received asu values are between 0 and 31,
		// here we assume that the scale is linear

        // show percent value directly
        return (short)(int)Math.ceil(100 * asu / 31.0);
    }
}
