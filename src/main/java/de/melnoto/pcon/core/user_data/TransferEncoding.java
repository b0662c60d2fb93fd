/*
 * Transfer encodings, each keyed by a text code.
 */
package de.melnoto.pcon.core.user_data;

import de.melnoto.pcon.model.EnumIndexOutOfBoundsException;

enum TransferEncoding {

  TEXT_UTF8("text"),
  BASE_64("base64");
  
  private String value;
  
  private TransferEncoding(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }
  
  public static TransferEncoding fromValue(String value) {
    for (TransferEncoding e : TransferEncoding.values()) {
      // Calling equals on the constant's code lets a null input fall through to the exception;
      // matching is case-sensitive, so "Text" is rejected.
      if ( e.getValue().equals(value) ) {
        return e;
      }
    }
    throw new EnumIndexOutOfBoundsException(value, TransferEncoding.class);
  }
  
}
