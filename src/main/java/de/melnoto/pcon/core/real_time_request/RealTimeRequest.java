package de.melnoto.pcon.core.real_time_request;

import java.util.Map;

/**
 * A single real-time request, identified by req(). Errors are thrown as
 * RealTimeRequestExecutionException, whose operation result carries the error fields listed below.
 */
public interface RealTimeRequest {

    RealTimeRequestId req();

    /**
     * Executes the Real Time Request.
     * 
     * If the operation is successfully executed the map returned is empty, or
     * contains values which should be included in RC response.
     * 
     * In case of error, there are fields depending on the type of the error:
     * <ol>
     * <li>SYN error: the only field included is the error line.
     * <li>SOT error: the following fields are included:
     * <ul>
     * <li>E: error line. Last character is always 'T'.
     * <li>ERRC: error code
     * <li>ERRT: normalized error code
     * <li>UE: error line for machine consumption
     * <li>ERRF: internal code
     * </ul>
     * </ol>
     * 
     * The third type of error - BOT error - isn't supported at the moment
     * 
     * @throws RealTimeRequestExecutionException
     */
    Map<String, Object> execute(RealTimeRequestExecutionContext ex);

}
