/*
 * Reports a failed execution together with the result map that holds the error fields, such as the
 * error line and error codes, so the caller can still build the response from it. Each constructor
 * stores the map unchanged, next to the optional message and cause.
 */
package de.melnoto.pcon.core.real_time_request;

import java.util.Map;

public final class RealTimeRequestExecutionException extends RealTimeRequestException {

    private Map<String, Object> operationResult;

    /**
     * Message and cause stay null with this constructor; only the map describes the error.
     */
    public RealTimeRequestExecutionException(Map<String, Object> operationResult) {
        this.operationResult = operationResult;
    }

    public RealTimeRequestExecutionException(Map<String, Object> operationResult, String message) {
        super(message);
        this.operationResult = operationResult;
    }

    public RealTimeRequestExecutionException(Map<String, Object> operationResult, Throwable cause) {
        super(cause);
        this.operationResult = operationResult;
    }

    public RealTimeRequestExecutionException(Map<String, Object> operationResult, String message, Throwable cause) {
        super(message, cause);
        this.operationResult = operationResult;
    }

    public Map<String, Object> getOperationResult() {
        return operationResult;
    }
}
