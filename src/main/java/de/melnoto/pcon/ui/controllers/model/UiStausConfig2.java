/*
 * Builds a view of a default status message configuration from a MessageConfigDefault. The
 * constructor copies the message number, optional solving number, alert type and manual flag once.
 * The areas list starts empty so that callers can append AreaConfig entries, each holding an area
 * id and its own manual flag. For JSON, getAlertTypeJson publishes the severity as the enum's
 * ordinal under the key "severity".
 */
package de.melnoto.pcon.ui.controllers.model;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;

import de.melnoto.pcon.model.AlertType;
import de.melnoto.pcon.model.MessageConfigDefault;

import java.util.LinkedList;
import java.util.List;

public class UiStausConfig2 {

    private short number;

    private Short solve;

    private AlertType severity;

    private boolean manual;

    private List<AreaConfig> areas;

    public UiStausConfig2(MessageConfigDefault mcd) {
        this.number = mcd.getNumber();
        this.solve = mcd.getSolveNumber();
        this.severity = mcd.getAlertType();
        this.manual = mcd.isManual();
        // Starts as an empty mutable list, so entries can be added right after construction.
        this.areas = new LinkedList<>();
    }

    public short getNumber() {
        return number;
    }

    public void setNumber(short nr) {
        this.number = nr;
    }

    public Short getSolve() {
        return solve;
    }

    public void setSolve(Short solve) {
        this.solve = solve;
    }

    @JsonGetter("severity")
    public Integer getAlertTypeJson() {
        // A null severity yields null; otherwise the result is the constant's position in
        // AlertType's declaration order, for example 0 for the first constant.
        return severity == null ? null : severity.ordinal();
    }

    public AlertType getSeverity() {
        return severity;
    }

    public void setSeverity(AlertType alert) {
        this.severity = alert;
    }

    public boolean isManual() {
        return manual;
    }

    public void setManual(boolean manual) {
        this.manual = manual;
    }

    public List<AreaConfig> getAreas() {
        return areas;
    }

    public void setAreas(List<AreaConfig> areas) {
        this.areas = areas;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AreaConfig {

        private int area;

        private boolean manual;

        public AreaConfig(int area, boolean manual) {
            this.area = area;
            this.manual = manual;
        }

        public int getArea() {
            return area;
        }

        public boolean isManual() {
            return manual;
        }

    }

}
