/*
 * Transfer states with codes 0 to 4, which equal their ordinals; fromValue throws for any other
 * code.
 */
package de.melnoto.pcon.core.user_data;

import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;

enum TransferStatus {

  /**
   * The entity stores this enum by ordinal, so reordering these constants changes what stored rows
   * mean.
   */
  IN_PROGRESS(0),
  FINISHED(1),
  ABORTED_USER(2),
  ABORTED_ERROR(3),
  ABORT_ALL(4);
  
  private int value;
  
  private TransferStatus(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }
  
  public static TransferStatus fromValue(int value) {
    for (TransferStatus e : TransferStatus.values()) {
      if ( value == e.getValue() ) {
        return e;
      }
    }
    throw new EnumIndexOutOfBoundsException(value, TransferStatus.class);
  }
  
}
