/*
 * Validates gateway HTTP requests and responses against an OpenAPI description using the Atlassian
 * interaction validator. The constructor turns the enabled options into ERROR levels for validator
 * rule keys (all other rules stay at WARN), adds a header/cookie whitelist, strict path matching
 * and a base path, then builds one validator. validateRequest and validateResponse copy method,
 * path, selected headers, query parameters and, when asked, the body into validator model objects
 * and run the validator. handleValidationReport then turns the report into a completed or failed
 * Completable. The built validator and the configuration are the shared state, and the options are
 * read again on every call.
 */
package com.mineza.policy.oasvalidation;

import static com.atlassian.oai.validator.report.ValidationReport.Level.ERROR;
import static com.atlassian.oai.validator.report.ValidationReport.Level.WARN;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.JSON_VALIDATION_PROCESSING_EXCEPTION_KEY;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.OAS_VALIDATION_DEFAULT_REQUEST_MESSAGE_ERROR;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.OAS_VALIDATION_DEFAULT_RESPONSE_MESSAGE_ERROR;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.OAS_VALIDATION_ERROR_KEY;
import static com.mineza.policy.oasvalidation.OASValidationPolicy.UNABLE_TO_LOAD_OAS_KEY;

import com.atlassian.oai.validator.OpenApiInteractionValidator;
import com.atlassian.oai.validator.model.Request;
import com.atlassian.oai.validator.model.Response;
import com.atlassian.oai.validator.model.SimpleRequest;
import com.atlassian.oai.validator.model.SimpleResponse;
import com.atlassian.oai.validator.report.LevelResolver;
import com.atlassian.oai.validator.report.ValidationReport;
import com.atlassian.oai.validator.whitelist.ValidationErrorsWhitelist;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.mineza.policy.oasvalidation.configuration.OASValidationConfiguration;
import com.mineza.policy.oasvalidation.configuration.OASValidationOptionsConfiguration;
import com.mineza.policy.oasvalidation.configuration.OASValidationOptionsConfiguration.ValidateRequestParametersOptions;

