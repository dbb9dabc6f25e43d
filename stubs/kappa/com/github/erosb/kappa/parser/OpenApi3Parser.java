/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.github.erosb.kappa.core.exception.ResolutionException;
import com.github.erosb.kappa.core.validation.OpenApiValidationFailure;
import com.github.erosb.kappa.core.validation.ValidationException;
import com.github.erosb.kappa.parser.model.v3.Components;
import com.github.erosb.kappa.parser.model.v3.MediaType;
import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.github.erosb.kappa.parser.model.v3.Operation;
import com.github.erosb.kappa.parser.model.v3.Parameter;
import com.github.erosb.kappa.parser.model.v3.Path;
import com.github.erosb.kappa.parser.model.v3.RequestBody;
import com.github.erosb.kappa.parser.model.v3.Response;
import com.github.erosb.kappa.parser.model.v3.SecurityRequirement;
import com.github.erosb.kappa.parser.model.v3.SecurityScheme;
import com.github.erosb.kappa.parser.model.v3.Server;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a JSON (.json) or YAML description into the model. Local references ("#/...") of path
 * items, parameters, request bodies, responses and security schemes are followed; schemas stay
 * where they are and are named by their JSON pointer.
 */
public class OpenApi3Parser {

    private static final List<String> METHODS =
            List.of("get", "put", "post", "delete", "options", "head", "patch", "trace");
    private static final int MAX_REF_DEPTH = 32;

    /** With validate set, a document without an "openapi" version is refused. */
    public OpenApi3 parse(File file, boolean validate) throws ResolutionException, ValidationException {
        JsonNode root;
        try {
            root = (file.getName().endsWith(".json") ? new ObjectMapper() : new YAMLMapper()).readTree(file);
        } catch (IOException e) {
            throw new ResolutionException("Unable to read the description: " + e.getMessage(), e);
        }
        if (root == null || !root.isObject()) {
            throw new ResolutionException("The description is not an object", null);
        }
        // With validate set, this stub only checks that "openapi" holds text, unlike the library,
        // whose validate flag checks the whole description against the OpenAPI rules before
        // returning the model.
        if (validate && !root.path("openapi").isTextual()) {
            throw new ValidationException(List.of(new OpenApiValidationFailure("No 'openapi' version", "openapi")));
        }
        return new Reader(root).read();
    }

    private record Ref(JsonNode node, String pointer) {}

    private static final class Reader {
        private final JsonNode root;

        Reader(JsonNode root) {
            this.root = root;
        }

        OpenApi3 read() throws ResolutionException {
            Map<String, Path> paths = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = root.path("paths").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                paths.put(e.getKey(), path(resolve(e.getValue(), "/paths/" + escape(e.getKey()))));
            }
            List<Server> servers = new ArrayList<>();
            for (JsonNode server : root.path("servers")) {
                servers.add(new Server(text(server, "url")));
            }
            Map<String, SecurityScheme> schemes = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = root.path("components").path("securitySchemes").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                JsonNode s = resolve(e.getValue(), "/components/securitySchemes/" + escape(e.getKey())).node();
                schemes.put(e.getKey(), new SecurityScheme(text(s, "type"), text(s, "scheme"), text(s, "in"), text(s, "name")));
            }
            return new OpenApi3(paths, servers, new Components(schemes), security(root), root);
        }

        private Path path(Ref item) throws ResolutionException {
            Map<String, Operation> operations = new LinkedHashMap<>();
            for (String method : METHODS) {
                if (item.node().has(method)) {
                    operations.put(method, operation(resolve(item.node().get(method), item.pointer() + "/" + method)));
                }
            }
            return new Path(operations, parameters(item));
        }

        private Operation operation(Ref op) throws ResolutionException {
            RequestBody requestBody = null;
            if (op.node().has("requestBody")) {
                Ref body = resolve(op.node().get("requestBody"), op.pointer() + "/requestBody");
                requestBody = new RequestBody(body.node().path("required").asBoolean(false), content(body));
            }
            Map<String, Response> responses = new LinkedHashMap<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = op.node().path("responses").fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> e = it.next();
                responses.put(e.getKey(), new Response(content(resolve(e.getValue(), op.pointer() + "/responses/" + escape(e.getKey())))));
            }
            return new Operation(parameters(op), requestBody, responses, security(op.node()));
        }

        /** Null when the owner declares no "security". */
        private List<SecurityRequirement> security(JsonNode owner) {
            if (!owner.has("security")) {
                return null;
            }
            List<SecurityRequirement> security = new ArrayList<>();
            for (JsonNode requirement : owner.get("security")) {
                Map<String, List<String>> schemes = new LinkedHashMap<>();
                requirement.fields().forEachRemaining(e -> {
                    List<String> scopes = new ArrayList<>();
                    e.getValue().forEach(scope -> scopes.add(scope.asText()));
                    schemes.put(e.getKey(), scopes);
                });
                security.add(new SecurityRequirement(schemes));
            }
            return security;
        }

        private List<Parameter> parameters(Ref owner) throws ResolutionException {
            List<Parameter> parameters = new ArrayList<>();
            JsonNode list = owner.node().path("parameters");
            for (int i = 0; i < list.size(); i++) {
                Ref p = resolve(list.get(i), owner.pointer() + "/parameters/" + i);
                parameters.add(new Parameter(text(p.node(), "in"), text(p.node(), "name"),
                        p.node().path("required").asBoolean(false),
                        p.node().has("schema") ? p.pointer() + "/schema" : null));
            }
            return parameters;
        }

        /** Null when nothing is declared under "content". */
        private Map<String, MediaType> content(Ref owner) {
            JsonNode content = owner.node().get("content");
            if (content == null || !content.isObject()) {
                return null;
            }
            Map<String, MediaType> mediaTypes = new LinkedHashMap<>();
            content.fields().forEachRemaining(e -> mediaTypes.put(e.getKey(), new MediaType(
                    e.getValue().has("schema") ? owner.pointer() + "/content/" + escape(e.getKey()) + "/schema" : null)));
            return mediaTypes;
        }

        private Ref resolve(JsonNode node, String pointer) throws ResolutionException {
            for (int depth = 0; node.has("$ref"); depth++) {
                String ref = node.get("$ref").asText();
                // Only references inside this document ("#...") are followed here, and a chain
                // longer than 32 steps is refused, whereas the library can also resolve references
                // that point to other files or URLs.
                if (!ref.startsWith("#") || depth == MAX_REF_DEPTH) {
                    throw new ResolutionException("Unable to resolve reference " + ref, null);
                }
                pointer = URLDecoder.decode(ref.substring(1).replace("+", "%2B"), StandardCharsets.UTF_8);
                node = root.at(pointer);
                if (node.isMissingNode()) {
                    throw new ResolutionException("Reference not found: " + ref, null);
                }
            }
            return new Ref(node, pointer);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        return value == null || value.isNull() ? null : value.asText();
    }

    private static String escape(String key) {
        return key.replace("~", "~0").replace("/", "~1");
    }
}
