/*
 * Pairs a license plate number with a validity verdict and the remaining minutes for one plate
 * proposal. The caller computes the validity and the duration, and this class only stores them.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Duration;

@Schema(name = "LpnPropsal", description = "Proposal of License Plate Number")
public class EnfLpnProposalDao {
    
    @Schema(description = "License plate number", example = "PBRB404")
    private String lpn;

    private EnfPermitValidity validity;
    
    @Schema(description = "Number of remaining minutes of validity. The "
            + "number can be also negative if a grace period is used.")
    private int remains;
    
    public EnfLpnProposalDao(String lpn, EnfPermitValidity result, Duration remains) {
        
        this.lpn = lpn;
        this.validity = result;
        // toMinutes truncates toward zero, so 90 seconds gives 1 and minus 90 seconds gives -1. A
        // negative value means the end time has already passed.
        this.remains = (int) remains.toMinutes();
    }

    public String getLpn() {
        return lpn;
    }

    public void setLpn(String lpn) {
        this.lpn = lpn;
    }

    public EnfPermitValidity getValidity() {
        return validity;
    }

    public int getRemains() {
        return remains;
    }
}
