/*
 * Two file open modes with fixed integer codes; fromValue maps a code back to its constant.
 */
package de.melnoto.pcon.core.user_data;

import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;

enum OpenMode {

  APPEND(0),
  CREATE(1);
  
  private int value;
  private OpenMode(int value) {
    this.value = value;
  }
  
  public int getValue() {
    return value;
  }
  
  public static OpenMode fromValue(int value) {
    for (OpenMode e : OpenMode.values()) {
      if ( value == e.getValue() ) {
        return e;
      }
    }
    // Any code other than 0 or 1 ends here.
    throw new EnumIndexOutOfBoundsException(value, OpenMode.class);
  }
  
}
