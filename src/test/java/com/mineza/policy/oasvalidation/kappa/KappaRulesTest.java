/*
 * Parses one OpenAPI 3.1 model from the inline spec before all tests, then drives each kappa
 * helper directly against it, without a gateway. The server url puts every operation under /v1, so
 * each call passes paths such as /v1/pets/7 and the helpers must strip that base first. The
 * operations cover a fixed path beside a template, alternative security requirements, a 4XX range
 * with a default response, and wildcard content types, so every test rests on this one shared
 * model.
 */
package com.mineza.policy.oasvalidation.kappa;

import static org.assertj.core.api.Assertions.assertThat;

import com.github.erosb.kappa.core.validation.OpenApiValidationFailure;
import com.github.erosb.kappa.parser.OpenApi3Parser;
import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.mineza.policy.oasvalidation.configuration.OASValidationOptionsConfiguration;
import com.mineza.policy.oasvalidation.configuration.OASValidationOptionsConfiguration.ValidateRequestParametersOptions;
import com.mineza.policy.oasvalidation.kappa.security.SecurityValidationResult;
import com.mineza.policy.oasvalidation.kappa.security.SecurityValidator;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules of the kappa package that the OpenAPI 3.1 checks rest on. */
class KappaRulesTest {

    /**
     * The first security requirement needs both apiKey and bearer; each of the other three names a
     * single scheme, and /pets/mine declares none.
     */
    static final String SPEC = """
            openapi: 3.1.0
            info: {title: t, version: "1"}
            servers: [{url: "https://api.example.com/v1"}]
            paths:
              /pets/mine:
                get: {responses: {"200": {description: ok}}}
              /pets/{id}:
                get:
                  security: [{apiKey: [], bearer: []}, {query: []}, {cookie: []}, {oauth: []}]
                  responses:
                    "200": {description: ok, content: {application/json: {}}}
                    "4XX": {description: client, content: {text/*: {}}}
                    default: {description: other}
              /open:
                post:
                  requestBody: {content: {application/*: {}}}
                  responses: {"201": {description: ok}}
            components:
              securitySchemes:
                apiKey: {type: apiKey, in: header, name: X-API-Key}
                bearer: {type: http, scheme: bearer}
                query: {type: apiKey, in: query, name: key}
                cookie: {type: apiKey, in: cookie, name: session}
                oauth: {type: oauth2}
            """;

    /**
     * Set once in parse and only read by the tests, so they can share it.
     */
    static OpenApi3 api;

    @BeforeAll
    static void parse(@TempDir File dir) throws Exception {
        File file = new File(dir, "spec.yaml");
        Files.writeString(file.toPath(), SPEC);
        // The parser takes a file, so the spec text is first written to a JUnit temporary
        // directory.
        api = new OpenApi3Parser().parse(file, false);
    }

    static OpenApiValidationFailure failure(String message, String location) {
        return new OpenApiValidationFailure(message, location);
    }

    static List<OpenApiValidationFailure> kept(Consumer<OASValidationOptionsConfiguration> setOptions,
                                                ErrorFilter.Phase phase, String contentType, OpenApiValidationFailure... errors) {
        OASValidationOptionsConfiguration options = new OASValidationOptionsConfiguration();
        setOptions.accept(options);
        return new ErrorFilter(api).filterErrorsByOptions(List.of(errors), options, phase, "/v1/open", "post", contentType, 200);
    }

