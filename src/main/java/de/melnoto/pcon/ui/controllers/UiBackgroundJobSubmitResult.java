/*
 * Reply to a background job submission, carrying either SUCCESS or NO_EMAIL.
 */
package de.melnoto.pcon.ui.controllers;

import com.fasterxml.jackson.annotation.JsonGetter;

public class UiBackgroundJobSubmitResult {

    public static enum Result {
        SUCCESS,
        NO_EMAIL,
        ;
    }

    private Result result;

    public UiBackgroundJobSubmitResult(Result r) {
        this.result = r;
    }

    public Result getResult() {
        return this.result;
    }

    /**
     * Writes the JSON property "result" as the ordinal, SUCCESS as 0 and NO_EMAIL as 1, so the
     * constant order is part of the reply format.
     */
    @JsonGetter("result")
    public Integer getResultJson() {
        return result.ordinal();
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
