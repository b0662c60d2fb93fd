/*
 * Turns an EntityNotAvailableException thrown by any controller into an HTTP response whose body
 * is the exception message and whose status comes from the exception; other errors keep the
 * handling inherited from ResponseEntityExceptionHandler.
 */
package de.melnoto.pcon.core.controller;

import de.melnoto.pcon.ui.controllers.EntityNotAvailableException;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler;

/**
 * Handles exceptions for all rest controllers
 */
@ControllerAdvice
public class RestResponseEntityExceptionHandler extends ResponseEntityExceptionHandler {

    @ExceptionHandler(value = {EntityNotAvailableException.class})
    public ResponseEntity<String> handleEntityLoadException(EntityNotAvailableException ex) {

        return new ResponseEntity<>(ex.getMessage(), ex.getHttpStatus());
    }
}
