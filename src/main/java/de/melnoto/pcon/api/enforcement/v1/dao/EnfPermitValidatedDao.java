/*
 * Adds a validity verdict and the remaining minutes to the basic permit view. Both are measured
 * against the current clock when the object is built. The static validate method sorts a remaining
 * duration into a verdict and can also be called on its own.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import com.fasterxml.jackson.annotation.JsonRootName;

import de.melnoto.pcon.model.PaymentTransaction;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;

@Schema(name = "PermitValidated", description = "Parking permit with validation information.",
        subTypes = EnfPermitDao.class
)
@JsonRootName("permit")
public class EnfPermitValidatedDao extends EnfPermitBasicDao {

    private EnfPermitValidity validity;
     
    @Schema(description = "Number of remaining minutes." )
    private Integer remains;
    
        
    public EnfPermitValidatedDao(PaymentTransaction pt, ZoneId timeZone, Duration gracePeriod, boolean canViewLpn) {
        
        super(pt, timeZone, canViewLpn);
        // This duration is negative once the park end time has passed.
        Duration remainingTime = Duration.between(OffsetDateTime.now(), pt.getParkEndTime());
        validity = validate(remainingTime, gracePeriod);
        // This reads the clock a second time, so remains can differ slightly from the duration
        // used for validity. It also truncates toward zero, so 59 seconds left gives 0 minutes.
        remains = (int)Duration.between(OffsetDateTime.now(), pt.getParkEndTime()).toMinutes();
    }
    
    /**
     * A remaining time of zero or more is VALID. Otherwise the grace period is added back: if the
     * sum is zero or more the result is IN_GRACE_PERIOD, else INVALID. Example: 5 minutes overdue
     * with 10 minutes of grace leaves 5 minutes, so IN_GRACE_PERIOD. With 3 minutes of grace it is
     * INVALID. NOT_FOUND is never returned here.
     */
    public static EnfPermitValidity validate(Duration remainingTime, Duration gracePeriod) {
        
        EnfPermitValidity result;

        if (!remainingTime.isNegative()) {

            result = EnfPermitValidity.VALID;
        }
        else {

            final Duration remains = remainingTime.plus(gracePeriod);

            if (remains.isNegative()) {

                result = EnfPermitValidity.INVALID;
            }
            else {
                result = EnfPermitValidity.IN_GRACE_PERIOD;
            }
        }
        
        return result;
    }

    public EnfPermitValidity getValidity() {
        return validity;
    }

    public Integer getRemains() {
        return remains;
    }
}
