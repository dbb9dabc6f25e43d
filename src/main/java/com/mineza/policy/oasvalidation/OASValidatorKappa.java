/*
 * Validates gateway HTTP requests and responses against an OpenAPI 3 spec with the Kappa
 * validator, running only the checks the configured options turn on. An instance is built from a
 * spec string, through a temporary file, or from an already parsed spec, and the constructor
 * creates every helper validator from that one spec. Each validate method normalises the incoming
 * path, builds a Kappa request or response model from the gateway context, then runs its checks in
 * a fixed order where the first failure decides the outcome. Kappa validation errors pass through
 * ErrorFilter first, and every failure goes through handleValidationError, which either logs and
 * lets traffic through or emits a phase-specific exception.
 */
package com.mineza.policy.oasvalidation;

import static com.mineza.policy.oasvalidation.OASValidationPolicy.JSON_VALIDATION_PROCESSING_EXCEPTION_KEY;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.OAS_VALIDATION_DEFAULT_REQUEST_MESSAGE_ERROR;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.OAS_VALIDATION_DEFAULT_RESPONSE_MESSAGE_ERROR;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.OAS_VALIDATION_ERROR_KEY;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.UNABLE_TO_LOAD_OAS_KEY;
import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;

import com.github.erosb.kappa.core.exception.ResolutionException;
import com.github.erosb.kappa.core.validation.OpenApiValidationFailure;
import com.github.erosb.kappa.core.validation.ValidationException;
import com.github.erosb.kappa.operation.validator.model.Request;
import com.github.erosb.kappa.operation.validator.model.Response;
import com.github.erosb.kappa.operation.validator.model.impl.Body;
import com.github.erosb.kappa.operation.validator.model.impl.DefaultRequest;
import com.github.erosb.kappa.operation.validator.model.impl.DefaultResponse;
import com.github.erosb.kappa.operation.validator.validation.RequestValidator;
import com.github.erosb.kappa.parser.OpenApi3Parser;
import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.github.erosb.kappa.parser.model.v3.Operation;
import com.github.erosb.kappa.parser.model.v3.Path;
import com.github.erosb.kappa.parser.model.v3.Server;
import com.mineza.policy.oasvalidation.configuration.OASValidationConfiguration;
import com.mineza.policy.oasvalidation.configuration.OASValidationOptionsConfiguration;
import com.mineza.policy.oasvalidation.kappa.ContentTypeConverter;
import com.mineza.policy.oasvalidation.kappa.ContentTypeValidator;
import com.mineza.policy.oasvalidation.kappa.ErrorFilter;
import com.mineza.policy.oasvalidation.kappa.KappaUtils;
import com.mineza.policy.oasvalidation.kappa.QueryParamsValidator;
import com.mineza.policy.oasvalidation.kappa.StatusCodeValidator;
import com.mineza.policy.oasvalidation.kappa.security.SecurityValidationResult;
import com.mineza.policy.oasvalidation.kappa.security.SecurityValidator;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.api.http.HttpHeaders;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Single;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * All fields are assigned once in the constructor and only read afterwards, so one instance serves
 * every request and response call for the spec it was built from.
 */
@Slf4j
public class OASValidatorKappa implements OASValidator {

    /**
     * Compared against lower-cased header names, so entries must be lower case; these request
     * headers reach Kappa even when header validation is off.
     */
    private static final Set<String> ALWAYS_INCLUDED_HEADERS = Set.of("content-type");

    private final OpenApi3 openApi;
    private final RequestValidator requestValidator;
    private final OASValidationConfiguration configuration;
    /**
     * Never null: the constructor stores an empty string when no base path is configured, which
     * adjustPath relies on.
     */
    private final String basePath;
    private final SecurityValidator securityValidator;
    private final QueryParamsValidator queryParamsValidator;
    private final StatusCodeValidator statusCodeValidator;
    private final ContentTypeValidator contentTypeValidator;
    private final ContentTypeConverter contentTypeConverter;
    private final ErrorFilter errorFilter;

