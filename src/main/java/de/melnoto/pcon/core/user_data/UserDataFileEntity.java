/*
 * JPA mapping of one user data file row in the control schema: names, timestamps, transfer
 * counters and status, the owning device and the content as a blob. The counters feed progress in
 * UiUserDataFile, and the blob is streamed by the download endpoint.
 */
package de.melnoto.pcon.core.user_data;

import de.melnoto.pcon.model.Pdm;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Lob;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.sql.Blob;
import java.time.OffsetDateTime;

@Entity
@Table(name = "user_data_file", schema = "control")
class UserDataFileEntity {

  /**
   * Generated by the database identity column, so it stays null until the entity is persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name="id")
  private Integer id;
  
  @Column(name="group_name")
  private String group;

  @Column(name="file_name")
  private String name;
  
  /**
   * Holds the MIME type sent as Content-Type on download, stored in the column named content.
   */
  @Column(name="content")
  private String contentType;
  
  /**
   * Device-side creation time; the UI view prefers it over createdSrv and uses it as the start for
   * speed.
   */
  @Column(name="created_pdm")
  private OffsetDateTime createdPdm;
  
  @Column(name="created_srv")
  private OffsetDateTime createdSrv;
  
  @Column(name="size_recieved")
  private Integer sizeReceived;
  
  /**
   * When set, progress uses sizes; otherwise the part counters below are used, if partsAnounced is
   * set.
   */
  @Column(name="size_anounced")
  private Integer sizeAnounced;
  
  @Column(name="parts_recieved")
  private Integer partsReceived;
  
  @Column(name="parts_anounced")
  private Integer partsAnounced;
  
  /**
   * Not nullable and false by default; set by the abort endpoint and independent of
   * transferStatus.
   */
  @Column(name="canceled", nullable = false)
  private boolean canceled = false;
  
  /**
   * Stored as the ordinal, so reordering TransferStatus constants changes the meaning of existing
   * rows.
   */
  @Column(name="transfer_status")
  @Enumerated(EnumType.ORDINAL)
  private TransferStatus transferStatus;
  
  /**
   * The device that owns the file; access checks in the controller are made against it.
   */
  @ManyToOne
  @JoinColumn(name="pdm_id")
  private Pdm pdm;

  /**
   * May be null; the controller then answers 404 on download and skips unlinking on delete.
   */
  @Lob
  @Column(name="data")
  private Blob data;

  public Integer getId() {
    return id;
  }

  public void setId(Integer id) {
    this.id = id;
  }

  public String getGroup() {
    return group;
  }

  public void setGroup(String path) {
    this.group = path;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getContentType() {
    return contentType;
  }

  public void setContentType(String contentType) {
    this.contentType = contentType;
  }

  public OffsetDateTime getCreatedPdm() {
    return createdPdm;
  }

  public void setCreatedPdm(OffsetDateTime createdPdm) {
    this.createdPdm = createdPdm;
  }

  public OffsetDateTime getCreatedSrv() {
    return createdSrv;
  }

  public void setCreatedSrv(OffsetDateTime createdSrv) {
    this.createdSrv = createdSrv;
  }

  public Integer getSizeReceived() {
    return sizeReceived;
  }

  public void setSizeReceived(Integer sizeReceived) {
    this.sizeReceived = sizeReceived;
  }

  public Integer getSizeAnounced() {
    return sizeAnounced;
  }

  public void setSizeAnounced(Integer sizeAnounced) {
    this.sizeAnounced = sizeAnounced;
  }

  public Integer getPartsReceived() {
    return partsReceived;
  }

  public void setPartsReceived(Integer partsReceived) {
    this.partsReceived = partsReceived;
  }

  public Integer getPartsAnounced() {
    return partsAnounced;
  }

  public void setPartsAnounced(Integer partsAnounced) {
    this.partsAnounced = partsAnounced;
  }

  public boolean isCanceled() {
    return canceled;
  }

  public void setCanceled(boolean canceled) {
    this.canceled = canceled;
  }

  public TransferStatus getTransferStatus() {
    return transferStatus;
  }

  public void setTransferStatus(TransferStatus transferStatus) {
    this.transferStatus = transferStatus;
  }

  public Pdm getPdm() {
    return pdm;
  }

  public void setPdm(Pdm pdm) {
    this.pdm = pdm;
  }

  public Blob getData() {
    return data;
  }

  public void setData(Blob data) {
    this.data = data;
  }
  
}
