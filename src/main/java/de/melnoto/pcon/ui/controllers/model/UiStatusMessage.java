package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.features.bonus.utils.JsonUtils;
import de.melnoto.pcon.model.MessageConfigUser;
import de.melnoto.pcon.model.PdmStatus;
import de.melnoto.pcon.model.StatusMessage;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Optional;

import tools.jackson.databind.JsonNode;

/**
 * With NON_NULL, null fields are left out of the JSON. This applies to the acquirer in most paths,
 * and also to time or reason if they come out null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UiStatusMessage extends UiStatusMessageConfig {

    /** Time of the message in user's time zone. */
    private LocalDateTime time;

    /** Parameters of the message. */
    private JsonNode reason;

    /** Who acquired the message. */
    private UiUser acquirer;

    public UiStatusMessage() {}

    /**
     * Construct from status entry with the user's custom message config.
     *
     * @param pst      PDM status entry.
     * @param mcUsr    Custom message config for the PDM's user.
     * @param userTimeZone User's time zone.
     */
    public UiStatusMessage(PdmStatus pst, MessageConfigUser mcUsr, ZoneId userTimeZone) {
        // The parent merges the default config with the user config. When mcUsr is null, it keeps
        // the default manual flag.
        super(pst.getStatusMessage().getMessageConfig(), mcUsr);

        // The PDM's own timestamp, shifted into the requesting user's zone. The server receive
        // time is not used here.
        time   = DateTimeUtils.toLocalDateTime(pst.getStatusMessage().getPdmTime(), userTimeZone);
        // The stored reason text is parsed into a JSON tree, so clients receive structured
        // parameters rather than a string.
        reason = JsonUtils.readValue(pst.getStatusMessage().getReason(), JsonNode.class);
        // The acquirer is optional. Without one the field stays null and is omitted from the JSON.
        acquirer = Optional.ofNullable(pst.getAcquirer()).map(UiUser::new).orElse(null);
    }

    /**
     * Construct from status message without acquirer.
     *
     * @param sm       Status message.
     * @param mcUsr    Custom message config for the PDM's user.
     * @param userTimeZone User's time zone.
     */
    public UiStatusMessage(StatusMessage sm, MessageConfigUser mcUsr, ZoneId userTimeZone) {
        super(sm.getMessageConfig(), mcUsr);

        time   = DateTimeUtils.toLocalDateTime(sm.getPdmTime(), userTimeZone);
        reason = JsonUtils.readValue(sm.getReason(), JsonNode.class);
        // A bare status message has no acquirer, so none is ever sent from this path.
        acquirer = null;
    }

    /**
     * Construct from status entry using the default message config only.
     *
     * @param pst      PDM status entry.
     * @param userTimeZone User's time zone.
     */
    public UiStatusMessage(PdmStatus pst, ZoneId userTimeZone) {
        // A null user config makes the parent keep the default manual flag unchanged.
        super(pst.getStatusMessage().getMessageConfig(), null);

        time   = DateTimeUtils.toLocalDateTime(pst.getStatusMessage().getPdmTime(), userTimeZone);
        reason = JsonUtils.readValue(pst.getStatusMessage().getReason(), JsonNode.class);
        acquirer = Optional.ofNullable(pst.getAcquirer()).map(UiUser::new).orElse(null);
    }

    /**
     * Construct from status entry with the user's custom message config; the acquirer is resolved
     * through the sign-in server.
     */
    public UiStatusMessage(PdmStatus pst, MessageConfigUser mcUsr, ZoneId userTimeZone, KeycloakUserResolver userResolver) {
        this(pst, mcUsr, userTimeZone);
        acquirer = Optional.ofNullable(pst.getAcquirer()).map(userResolver::resolve).map(UiUser::new).orElse(null);
    }

    /**
     * Construct from status entry using the default message config only; the acquirer is resolved
     * through the sign-in server.
     */
    public UiStatusMessage(PdmStatus pst, ZoneId userTimeZone, KeycloakUserResolver userResolver) {
        this(pst, null, userTimeZone, userResolver);
    }

    public LocalDateTime getTime() {
        return time;
    }

    public JsonNode getReason() {
        return reason;
    }

    public UiUser getAcquirer() {
        return acquirer;
    }

    public void setAcquirer(UiUser acquirer) {
        this.acquirer = acquirer;
    }

    public void setTime(LocalDateTime time) {
        this.time = time;
    }

    public void setReason(JsonNode reason) {
        this.reason = reason;
    }

}
