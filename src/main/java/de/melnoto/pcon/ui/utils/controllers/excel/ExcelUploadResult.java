/*
 * Response body for an upload: a count held in rules plus a description; the one-argument
 * constructor, used for every error response, sets rules to 0.
 */
package de.melnoto.pcon.ui.utils.controllers.excel;

public class ExcelUploadResult {

    private int rules;
    private String description;

    public ExcelUploadResult(int rules, String description) {
        this.rules = rules;
        this.description = description;
    }

    public ExcelUploadResult(String description) {
        this.rules = 0;
        this.description = description;
    }

    public int getRules() {
        return rules;
    }

    public String getDescription() {
        return description;
    }

}