    /**
     * The temp file extension follows the first non-blank character, so a schema such as "
     * {\"openapi\":...}" is written as .json and anything else as .yaml. Parse, resolution,
     * validation and I/O failures are all rethrown as OASConfigurationException with
     * UNABLE_TO_LOAD_OAS_KEY.
     */
    public static OASValidatorKappa newForStringSchema(OASValidationConfiguration configuration, String schema) throws OASConfigurationException {
        try {
            String extension = schema.trim().startsWith("{") ? ".json" : ".yaml";
            File tempFile = File.createTempFile("openapi-spec", extension);
            // The spec is parsed from a file because the parser is called with a File; the
            // temporary file is removed once the validator has been built from it.
            try {
                try (FileWriter writer = new FileWriter(tempFile, StandardCharsets.UTF_8)) {
                    writer.write(schema);
                }

                OpenApi3 api = new OpenApi3Parser().parse(tempFile, false);
                // Returning inside the inner try still runs the finally block, so the file is
                // deleted whether the constructor succeeds or throws.
                return new OASValidatorKappa(configuration, api);
            } finally {
                Files.deleteIfExists(tempFile.toPath());
            }
        } catch (ResolutionException | ValidationException | IOException e) {
            throw new OASConfigurationException(e.getMessage(), UNABLE_TO_LOAD_OAS_KEY, e);
        }
    }

    /**
     * RequestValidator is the only helper whose construction failure is wrapped here; any
     * exception it throws becomes a configuration error with the load key, so a spec it rejects is
     * reported as unloadable.
     */
    OASValidatorKappa(OASValidationConfiguration configuration, OpenApi3 openApi) throws OASConfigurationException {
        this.configuration = configuration;
        this.openApi = openApi;
        this.basePath = configuration.getBasePath() != null && !configuration.getBasePath().isEmpty()
                ? configuration.getBasePath()
                : "";
        try {
            this.requestValidator = new RequestValidator(openApi);
        } catch (Exception e) {
            throw new OASConfigurationException(e.getMessage(), UNABLE_TO_LOAD_OAS_KEY, e);
        }
        this.securityValidator = new SecurityValidator(openApi);
        this.queryParamsValidator = new QueryParamsValidator(openApi);
        this.statusCodeValidator = new StatusCodeValidator(openApi);
        this.contentTypeValidator = new ContentTypeValidator(openApi);
        this.contentTypeConverter = new ContentTypeConverter();
        this.errorFilter = new ErrorFilter(openApi);
    }

