/*
 * Holds shared string constants: HTTP header names for a data hash, a company id and stream skip,
 * limit and size values, plus an httpStatus key.
 */
package de.melnoto.pcon.features.partners.rao;

class RaoStdCommElements {

	public static final String HEADER_HASH = "Data-Hash";
	public static final String HEADER_RAO_COMPANY_ID = "Rao-Company-Id";
	public static final String HEADER_STREAM_SKIP = "Stream-Skip";
	public static final String HEADER_STREAM_LIMIT = "Stream-Limit";
	public static final String HEADER_STREAM_SIZE = "Stream-Size";

	public static final String HTTP_STATUS = "httpStatus";

}
