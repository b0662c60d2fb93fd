/*
 * Wraps a list of plate proposals in a root object named proposals. Wrapping is turned off, so XML
 * output puts each entry as a proposal element directly under the root, with no extra container.
 */
package de.melnoto.pcon.api.enforcement.v1.dao;

import com.fasterxml.jackson.annotation.JsonRootName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import tools.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import tools.jackson.dataformat.xml.annotation.JacksonXmlProperty;

@JsonRootName("proposals")
@Schema(name = "LpnProposalListRoot", description = "License plate proposals.")
public class EnfLpnProposalsXmlRootDao {

    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "proposal")
    @Schema(description = "License plate proposal.")
    private List<EnfLpnProposalDao> proposals;

    public EnfLpnProposalsXmlRootDao(List<EnfLpnProposalDao> proposals) {
        // Stores the caller's list reference as it is, so later changes to that list show up in
        // the serialized output.
        this.proposals = proposals;
    }

    public List<EnfLpnProposalDao> getProposals() {
        return proposals;
    }
}
