/*
 * Validation failure of the incoming request; the policy maps it to 400.
 */
package com.mineza.policy.oasvalidation;

public class OASValidationRequestException extends OASValidationException {
    public OASValidationRequestException(String message, String key) {
        super(message, key);
    }
}
