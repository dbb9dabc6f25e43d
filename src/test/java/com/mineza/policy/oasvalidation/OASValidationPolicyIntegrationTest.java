package com.mineza.policy.oasvalidation;

import static com.github.tomakehurst.wiremock.client.WireMock.aResponse;
import static com.github.tomakehurst.wiremock.client.WireMock.any;
import static com.github.tomakehurst.wiremock.client.WireMock.urlPathMatching;
import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.github.tomakehurst.wiremock.client.WireMock;
import com.mineza.policy.oasvalidation.configuration.OASValidationConfiguration;

import io.gravitee.apim.gateway.tests.sdk.AbstractPolicyTest;
import io.gravitee.apim.gateway.tests.sdk.annotations.GatewayTest;
import io.gravitee.apim.gateway.tests.sdk.connector.EndpointBuilder;
import io.gravitee.apim.gateway.tests.sdk.connector.EntrypointBuilder;
import io.gravitee.apim.gateway.tests.sdk.resource.ResourceBuilder;
import io.gravitee.definition.jackson.datatype.GraviteeMapper;
import io.gravitee.plugin.endpoint.EndpointConnectorPlugin;
import io.gravitee.plugin.endpoint.http.proxy.HttpProxyEndpointConnectorFactory;
import io.gravitee.plugin.entrypoint.EntrypointConnectorPlugin;
import io.gravitee.plugin.entrypoint.http.proxy.HttpProxyEntrypointConnectorFactory;
import io.gravitee.plugin.resource.ResourcePlugin;
import io.gravitee.resource.content_provider.inline.ContentProviderInlineResource;
import io.gravitee.resource.content_provider.inline.configuration.ContentProviderInlineResourceConfiguration;
import io.vertx.core.http.HttpMethod;
import io.vertx.rxjava3.core.buffer.Buffer;
import io.vertx.rxjava3.core.http.HttpClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the policy in the real gateway: each test deploys the API of apis/oas-validation.json
 * under its own path, with the policy configured for it, and calls it over HTTP. A call that
 * accepts application/x-error-key gets the failure's key and status from a response template.
 */
@GatewayTest
class OASValidationPolicyIntegrationTest extends AbstractPolicyTest<OASValidationPolicy, OASValidationConfiguration> {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final String PETS_30 = "src/test/resources/specs/pets-30.yaml";
    static final String PETS_31 = "src/test/resources/specs/pets-31.yaml";
    static final String PET_JSON = "{\"name\":\"Rex\",\"age\":3}";

    record Reply(int status, String body) {}

    HttpClient client;

    @Override
    public void configureEntrypoints(Map<String, EntrypointConnectorPlugin<?, ?>> entrypoints) {
        entrypoints.putIfAbsent("http-proxy", EntrypointBuilder.build("http-proxy", HttpProxyEntrypointConnectorFactory.class));
    }

    @Override
    public void configureEndpoints(Map<String, EndpointConnectorPlugin<?, ?>> endpoints) {
        endpoints.putIfAbsent("http-proxy", EndpointBuilder.build("http-proxy", HttpProxyEndpointConnectorFactory.class));
    }

    @Override
    public void configureResources(Map<String, ResourcePlugin> resources) {
        resources.put("content-provider-inline-resource", ResourceBuilder.build("content-provider-inline-resource",
                ContentProviderInlineResource.class, ContentProviderInlineResourceConfiguration.class));
    }

    @BeforeEach
    void backend(HttpClient client) {
        this.client = client;
        backendReturns(200, "application/json", "[{\"name\":\"Rex\"}]");
    }

    /** Deploys the API at /{id} with the policy, configured so, in the given phase. */
    void deploy(String id, String phase, ObjectNode configuration) throws Exception {
        ObjectNode api = (ObjectNode) MAPPER.readTree(Files.readString(Path.of("src/test/resources/apis/oas-validation.json")));
        api.put("id", id).put("name", id);
        ((ObjectNode) api.at("/listeners/0/paths/0")).put("path", "/" + id);
        ((ObjectNode) api.at("/endpointGroups/0/endpoints/0/configuration"))
                .put("target", "http://localhost:" + getWiremockPort() + "/backend");
        ((ObjectNode) api.at("/resources/0/configuration")).put("content", Files.readString(Path.of(PETS_30)));
        ObjectNode flow = (ObjectNode) api.at("/flows/0");
        ((ObjectNode) flow.at("/request/0")).set("configuration", configuration);
        flow.set(phase, flow.remove("request"));
        deploy(new io.gravitee.gateway.reactive.handlers.api.v4.Api(
                new GraviteeMapper().treeToValue(api, io.gravitee.definition.model.v4.Api.class)));
    }

