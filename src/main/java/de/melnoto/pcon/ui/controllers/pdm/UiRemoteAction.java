/*
 * Turns a stored remote action into a UI view, copying id, code, parameters, state and requester
 * and converting the submit and execution times to the user's time zone. The execution time comes
 * from the action's result when one exists; otherwise it comes from a caller-supplied function
 * that predicts the pdm's next keep-alive. The state goes to JSON as an ordinal and the result
 * message under the key result. A no-argument constructor and setters let the object be filled
 * field by field.
 */
package de.melnoto.pcon.ui.controllers.pdm;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.config.security.auth.KeycloakUserResolver;
import de.melnoto.pcon.model.Pdm;
import de.melnoto.pcon.model.RemoteAction;
import de.melnoto.pcon.model.RemoteActionState;
import de.melnoto.pcon.ui.controllers.model.UiStatusMessage;
import de.melnoto.pcon.ui.controllers.model.UiUser;
import de.melnoto.pcontrol.utils.DateTimeUtils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Optional;
import java.util.function.Function;

/**
 * This class models the representation of one single remote action.
 */
class UiRemoteAction {

    private int id;
    private int code;
    private String parameters;
    private RemoteActionState state;
    private LocalDateTime submitDate;
    private LocalDateTime execDate;
    private UiUser owner;

    @JsonProperty("result")
    private UiStatusMessage statusMsg;

    public UiRemoteAction() {
    }

    public UiRemoteAction(RemoteAction remoteAction,
                          ZoneId userTimeZone,
                          Function<Pdm, Optional<OffsetDateTime>> nextKeepAliveFn,
                          KeycloakUserResolver userResolver) {
        this.id = remoteAction.getId();
        this.code = remoteAction.getCode();
        this.parameters = remoteAction.getParmeters();
        this.state = remoteAction.getState();
        this.submitDate = DateTimeUtils.toLocalDateTime(
                remoteAction.getSubmitDate(), userTimeZone);
        // The requester is resolved with no null check, unlike the owner in UiPdmUpdate, so this
        // constructor always sets owner.
        this.owner = new UiUser(userResolver.resolve(remoteAction.getRequester()));

        // With a result, execDate is the time the pdm reported for it. Without one, execDate is
        // the next expected keep-alive, or null when the function returns an empty Optional, and
        // statusMsg stays null.
        if (remoteAction.getResult() != null) {
            this.statusMsg = new UiStatusMessage(
                    remoteAction.getResult(), null, userTimeZone);
            this.execDate = DateTimeUtils.toLocalDateTime(
                    remoteAction.getResult().getPdmTime(), userTimeZone);
        } else {
            this.execDate = nextKeepAliveFn.apply(remoteAction.getPdm())
                    .map(ka -> DateTimeUtils.toLocalDateTime(ka, userTimeZone))
                    .orElse(null);
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public RemoteActionState getState() {
        return state;
    }

    /**
     * Serialised as the state's ordinal, so the JSON number depends on the declaration order of
     * RemoteActionState; a null state gives null.
     */
    @JsonGetter("state")
    public Integer getStateJson() {
        return state == null ? null : state.ordinal();
    }

    public void setState(RemoteActionState state) {
        this.state = state;
    }

    public LocalDateTime getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(LocalDateTime submitDate) {
        this.submitDate = submitDate;
    }

    public LocalDateTime getExecDate() {
        return execDate;
    }

    public void setExecDate(LocalDateTime execDate) {
        this.execDate = execDate;
    }

    public UiUser getOwner() {
        return owner;
    }

    public void setOwner(UiUser owner) {
        this.owner = owner;
    }

    public UiStatusMessage getStatusMsg() {
        return statusMsg;
    }

    public void setStatusMsg(UiStatusMessage statusMsg) {
        this.statusMsg = statusMsg;
    }
}
