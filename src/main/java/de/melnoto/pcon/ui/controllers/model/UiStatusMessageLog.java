package de.melnoto.pcon.ui.controllers.model;

import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;

/**
 * A status message log entry that adds the PDM id, the server receive time and the tracer. It
 * never has an acquirer.
 */
public class UiStatusMessageLog extends UiStatusMessage {

    /** Id of the PDM. */
    private int pdm;

    /** Time this message was received by server in user's time zone. */
    private LocalDateTime received;

    /** Message tracer. */
    private int tracer;

    /**
     * Construct out of database entity.
     *
     * @param sm        Status message database entity.
     * @param userTimeZone Time zone of requesting user.
     */
    public UiStatusMessageLog(StatusMessage sm, ZoneId userTimeZone) {
        // Passing a null user config keeps the default manual flag.
        super(sm, null, userTimeZone);
        // The message must reference a PDM; its id is copied as a plain int.
        pdm = sm.getPdm().getId();
        received = DateTimeUtils.toLocalDateTime(sm.getServerTime(), userTimeZone);
        // A missing tracer becomes 0, so absent and zero look the same to clients.
        tracer = sm.getTracer() != null ? sm.getTracer().intValue() : 0;
    }

    public int getPdm() {
        return pdm;
    }

    public void setPdm(int pdmNr) {
        this.pdm = pdmNr;
    }

    public LocalDateTime getReceived() {
        return received;
    }

    public void setReceived(LocalDateTime received) {
        this.received = received;
    }

    public int getTracer() {
        return tracer;
    }

    public void setTracer(int tracer) {
        this.tracer = tracer;
    }

}