    /** A policy configuration with one source field and the given validation options (name, value pairs). */
    static ObjectNode config(String field, String value, Object... options) {
        ObjectNode configuration = MAPPER.createObjectNode().put(field, value);
        ObjectNode validationOptions = configuration.putObject("validationOptions");
        for (int i = 0; i < options.length; i += 2) {
            validationOptions.set((String) options[i], MAPPER.valueToTree(options[i + 1]));
        }
        return configuration;
    }

    void backendReturns(int status, String contentType, String body) {
        wiremock.stubFor(any(urlPathMatching("/backend.*")).willReturn(aResponse().withStatus(status)
                .withHeader("Content-Type", contentType).withBody(body)));
    }

    Reply call(HttpMethod method, String uri, String contentType, String body, String... headers) {
        return client.rxRequest(method, uri).flatMap(request -> {
            if (contentType != null) {
                request.putHeader("Content-Type", contentType);
            }
            for (int i = 0; i < headers.length; i += 2) {
                request.putHeader(headers[i], headers[i + 1]);
            }
            return body == null ? request.rxSend() : request.rxSend(body);
        }).flatMap(response -> response.body().map(b -> new Reply(response.statusCode(), b.toString()))).blockingGet();
    }

    Reply get(String uri, String... headers) {
        return call(HttpMethod.GET, uri, null, null, headers);
    }

    /** The key and status of the failure that the call ends in, such as "OAS_VALIDATION_ERROR 400". */
    String failure(String uri) {
        return get(uri, "Accept", "application/x-error-key").body();
    }

    Reply post(String uri, String contentType, String body) {
        return call(HttpMethod.POST, uri, contentType, body);
    }

    @Test
    void request_check_openapi_30_and_swagger_20() throws Exception {
        deploy("req30", "request", config("sourceUrl", PETS_30));
        assertThat(get("/req30/pets?limit=5").status()).isEqualTo(200);
        assertThat(post("/req30/pets", "application/json", PET_JSON).status()).isEqualTo(200);
        Reply wrongBody = post("/req30/pets", "application/json", "{\"age\":\"old\"}");
        assertThat(wrongBody.status()).isEqualTo(400);
        assertThat(wrongBody.body()).contains("validation.request.body.schema");
        assertThat(post("/req30/pets", "text/plain", "Rex").status()).isEqualTo(400);
        assertThat(get("/req30/pets").status()).isEqualTo(400);
        assertThat(failure("/req30/pets")).isEqualTo("OAS_VALIDATION_ERROR 400");
        assertThat(get("/req30/pets?limit=500").status()).isEqualTo(400);
        assertThat(get("/req30/cats?limit=5").status()).isEqualTo(400);

        deploy("short30", "request", config("sourceUrl", PETS_30, "returnDetailedErrorReport", false));
        assertThat(get("/short30/pets").body()).contains("Request does not match the OpenAPI Specification");

        deploy("unexpected30", "request", config("sourceUrl", PETS_30, "validateRequestQueryParamsUnexpected", true));
        assertThat(get("/unexpected30/pets?limit=5&debug=1").status()).isEqualTo(400);

        deploy("noquery30", "request", config("sourceUrl", PETS_30, "validateRequestParametersOptions", List.of("HEADERS")));
        assertThat(get("/noquery30/pets").status()).isEqualTo(200);

        // With security on, credentials in headers and cookies are read though neither option is selected.
        deploy("secure30", "request", config("sourceYaml", Files.readString(Path.of(PETS_30))
                .replace("      parameters:\n        - {name: limit", "      security: [{apiKey: []}, {session: []}]\n      parameters:\n        - {name: limit")
                .replace("components:", """
                components:
                  securitySchemes:
                    apiKey: {type: apiKey, in: header, name: X-API-Key}
                    session: {type: apiKey, in: cookie, name: sid}"""),
                "validateRequestSecurity", true, "validateRequestParametersOptions", List.of("QUERY_PARAMS")));
        assertThat(get("/secure30/pets?limit=5", "X-API-Key", "key").status()).isEqualTo(200);
        assertThat(get("/secure30/pets?limit=5", "Cookie", "sid=s").status()).isEqualTo(200);
        assertThat(get("/secure30/pets?limit=5").status()).isEqualTo(400);

        deploy("req20", "request", config("sourceJson", Files.readString(Path.of("src/test/resources/specs/pets-20.json"))));
        assertThat(get("/req20/pets?limit=5").status()).isEqualTo(200);
        assertThat(get("/req20/pets?limit=five").status()).isEqualTo(400);
    }

