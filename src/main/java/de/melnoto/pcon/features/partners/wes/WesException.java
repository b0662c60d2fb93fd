/*
 * Checked exception raised when a WES backend call fails, so callers must handle the failure
 * explicitly.
 */
package de.melnoto.pcon.features.partners.wes;

class WesException extends Exception {
  
	private static final long serialVersionUID = 5502132290029262160L;

	public WesException() {
        super();
    }
  
    public WesException(final String msg) {
        super(msg);
    }
    
}
