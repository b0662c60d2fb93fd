package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.model.Pdm;

import java.math.BigDecimal;

/**
 * Revenues grouped by pdm ID DTO.
 */
interface RevenueByPdmDto {
    /**
     * getPdm() must not return null: RevenueByPdmUi keeps only its ID.
     */
    Pdm getPdm();
    BigDecimal getAmount();
    String getCurrency();
}
