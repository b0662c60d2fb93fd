/*
 * Holds the parts of the parking-import answer that the task reads: a status plus error texts for
 * logs and mails.
 */
package de.melnoto.pcon.features.partners.easy_park;

/**
 * Response of the EasyPark parking import. Only the status and error messages are mapped.
 */
class EpImportResponse {

    /**
     * Only SUCCESS_OK counts as success; anything else counts as a rejection.
     */
    private String status;
    private String techErrorString;
    private String userErrorString;
    /**
     * Mapped, but not read by the import task.
     */
    private String userErrorKey;

    public final String getStatus() {
        return status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getTechErrorString() {
        return techErrorString;
    }

    public final void setTechErrorString(String techErrorString) {
        this.techErrorString = techErrorString;
    }

    public final String getUserErrorString() {
        return userErrorString;
    }

    public final void setUserErrorString(String userErrorString) {
        this.userErrorString = userErrorString;
    }

    public final String getUserErrorKey() {
        return userErrorKey;
    }

    public final void setUserErrorKey(String userErrorKey) {
        this.userErrorKey = userErrorKey;
    }
}
