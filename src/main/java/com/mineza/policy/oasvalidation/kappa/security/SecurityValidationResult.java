package com.mineza.policy.oasvalidation.kappa.security;

/**
 * Represents the result of a security validation operation.
 * Uses sealed interface with records for a clean, type-safe representation.
 */
public sealed interface SecurityValidationResult {

    /**
     * Represents a successful security validation.
     */
    record Valid() implements SecurityValidationResult {}

    /**
     * Represents a failed security validation.
     *
     * @param message the error message explaining why validation failed
     */
    record Invalid(String message) implements SecurityValidationResult {}

    /**
     * Creates a valid security validation result.
     *
     * @return a valid result
     */
    static SecurityValidationResult valid() {
        // Valid carries no state, so every valid result is equal; callers test the variant by type
        // rather than by comparing identity.
        return new Valid();
    }

    /**
     * Creates an invalid security validation result.
     *
     * @param message the error message
     * @return an invalid result
     */
    static SecurityValidationResult invalid(String message) {
        // The message is passed through as given; a null message is accepted and kept.
        return new Invalid(message);
    }
}
