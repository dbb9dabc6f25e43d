package com.mineza.policy.oasvalidation.kappa.security;

import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.github.erosb.kappa.parser.model.v3.SecurityRequirement;
import com.github.erosb.kappa.parser.model.v3.SecurityScheme;
import com.mineza.policy.oasvalidation.kappa.KappaUtils;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Validates security requirements defined in OpenAPI operations.
 * Supports http and apiKey security schemes.
 */
@Slf4j
public class SecurityValidator {

    private final OpenApi3 openApi;

    /**
     * Creates a new SecurityValidator for the given OpenAPI specification.
     *
     * @param openApi the parsed OpenAPI 3.1 specification
     */
    public SecurityValidator(OpenApi3 openApi) {
        this.openApi = openApi;
    }

    /**
     * Validates the security requirements for the given request against the OpenAPI operation.
     * Checks both http auth and API key schemes.
     * <p>
     * If the operation declares security requirements, or else the specification does at its top
     * level, at least one of those security requirement groups must be satisfied.
     *
     * @param path the request path
     * @param method the HTTP method
     * @param headers request headers
     * @param queryParams query parameters
     * @param cookieHeader the Cookie header if present
     * @param strictMatching whether strict path matching is enabled
     * @return a SecurityValidationResult indicating success or failure with details
     */
    public SecurityValidationResult validateRequestSecurity(String path, String method,
            Map<String, Collection<String>> headers,
            Map<String, List<String>> queryParams, String cookieHeader, boolean strictMatching) {

        // Get the path item and operation to find its security requirements; an operation that
        // declares none falls back to the top-level ones
        Optional<List<SecurityRequirement>> securityRequirements = KappaUtils.findPathItem(openApi, path, strictMatching)
                .map(pathItem -> pathItem.getOperation(method.toLowerCase()))
                .map(operation -> operation.getSecurityRequirements() != null
                        ? operation.getSecurityRequirements() : openApi.getSecurityRequirements());

        // An absent path or operation, no requirements at either level and an empty list all mean
        // no security applies, so the request passes unchecked.
        if (securityRequirements.isEmpty() || securityRequirements.get().isEmpty()) {
            // No security required for this operation
            return SecurityValidationResult.valid();
        }

        // At least one security requirement group must be satisfied
        boolean hasValidRequirement = securityRequirements.get().stream()
                .filter(req -> req != null && req.getRequirements() != null)
                .anyMatch(requirement -> {
                    // Within one group every named scheme must pass (AND), while groups are ORed
                    // by anyMatch; an empty group passes since allMatch on nothing is true.
                    Map<String, List<String>> requiredSchemes = requirement.getRequirements();

                    // All schemes in this requirement must be satisfied
                    return requiredSchemes.keySet().stream()
                            .map(schemeName -> validateSecurityScheme(
                                    schemeName, headers, queryParams, cookieHeader))
                            .allMatch(SecurityValidationResult.Valid.class::isInstance);
                });

        // On failure every scheme is validated a second time just to pick a message, so the checks
        // must stay free of side effects.
        if (hasValidRequirement) {
            return SecurityValidationResult.valid();
        } else {
            // Use the last invalid result to provide a meaningful error message
            return securityRequirements.get().stream()
                    .filter(req -> req != null && req.getRequirements() != null)
                    .flatMap(req -> req.getRequirements().keySet().stream())
                    .map(schemeName -> validateSecurityScheme(schemeName, headers, queryParams, cookieHeader))
                    .filter(SecurityValidationResult.Invalid.class::isInstance)
                    .reduce((first, second) -> second)
                    .orElse(SecurityValidationResult.invalid("No security requirement satisfied"));
        }
    }