    @Test
    void error_filter_drops_only_the_errors_whose_option_is_off() {
        var path = new OpenApiValidationFailure.PathValidationFailure("No path found", "path");
        var body = new OpenApiValidationFailure.SchemaValidationFailure("expected type: integer", "body#/age");
        var header = new OpenApiValidationFailure.ParameterValidationFailure("header parameter 'X' is required", "header.X");
        var query = new OpenApiValidationFailure.SchemaValidationFailure("query parameter 'q': too long", "query.q");
        var cookie = new OpenApiValidationFailure.ParameterValidationFailure("cookie parameter 'c' is required", "cookie.c");
        var contentType = failure("Request content-type 'text/plain' is not declared", "content-type");
        OpenApiValidationFailure[] all = {path, body, header, query, cookie, contentType};
        ErrorFilter.Phase request = ErrorFilter.Phase.REQUEST;

        // With every option at its default, all six errors are kept, in their order.
        assertThat(kept(o -> {}, request, "text/plain", all)).containsExactly(all);
        // Each single option removes only its own failure, so the size drops from six to five.
        assertThat(kept(o -> o.setValidateRequestPathAndMethod(false), request, "text/plain", all)).doesNotContain(path).hasSize(5);
        // The body option does not cover the content-type failure; that one has its own option.
        assertThat(kept(o -> o.setValidateRequestBody(false), request, "text/plain", all)).doesNotContain(body).contains(contentType);
        assertThat(kept(o -> o.setValidateRequestContentType(false), request, "text/plain", all)).doesNotContain(contentType).hasSize(5);
        // Turning parameters off drops the header, query and cookie failures at once.
        assertThat(kept(o -> o.setValidateRequestParameters(false), request, "text/plain", all)).containsExactly(path, body, contentType);
        // Selecting only QUERY_PARAMS keeps the query failure and drops the header and cookie
        // ones.
        assertThat(kept(o -> o.setValidateRequestParametersOptions(List.of(ValidateRequestParametersOptions.QUERY_PARAMS)),
                request, "text/plain", all)).containsExactly(path, body, query, contentType);
        // A content type that the declared application/* admits is no error, whatever the option.
        assertThat(kept(o -> {}, request, "application/xml", contentType)).isEmpty();

        ErrorFilter.Phase response = ErrorFilter.Phase.RESPONSE;
        var status = failure("Response status 418 is not declared", "status");
        var missingType = failure("Response content-type 'null' is not declared", "content-type");
        // In the response phase with defaults, the failure for a missing content type is dropped
        // while body and status failures stay.
        assertThat(kept(o -> {}, response, null, body, status, missingType)).containsExactly(body, status);
        assertThat(kept(o -> o.setValidateResponseBody(false), response, null, body, status)).containsExactly(status);
        assertThat(kept(o -> o.setValidateResponseStatusCode(false), response, null, body, status)).containsExactly(body);
    }

    /**
     * Every call checks GET /v1/pets/7, the operation with four alternative requirements, and
     * passes true as the last argument.
     */
    static SecurityValidationResult security(Map<String, Collection<String>> headers, Map<String, List<String>> query, String cookie) {
        return new SecurityValidator(api).validateRequestSecurity("/v1/pets/7", "GET", headers, query, cookie, true);
    }

    @Test
    void security_needs_every_scheme_of_one_requirement() {
        Map<String, Collection<String>> key = Map.of("x-api-key", List.of("k"));
        // The key and a bearer token together meet the first requirement.
        assertThat(security(Map.of("X-API-Key", List.of("k"), "Authorization", List.of("bearer t")), Map.of(), null))
                .isInstanceOf(SecurityValidationResult.Valid.class);
        // The key alone is not enough, since its requirement also needs a bearer token and no
        // other requirement is met.
        assertThat(security(key, Map.of(), null)).isInstanceOf(SecurityValidationResult.Invalid.class);
        // A bearer value with no space after the scheme name does not count.
        assertThat(security(Map.of("X-API-Key", List.of("k"), "Authorization", List.of("Bearertoken")), Map.of(), null))
                .isInstanceOf(SecurityValidationResult.Invalid.class);
        // The query scheme is met by a "key" parameter, but "KEY" does not match it, so query
        // names are compared case by case.
        assertThat(security(Map.of(), Map.of("key", List.of("k")), null)).isInstanceOf(SecurityValidationResult.Valid.class);
        assertThat(security(Map.of(), Map.of("KEY", List.of("k")), null)).isInstanceOf(SecurityValidationResult.Invalid.class);
        // The session cookie is found among several pairs in the Cookie header.
        assertThat(security(Map.of(), Map.of(), "a=1; session=s")).isInstanceOf(SecurityValidationResult.Valid.class);
        // With no requirement met, the result equals an invalid result with this message.
        assertThat(security(Map.of(), Map.of(), "a=1")).isEqualTo(SecurityValidationResult.invalid("Unknown security scheme"));
        // An operation without security passes with no credentials.
        assertThat(new SecurityValidator(api).validateRequestSecurity("/v1/pets/mine", "GET", Map.of(), Map.of(), null, true))
                .isInstanceOf(SecurityValidationResult.Valid.class);
    }

