/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README. JSON Schema
 * validation is handed to json-sKema.
 */
package com.github.erosb.kappa.operation.validator.validation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.github.erosb.jsonsKema.JsonValue;
import com.github.erosb.jsonsKema.PrimitiveValidationStrategy;
import com.github.erosb.jsonsKema.Schema;
import com.github.erosb.jsonsKema.SchemaLoader;
import com.github.erosb.jsonsKema.SchemaLoaderConfig;
import com.github.erosb.jsonsKema.ValidationFailure;
import com.github.erosb.jsonsKema.Validator;
import com.github.erosb.jsonsKema.ValidatorConfig;
import com.github.erosb.kappa.core.validation.OpenApiValidationFailure;
import com.github.erosb.kappa.core.validation.OpenApiValidationFailure.ParameterValidationFailure;
import com.github.erosb.kappa.core.validation.OpenApiValidationFailure.PathValidationFailure;
import com.github.erosb.kappa.core.validation.OpenApiValidationFailure.RequestBodyValidationFailure;
import com.github.erosb.kappa.core.validation.OpenApiValidationFailure.SchemaValidationFailure;
import com.github.erosb.kappa.core.validation.ValidationException;
import com.github.erosb.kappa.operation.validator.model.Request;
import com.github.erosb.kappa.operation.validator.model.Response;
import com.github.erosb.kappa.operation.validator.model.impl.Body;
import com.github.erosb.kappa.parser.model.v3.MediaType;
import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.github.erosb.kappa.parser.model.v3.Operation;
import com.github.erosb.kappa.parser.model.v3.Parameter;
import com.github.erosb.kappa.parser.model.v3.Path;
import com.github.erosb.kappa.parser.model.v3.RequestBody;
import com.github.erosb.kappa.parser.model.v3.Server;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Checks a request, or a response with its request, against the operation that the path and
 * method select, and throws one ValidationException holding every failure found.
 */
public class RequestValidator {

    private static final URI SPEC_URI = URI.create("mem://spec.json");
    private static final Pattern VARIABLE = Pattern.compile("\\{([^}]+)}");
    private static final ObjectMapper JSON =
            new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
    /** Parameter values arrive as text, so "12" must pass {@code type: integer}. */
    private static final ValidatorConfig PARAMETER_CONFIG = ValidatorConfig.builder()
            .primitiveValidationStrategy(PrimitiveValidationStrategy.LENIENT).build();
    private static final ValidatorConfig BODY_CONFIG = new ValidatorConfig();

    private record Template(Pattern pattern, List<String> variables, Path item) {}

    private record Match(Path item, Operation operation, Map<String, String> pathValues) {}

    private final OpenApi3 api;
    private final List<Template> templates = new ArrayList<>();
    private final Map<String, Schema> schemas = new HashMap<>();