    /**
     * The header map and query string are filtered by the request parameter options before any
     * check runs. Checks then run in this order: path and method, content type, unexpected query
     * parameters, security, and finally Kappa body and parameter validation.
     */
    @Override
    @NonNull
    public CompletableSource validateRequest(HttpExecutionContext ctx) {
        // The path is normalised once and reused by every lookup below, so the spec keys and the
        // incoming path are compared in the same form.
        final String path = adjustPath(ctx.request().pathInfo());
        final HttpMethod method = ctx.request().method();
        final OASValidationOptionsConfiguration options = configuration.getValidationOptions();
        final List<OASValidationOptionsConfiguration.ValidateRequestParametersOptions> paramOptions =
                options.getValidateRequestParametersOptions();
        final Map<String, Collection<String>> requestHeaders = buildRequestHeaders(ctx, paramOptions);
        final String queryString = buildQueryString(ctx, paramOptions);
        // Read straight from the request headers rather than the filtered map; it drives body
        // conversion, the content-type check, the binary-body skip and error filtering.
        final String requestContentType = ctx.request().headers().get("Content-Type");

        Single<Request> requestSingle;
        // The body is read only when body validation is on. Otherwise the request is built with no
        // body inside fromCallable, so a failure while building it arrives as an error of the
        // Single.
        if (options.isValidateRequestBody()) {
            requestSingle = ctx.request().bodyOrEmpty().map(body -> 
                    buildRequestWithContentTypeConversion(path, method.name(), requestHeaders, queryString, requestContentType, body.toString())
            );
        } else {
            requestSingle = Single.fromCallable(() -> buildRequest(path, method.name(), requestHeaders, queryString, null));
        }

        // Each check returns as soon as it fails, so later checks never run for a request that an
        // earlier check rejected.
        return requestSingle.flatMapCompletable(request -> {
            try {
                if (options.isValidateRequestPathAndMethod()) {
                    Optional<Path> pathItemOpt = KappaUtils.findPathItem(openApi, path, options.isStrictOperationPathMatching());
                    if (pathItemOpt.isEmpty()) {
                        log.debug("Request validation failed for {} {}: path not defined in spec", method.name(), path);
                        return handleValidationError(Phase.REQUEST, "validation.request.path.missing", options);
                    }
                    // The operation is looked up by lower-cased method name, for example GET
                    // becomes "get".
                    Operation operation = pathItemOpt.get().getOperation(method.name().toLowerCase());
                    if (operation == null) {
                        log.debug("Request validation failed for {} {}: operation not defined in spec", method.name(), path);
                        return handleValidationError(Phase.REQUEST, "validation.request.operation.notAllowed", options);
                    }
                }
                
                // A request without a Content-Type header skips this check entirely.
                if (options.isValidateRequestContentType() && requestContentType != null) {
                    if (!contentTypeValidator.isRequestContentTypeValid(path, method.name(), requestContentType, options.isStrictOperationPathMatching())) {
                        log.debug("Request validation failed for {} {}: invalid content-type {}", method.name(), path, requestContentType);
                        return handleValidationError(Phase.REQUEST, "Invalid or not allowed content-type: " + requestContentType, options);
                    }
                }
                
                if (options.isValidateRequestQueryParamsUnexpected()) {
                    // Uses the raw request parameters, not the filtered query string, so this
                    // check works even when QUERY_PARAMS is not among the parameter options.
                    List<String> unexpectedParams = queryParamsValidator.getUnexpectedQueryParams(path, method.name(), ctx.request().parameters(), options.isStrictOperationPathMatching());
                    if (!unexpectedParams.isEmpty()) {
                        log.debug("Request validation failed for {} {}: unexpected query parameters", method.name(), path);
                        return handleValidationError(Phase.REQUEST, "Unexpected query parameters", options);
                    }
                }
                
                if (options.isValidateRequestSecurity()) {
                    // Security checks get the full unfiltered header map, so credentials in
                    // headers excluded from the validation map still reach the security validator;
                    // the Cookie header is passed separately.
                    Map<String, Collection<String>> securityHeaders = buildSecurityHeaders(ctx);
                    SecurityValidationResult securityResult = securityValidator.validateRequestSecurity(path, method.name(), securityHeaders, ctx.request().parameters(), ctx.request().headers().get("Cookie"), options.isStrictOperationPathMatching());
                    
                    if (securityResult instanceof SecurityValidationResult.Invalid invalid) {
                        log.debug("Request validation failed for {} {}: {}", method.name(), path, invalid.message());
                        return handleValidationError(Phase.REQUEST, invalid.message(), options);
                    }
                }
                
                // Parts switched off by the options were already left out when the request model
                // was built, so Kappa only sees the body, headers and query that are meant to be
                // validated.
                if (options.isValidateRequestBody() || options.isValidateRequestParameters()) {
                    requestValidator.validate(request);
                }
                log.debug("Request validation succeeded for {} {}", method.name(), path);
                return Completable.complete();
            } catch (ValidationException e) {
                List<OpenApiValidationFailure> filteredErrors = errorFilter.filterErrorsByOptions(
                        e.results(), options, ErrorFilter.Phase.REQUEST, path, method.name(), requestContentType
                );
                if (filteredErrors.isEmpty()) {
                    log.debug("Request validation succeeded for {} {} (errors filtered)", method.name(), path);
                    return Completable.complete();
                }
                log.debug("Request validation failed for {} {}: {} error(s)", method.name(), path, filteredErrors.size());
                String errorMessage = buildErrorMessage(filteredErrors);
                return handleValidationError(Phase.REQUEST, errorMessage, options);
            } catch (UnsupportedOperationException e) {
                if (contentTypeConverter.isKappaUnsupported(requestContentType)) {
                    log.debug("Skipping body validation for binary content-type in request: {}", requestContentType);
                    return Completable.complete();
                }
                return Completable.error(new OASValidationRequestException(e.getMessage(), OAS_VALIDATION_ERROR_KEY));
            } catch (Exception e) {
                log.error("Unexpected exception during request validation", e);
                return Completable.error(new OASConfigurationException(e.getMessage(), JSON_VALIDATION_PROCESSING_EXCEPTION_KEY, e));
            }
        });
    }

