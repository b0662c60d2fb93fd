/*
 * Answers a real-time request with a vehicle's accumulated parking since the zone's last bonus
 * reset. execute takes the zone from the PDM in the request context and reads its configuration.
 * An absent or disabled configuration yields only enabled=false. Otherwise the Quartz cron finds
 * the last reset in the area's time zone, and payments for the licence plate made after it are
 * loaded. These are summed as minutes, as a price per currency in minor units, and as a count.
 */
package de.melnoto.pcon.features.bonus.cumulative_time;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.model.time.ExecutionTime;
import com.cronutils.parser.CronParser;

import de.melnoto.pcon.core.real_time_request.RealTimeRequest;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestExecutionContext;
import de.melnoto.pcon.core.real_time_request.RealTimeRequestId;
import de.melnoto.pcon.model.PaymentTransaction;
import de.melnoto.pcon.model.zone.Zone;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
class BonCumulativeTimeListRtr implements RealTimeRequest {

  @Autowired
  private BonCumulativeTimePaymentRepository paymentRepo;
  
  @Autowired
  private BonCumulativeTimeRepository configRepo;
  
  /**
   * Quartz definition, matching the seven-field default pattern such as "0 0 0 ? * * *".
   */
  private CronParser cronParser = new CronParser(
      CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

  @Override
  public RealTimeRequestId req() {
    return RealTimeRequestId.RTB_BONUS_CUMULATIVE_TIME;
  }
  
  public BonCumulativeTimeListRtr() {
  }

  @Transactional
  @Override
  public Map<String, Object> execute(RealTimeRequestExecutionContext ctx) {
    var zone = ctx.global().getPdm().getZone();
    // The cron is evaluated in the area's local time, so a midnight reset means local midnight.
    var pdmTimeZone = ZoneId.of(zone.getArea().getTimeZoneName());
    var cfgO = configRepo.findByZone(zone);
    var bonusEnabled = cfgO.map(BonCumulativeTimeEntity::getEnabled).orElse(false);
    
    if (!bonusEnabled) {
      return Map.of(
          "enabled", false);
    }
    
    var cfg = cfgO.get();
    
    var lpn = ctx.getLicensePlate();
    var curScale = ctx.getMonetaryScale();
    
    var now = ZonedDateTime.now(pdmTimeZone);
    var execTime = ExecutionTime.forCron(cronParser.parse(cfg.getRenewCron()));
    // get() throws if the cron has no execution before now.
    var lastReset = execTime.lastExecution(now).get();
    
    var paymetns = paymentRepo.findByIdPdmZoneAndLpnAndIdPdmTimeAfter(zone, lpn, lastReset.toOffsetDateTime());
    
    long sumTime = sumMinutes(paymetns);
    
    // Each currency's sum is shifted by the monetary scale and truncated to int. With scale 2,
    // 3.50 becomes 350.
    var sumPrice = sumPrice(paymetns)
      .entrySet()
      .stream()
      .collect(Collectors.toMap(
          // key mapper function
          Map.Entry::getKey,
          // value mapper function
          e -> e.getValue().scaleByPowerOfTen(curScale).intValue()));
       
    var sumCount = paymetns.size();

    return Map.of(
        "enabled", true,
        "time", sumTime,
        "price", sumPrice,
        "count", sumCount);
  }
  
  /**
   * Each payment counts from its PDM time, with seconds dropped, to its park end. For example
   * 10:04:30 to 10:34:00 gives 30 minutes. The summed Duration is truncated to whole minutes and
   * cast to int. An empty list gives 0.
   */
  int sumMinutes(List<PaymentTransaction> payments) {
    Duration sumTime = payments.stream()
      .map(pt ->
        Duration.between(
            pt.getId().getPdmTime().truncatedTo(ChronoUnit.MINUTES),
            pt.getParkEndTime()))
      .reduce(Duration.ZERO, (sum, curr) -> sum.plus(curr));
    
    return (int) sumTime.toMinutes();
  }
  
  /**
   * Amounts are grouped by currency code and added when a currency repeats. An empty list gives an
   * empty map.
   */
  Map<String, BigDecimal> sumPrice(List<PaymentTransaction> payments) {
    return payments.stream()
      .collect(Collectors.toMap(
        PaymentTransaction::getCurrency,
        PaymentTransaction::getAmount,
        BigDecimal::add));
  }
}
