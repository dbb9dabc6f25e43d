/*
 * Removes OpenAPI validation failures that the configured options say to ignore. Each failure is
 * classified by its class and by keywords in its lowercased message and instance location.
 * Content-type failures are first checked against the declared media types through
 * ContentTypeValidator. The rest are then matched against the request or response rules for the
 * phase. Because classification is by keyword, one failure can fit several categories, and the
 * first rule that matches decides.
 */
package com.mineza.policy.oasvalidation.kappa;

import com.github.erosb.kappa.core.validation.OpenApiValidationFailure;
import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.mineza.policy.oasvalidation.configuration.OASValidationOptionsConfiguration;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ErrorFilter {

    public enum Phase {
        REQUEST,
        RESPONSE
    }

    private final ContentTypeValidator contentTypeValidator;

    public ErrorFilter(OpenApi3 openApi) {
        this.contentTypeValidator = new ContentTypeValidator(openApi);
    }

    public List<OpenApiValidationFailure> filterErrorsByOptions(
        List<OpenApiValidationFailure> errors,
        OASValidationOptionsConfiguration options,
        Phase phase,
        String path,
        String method,
        String actualContentType) {

        // Passes status code 0, so a response-phase lookup would try "0", "0XX" and "default"; the
        // request phase never uses the status.
        return filterErrorsByOptions(errors, options, phase, path, method, actualContentType, 0);
    }

    /**
     * Builds a new list of the failures to keep; the input list is only read.
     */
    public List<OpenApiValidationFailure> filterErrorsByOptions(
        List<OpenApiValidationFailure> errors,
        OASValidationOptionsConfiguration options,
        Phase phase,
        String path,
        String method,
        String actualContentType,
        int statusCode) {

        return errors.stream()
            .filter(error -> {
                // Null message or location become empty strings, and lowercasing lets the keyword
                // tests below ignore case.
                String message = error.getMessage() != null ? error.getMessage().toLowerCase() : "";
                String instanceLoc = error.describeInstanceLocation() != null ? error.describeInstanceLocation().toLowerCase() : "";

                // A content-type failure is dropped outright, whatever the options, when the
                // header sent matches a declared type; without a header this step is skipped.
                if (isContentTypeError(message) && actualContentType != null) {
                    boolean isValid;
                    if (phase == Phase.REQUEST) {
                        isValid = contentTypeValidator.isRequestContentTypeValid(path, method, actualContentType, options.isStrictOperationPathMatching());
                    } else {
                        isValid = contentTypeValidator.isResponseContentTypeValid(path, method, statusCode, actualContentType, options.isStrictOperationPathMatching());
                    }
                    if (isValid) {
                        // Filters the error because the declared Content-Type is permitted
                        return false;
                    }
                }

                // The phase picks exactly one rule set, and a failure that rule set does not
                // filter is kept.
                if (phase == Phase.REQUEST && shouldFilterRequestError(error, message, instanceLoc, options)) {
                    return false;
                }
                if (phase == Phase.RESPONSE && shouldFilterResponseError(error, message, instanceLoc, options)) {
                    return false;
                }
                return true;
            })
            .toList();
    }

    /**
     * Rules run in order and the first hit wins: path and method, content type, body, parameters,
     * then security.
     */
    private boolean shouldFilterRequestError(OpenApiValidationFailure error, String message, String instanceLoc, OASValidationOptionsConfiguration options) {
        if (isPathError(error, message) && !options.isValidateRequestPathAndMethod()) {
            return true;
        }

        if (isContentTypeError(message) && !options.isValidateRequestContentType()) {
            return true;
        }

        // Content-type messages are excluded here so that only validateRequestContentType governs
        // them, even when they also mention the body.
        if (!isContentTypeError(message) && isBodyError(error, instanceLoc) && !options.isValidateRequestBody()) {
            return true;
        }

        // Returns the parameter verdict even when it is false, so a failure classed as a parameter
        // never reaches the security rule.
        if (isParameterError(error, instanceLoc)) {
            return shouldFilterParameterError(message, instanceLoc, options);
        }

        if (isSecurityError(message, instanceLoc) && !options.isValidateRequestSecurity()) {
            return true;
        }

        return false;
    }

    private boolean shouldFilterResponseError(OpenApiValidationFailure error, String message, String instanceLoc, OASValidationOptionsConfiguration options) {
        // Any schema failure, or any location mentioning the body, is dropped when response body
        // validation is off.
        if ((error instanceof OpenApiValidationFailure.SchemaValidationFailure || instanceLoc.contains("body"))
            && !options.isValidateResponseBody()) {
            return true;
        }

        // Only the two content-type spellings are tested here; the request side also accepts
        // "media type".
        if ((message.contains("content-type") || message.contains("content type"))) {
            if (!options.isValidateResponseContentType()) {
                return true;
            }

            // A 'null' Content-Type (missing header) is always ignored
            if (message.contains("'null'")) {
                return true;
            }
        }

        // Both keywords match anywhere in the message, so any failure mentioning "status" is
        // dropped when status-code validation is off.
        if ((message.contains("status") || message.contains("response code"))
            && !options.isValidateResponseStatusCode()) {
            return true;
        }

        return false;
    }

    /**
     * A failure may count as several locations and is dropped if any of them is missing from the
     * enabled list; for example "header 'x-id' missing" with only QUERY_PARAMS enabled is a header
     * failure and is dropped.
     */
    private boolean shouldFilterParameterError(String message, String instanceLoc, OASValidationOptionsConfiguration options) {
        if (!options.isValidateRequestParameters()) {
            return true;
        }

        List<OASValidationOptionsConfiguration.ValidateRequestParametersOptions> paramOptions =
            options.getValidateRequestParametersOptions();

        boolean isHeaderError = message.contains("header") || instanceLoc.contains("header");
        boolean isCookieError = message.contains("cookie") || instanceLoc.contains("cookie");
        // A parameter failure that mentions neither header nor cookie is treated as a query
        // failure.
        boolean isQueryError = message.contains("query") || instanceLoc.contains("query") ||
            (!isHeaderError && !isCookieError);

        if (isQueryError && !paramOptions.contains(OASValidationOptionsConfiguration.ValidateRequestParametersOptions.QUERY_PARAMS)) {
            return true;
        }
        if (isHeaderError && !paramOptions.contains(OASValidationOptionsConfiguration.ValidateRequestParametersOptions.HEADERS)) {
            return true;
        }
        if (isCookieError && !paramOptions.contains(OASValidationOptionsConfiguration.ValidateRequestParametersOptions.COOKIES)) {
            return true;
        }

        return false;
    }

    /**
     * Any message containing "path", "operation" or "not found" counts, not only
     * PathValidationFailure instances.
     */
    private boolean isPathError(OpenApiValidationFailure error, String message) {
        return error instanceof OpenApiValidationFailure.PathValidationFailure ||
            message.contains("path") ||
            message.contains("operation") ||
            message.contains("not found");
    }

    private boolean isContentTypeError(String message) {
        return message.contains("content-type") ||
            message.contains("content type") ||
            message.contains("media type");
    }

    private boolean isBodyError(OpenApiValidationFailure error, String instanceLoc) {
        return error instanceof OpenApiValidationFailure.RequestBodyValidationFailure ||
            (error instanceof OpenApiValidationFailure.SchemaValidationFailure &&
                instanceLoc.contains("body")) ||
            instanceLoc.contains("body");
    }

    /**
     * A schema failure whose location does not mention the body counts as a parameter failure and
     * goes to the parameter rules.
     */
    private boolean isParameterError(OpenApiValidationFailure error, String instanceLoc) {
        return error instanceof OpenApiValidationFailure.ParameterValidationFailure ||
            (error instanceof OpenApiValidationFailure.SchemaValidationFailure &&
                !instanceLoc.contains("body")) ||
            instanceLoc.contains("parameter");
    }

    private boolean isSecurityError(String message, String instanceLoc) {
        return message.contains("security") || instanceLoc.contains("security");
    }
}
