package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.ui.controllers.model.UiMoney;

/**
 * Revenues grouped by pdm ID view model.
 *
 * @param pdm Parking device manager ID
 * @param revenue Revenue volume
 */
record RevenueByPdmUi(
    int pdm,
    UiMoney revenue) {

    /**
     * Returns UI model for the given DTO.
     *
     * @param dto Required DTO (not null)
     * @return New UI model.
     */
    public static RevenueByPdmUi fromDto(RevenueByPdmDto dto) {
        // dto.getPdm() must be non-null, or this throws NullPointerException. Only the numeric ID
        // of the device manager goes into the view model.
        return new RevenueByPdmUi(dto.getPdm().getId(),
            new UiMoney(dto.getAmount(), dto.getCurrency()));
    }
}
