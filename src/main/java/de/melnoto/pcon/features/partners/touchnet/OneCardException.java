/*
 * Unchecked exception for a OneCard reply that is not OK or has no body. It carries OneCard's
 * numeric error code, or -1 for an empty body. RTR handlers turn it into PDM mnemonics through
 * toPdmMnemonicMap.
 */
package de.melnoto.pcon.features.partners.touchnet;

import java.util.Map;

import org.springframework.core.NestedRuntimeException;

public class OneCardException extends NestedRuntimeException {

  private static final long serialVersionUID = 4714897787042973235L;

  private final int errorCode;


  /**
   * The Integer is unboxed, so passing null throws NullPointerException.
   */
  public OneCardException(String message, Integer errorConde) {
    super(message);
    this.errorCode = errorConde;
  }

  public static final OneCardException emptyBody() {
    return new OneCardException("Empty response", -1);
  }

  /**
   * @return the errorCode
   */
  public int getErrorCode() {
    return errorCode;
  }

  /**
   * With no nested cause, getMostSpecificCause returns this exception, so ERM is its own message.
   * Map.of throws NullPointerException if that message is null.
   */
  public Map<String, Object> toPdmMnemonicMap() {
    return Map.of(
        "ERV", getErrorCode(),
        "ERM", getMostSpecificCause().getMessage());
  }
}
