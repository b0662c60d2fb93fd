package de.melnoto.pcon.features.partners.feratel.api_response;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "feratel")
public class FtRespApiResponse {

    /**
     * Kept as raw attribute text, so any true/false check is left to the caller; a missing
     * attribute leaves it null.
     */
    @JacksonXmlProperty(isAttribute = true, localName = "isError")
    private String error;
    private String copyright;
    private FtRespResponse response;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public FtRespResponse getResponse() {
        return response;
    }

    public void setResponse(FtRespResponse response) {
        this.response = response;
    }

}