    @Test
    void paths_match_fixed_before_templates_under_the_server_base_path() {
        // After /v1 is removed, /pets/mine takes the fixed path even though the template
        // /pets/{id} would also fit.
        assertThat(KappaUtils.findPathItem(api, "/v1/pets/mine", true)).contains(api.getPaths().get("/pets/mine"));
        assertThat(KappaUtils.findPathItem(api, "/v1/pets/7", true)).contains(api.getPaths().get("/pets/{id}"));
        // A template variable spans one segment only, so an extra segment matches nothing.
        assertThat(KappaUtils.findPathItem(api, "/v1/pets/7/toys", true)).isEmpty();
        // In strict mode a trailing slash finds no operation; in lenient mode it is ignored.
        assertThat(KappaUtils.findPathItem(api, "/v1/open/", true)).isEmpty();
        assertThat(KappaUtils.findPathItem(api, "/v1/open/", false)).contains(api.getPaths().get("/open"));
        // Removing the server base never leaves an empty path: /v1 alone becomes "/".
        assertThat(KappaUtils.removeServerBasePath(api, "/v1/open")).isEqualTo("/open");
        assertThat(KappaUtils.removeServerBasePath(api, "/v1")).isEqualTo("/");
        // A root path, a URL without a path, and a path that holds a template variable all give no
        // base path.
        assertThat(KappaUtils.extractBasePath("/")).isEmpty();
        assertThat(KappaUtils.extractBasePath("/api")).contains("/api");
        assertThat(KappaUtils.extractBasePath("https://h.example.com")).isEmpty();
        assertThat(KappaUtils.extractBasePath("https://h.example.com/{v}")).isEmpty();
    }

    @Test
    void content_types_match_exactly_or_by_wildcard_without_parameters() {
        // Case and parameters are ignored, and a wildcard may stand for the subtype or for the
        // whole type.
        assertThat(ContentTypeUtils.matches("Application/JSON; charset=utf-8", "application/json")).isTrue();
        assertThat(ContentTypeUtils.matches("text/plain", "text/*")).isTrue();
        assertThat(ContentTypeUtils.matches("image/png", "*/*")).isTrue();
        assertThat(ContentTypeUtils.matches("text/plain", "application/*")).isFalse();
        assertThat(ContentTypeUtils.matches("json", "*/*")).isFalse();
        assertThat(ContentTypeUtils.matches(null, "*/*")).isFalse();
        ContentTypeValidator validator = new ContentTypeValidator(api);
        assertThat(validator.isResponseContentTypeValid("/v1/pets/7", "GET", 404, "text/html", true)).isTrue();
        assertThat(validator.isResponseContentTypeValid("/v1/pets/7", "GET", 200, "text/html", true)).isFalse();
        assertThat(validator.isRequestContentTypeValid("/v1/open", "POST", "text/html", true)).isFalse();
    }

    @Test
    void status_codes_match_exactly_by_class_or_by_default() {
        StatusCodeValidator validator = new StatusCodeValidator(api);
        // 200 matches exactly, 404 by the 4XX range and 503 by default.
        assertThat(validator.isStatusCodeValid("/v1/pets/7", "GET", 200, true)).isTrue();
        assertThat(validator.isStatusCodeValid("/v1/pets/7", "GET", 404, true)).isTrue();
        assertThat(validator.isStatusCodeValid("/v1/pets/7", "GET", 503, true)).isTrue();
        // /pets/mine declares only 200 and no default, so 503 fails there.
        assertThat(validator.isStatusCodeValid("/v1/pets/mine", "GET", 503, true)).isFalse();
        // A path that matches no operation is reported valid by this check.
        assertThat(validator.isStatusCodeValid("/v1/unknown", "GET", 503, true)).isTrue();
    }
}
