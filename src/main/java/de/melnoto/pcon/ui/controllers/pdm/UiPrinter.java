/*
 * Mutable holder for printer status shown in the UI: last paper change, printed and remaining
 * tickets, supply as a percentage and in days, and ticket consumption.
 */
package de.melnoto.pcon.ui.controllers.pdm;

import java.time.LocalDateTime;

class UiPrinter {

    private LocalDateTime lastPaperChange;

    /**
     * This field is a primitive, so it reads 0 until set, whereas the wrapper-typed fields below
     * read null.
     */
    private long printedTickets;

    /**
     * Boxed so that an absent value can be held as null rather than as a number.
     */
    private Long remainingTickets;

    /**
     * Nullable like the other Integer fields; the class applies no range check, so values outside
     * 0 to 100 pass through unchanged.
     */
    private Integer supplyInPercent;

    private Integer supplyInDays;

    private Integer ticketConsumption;

    public UiPrinter() {
    }

    public LocalDateTime getLastPaperChange() {
        return lastPaperChange;
    }

    public void setLastPaperChange(LocalDateTime lastPaperChage) {
        this.lastPaperChange = lastPaperChage;
    }

    public long getPrintedTickets() {
        return printedTickets;
    }

    public void setPrintedTickets(long printedTickets) {
        this.printedTickets = printedTickets;
    }

    public Long getRemainingTickets() {
        return remainingTickets;
    }

    public void setRemainingTickets(Long remainingTickets) {
        this.remainingTickets = remainingTickets;
    }

    public Integer getSupplyInPercent() {
        return supplyInPercent;
    }

    public void setSupplyInPercent(Integer supplyInPercent) {
        this.supplyInPercent = supplyInPercent;
    }

    public Integer getSupplyInDays() {
        return supplyInDays;
    }

    public void setSupplyInDays(Integer supplyInDays) {
        this.supplyInDays = supplyInDays;
    }

    public Integer getTicketConsumption() {
        return ticketConsumption;
    }

    public void setTicketConsumption(Integer ticketConsuption) {
        this.ticketConsumption = ticketConsuption;
    }
}
