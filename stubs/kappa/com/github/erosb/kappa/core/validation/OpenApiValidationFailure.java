/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.core.validation;

/**
 * One failure: a message and the place in the exchange it concerns, such as "query.limit",
 * "header.X-Id", "body#/name", "content-type" or "status".
 */
public class OpenApiValidationFailure {
    private final String message;
    private final String instanceLocation;

    public OpenApiValidationFailure(String message, String instanceLocation) {
        this.message = message;
        this.instanceLocation = instanceLocation;
    }

    public String getMessage() {
        return message;
    }

    public String describeInstanceLocation() {
        return instanceLocation;
    }

    /** No operation of the description matches the path and method. */
    public static class PathValidationFailure extends OpenApiValidationFailure {
        public PathValidationFailure(String message, String instanceLocation) {
            super(message, instanceLocation);
        }
    }

    /** A required parameter is missing. */
    public static class ParameterValidationFailure extends OpenApiValidationFailure {
        public ParameterValidationFailure(String message, String instanceLocation) {
            super(message, instanceLocation);
        }
    }

    /** A required body is missing or the body is not readable JSON. */
    public static class RequestBodyValidationFailure extends OpenApiValidationFailure {
        public RequestBodyValidationFailure(String message, String instanceLocation) {
            super(message, instanceLocation);
        }
    }

    /** A parameter value or a body breaks its JSON schema. */
    public static class SchemaValidationFailure extends OpenApiValidationFailure {
        public SchemaValidationFailure(String message, String instanceLocation) {
            super(message, instanceLocation);
        }
    }
}
