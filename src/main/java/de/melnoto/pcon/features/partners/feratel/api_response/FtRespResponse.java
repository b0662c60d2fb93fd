/*
 * Carries the inner reply content: a wrapped list of descriptors, a state element and an optional
 * card, each set by Jackson through its setter.
 */
package de.melnoto.pcon.features.partners.feratel.api_response;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

public class FtRespResponse {

    /**
     * Items are read from inside a description wrapper element; if the wrapper is absent the list
     * stays null, not empty.
     */
    @JacksonXmlElementWrapper(localName = "description")
    private List<FtRespDescriptor> description;
    private FtRespState state;
    private FtRespCard card;

    public List<FtRespDescriptor> getDescription() {
        return description;
    }

    public void setDescription(List<FtRespDescriptor> description) {
        this.description = description;
    }

    public FtRespState getState() {
        return state;
    }

    public void setState(FtRespState state) {
        this.state = state;
    }

    public FtRespCard getCard() {
        return card;
    }

    public void setCard(FtRespCard card) {
        this.card = card;
    }

}