    /** Loads every parameter and body schema now, so that a broken one fails here. */
    public RequestValidator(OpenApi3 api) {
        this.api = api;
        SchemaLoaderConfig loaderConfig = SchemaLoaderConfig.createDefaultConfig(Map.of(SPEC_URI, api.getRoot().toString()));
        api.getPaths().forEach((template, item) -> {
            String trimmed = trimSlash(template);
            Matcher m = VARIABLE.matcher(trimmed);
            StringBuilder regex = new StringBuilder();
            List<String> variables = new ArrayList<>();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(trimmed.substring(last, m.start()))).append("([^/]+)");
                variables.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(trimmed.substring(last)));
            templates.add(new Template(Pattern.compile(regex.toString()), variables, item));

            List<String> pointers = new ArrayList<>();
            item.getParameters().forEach(p -> pointers.add(p.getSchemaPointer()));
            for (Operation op : item.getOperations().values()) {
                op.getParameters().forEach(p -> pointers.add(p.getSchemaPointer()));
                if (op.getRequestBody() != null) {
                    addPointers(op.getRequestBody().getContentMediaTypes(), pointers);
                }
                op.getResponses().values().forEach(r -> addPointers(r.getContentMediaTypes(), pointers));
            }
            pointers.stream().filter(p -> p != null && !schemas.containsKey(p)).forEach(p -> schemas.put(p,
                    new SchemaLoader(JsonValue.parse("{\"$ref\": \"" + SPEC_URI + "#" + encode(p) + "\"}"), loaderConfig).load()));
        });
        // Fixed paths come before templates, so "/pets/mine" wins over "/pets/{id}".
        templates.sort(Comparator.comparingInt(t -> t.variables().size()));
    }

    public void validate(Request request) throws ValidationException {
        Match match = match(request);
        List<OpenApiValidationFailure> failures = new ArrayList<>();
        Map<String, List<String>> query = pairs(request.getQuery() == null ? List.of() : List.of(request.getQuery().split("&")), true);
        Map<String, List<String>> cookies = pairs(header(request.getHeaders(), "Cookie").stream()
                .flatMap(c -> Stream.of(c.split(";"))).map(String::trim).toList(), false);
        Map<String, Parameter> parameters = new LinkedHashMap<>();
        Stream.concat(match.item().getParameters().stream(), match.operation().getParameters().stream())
                .forEach(p -> parameters.put(p.getIn() + ":" + p.getName(), p));
        for (Parameter p : parameters.values()) {
            List<String> values = switch (String.valueOf(p.getIn())) {
                case "path" -> match.pathValues().containsKey(p.getName()) ? List.of(match.pathValues().get(p.getName())) : List.of();
                case "query" -> query.getOrDefault(p.getName(), List.of());
                case "header" -> header(request.getHeaders(), p.getName());
                case "cookie" -> cookies.getOrDefault(p.getName(), List.of());
                default -> List.of();
            };
            checkParameter(p, values, failures);
        }
        RequestBody requestBody = match.operation().getRequestBody();
        if (requestBody != null) {
            String contentType = contentType(request.getHeaders());
            if (request.getBody() != null) {
                checkBody(requestBody.getContentMediaTypes(), contentType, request.getBody(), "Request", failures);
            } else if (requestBody.isRequired()) {
                if (contentType == null || isJson(contentType)) {
                    failures.add(new RequestBodyValidationFailure("Request body is required", "body"));
                } else {
                    // A body of a type that cannot be read is not passed on: it is not missing.
                    unreadable(contentType, failures);
                }
            }
        }
        throwIfAny(failures);
    }

    public void validate(Response response, Request request) throws ValidationException {
        Map<String, com.github.erosb.kappa.parser.model.v3.Response> responses = match(request).operation().getResponses();
        String status = String.valueOf(response.getStatus());
        var declared = Stream.of(status, status.charAt(0) + "XX", "default")
                .map(responses::get).filter(r -> r != null).findFirst();
        if (declared.isEmpty()) {
            throw new ValidationException(List.of(new OpenApiValidationFailure("Response status " + status + " is not declared", "status")));
        }
        List<OpenApiValidationFailure> failures = new ArrayList<>();
        if (response.getBody() != null) {
            checkBody(declared.get().getContentMediaTypes(), contentType(response.getHeaders()), response.getBody(), "Response", failures);
        }
        throwIfAny(failures);
    }

    private Match match(Request request) throws ValidationException {
        String path = trimSlash(withoutServerBase(request.getPath()));
        String method = request.getMethod().name().toLowerCase();
        boolean pathFound = false;
        for (Template t : templates) {
            Matcher m = t.pattern().matcher(path);
            if (m.matches()) {
                pathFound = true;
                Operation operation = t.item().getOperation(method);
                if (operation != null) {
                    Map<String, String> values = new HashMap<>();
                    for (int i = 0; i < t.variables().size(); i++) {
                        values.put(t.variables().get(i), decodeKeepingPlus(m.group(i + 1)));
                    }
                    return new Match(t.item(), operation, values);
                }
            }
        }
        throw new ValidationException(List.of(new PathValidationFailure(pathFound
                ? "Operation " + method.toUpperCase() + " is not allowed on path " + request.getPath()
                : "No path found for " + request.getPath(), "path")));
    }

    private void checkParameter(Parameter p, List<String> values, List<OpenApiValidationFailure> failures) {
        String what = p.getIn() + " parameter '" + p.getName() + "'";
        String location = p.getIn() + "." + p.getName();
        if (values.isEmpty()) {
            if (p.isRequired()) {
                failures.add(new ParameterValidationFailure(what + " is required", location));
            }
            return;
        }
        if (p.getSchemaPointer() == null) {
            return;
        }
        JsonNode schema = api.getRoot().at(p.getSchemaPointer());
        for (int depth = 0; schema.has("$ref") && depth < 32; depth++) {
            schema = api.getRoot().at(decodeKeepingPlus(schema.get("$ref").asText().substring(1)));
        }
        JsonNode instance = TextNode.valueOf(values.get(0));
        if ("array".equals(schema.path("type").asText())) {
            ArrayNode items = JSON.createArrayNode();
            (values.size() == 1 ? List.of(values.get(0).split(",")) : values).forEach(items::add);
            instance = items;
        }
        check(schemas.get(p.getSchemaPointer()), instance, PARAMETER_CONFIG, what + ": ", location, failures);
    }

    /**
     * The body is read as the declared media type that its content type matches; a content type
     * that none matches is a failure, and the body is then checked against the first one.
     */
    private void checkBody(Map<String, MediaType> mediaTypes, String contentType, Body body, String phase,
                           List<OpenApiValidationFailure> failures) {
        if (mediaTypes == null || mediaTypes.isEmpty()) {
            return;
        }
        Map.Entry<String, MediaType> chosen = mediaTypes.entrySet().stream()
                .filter(e -> contentType != null && matches(contentType, e.getKey())).findFirst().orElse(null);
        if (chosen == null) {
            if (contentType != null) {
                failures.add(new OpenApiValidationFailure(phase + " content-type '" + contentType + "' is not declared", "content-type"));
            }
            chosen = mediaTypes.entrySet().iterator().next();
        }
        String mediaType = contentType != null ? contentType : chosen.getKey();
        if (!isJson(mediaType)) {
            unreadable(mediaType, failures);
            return;
        }
        JsonNode instance;
        try {
            instance = JSON.readTree(body.getContentAsString());
        } catch (JsonProcessingException e) {
            failures.add(new RequestBodyValidationFailure(phase + " body is not valid JSON: " + e.getOriginalMessage(), "body"));
            return;
        }
        if (chosen.getValue().getSchemaPointer() != null) {
            check(schemas.get(chosen.getValue().getSchemaPointer()), instance, BODY_CONFIG, phase + " body: ", "body", failures);
        }
    }

    private static void check(Schema schema, JsonNode instance, ValidatorConfig config, String prefix, String location,
                              List<OpenApiValidationFailure> failures) {
        ValidationFailure failure = Validator.create(schema, config).validate(JsonValue.parse(instance.toString()));
        if (failure != null) {
            failure.flatten().forEach(leaf -> failures.add(new SchemaValidationFailure(prefix + leaf.getMessage(),
                    location + leaf.getInstance().getLocation().getPointer())));
        }
    }

    /** Only JSON bodies can be checked; failures already found are reported instead. */
    private static void unreadable(String mediaType, List<OpenApiValidationFailure> failures) {
        if (failures.isEmpty()) {
            throw new UnsupportedOperationException("Media type " + mediaType + " cannot be validated");
        }
    }

    private static void throwIfAny(List<OpenApiValidationFailure> failures) throws ValidationException {
        if (!failures.isEmpty()) {
            throw new ValidationException(failures);
        }
    }

    private String withoutServerBase(String path) {
        for (Server server : api.getServers()) {
            String base = server.getUrl() == null ? "" : server.getUrl();
            try {
                base = trimSlash(base.startsWith("/") ? base : String.valueOf(URI.create(base).getPath()));
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (base.length() > 1 && (path.equals(base) || path.startsWith(base + "/"))) {
                return path.equals(base) ? "/" : path.substring(base.length());
            }
        }
        return path;
    }

    private static void addPointers(Map<String, MediaType> mediaTypes, List<String> pointers) {
        if (mediaTypes != null) {
            mediaTypes.values().forEach(mediaType -> pointers.add(mediaType.getSchemaPointer()));
        }
    }

    /** Splits "name=value" pairs; query names and values are form-decoded. */
    private static Map<String, List<String>> pairs(List<String> items, boolean formDecode) {
        Map<String, List<String>> result = new HashMap<>();
        for (String item : items) {
            if (!item.isEmpty()) {
                int eq = item.indexOf('=');
                String name = eq < 0 ? item : item.substring(0, eq);
                String value = eq < 0 ? "" : item.substring(eq + 1);
                result.computeIfAbsent(formDecode ? decode(name) : name, k -> new ArrayList<>())
                        .add(formDecode ? decode(value) : value);
            }
        }
        return result;
    }

    /** A header under its usual name wins over other spellings of it. */
    private static List<String> header(Map<String, Collection<String>> headers, String name) {
        if (headers == null) {
            return List.of();
        }
        Collection<String> values = headers.containsKey(name) ? headers.get(name) : headers.entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(name)).map(Map.Entry::getValue).findFirst().orElse(List.of());
        return new ArrayList<>(values);
    }

    private static String contentType(Map<String, Collection<String>> headers) {
        List<String> values = header(headers, "Content-Type");
        return values.isEmpty() ? null : values.get(0);
    }

    private static String mediaType(String contentType) {
        return contentType.split(";")[0].trim().toLowerCase();
    }

    private static boolean isJson(String contentType) {
        String type = mediaType(contentType);
        return type.equals("application/json") || type.endsWith("+json");
    }

    private static boolean matches(String contentType, String declared) {
        String actual = mediaType(contentType);
        String range = mediaType(declared);
        return range.equals(actual) || range.equals("*/*")
                || (range.endsWith("/*") && actual.startsWith(range.substring(0, range.length() - 1)));
    }

    private static String trimSlash(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** Decodes percent-escapes only: in paths and fragments '+' is itself. */
    private static String decodeKeepingPlus(String text) {
        return decode(text.replace("+", "%2B"));
    }

    /** Percent-encodes what may not stand in a URI fragment, such as '{' and '}'. */
    private static String encode(String pointer) {
        StringBuilder out = new StringBuilder();
        for (byte b : pointer.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128 || "-._~/!$&'()*+,;=:@".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append(String.format("%02X", b & 0xff));
            }
        }
        return out.toString();
    }
}
