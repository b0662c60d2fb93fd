/*
 * View of one stored user data file for the UI, built once from the entity. Progress and speed
 * exist only while the transfer is in progress, and the creation time is shown in the caller's
 * time zone.
 */
package de.melnoto.pcon.core.user_data;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Optional;

class UiUserDataFile {

  private final Integer id;
  private final String name;
  private final Integer size;
  private final Integer sizeAnnounced;
  private final Integer status;
  private final Boolean aborted;
  private final Optional<LocalDateTime> created;
  private final Optional<Double> progress;
  private final Optional<Double> speed;
  
  public UiUserDataFile(UserDataFileEntity data, ZoneId timeZone) {
    this.id = data.getId();
    this.name = data.getName();
    this.size = data.getSizeReceived();
    this.sizeAnnounced = data.getSizeAnounced(); 
    // Status is sent as the ordinal, which matches the codes in TransferStatus.
    this.status = data.getTransferStatus().ordinal();
    
    final boolean complete = data.getTransferStatus()!=TransferStatus.IN_PROGRESS;
    if ( !complete ) {
      // Whole seconds since the device creation time; a null time or under one second gives 0,
      // hence no speed. E.g. 5000 bytes after 10 s gives 500.0 bytes per second.
      long downloadDuration = data.getCreatedPdm()==null ? 0
          : Duration.between(data.getCreatedPdm(), OffsetDateTime.now()).toSeconds();
      this.progress = calculateProgresss(data);
      this.speed = downloadDuration > 0
          ? Optional.of( (double) data.getSizeReceived() / downloadDuration )
          : Optional.empty();
    } else {
      this.progress = Optional.empty();
      this.speed = Optional.empty();
    }
    
    // Prefers the device time, falls back to the server time, and stays empty if both are null.
    this.created = Optional.ofNullable(data.getCreatedPdm())
        .or(() -> Optional.ofNullable(data.getCreatedSrv()))
        .map(t -> t.toZonedDateTime().withZoneSameInstant(timeZone).toLocalDateTime());
    
    this.aborted = data.isCanceled();
  }

  private static Optional<Double> calculateProgresss(UserDataFileEntity data) {
    // The announced size takes priority over the announced part count; e.g. 250 of 1000 bytes
    // gives 0.25. Division is in double, so an announced 0 yields Infinity or NaN instead of an
    // exception.
    if ( data.getSizeAnounced()!=null ) {
      return Optional.of( (double) data.getSizeReceived() / data.getSizeAnounced() );
    } else if ( data.getPartsAnounced()!=null ) {
      return Optional.of( (double) data.getPartsReceived() / data.getPartsAnounced() );
    } else {
      return Optional.empty();
    }
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Integer getSize() {
    return size;
  }

  public Integer getStatus() {
    return status;
  }

  public Boolean getAborted() {
    return aborted;
  }

  public Optional<LocalDateTime> getCreated() {
    return created;
  }

  public Optional<Double> getProgress() {
    return progress;
  }

  public Optional<Double> getSpeed() {
    return speed;
  }

  public Integer getSizeAnnounced() {
    return sizeAnnounced;
  }

}
