package de.melnoto.pcon.ui.controllers;

import org.springframework.http.HttpStatus;

/**
 * An entity that is missing or that the current user may not access; carries the HTTP status to
 * answer with.
 */
public class EntityNotAvailableException extends RuntimeException {

    private final HttpStatus httpStatus;

    public EntityNotAvailableException(HttpStatus httpStatus) {
        this(httpStatus, httpStatus.getReasonPhrase());
    }

    public EntityNotAvailableException(HttpStatus httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }
}
