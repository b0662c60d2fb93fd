package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.MessageConfigDefault;
import de.melnoto.pcon.model.MessageConfigUser;

public class UiStatusMessageConfig {

    /** Number of the message. */
    private int number;

    /** Number of the solving message. */
    private Short solve;

    /** The alarm to be issued when this message occurs. */
    @JsonProperty("severity")
    private AlertType alert;

    /** Manual flag of the message. */
    private boolean manual;

    public UiStatusMessageConfig() {}

    /**
     * Construct by merging default and user custom config.
     * User custom config overrides the manual flag.
     *
     * @param def Default message config.
     * @param usr User-custom message config.
     */
    public UiStatusMessageConfig(MessageConfigDefault def, MessageConfigUser usr) {
        // This unboxes the default's Short number, so a null number throws NullPointerException.
        number = def.getNumber().shortValue();
        solve  = def.getSolveNumber();
        alert  = def.getAlertType();
        manual = def.isManual();

        // Only the manual flag can be overridden by the user. Number, solve and alert always come
        // from the default config.
        if (usr != null) {
            manual = usr.isManual();
        }
    }

    /**
     * Severity goes out as the enum ordinal, so the order of the AlertType constants is part of
     * the JSON format. A null alert stays null.
     */
    @JsonGetter("severity")
    public Integer getAlertTypeJson() {
        return alert == null ? null : alert.ordinal();
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public Short getSolve() {
        return solve;
    }

    public void setSolve(Short solve) {
        this.solve = solve;
    }

    public AlertType getAlert() {
        return alert;
    }

    public void setAlert(AlertType alert) {
        this.alert = alert;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

}