    /**
     * Path, method and query come from the original request, and status and headers from the
     * response. Checks run in order: status code, content type, then body.
     */
    @Override
    @NonNull
    public CompletableSource validateResponse(HttpExecutionContext ctx) {
        final String path = adjustPath(ctx.request().pathInfo());
        final String method = ctx.request().method().name();
        final int status = ctx.response().status();
        final OASValidationOptionsConfiguration options = configuration.getValidationOptions();
        final Map<String, Collection<String>> headers = buildResponseHeaders(ctx);
        // Always built from every request parameter, whatever the request parameter options say;
        // it is used only in the minimal request passed with the response below.
        final String queryString = buildQueryStringForResponse(ctx);
        final String responseContentType = ctx.response().headers().get("Content-Type");

        Single<Response> responseSingle;
        if (options.isValidateResponseBody()) {
            responseSingle = ctx.response().bodyOrEmpty().map(body -> 
                    buildResponse(status, headers, body.toString())
            );
        } else {
            responseSingle = Single.fromCallable(() -> buildResponse(status, headers, null));
        }

        return responseSingle.flatMapCompletable(response -> {
            try {
                if (options.isValidateResponseStatusCode()) {
                    if (!statusCodeValidator.isStatusCodeValid(path, method, status, options.isStrictOperationPathMatching())) {
                        log.debug("Response validation failed for {} {} (status {}): status code not defined in spec", method, path, status);
                        return handleValidationError(Phase.RESPONSE, "Response status code not defined in specification", options);
                    }
                }
                
                if (options.isValidateResponseContentType() && responseContentType != null) {
                    if (!contentTypeValidator.isResponseContentTypeValid(path, method, status, responseContentType, options.isStrictOperationPathMatching())) {
                        log.debug("Response validation failed for {} {} (status {}): invalid content-type {}", method, path, status, responseContentType);
                        return handleValidationError(Phase.RESPONSE, "Invalid or not allowed content-type: " + responseContentType, options);
                    }
                }
                
                // Body validation is skipped up front for content types Kappa cannot handle. The
                // minimal request carries only path, method and query, which lets the validator
                // tie the response to its operation.
                if (options.isValidateResponseBody() && !contentTypeConverter.isKappaUnsupported(responseContentType)) {
                    // The method name must match a Request.Method constant exactly, or valueOf
                    // throws.
                    final Request request = new DefaultRequest.Builder(path, Request.Method.valueOf(method))
                            .query(queryString)
                            .build();
                    requestValidator.validate(response, request);
                }
                
                log.debug("Response validation succeeded for {} {} (status {})", method, path, status);
                return Completable.complete();
            } catch (ValidationException e) {
                List<OpenApiValidationFailure> filteredErrors = errorFilter.filterErrorsByOptions(
                        e.results(), options, ErrorFilter.Phase.RESPONSE, path, method, responseContentType, status
                );
                if (filteredErrors.isEmpty()) {
                    log.debug("Response validation succeeded for {} {} (status {}) (errors filtered)", method, path, status);
                    return Completable.complete();
                }
                log.debug("Response validation failed for {} {} (status {}): {} error(s)", method, path, status, filteredErrors.size());
                return handleValidationError(Phase.RESPONSE, buildErrorMessage(filteredErrors), options);
            } catch (UnsupportedOperationException e) {
                if (contentTypeConverter.isKappaUnsupported(responseContentType)) {
                    log.debug("Skipping body validation for binary content-type in response: {}", responseContentType);
                    return Completable.complete();
                }
                return Completable.error(new OASValidationResponseException(e.getMessage(), OAS_VALIDATION_ERROR_KEY));
            } catch (Exception e) {
                log.error("Unexpected exception during response validation", e);
                return Completable.error(new OASConfigurationException(e.getMessage(), JSON_VALIDATION_PROCESSING_EXCEPTION_KEY, e));
            }
        });
    }

