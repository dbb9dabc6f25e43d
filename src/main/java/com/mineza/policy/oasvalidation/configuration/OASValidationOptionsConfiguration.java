/*
 * Flags that decide which kinds of validation failures are kept or dropped; each field's
 * initializer is its default.
 */
package com.mineza.policy.oasvalidation.configuration;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OASValidationOptionsConfiguration {

    private boolean validateRequestPathAndMethod = true;

    private boolean validateRequestContentType = true;

    private boolean validateRequestBody = true;

    private boolean validateRequestParameters = true;
    /**
     * Defaults to all three parameter locations, so query, header and cookie failures stay until
     * the list is narrowed.
     */
    private List<ValidateRequestParametersOptions> validateRequestParametersOptions = Arrays.asList(ValidateRequestParametersOptions.values());

    private boolean validateRequestQueryParamsUnexpected = false;

    private boolean validateRequestSecurity = false;

    private boolean validateResponseBody = true;

    private boolean validateResponseContentType = true;

    private boolean validateResponseStatusCode = true;

    private boolean returnDetailedErrorReport = true;

    /**
     * When false, a request path that finds no match is retried with its trailing slash toggled.
     */
    private boolean strictOperationPathMatching = true;

    private boolean logInsteadOfThrowError = false;

    public enum ValidateRequestParametersOptions {
        QUERY_PARAMS,
        HEADERS,
        COOKIES
    }
}
