/*
 * Checks two things: that ParameterSchemaNormalizer adds "type: string" only to schemas whose
 * every branch holds string keywords, and that OpenApiSpecMapper reads JSON or YAML text. One
 * normalize call on SPEC covers each place a schema can sit: path-level and operation parameters,
 * response headers inline and by reference, and callback parameters. The other tests pin down what
 * text normalize returns and which trailing text the mapper allows.
 */
package com.mineza.policy.oasvalidation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;

import org.junit.jupiter.api.Test;

class ParameterSchemaNormalizerTest {

    /**
     * Besides the schema cases, the spec holds a schema and a path item that each refer to
     * themselves; the tests expect normalize to finish on both.
     */
    static final String SPEC = """
            openapi: 3.0.3
            paths:
              /items:
                parameters:
                  - {$ref: "#/components/parameters/Ref"}
                get:
                  parameters:
                    - {name: mixed, in: query, schema: {oneOf: [{type: string}, {type: integer}]}}
                    - {name: shape, in: query, schema: {anyOf: [{format: email}, {properties: {a: {}}}]}}
                    - {name: loop, in: query, schema: {$ref: "#/components/schemas/Loop"}}
                  responses:
                    "200":
                      description: ok
                      headers:
                        X-Id: {schema: {allOf: [{pattern: "^x"}, {anyOf: [{format: uuid}, {}]}]}}
                    "404": {$ref: "#/components/responses/NotFound"}
                  callbacks:
                    onEvent: {$ref: "#/components/callbacks/Event"}
            components:
              parameters:
                Ref: {name: ref, in: query, schema: {$ref: "#/components/schemas/Ref"}}
              schemas:
                Ref: {oneOf: [{format: uuid}, {$ref: "#/components/schemas/Item"}]}
                Item: {pattern: "^item-[0-9]+$"}
                Loop: {oneOf: [{$ref: "#/components/schemas/Loop"}]}
              responses:
                NotFound:
                  description: none
                  headers:
                    X-Reason: {schema: {oneOf: [{format: uuid}, {pattern: "^r"}]}}
              callbacks:
                Event:
                  "{$request.query.url}":
                    parameters:
                      - {name: cb, in: query, schema: {anyOf: [{format: uuid}, {maxLength: 3}]}}
                    post: {responses: {"200": {description: ok}}}
              pathItems:
                Self: {$ref: "#/components/pathItems/Self"}
            """;

    @Test
    void adds_string_type_only_where_every_branch_is_a_string() throws Exception {
        // The normalized text is read back through the same mapper, so the JSON pointers below
        // work whether normalize returns YAML or JSON.
        JsonNode result = OpenApiSpecMapper.readTree(ParameterSchemaNormalizer.normalize(SPEC));
        // The path-level ref parameter's schema is a $ref, so the type lands on the referenced
        // component Ref; its branches are a uuid format and a pattern reached through a second
        // $ref.
        assertThat(result.at("/components/schemas/Ref/type").asText()).isEqualTo("string");
        // A branch inside allOf and a nested anyOf counts as well, and the empty branch {} does
        // not stop the type from being added.
        assertThat(result.at("/paths/~1items/get/responses/200/headers/X-Id/schema/type").asText()).isEqualTo("string");
        assertThat(result.at("/components/responses/NotFound/headers/X-Reason/schema/type").asText()).isEqualTo("string");
        // The callback parameter is reached through the component callback, and maxLength counts
        // as a string keyword just like format.
        assertThat(result.at("/components/callbacks/Event/{$request.query.url}/parameters/0/schema/type").asText()).isEqualTo("string");
        // The mixed parameter has a branch typed integer, so no type is added.
        assertThat(result.at("/paths/~1items/get/parameters/0/schema").has("type")).isFalse();
        // The email format alone would qualify, but the properties branch is not a string keyword,
        // so the schema stays untyped.
        assertThat(result.at("/paths/~1items/get/parameters/1/schema").has("type")).isFalse();
        // A schema whose only branch is itself gets no type.
        assertThat(result.at("/components/schemas/Loop").has("type")).isFalse();
        // Item is reached only as a branch of Ref and stays untyped; the type goes on the schema
        // the parameter points to, not on its branches.
        assertThat(result.at("/components/schemas/Item").has("type")).isFalse();
    }

    @Test
    void returns_unchanged_text_as_it_was_and_changed_text_as_json() throws Exception {
        String unchanged = "openapi: 3.0.3\npaths: {}  # none\n";
        // When nothing needs a type, the text comes back as it was, YAML comment included, with
        // only the leading byte order mark dropped.
        assertThat(ParameterSchemaNormalizer.normalize("\uFEFF" + unchanged)).isEqualTo(unchanged);
        // Once a type is added, the spec is written back as compact JSON, so YAML layout and
        // comments are lost.
        assertThat(ParameterSchemaNormalizer.normalize(SPEC)).startsWith("{\"openapi\":\"3.0.3\"");
        // Unparsable text surfaces as a configuration exception carrying the unable-to-load key,
        // not as a raw parse error.
        assertThatThrownBy(() -> ParameterSchemaNormalizer.normalize("paths: [unclosed"))
                .isInstanceOf(OASConfigurationException.class)
                .extracting("key").isEqualTo(OASValidationPolicy.UNABLE_TO_LOAD_OAS_KEY);
    }

    @Test
    void reads_one_json_value_followed_only_by_yaml_trivia() throws Exception {
        // One JSON value may be preceded by a byte order mark and followed only by whitespace,
        // comments and the document markers --- and ....
        assertThat(OpenApiSpecMapper.readTree("\uFEFF {\"a\": 1}\n# end\n---\n...").get("a").asInt()).isEqualTo(1);
        // Unquoted keys in flow style are still read, as YAML.
        assertThat(OpenApiSpecMapper.readTree("{a: 1}").get("a").asInt()).isEqualTo(1);
        assertThat(OpenApiSpecMapper.readTree("a: 1").get("a").asInt()).isEqualTo(1);
        // Any other trailing token, a second value, or a run of dashes longer than a document
        // marker makes the read throw.
        assertThatThrownBy(() -> OpenApiSpecMapper.readTree("{\"a\": 1} x")).isInstanceOf(JsonParseException.class);
        assertThatThrownBy(() -> OpenApiSpecMapper.readTree("{}{}")).isInstanceOf(JsonParseException.class);
        assertThatThrownBy(() -> OpenApiSpecMapper.readTree("{} ------")).isInstanceOf(JsonParseException.class);
    }
}