    @Test
    void response_check_openapi_30() throws Exception {
        deploy("res30", "response", config("sourceUrl", PETS_30));
        assertThat(get("/res30/pets?limit=5").status()).isEqualTo(200);
        backendReturns(200, "application/json", "[{\"name\":1}]");
        assertThat(get("/res30/pets?limit=5").status()).isEqualTo(500);
        backendReturns(200, "text/plain", "Rex");
        assertThat(get("/res30/pets?limit=5").status()).isEqualTo(500);
        backendReturns(404, "application/json", "[]");
        assertThat(get("/res30/pets?limit=5").status()).isEqualTo(500);
        assertThat(failure("/res30/pets?limit=5")).isEqualTo("OAS_VALIDATION_ERROR 500");
    }

    @Test
    void request_check_openapi_31() throws Exception {
        deploy("req31", "request", config("sourceUrl", PETS_31,
                "validateRequestSecurity", true, "validateRequestQueryParamsUnexpected", true));
        assertThat(get("/req31/pets?limit=5", "X-API-Key", "key").status()).isEqualTo(200);
        assertThat(get("/req31/pets?limit=5", "Authorization", "Bearer token").status()).isEqualTo(200);
        assertThat(post("/req31/pets", "application/json", PET_JSON).status()).isEqualTo(200);
        assertThat(post("/req31/pets", "application/json", "{\"age\":3}").status()).isEqualTo(400);
        assertThat(get("/req31/pets", "X-API-Key", "key").status()).isEqualTo(400);
        assertThat(get("/req31/pets?limit=500", "X-API-Key", "key").status()).isEqualTo(400);
        assertThat(get("/req31/pets?limit=5").status()).isEqualTo(400);
        assertThat(get("/req31/pets?limit=5&debug=1", "X-API-Key", "key").status()).isEqualTo(400);
        assertThat(get("/req31/cats?limit=5", "X-API-Key", "key").status()).isEqualTo(400);

        String pets31 = Files.readString(Path.of(PETS_31));
        deploy("global31", "request", config("sourceYaml", pets31.replace("paths:", "security: [{bearer: []}]\npaths:"),
                "validateRequestSecurity", true));
        assertThat(call(HttpMethod.POST, "/global31/pets", "application/json", PET_JSON, "Authorization", "Bearer t").status()).isEqualTo(200);
        assertThat(post("/global31/pets", "application/json", PET_JSON).status()).isEqualTo(400);

        deploy("cookie31", "request", config("sourceYaml", pets31.replace("      parameters:\n",
                "      parameters:\n        - {name: sid, in: cookie, required: true, schema: {type: string, maxLength: 3}}\n"),
                "validateRequestParametersOptions", List.of("QUERY_PARAMS", "COOKIES")));
        assertThat(get("/cookie31/pets?limit=5", "Cookie", "sid=abc").status()).isEqualTo(200);
        assertThat(get("/cookie31/pets?limit=5", "Cookie", "sid=toolong").status()).isEqualTo(400);

        deploy("noquery31", "request", config("sourceUrl", PETS_31, "validateRequestParametersOptions", List.of("HEADERS")));
        assertThat(get("/noquery31/pets?limit=500").status()).isEqualTo(200);
    }

    @Test
    void request_bodies_openapi_31() throws Exception {
        deploy("body31", "request", config("sourceUrl", PETS_31));
        assertThat(post("/body31/pets", "application/x-www-form-urlencoded", "name=Rex&age=3").status()).isEqualTo(200);
        assertThat(post("/body31/pets", "application/x-www-form-urlencoded", "age=old").status()).isEqualTo(400);
        assertThat(post("/body31/pets", "application/xml", "<pet><name>Rex</name><age>3</age></pet>").status()).isEqualTo(200);
        Reply malformed = post("/body31/pets", "application/xml", "<pet><name>Rex</pet>");
        assertThat(malformed.status()).isEqualTo(400);
        assertThat(malformed.body()).contains("Invalid or malformed XML body");
        assertThat(call(HttpMethod.PUT, "/body31/photos", "application/octet-stream", "\u0000\u00ff").status()).isEqualTo(200);
    }

    @Test
    void response_check_openapi_31() throws Exception {
        deploy("res31", "response", config("sourceUrl", PETS_31));
        assertThat(get("/res31/pets?limit=5").status()).isEqualTo(200);
        backendReturns(200, "application/json", "[{\"age\":1}]");
        assertThat(get("/res31/pets?limit=5").status()).isEqualTo(500);
        backendReturns(418, "application/json", "[]");
        assertThat(get("/res31/pets?limit=5").status()).isEqualTo(500);
    }

