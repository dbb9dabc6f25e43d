/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.core.validation;

import java.util.List;
import java.util.stream.Collectors;

/** Holds every failure found in one validation. */
public class ValidationException extends Exception {
    private final List<OpenApiValidationFailure> results;

    public ValidationException(List<OpenApiValidationFailure> results) {
        super(results.stream().map(OpenApiValidationFailure::getMessage).collect(Collectors.joining("; ")));
        this.results = List.copyOf(results);
    }

    public List<OpenApiValidationFailure> results() {
        return results;
    }
}
