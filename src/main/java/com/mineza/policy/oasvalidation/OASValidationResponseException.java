/*
 * Validation failure of the backend response; the policy maps it to 500.
 */
package com.mineza.policy.oasvalidation;

public class OASValidationResponseException extends OASValidationException {
    public OASValidationResponseException(String message, String key) {
        super(message, key);
    }
}