    /**
     * Validates a single security scheme against the provided request data.
     *
     * @param schemeName the name of the security scheme to validate
     * @param headers request headers
     * @param queryParams query parameters
     * @param cookieHeader the Cookie header if present
     * @return SecurityValidationResult indicating success or failure
     */
    private SecurityValidationResult validateSecurityScheme(String schemeName,
            Map<String, Collection<String>> headers,
            Map<String, List<String>> queryParams, String cookieHeader) {

        // Get the security scheme definition from components
        Map<String, SecurityScheme> securitySchemes = (openApi.getComponents() != null)
            ? openApi.getComponents().getSecuritySchemes()
            : null;
        // Missing components or security schemes make every named scheme pass, so a requirement
        // that names only undefined schemes is treated as satisfied.
        if (securitySchemes == null) {
            return SecurityValidationResult.valid(); // Skip if no security schemes defined
        }

        SecurityScheme scheme = securitySchemes.get(schemeName);
        if (scheme == null) {
            return SecurityValidationResult.valid(); // Skip if scheme not found
        }

        // A scheme without a type is passed rather than rejected, in the same way as an unknown
        // name.
        String type = scheme.getType();
        if (type == null) {
            return SecurityValidationResult.valid();
        }

        SecurityValidationResult result;

        // Types are matched ignoring case, so "apiKey" and "APIKEY" both reach the api key branch;
        // oauth2 and openIdConnect land in default and always fail.
        switch (type.toLowerCase()) {
            case "http" ->
                result = validateHttpSecurityScheme(scheme, headers);
            case "apikey" ->
                result = validateApiKeySecurityScheme(scheme, headers, queryParams, cookieHeader);
            default ->
                result = SecurityValidationResult.invalid("Unknown security scheme");
        }

        return result;
    }

    /**
     * Validates HTTP authentication schemes (Bearer, Basic, etc.).
     */
    private SecurityValidationResult validateHttpSecurityScheme(SecurityScheme scheme,
            Map<String, Collection<String>> headers) {

        String httpScheme = scheme.getScheme();
        // An http scheme with no scheme value can never be met, so any group that uses it always
        // fails.
        if (httpScheme == null) {
            return SecurityValidationResult.invalid("Invalid HTTP security scheme configuration");
        }

        Collection<String> authValues = getHeaderValue(headers, "Authorization");

        if (authValues.isEmpty()) {
            return SecurityValidationResult.invalid("Missing Authorization header");
        }

        // Only the first Authorization value is checked; any further values of the same header are
        // ignored.
        String authValue = authValues.iterator().next();
        String normalizedScheme = httpScheme.toLowerCase();

        // The prefix check ignores case and needs a trailing space: with scheme "bearer", "Bearer
        // abc" passes but "Bearer" alone or "Bearerabc" fails. The credential itself is never
        // checked.
        if (!authValue.toLowerCase().startsWith(normalizedScheme + " ")) {
            return SecurityValidationResult.invalid("Invalid Authorization scheme");
        }

        return SecurityValidationResult.valid();
    }

    /**
     * Validates API Key security schemes in any location (header, query, cookie).
     */
    private SecurityValidationResult validateApiKeySecurityScheme(SecurityScheme scheme,
            Map<String, Collection<String>> headers,
            Map<String, List<String>> queryParams, String cookieHeader) {

        String location = scheme.getIn();
        String paramName = scheme.getName();

        // Both the location and the parameter name are needed to know where to look; either one
        // missing makes the scheme always fail.
        if (location == null || paramName == null) {
            return SecurityValidationResult.invalid("Invalid API key security scheme configuration");
        }

        SecurityValidationResult result;
        switch (location.toLowerCase()) {
            case "header" -> {
                Collection<String> headerValues = getHeaderValue(headers, paramName);
                // Only presence is tested: a header with an empty string value still passes.
                result = headerValues.isEmpty()
                    ? SecurityValidationResult.invalid("Missing API key in header")
                    : SecurityValidationResult.valid();
            }
            case "query" -> {
                // Query names are matched exactly, unlike header names, which ignore case.
                List<String> queryValues = queryParams != null ? queryParams.get(paramName) : null;
                result = (queryValues == null || queryValues.isEmpty())
                    ? SecurityValidationResult.invalid("Missing API key in query parameter")
                    : SecurityValidationResult.valid();
            }
            case "cookie" -> {
                // This is a substring test on the raw header, so a cookie named "xapi_key=" also
                // satisfies "api_key", and no value is checked.
                result = (cookieHeader == null || !cookieHeader.contains(paramName + "="))
                    ? SecurityValidationResult.invalid("Missing API key in cookie")
                    : SecurityValidationResult.valid();
            }
            default -> result = SecurityValidationResult.invalid("Unknown API key location: " + location);
        }
        return result;
    }

    /**
     * Gets the values of the first matching header (case-insensitive).
     */
    private Collection<String> getHeaderValue(Map<String, Collection<String>> headers, String headerName) {
        // The first key that matches ignoring case wins; values under other keys that differ only
        // in case are not merged. A null headers map throws here.
        return headers.entrySet().stream()
                .filter(entry -> entry.getKey().equalsIgnoreCase(headerName))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse(List.of());
    }
}
