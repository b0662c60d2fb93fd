/*
 * Pairs a PDM id with its revenue in one currency; fromDm copies both from a repository row.
 */
package de.melnoto.pcon.ui.controllers.reports.revenue;

import de.melnoto.pcon.ui.controllers.model.UiMoney;

class UiRevenueByPdmRow {

  private int pdm;
  private UiMoney revenue;

  public UiRevenueByPdmRow(int pdm, UiMoney revenue) {
    this.pdm = pdm;
    this.revenue = revenue;
  }

  public static UiRevenueByPdmRow fromDm(RevenueByPdmDto dm) {
    return new UiRevenueByPdmRow(dm.getPdm().getId(), new UiMoney(dm.getAmount(), dm.getCurrency()));
  }

  public int getPdm() {
    return pdm;
  }

  public UiMoney getRevenue() {
    return revenue;
  }
}
