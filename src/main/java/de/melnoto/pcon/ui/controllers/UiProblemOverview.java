package de.melnoto.pcon.ui.controllers;

/**
 * Status counters for the status view of problems.
 * 
 * @param warnings Count of warning messages.
 * @param errors Count of error messages
 */
record UiProblemOverview(int warnings, int errors) {}
