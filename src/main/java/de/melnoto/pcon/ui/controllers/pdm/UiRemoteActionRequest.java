/*
 * Bean for an incoming request that carries the action code and its parameter string; code
 * defaults to 0 and parameters to null when not supplied.
 */
package de.melnoto.pcon.ui.controllers.pdm;

/**
 * Request to issue a remote action.
 */
public class UiRemoteActionRequest {

    private int code;
    private String parameters;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String params) {
        this.parameters = params;
    }
}
