/*
 * Turns the power data of a PDM message into an AccuLevel record, saves it and hands it to
 * AliveMonitorService. processPowerReprot chooses the parser: a device report health (rdh) takes
 * precedence over the single acu voltage, and a message with neither yields nothing. The V2 parser
 * copies battery voltages and power counters, converting mAh to Ah. The V1 parser range-checks the
 * voltage and suppresses near-duplicate readings using the voltage and time already held in the
 * runtime monitor.
 */
package de.melnoto.pcon.core.runtime_monitor;

import de.melnoto.pcon.core.pdm.msg.json.device_report.DeviceReport;
import de.melnoto.pcon.core.pdm.msg.json.device_report.Power;
import de.melnoto.pcon.core.pdm.msg.json.device_report.PowerCouner;
import de.melnoto.pcon.core.services.pdm_in.PdmMessageDto;
import de.melnoto.pcon.model.AccuLevel;
import de.melnoto.pcon.model.PdmRuntimeMonitor;
import de.melnoto.pcon.repositories.AccuLevelRepository;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.Duration;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class PowerMonitorService {
    private static final Logger log = LoggerFactory.getLogger(PowerMonitorService.class);
    /**
     * Voltage change, in volts, below which a V1 reading counts as unchanged. With a stored 12.3
     * V, a new 12.6 V is skipped within 24 hours, while 12.9 V is stored.
     */
    private static final float ACCU_VOLTAGE_STORE_DELTA = 0.5f;
    
    @Autowired
    private AccuLevelRepository accuLevelRepo;
    
    @Autowired
    private AliveMonitorService aliveMonitorService;

    @Transactional
    public void processPowerReprot(PdmMessageDto m, PdmRuntimeMonitor pdmRtm){
        final Optional<AccuLevel> accuLevel;
        if (m.getRdh() != null){
            accuLevel = parseAccuLevelV2(m);
        } else if (m.getAcu() != null) {
            accuLevel = parseAccuLevelV1(m, pdmRtm);
        } else {
            accuLevel = Optional.empty();
        }
        
        // The save and the monitor update run inside the one transaction opened by
        // processPowerReprot.
        accuLevel.ifPresent(al -> {
            // update status
            accuLevelRepo.save(al);
            aliveMonitorService.updateAccuLevel(pdmRtm, al);
        });
    }
    
    /**
     * Parse the device report health V2 message.
     * @param m Pdm message including the device report
     * @return the parsed power informations
     */
    Optional<AccuLevel> parseAccuLevelV2(PdmMessageDto m){
        DeviceReport deviceReport = m.getRdh();
        // Without battery data the whole report is dropped, even when power counters or solar
        // income are present.
        if (deviceReport == null || deviceReport.getPower() == null || deviceReport.getPower().getBattery() == null){
            return Optional.empty();
        }
        
        log.debug("~ Power report");
        Power power = deviceReport.getPower();
        AccuLevel accuLevel = new AccuLevel();
        accuLevel.setPdm(m.getPdm());
        // The PDM time comes from the report period converted with the message time zone, not from
        // the message timestamp as in V1.
        accuLevel.setPdmTime(DateTimeUtils.toOffsetDateTime(deviceReport.getPeriod(), m.getTimeZone()));
        Optional.ofNullable(power.getBattery())
            .flatMap(b -> Optional.ofNullable(b.getVoltage()))
            .ifPresent(v -> {
                // Exact zero voltages become null, so 0.0 is stored as no reading.
                accuLevel.setVoltageAvg(zeroToNull(v.getAvg()));
                accuLevel.setVoltageMin(zeroToNull(v.getMin()));
            });
        
        // Counters arrive in mAh, so 2500 becomes 2.5 Ah. Dividing by 1000.0 avoids integer
        // division.
        Function<Integer, Float> mAh2Ah = v -> {
            return (float)(v.intValue() / 1000.0);
        };
        
        Optional<PowerCouner> powerCounter = Optional.ofNullable(power.getPowerCounter());
        powerCounter
                .flatMap(pow -> Optional.ofNullable(pow.getSol()))
                .map(mAh2Ah)
                .ifPresent(accuLevel::setPowSvenIn);
        powerCounter
                .flatMap(pow -> Optional.ofNullable(pow.getBat()))
                .map(mAh2Ah)
                .ifPresent(accuLevel::setPowSvenBat);
        Optional.ofNullable(power.getSolar())
                .flatMap(sol -> Optional.ofNullable(sol.getIncome()))
                .map(mAh2Ah)
                .ifPresent(accuLevel::setPowMcsSol);
        
        return Optional.of(accuLevel);
    }
    
    /**
     * Register power information received from a PDM-5
     */
    Optional<AccuLevel> parseAccuLevelV1(PdmMessageDto m, PdmRuntimeMonitor pdmRtm){
        Float voltage = m.getAcu();
        // Accepts only 5 to 20 V inclusive. processPowerReprot calls this only when acu is not
        // null.
        if (voltage > 20d || voltage < 5d){
            // Invalid message
            return Optional.empty();
        }
        
        log.debug("~ Power report, PDM5");
        
        // Skips the reading only when a previous voltage and time both exist, the change is under
        // ACCU_VOLTAGE_STORE_DELTA, and fewer than 24 whole hours have passed. For example, 23 h
        // 59 min counts as 23. This method only reads pdmRtm and never writes to it.
        if (pdmRtm.getPowerTime() != null
                && pdmRtm.getPowerVoltage() != null
                && Math.abs(pdmRtm.getPowerVoltage() - voltage) < ACCU_VOLTAGE_STORE_DELTA
                && Duration.between(pdmRtm.getPowerTime(), m.getDatTim()).toHours()<24){
            // Don't handle update
            return Optional.empty();
        }
        
        AccuLevel accuLevel = new AccuLevel();
        accuLevel.setPdm(m.getPdm());
        accuLevel.setPdmTime(m.getDatTim());
        accuLevel.setVoltageAvg(voltage);
        return Optional.of(accuLevel);
    }
    
    /**
     * Null stays null, exact zero maps to null, and every other value passes through unchanged.
     */
    static Float zeroToNull(Float val){
        if (val != null && val == 0f){
            return null;
        }
        return val;
    }
    
    
}