    @Test
    void description_sources_and_loading_errors() throws Exception {
        String yaml = Files.readString(Path.of(PETS_30));
        String json = MAPPER.writeValueAsString(new YAMLMapper().readTree(yaml));
        wiremock.stubFor(WireMock.get("/specs/pets-30.yaml").willReturn(aResponse().withStatus(200).withBody(yaml)));
        wiremock.stubFor(WireMock.get("/specs/moved.yaml").willReturn(aResponse().withStatus(301).withBody(yaml)));
        String specs = "http://localhost:" + getWiremockPort() + "/specs/";
        Map<String, ObjectNode> sources = Map.of(
                "json", config("sourceJson", json),
                "yaml", config("sourceYaml", yaml),
                "http", config("sourceUrl", specs + "pets-30.yaml"),
                "file", config("sourceUrl", Path.of(PETS_30).toUri().toString()),
                "resource", config("resourceName", "openapi"));
        for (var source : sources.entrySet()) {
            deploy(source.getKey(), "request", source.getValue());
            assertThat(get("/" + source.getKey() + "/pets?limit=5").status()).as(source.getKey()).isEqualTo(200);
            assertThat(get("/" + source.getKey() + "/pets").status()).as(source.getKey()).isEqualTo(400);
        }

        List<Map.Entry<String, ObjectNode>> failures = List.of(
                Map.entry("NO_OAS_PROVIDED", MAPPER.createObjectNode()),
                Map.entry("NO_OAS_RESOURCE", config("resourceName", "unknown")),
                Map.entry("UNABLE_TO_LOAD_OAS_KEY", config("sourceUrl", specs + "moved.yaml")),
                Map.entry("UNABLE_TO_LOAD_OAS_KEY", config("sourceUrl", "src/test/resources/specs/none.yaml")),
                Map.entry("UNABLE_TO_LOAD_OAS_KEY", config("sourceYaml", "openapi: 3.2.0\npaths: {}")),
                Map.entry("UNABLE_TO_LOAD_OAS_KEY", config("sourceYaml", "openapi: 3.0.3\npaths: [unclosed")));
        for (int i = 0; i < failures.size(); i++) {
            deploy("failure" + i, "request", failures.get(i).getValue());
            assertThat(failure("/failure" + i + "/pets?limit=5")).as(failures.get(i).getValue().toString())
                    .isEqualTo(failures.get(i).getKey() + " 500");
        }
    }

    @Test
    void log_only_mode_lets_every_failure_through() throws Exception {
        deploy("logreq", "request", config("sourceUrl", PETS_30, "logInsteadOfThrowError", true));
        assertThat(get("/logreq/pets").status()).isEqualTo(200);
        deploy("lognone", "request", config("sourceUrl", "src/test/resources/specs/none.yaml", "logInsteadOfThrowError", true));
        assertThat(get("/lognone/pets").status()).isEqualTo(200);
        deploy("logres", "response", config("sourceUrl", PETS_31, "logInsteadOfThrowError", true));
        backendReturns(418, "application/json", "[]");
        assertThat(get("/logres/pets?limit=5").status()).isEqualTo(418);
    }

    @Test
    void base_path_trailing_slash_and_server_base_path() throws Exception {
        for (String spec : List.of(PETS_30, PETS_31)) {
            String id = spec.contains("30") ? "paths30" : "paths31";
            ObjectNode lenient = config("sourceUrl", spec, "strictOperationPathMatching", false).put("basePath", "/api");
            deploy(id, "request", lenient);
            assertThat(get("/" + id + "/api/pets?limit=5").status()).as(spec).isEqualTo(200);
            assertThat(get("/" + id + "/api/pets/?limit=5").status()).as(spec).isEqualTo(200);
            deploy(id, "request", config("sourceUrl", spec).put("basePath", "/api"));
            assertThat(get("/" + id + "/api/pets/?limit=5").status()).as(spec).isEqualTo(400);
        }
        deploy("server30", "request", config("sourceYaml", Files.readString(Path.of(PETS_30))
                .replace("paths:", "servers: [{url: 'https://pets.example.com/v1'}]\npaths:")));
        assertThat(get("/server30/v1/pets?limit=5").status()).isEqualTo(200);
        deploy("server31", "request", config("sourceYaml", Files.readString(Path.of(PETS_31)).replace("/v1", "/v1/")));
        assertThat(get("/server31/pets?limit=5").status()).isEqualTo(200);
    }

    @Test
    void untyped_string_parameter_schemas_are_checked_as_strings() throws Exception {
        deploy("items30", "request", config("sourceUrl", PETS_30));
        assertThat(get("/items30/items?ref=item-12").status()).isEqualTo(200);
        assertThat(get("/items30/items?ref=3f2b8c1e-6a4d-4e0b-9c2a-1d5e7f9a0b3c").status()).isEqualTo(200);
        assertThat(get("/items30/items?ref=nope").status()).isEqualTo(400);
    }
}
