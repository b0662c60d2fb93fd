/*
 * JPA entity for control.software_path that links one SoftwareDescription to one SoftwareItem
 * under a path string, so one description can bundle several binaries and one binary can appear
 * under several descriptions. Both relations are lazy, so only the path and the foreign keys are
 * read eagerly.
 */
package de.melnoto.pcon.model.download;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

@Entity
@Table(name = "software_path",schema = "control")
public class SoftwarePath {

    @Id
    @Column(name = "swp_id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Lazily loaded; reading it after the persistence context has closed can fail unless it was
     * fetched beforehand.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "swp_swd_id")
    private SoftwareDescription softwareDescription;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "swp_sws_id")
    private SoftwareItem softwareItem;

    /**
     * Free-form path text with no format check in this class.
     */
    @Column(name = "swp_path")
    private String path;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public SoftwareDescription getSoftwareDescription() {
        return softwareDescription;
    }

    public void setSoftwareDescription(SoftwareDescription softwareDescription) {
        this.softwareDescription = softwareDescription;
    }

    public SoftwareItem getSoftwareItem() {
        return softwareItem;
    }

    public void setSoftwareItem(SoftwareItem softwareItem) {
        this.softwareItem = softwareItem;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