import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Single;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class OASValidatorAtlassian implements OASValidator {

    /**
     * Used only to turn validation reports and single report messages into error text; it is set
     * up once in the static block below.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        OBJECT_MAPPER.findAndRegisterModules();
        // Jdk8Module lets Optional values in report messages serialize as their contents rather
        // than as wrapper objects.
        OBJECT_MAPPER.registerModule(new Jdk8Module());
        // NON_EMPTY leaves out null values, empty collections and empty strings, so detailed error
        // reports hold only populated fields.
        OBJECT_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        OBJECT_MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
        OBJECT_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        OBJECT_MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    /**
     * Matches a percent sign followed by two hex digits, so "a%20b" matches while "100%" and
     * "50%off" do not; only matching query values are URL-decoded.
     */
    private static final Pattern encodedPattern = Pattern.compile("%[0-9A-Fa-f]{2}");

    /**
     * These headers are passed to the validator even when HEADERS is not selected, but Cookie is
     * still subject to the COOKIES check. With security validation on, every header is passed.
     */
    private static final Set<String> NOT_EXCLUDED_HEADERS = Set.of("Content-Type", "Cookie");
    /**
     * Built once in the constructor with the level resolver and options below, then shared by
     * every request and response validation.
     */
    private final OpenApiInteractionValidator oasValidator;
    private final OASValidationConfiguration configuration;

    /**
     * The inline spec text is parsed when the constructor calls build, so a bad schema surfaces
     * there as OASConfigurationException.
     */
    public static OASValidatorAtlassian newForStringSchema(
            final OASValidationConfiguration configuration,
            final String schema) throws OASConfigurationException {
        return new OASValidatorAtlassian(configuration, OpenApiInteractionValidator.createForInlineApiSpecification(schema));
    }

    /**
     * The spec at the URL is loaded when the constructor calls build, not here.
     */
    public static OASValidatorAtlassian newForUrlSchema(
            final OASValidationConfiguration configuration,
            final String url) throws OASConfigurationException {
        return new OASValidatorAtlassian(configuration, OpenApiInteractionValidator.createForSpecificationUrl(url));
    }

    OASValidatorAtlassian(final OASValidationConfiguration configuration,
                          final OpenApiInteractionValidator.Builder oasValidatorBuilder) throws OASConfigurationException {
        this.configuration = configuration;
        final OASValidationOptionsConfiguration options = configuration.getValidationOptions();

        final LevelResolver.Builder levelResolverBuilder = LevelResolver.create();

        // Rules not covered by the rules below are reported at WARN level, not ERROR.
        levelResolverBuilder.withDefaultLevel(ValidationReport.Level.WARN);

        // Schema-loading and invalid-JSON problems are always ERROR; at the default WARN,
        // hasErrors would ignore them, so they could never be mapped to internal error keys.
        levelResolverBuilder.withLevel("validation.schema.unknownError", ERROR);
        levelResolverBuilder.withLevel("validation.schema.invalidJson", ERROR);

        // PATH AND METHOD
        if(options.isValidateRequestPathAndMethod()) {
            // Each option raises only its own rule keys to ERROR; a disabled option leaves them at
            // WARN, which does not fail the exchange.
            levelResolverBuilder.withLevel("validation.request.path.missing", ERROR);
            levelResolverBuilder.withLevel("validation.request.operation.notAllowed", ERROR);
        }

        // CONTENT TYPE
        if(options.isValidateRequestContentType()) {
            levelResolverBuilder.withLevel("validation.request.contentType.invalid", ERROR);
            levelResolverBuilder.withLevel("validation.request.contentType.notAllowed", ERROR);
        }

        // SECURITY
        if(options.isValidateRequestSecurity()) {
            // These keys only become ERROR when security validation is on, which is also when
            // every header reaches the validator.
            levelResolverBuilder.withLevel("validation.request.security.missing", ERROR);
            levelResolverBuilder.withLevel("validation.request.security.invalid", ERROR);
        }

        // BODY
        if(options.isValidateRequestBody()) {
            // Covers a body that is present but not allowed, missing but required, or not matching
            // its schema.
            levelResolverBuilder.withLevel("validation.request.body.unexpected", ERROR);
            levelResolverBuilder.withLevel("validation.request.body.missing", ERROR);
            levelResolverBuilder.withLevel("validation.request.body.schema", ERROR);
        }

        // PARAMETERS
        if(options.isValidateRequestParameters()) {

            // ALL PARAMETERS
            levelResolverBuilder.withLevel("validation.request.parameter", ERROR);

            // QUERY PARAMETERS
            if(!options.getValidateRequestParametersOptions().contains(ValidateRequestParametersOptions.QUERY_PARAMS)) {
                // The resolver uses the most specific configured key, so these WARN entries
                // override the parameter-wide ERROR above for query rules only.
                levelResolverBuilder.withLevel("validation.request.parameter.query.missing", WARN);
                levelResolverBuilder.withLevel("validation.request.parameter.query.unexpected", WARN);
            }

            // COOKIES
            if(!options.getValidateRequestParametersOptions().contains(ValidateRequestParametersOptions.COOKIES)) {
                // A missing required cookie is downgraded when COOKIES is not selected, because
                // the Cookie header is then usually not passed to the validator.
                levelResolverBuilder.withLevel("validation.request.parameter.cookie.missing", WARN);
            }

            // HEADERS
            if(!options.getValidateRequestParametersOptions().contains(ValidateRequestParametersOptions.HEADERS)) {
                // When HEADERS is not selected, most headers are filtered out, so a required
                // header would look missing; this keeps that at WARN.
                levelResolverBuilder.withLevel("validation.request.parameter.header.missing", WARN);
            }

            levelResolverBuilder.withLevel("validation.request.parameter.query.unexpected", options.isValidateRequestQueryParamsUnexpected() ? ERROR : WARN);
        }

        // RESPONSE BODY
        if(options.isValidateResponseBody()) {
            // Response body rules are only ERROR when the response body is also read in
            // validateResponse.
            levelResolverBuilder.withLevel("validation.response.body.unexpected", ERROR);
            levelResolverBuilder.withLevel("validation.response.body.missing", ERROR);
            levelResolverBuilder.withLevel("validation.response.body.schema", ERROR);
        }

        // RESPONSE CONTENT TYPE
        if(options.isValidateResponseContentType()) {
            levelResolverBuilder.withLevel("validation.response.contentType.invalid", ERROR);
            levelResolverBuilder.withLevel("validation.response.contentType.notAllowed", ERROR);
        }

        // STATUS CODE
        if(options.isValidateResponseStatusCode()) {
            // An undocumented status code fails the response only when this option is on.
            levelResolverBuilder.withLevel("validation.response.status.unknown", ERROR);
        }

        oasValidatorBuilder.withLevelResolver(levelResolverBuilder.build());

        // Security reads its credentials from any header or cookie, so all of them reach the
        // validator; the parameters in those that are not selected are still left unchecked.
        if(options.isValidateRequestSecurity()) {
            final List<ValidateRequestParametersOptions> selected = options.getValidateRequestParametersOptions();
            // Security validation passes all headers, so this rule drops messages about header
            // parameters when HEADERS is unselected, or cookie parameters when COOKIES is
            // unselected. The && binds tighter than ||. For example, a missing required header
            // with only QUERY_PARAMS selected is whitelisted.
            oasValidatorBuilder.withWhitelist(ValidationErrorsWhitelist.create().withRule("Unselected parameters",
                    (message, operation, request, response) -> message.getContext()
                            .flatMap(ValidationReport.MessageContext::getParameter)
                            .filter(p -> "header".equals(p.getIn()) && !selected.contains(ValidateRequestParametersOptions.HEADERS)
                                    || "cookie".equals(p.getIn()) && !selected.contains(ValidateRequestParametersOptions.COOKIES))
                            .isPresent()));
        }

        if(options.isStrictOperationPathMatching()) {
            oasValidatorBuilder.withStrictOperationPathMatching();
        }

        if(configuration.getBasePath() != null && !configuration.getBasePath().isEmpty()) {
            // Applied only when the base path is non-null and non-empty; an empty string keeps the
            // server paths from the spec.
            oasValidatorBuilder.withBasePathOverride(configuration.getBasePath());
        }

        try {
            // Building loads and parses the spec; a load failure becomes OASConfigurationException
            // with UNABLE_TO_LOAD_OAS_KEY.
            this.oasValidator = oasValidatorBuilder.build();
        } catch (OpenApiInteractionValidator.ApiLoadException e) {
            throw new OASConfigurationException(e.getMessage(), UNABLE_TO_LOAD_OAS_KEY, e);
        }
    }

    @Override
    public @NonNull CompletableSource validateRequest(final HttpExecutionContext ctx) {
        final String path = ctx.request().pathInfo();
        final HttpMethod method = ctx.request().method();
        // Request.Method.valueOf needs the gateway method name to match a validator enum constant;
        // an unmatched name throws IllegalArgumentException here.
        final SimpleRequest.Builder requestBuilder = new SimpleRequest.Builder(Request.Method.valueOf(method.name()), path);
        final List<ValidateRequestParametersOptions> requestParametersOptions = configuration.getValidationOptions()
                .getValidateRequestParametersOptions();

        // Only headers accepted by shouldIncludeHeader are copied, so the validator sees an
        // unselected header as absent.
        StreamSupport.stream(ctx.request().headers().spliterator(), false)
                .filter(header -> shouldIncludeHeader(header, requestParametersOptions))
                .forEach(header -> requestBuilder.withHeader(header.getKey(), header.getValue()));

        if (requestParametersOptions.contains(ValidateRequestParametersOptions.QUERY_PARAMS)) {
            ctx.request().parameters().forEach((key, values) -> values.forEach(value -> {
                log.debug("Processing query param for key: {} and value: {}", key, value);
                String finalValue = value;
                // URLDecoder also turns '+' into a space, but only runs after a %XX match. So
                // "x+y" stays as is, while "x+y%21" becomes "x y!".
                if (value != null && encodedPattern.matcher(value).find()) {
                    try {
                        finalValue = URLDecoder.decode(value, StandardCharsets.UTF_8);
                        log.debug("Decoded query param for value: {} is: {}", value, finalValue);
                    } catch (IllegalArgumentException e) {
                        // A value such as "%41%zz" matches the pattern through "%41" but fails to
                        // decode on "%zz", so the raw value is sent instead.
                        log.warn("Unable to decode query param for key '{}'. Keeping original value. Error: {}", key, e.getMessage());
                        finalValue = value;
                    }
                }
                requestBuilder.withQueryParam(key, finalValue);
            }));
        }

        // The body is only read from the stream when request body validation is on; otherwise the
        // request is built at once without a body.
        final var needRequestBody = configuration.getValidationOptions().isValidateRequestBody();

        final Single<Request> request = needRequestBody?
                ctx.request().bodyOrEmpty().map(body -> {
                    requestBuilder.withBody(body.toString());
                    return requestBuilder.build();
                })
                :
                Single.just(requestBuilder.build());

        // Validation runs when the request Single emits; a report with errors becomes a failed
        // Completable.
        return request
                .map(oasValidator::validateRequest)
                .flatMapCompletable(validationReport -> handleValidationReport(validationReport, Phase.REQUEST, configuration.getValidationOptions().isReturnDetailedErrorReport()));
    }

    @Override
    public @NonNull CompletableSource validateResponse(final HttpExecutionContext ctx) {
        final String path = ctx.request().pathInfo();
        final HttpMethod method = ctx.request().method();
        final int status = ctx.response().status();
        final SimpleResponse.Builder responseBuilder = new SimpleResponse.Builder(status);

        // All response headers are copied without filtering, unlike the request side.
        ctx.response().headers().forEach(header -> responseBuilder.withHeader(header.getKey(), header.getValue()));

        final Single<Response> response = configuration.getValidationOptions().isValidateResponseBody()? ctx.response().bodyOrEmpty()
                .map(body -> {
                    responseBuilder.withBody(body.toString());
                    return responseBuilder.build();
                })
                :
                Single.just(responseBuilder.build());

        // The response model carries no path, so the request's path and method pick the operation
        // whose responses are checked.
        return response
                .map(r -> oasValidator.validateResponse(path, Request.Method.valueOf(method.name()), r))
                .flatMapCompletable(validationReport -> handleValidationReport(validationReport, Phase.RESPONSE, configuration.getValidationOptions().isReturnDetailedErrorReport()));
    }

    /**
     * hasErrors counts only ERROR-level messages, so rules left at WARN by the constructor never
     * fail the exchange.
     */
    private static CompletableSource handleValidationReport(final ValidationReport validationReport, final Phase phase, final boolean returnDetailedResponse) {
        if(validationReport.hasErrors()) {
            // These keys mean the schema or body could not be processed at all, so they are raised
            // as configuration errors rather than validation failures.
            final Map<String, String> reportKeyToInternalError = Map.of(
                    "validation.request.body.schema.processingError", JSON_VALIDATION_PROCESSING_EXCEPTION_KEY,
                    "validation.schema.unknownError", UNABLE_TO_LOAD_OAS_KEY,
                    "validation.schema.invalidJson", UNABLE_TO_LOAD_OAS_KEY
            );

            // All messages are scanned, not only errors: once any error exists, the first message
            // in report order with a mapped key wins. It fails the exchange with
            // OASConfigurationException in either phase.
            return validationReport.getMessages()
                    .stream()
                    .filter(m -> reportKeyToInternalError.containsKey(m.getKey()))
                    .findFirst()
                    .map(firstInternalError -> {
                        final String key = reportKeyToInternalError.get(firstInternalError.getKey());
                        final String message = validationReportOrMessageToString(firstInternalError);
                        return Completable.error(new OASConfigurationException(message, key,
                                Map.of("VALIDATION_REPORT_MESSAGE", firstInternalError)));
                    }).orElseGet(() -> {
                        if(phase == Phase.REQUEST) {
                    log.info("Request validation failed");
                            // With detailed reporting on, the whole report is serialized as JSON
                            // into the message; otherwise the fixed default request message is
                            // used.
                            final String message = returnDetailedResponse ? validationReportOrMessageToString(validationReport)
                                    : OAS_VALIDATION_DEFAULT_REQUEST_MESSAGE_ERROR;
                            return Completable.error(new OASValidationRequestException(message, OAS_VALIDATION_ERROR_KEY));
                        } else if(phase == Phase.RESPONSE) {
                            log.info("Response validation failed");
                            // Same choice as for requests, but with the response default message
                            // and exception type.
                            final String message = returnDetailedResponse ? validationReportOrMessageToString(validationReport)
                                    : OAS_VALIDATION_DEFAULT_RESPONSE_MESSAGE_ERROR;
                            return Completable.error(new OASValidationResponseException(message, OAS_VALIDATION_ERROR_KEY));
                        } else {
                            throw new IllegalStateException("Unknown phase: " + phase);
                        }
                    });
        }
        // Reached only when the report has no ERROR-level messages.
        if(phase == Phase.REQUEST) {
            log.info("Request validation succeeded");
        } else if(phase == Phase.RESPONSE) {
            log.info("Response validation succeeded");
        }
        return Completable.complete();
    }

    /**
     * Accepts either a whole report or a single message; if JSON serialization fails, toString is
     * used so the error still carries text.
     */
    private static String validationReportOrMessageToString(final Object validationReportOrMessage) {
        try {
            return OBJECT_MAPPER.writeValueAsString(validationReportOrMessage);
        } catch (JsonProcessingException e) {
            log.warn("Unable to serialize validation report", e);
            return validationReportOrMessage.toString();
        }
    }

    /**
     * Chooses which exception type and default message handleValidationReport uses when a report
     * has errors.
     */
    enum Phase {
        REQUEST,
        RESPONSE
    }

    /**
     * The order of checks matters. Security on passes every header first. Cookie is dropped
     * without COOKIES, even though it is in NOT_EXCLUDED_HEADERS. Content-Type always passes, and
     * any other header needs HEADERS. Names compare case-insensitively: "cookie" with [HEADERS]
     * gives false, "content-type" with [] gives true, and "X-Api-Key" with [HEADERS] gives true.
     */
    private boolean shouldIncludeHeader(final Map.Entry<String, String> header, final Collection<ValidateRequestParametersOptions> options) {
        // Security reads its credentials from any header or cookie.
        if (configuration.getValidationOptions().isValidateRequestSecurity()) {
            return true;
        }
        final String headerName = header.getKey();
        if (headerName.equalsIgnoreCase("Cookie") && !options.contains(ValidateRequestParametersOptions.COOKIES)) {
            return false;
        }
        if (NOT_EXCLUDED_HEADERS.stream().anyMatch(h -> h.equalsIgnoreCase(headerName))) {
            return true;
        }
        return options.contains(ValidateRequestParametersOptions.HEADERS);
    }
}