    /**
     * Strips the configured base path, ensures a leading slash, then prefixes the spec's server
     * base path. For example, with base path "/api" and server base path "/v1", "/api/pets"
     * becomes "/pets" and then "/v1/pets"; with server base path "/v1/" the duplicate slash is
     * dropped, giving "/v1/pets" again.
     */
    private String adjustPath(String rawPath) {
        String path = rawPath;
        if (!basePath.isEmpty() && path.startsWith(basePath)) {
            path = path.substring(basePath.length());
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        String serverBasePath = getServerBasePath();
        if (!serverBasePath.isEmpty()) {
            if (serverBasePath.endsWith("/") && path.startsWith("/")) {
                path = serverBasePath + path.substring(1);
            } else if (!serverBasePath.endsWith("/") && !path.startsWith("/")) {
                path = serverBasePath + "/" + path;
            } else {
                path = serverBasePath + path;
            }
        }
        return path;
    }

    /**
     * Returns the base path of the first server whose URL is non-empty and yields a non-empty base
     * path, or "" when there are no servers or none qualifies. It is recomputed on every
     * adjustPath call.
     */
    private String getServerBasePath() {
        if (openApi.getServers() == null || openApi.getServers().isEmpty()) {
            return "";
        }
        return openApi.getServers().stream()
                .map(Server::getUrl)
                .filter(url -> url != null && !url.isEmpty())
                .map(KappaUtils::extractBasePath)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(basePath -> !basePath.isEmpty())
                .findFirst()
                .orElse("");
    }

    /**
     * Builds the header map Kappa validates. Besides the cookie rule described below, Content-Type
     * is always kept, and every other header is kept only when HEADERS is selected.
     */
    private Map<String, Collection<String>> buildRequestHeaders(HttpExecutionContext ctx, List<OASValidationOptionsConfiguration.ValidateRequestParametersOptions> paramOptions) {
        Map<String, Collection<String>> headers = new HashMap<>();
        boolean includeCookies = paramOptions.contains(OASValidationOptionsConfiguration.ValidateRequestParametersOptions.COOKIES);
        boolean includeHeaders = paramOptions.contains(OASValidationOptionsConfiguration.ValidateRequestParametersOptions.HEADERS);
        ctx.request().headers().forEach(header -> {
            String key = header.getKey();
            String keyLower = key.toLowerCase();
            // Cookie is dropped unless cookie validation is enabled, even when header validation
            // is on, and kept when it is, even when header validation is off. Header names keep
            // their original case as map keys.
            if (!includeCookies && keyLower.equals("cookie")) {
                return;
            }
            if (!includeHeaders && !ALWAYS_INCLUDED_HEADERS.contains(keyLower) && !keyLower.equals("cookie")) {
                return;
            }
            // Repeated headers with the exact same name are grouped into one list in arrival
            // order.
            headers.computeIfAbsent(key, k -> new ArrayList<>()).add(header.getValue());
        });
        return headers;
    }

    private Map<String, Collection<String>> buildResponseHeaders(HttpExecutionContext ctx) {
        return toHeadersMap(ctx.response().headers());
    }

    private Map<String, Collection<String>> buildSecurityHeaders(HttpExecutionContext ctx) {
        return toHeadersMap(ctx.request().headers());
    }

    /**
     * Keys keep their original case, so "Accept" and "accept" end up as separate entries; repeated
     * names are collected into one list.
     */
    private Map<String, Collection<String>> toHeadersMap(HttpHeaders httpHeaders) {
        Map<String, Collection<String>> headers = new HashMap<>();
        httpHeaders.forEach(header ->
                headers.computeIfAbsent(header.getKey(), k -> new ArrayList<>()).add(header.getValue())
        );
        return headers;
    }

    /**
     * Returns null when QUERY_PARAMS is not selected, so buildRequest attaches no query and Kappa
     * has no query parameters to check.
     */
    private String buildQueryString(HttpExecutionContext ctx, List<OASValidationOptionsConfiguration.ValidateRequestParametersOptions> paramOptions) {
        if (!paramOptions.contains(OASValidationOptionsConfiguration.ValidateRequestParametersOptions.QUERY_PARAMS)) {
            return null;
        }
        return buildQueryStringFromParams(ctx.request().parameters());
    }

    private String buildQueryStringForResponse(HttpExecutionContext ctx) {
        return buildQueryStringFromParams(ctx.request().parameters());
    }

    /**
     * Produces one key=value pair per value, joined with "&" in map iteration order and without
     * URL encoding. For example, {a:[1,2], b:[null]} gives "a=1&a=2&b="; an empty map gives "",
     * which is returned as null.
     */
    private String buildQueryStringFromParams(Map<String, List<String>> params) {
        String queryString = params.entrySet().stream()
                .flatMap(entry -> entry.getValue().stream()
                        .map(value -> entry.getKey() + "=" + (value != null ? value : "")))
                .collect(Collectors.joining("&"));
        return queryString.isEmpty() ? null : queryString;
    }

    /**
     * Empty or null bodies pass through unchanged, and buildRequest then omits them.
     * Form-urlencoded and XML bodies are converted to JSON with Content-Type replaced by
     * application/json, and a null conversion result raises a request exception. Types Kappa
     * cannot handle lose their body, and anything else is passed raw.
     */
    private Request buildRequestWithContentTypeConversion(String path, String method, Map<String, Collection<String>> headers, String queryString, String contentType, String bodyStr) throws OASValidationRequestException {
        if (bodyStr == null || bodyStr.isEmpty()) {
            return buildRequest(path, method, headers, queryString, bodyStr);
        }
        
        if (contentTypeConverter.isFormUrlEncoded(contentType)) {
            String jsonBody = contentTypeConverter.convertFormUrlEncodedToJson(bodyStr);
            if (jsonBody == null) {
                throw new OASValidationRequestException("Invalid or malformed form-urlencoded body", OAS_VALIDATION_ERROR_KEY);
            }
            // Copied so the caller's header map is not altered; the copy is shallow, so the value
            // lists are shared.
            Map<String, Collection<String>> jsonHeaders = new HashMap<>(headers);
            // The original may be stored under another spelling, such as "content-type".
            jsonHeaders.keySet().removeIf("Content-Type"::equalsIgnoreCase);
            jsonHeaders.put("Content-Type", List.of("application/json"));
            return buildRequest(path, method, jsonHeaders, queryString, jsonBody);
        }
        
        if (contentTypeConverter.isXml(contentType)) {
            String jsonBody = contentTypeConverter.convertXmlToJson(bodyStr);
            if (jsonBody == null) {
                throw new OASValidationRequestException("Invalid or malformed XML body", OAS_VALIDATION_ERROR_KEY);
            }
            Map<String, Collection<String>> jsonHeaders = new HashMap<>(headers);
            jsonHeaders.keySet().removeIf("Content-Type"::equalsIgnoreCase);
            jsonHeaders.put("Content-Type", List.of("application/json"));
            return buildRequest(path, method, jsonHeaders, queryString, jsonBody);
        }
        
        // With the body dropped, Kappa still validates headers and parameters for binary payloads.
        if (contentTypeConverter.isKappaUnsupported(contentType)) {
            log.debug("Skipping body inclusion for binary content-type in request validation: {}", contentType);
            return buildRequest(path, method, headers, queryString, null);
        }
        
        return buildRequest(path, method, headers, queryString, bodyStr);
    }

    /**
     * Headers are always set, even when the map is empty. A null query and a null or empty body
     * are left off the model.
     */
    private Request buildRequest(String path, String method, Map<String, Collection<String>> headers, String queryString, String body) {
        DefaultRequest.Builder builder = new DefaultRequest.Builder(path, Request.Method.valueOf(method));
        builder.headers(headers);
        if (queryString != null) {
            builder.query(queryString);
        }
        if (body != null && !body.isEmpty()) {
            builder.body(Body.from(body));
        }
        return builder.build();
    }

    /**
     * Same rule as buildRequest: a null or empty body leaves the response without a body.
     */
    private Response buildResponse(int status, Map<String, Collection<String>> headers, String body) {
        DefaultResponse.Builder builder = new DefaultResponse.Builder(status);
        builder.headers(headers);
        if (body != null && !body.isEmpty()) {
            builder.body(Body.from(body));
        }
        return builder.build();
    }

    /**
     * Messages are whitespace-normalised before de-duplication, so "a  b\n" and "a b" both become
     * "a b" and appear once; distinct messages are joined with "; ". A null or empty list yields
     * "Validation failed".
     */
    private String buildErrorMessage(List<OpenApiValidationFailure> errors) {
        if (errors == null || errors.isEmpty()) {
            return "Validation failed";
        }

        return errors.stream()
                .map(OpenApiValidationFailure::getMessage)
                .map(this::normalizeMessage)
                .distinct()
                .collect(Collectors.joining("; "));
    }

    private String normalizeMessage(String message) {
        if (message == null) {
            return "";
        }
        // Collapses each run of whitespace, including newlines, into a single space.
        return message.replaceAll("\\s+", " ").trim();
    }

    /**
     * In log-only mode the failure is logged with 400 for requests or 500 for responses and the
     * Completable completes, so traffic continues. Otherwise the detailed message is used only
     * when detailed reports are enabled, and the default message for the phase is used in all
     * other cases.
     */
    private CompletableSource handleValidationError(Phase phase, String errorMessage, OASValidationOptionsConfiguration options) {
        if (options.isLogInsteadOfThrowError()) {
            int statusCode = (phase == Phase.REQUEST) ? HTTP_BAD_REQUEST : HTTP_INTERNAL_ERROR;
            log.error("[{}] Error {} occurred with error: {}", OAS_VALIDATION_ERROR_KEY, statusCode, errorMessage);
            return Completable.complete();
        }
        
        String finalMessage = options.isReturnDetailedErrorReport() ? errorMessage 
                : (phase == Phase.REQUEST ? OAS_VALIDATION_DEFAULT_REQUEST_MESSAGE_ERROR : OAS_VALIDATION_DEFAULT_RESPONSE_MESSAGE_ERROR);
        
        if (phase == Phase.REQUEST) {
            return Completable.error(new OASValidationRequestException(finalMessage, OAS_VALIDATION_ERROR_KEY));
        } else {
            return Completable.error(new OASValidationResponseException(finalMessage, OAS_VALIDATION_ERROR_KEY));
        }
    }

    /**
     * Selects the exception type, the default message and the logged status code; this is a
     * separate type from ErrorFilter.Phase, which is passed to the error filter.
     */
    enum Phase {
        REQUEST,
        RESPONSE
    }

}
