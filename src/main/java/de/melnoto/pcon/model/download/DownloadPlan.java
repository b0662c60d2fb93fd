/*
 * JPA entity for one row of control.download_plan. It describes a scheduled software rollout:
 * which software description is sent to which area and which device target, when it is
 * transferred, and when it is activated. Its per-device DownloadEntry rows point back to it
 * through their plan field. The area, software description and editor relations load lazily. The
 * enabled and visible flags and the modification stamp are plain columns with no logic attached in
 * this class.
 */
package de.melnoto.pcon.model.download;

import de.melnoto.pcon.model.Area;
import de.melnoto.pcon.model.appmanagement.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.util.List;

import org.hibernate.annotations.JdbcType;
import org.hibernate.dialect.type.PostgreSQLEnumJdbcType;

@Entity
@Table(name = "download_plan", schema = "control")
public class DownloadPlan {

    @Id
    @Column(name = "dwp_id")
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;

    /**
     * Display name of the plan; no length or uniqueness rule is enforced at this level.
     */
    @Column(name = "dwp_name")
    private String name;

    @Column(name = "dwp_note")
    private String note;

    /**
     * The field name differs from the column name dwp_upload_date_time, so queries must use
     * downloadTime (see DownloadPlan_.DOWNLOAD_TIME), not the column name.
     */
    @Column(name = "dwp_upload_date_time")
    private OffsetDateTime downloadTime;

    /**
     * Only a calendar date without time or offset, unlike downloadTime, which keeps an offset.
     */
    @Column(name = "dwp_activation_date")
    private LocalDate activationDate;

    /**
     * Primitive boolean, so a new plan starts out disabled until setEnabled(true) is called.
     */
    @Column(name = "dwp_enabled")
    private boolean enabled;

    @Column(name = "dwp_visible")
    private boolean visible;

    /**
     * Lazily fetched, so reading the area after the persistence context has closed can fail unless
     * it was loaded beforehand.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dwp_area_id")
    private Area area;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dwp_sw_desc_id")
    private SoftwareDescription softwareDescription;

    /**
     * Stored by constant name in the PostgreSQL enum type control.download_target, so renaming a
     * DownloadTarget constant breaks the mapping of existing rows.
     */
    @Column(name = "dwp_target", columnDefinition = "\"control\".\"download_target\"\n")
    @Enumerated(EnumType.STRING)
    @JdbcType(PostgreSQLEnumJdbcType.class)
    private DownloadTarget downloadTarget;

    /**
     * The inverse side of DownloadEntry.plan: the foreign key lives in dwe_plan_id, so adding an
     * entry to this list alone writes nothing unless entry.plan is also set, as
     * DownloadEntry.simple does.
     */
    @OneToMany(mappedBy = "plan")
    private List<DownloadEntry> entries;

    /**
     * Lazily loaded user who last changed the plan; it is set only through setModifiedBy and is
     * not filled in automatically.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "dwp_modified_by")
    private User modifiedBy; // editor

    @Column(name = "dwp_modified_at")
    private OffsetDateTime modifiedAt;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    /**
     * The parameter is named description, but it sets the note column dwp_note.
     */
    public void setNote(String description) {
        this.note = description;
    }

    public OffsetDateTime getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(OffsetDateTime downloadTime) {
        this.downloadTime = downloadTime;
    }

    public LocalDate getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(LocalDate activationDate) {
        this.activationDate = activationDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        this.area = area;
    }

    public SoftwareDescription getSoftwareDescription() {
        return softwareDescription;
    }

    public void setSoftwareDescription(SoftwareDescription softwareDescription) {
        this.softwareDescription = softwareDescription;
    }

    public de.melnoto.pcon.model.download.DownloadTarget getDownloadTarget() {
        return downloadTarget;
    }

    public void setDownloadTarget(DownloadTarget downloadTarget) {
        this.downloadTarget = downloadTarget;
    }

    /**
     * Returns the field itself, so changes to the list act on the plan's own collection; on a
     * newly constructed plan the list is null until set.
     */
    public List<DownloadEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<DownloadEntry> entries) {
        this.entries = entries;
    }

    public User getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(User user) {
        this.modifiedBy = user;
    }

    public OffsetDateTime getModifiedAt() {
        return modifiedAt;
    }

    /**
     * Not updated automatically by any code in this class, so callers must set it together with
     * modifiedBy.
     */
    public void setModifiedAt(OffsetDateTime timeModified) {
        this.modifiedAt = timeModified;
    }
}
