package de.melnoto.pcon.model.download;

import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import org.hibernate.annotations.JdbcType;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

/**
 * A DownloadEntry represents a single Pdm within an area together with its confirmation status and information about
 * the process.
 */
@Entity
@Table(name = "download_entry",schema = "control")
public class DownloadEntry {

    public static final String DEFAULT_PATH = "";
    public static final String PATH_DELIMITER = "/";

    @Id
    @Column(name = "dwe_id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * This side owns the relation through dwe_pdm_id. It is fetched eagerly by default, unlike the
     * lazy references of DownloadPlan.
     */
    @ManyToOne
    @JoinColumn(name = "dwe_pdm_id")
    private Pdm pdm;

    @Column(name = "dwe_download")
    private OffsetDateTime downloadConfirmation;

    @Column(name = "dwe_activation")
    private OffsetDateTime activationConfirmation;

    /**
     * Stored as the PostgreSQL enum type control.download_status by constant name, so a
     * DownloadStatus constant can only be renamed together with the database labels.
     */
    @Column(name = "dwe_status",columnDefinition = "\"control\".\"download_status\"\n")
    @Enumerated(EnumType.STRING)
    @JdbcType(PostgreSQLEnumJdbcType.class)
    private DownloadStatus status;

    @Column(name = "dwe_path")
    private String path;

    /**
     * Owning side of DownloadPlan.entries. Only this field decides which plan an entry is stored
     * under.
     */
    @ManyToOne
    @JoinColumn(name = "dwe_plan_id")
    private DownloadPlan plan;

    /**
     * Creates a simple DownloadEntry for the given DownloadPlan and Pdm. Default values are used, so no additional
     * configuration is necessary.
     * @param plan download plan the entry belongs to
     * @param pdm single Pdm that needs updating
     * @return DownloadEntry with the given values
     */
    public static DownloadEntry simple(DownloadPlan plan, Pdm pdm) {
        // A new entry always starts QUEUED with both confirmations unset and the empty default
        // path. The caller has to persist it.
        DownloadEntry de = new DownloadEntry();
        de.pdm = pdm;
        de.downloadConfirmation = null;
        de.activationConfirmation = null;
        de.status = DownloadStatus.QUEUED;
        de.path = DEFAULT_PATH;
        de.plan = plan;
        return de;
    }

    /**
     * Creates a simple DownloadEntry for the given DownloadPlan and Pdm. Default values are used, so no additional
     * configuration is necessary. The path is set from the Pdm's area ID and number.
     * @param plan download plan the entry belongs to
     * @param pdm single Pdm that needs updating
     * @return DownloadEntry with the given values
     */
    public static DownloadEntry withPath(DownloadPlan plan, Pdm pdm) {
        // The path is "<area id>/<pdm number>". For example, area 7 and PDM number 12 give "7/12".
        // The pdm, its zone and its area must all be non-null, otherwise a NullPointerException is
        // thrown.
        DownloadEntry de = simple(plan, pdm);
        de.path = pdm.getZone().getArea().getId() + PATH_DELIMITER + pdm.getNumber();
        return de;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Pdm getPdm() {
        return pdm;
    }

    public void setPdm(Pdm pdm) {
        this.pdm = pdm;
    }

    public OffsetDateTime getDownloadConfirmation() {
        return downloadConfirmation;
    }

    public void setDownloadConfirmation(OffsetDateTime downloadConfirmation) {
        this.downloadConfirmation = downloadConfirmation;
    }

    public OffsetDateTime getActivationConfirmation() {
        return activationConfirmation;
    }

    public void setActivationConfirmation(OffsetDateTime activationConfirmation) {
        this.activationConfirmation = activationConfirmation;
    }

    public DownloadStatus getStatus() {
        return status;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public DownloadPlan getPlan() {
        return plan;
    }

    public void setPlan(DownloadPlan downloadPlan) {
        this.plan = downloadPlan;
    }
}
