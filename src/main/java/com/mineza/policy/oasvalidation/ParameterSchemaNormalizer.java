/*
 * Adds "type": "string" to parameter and header schemas that lack a type but whose
 * oneOf/anyOf/allOf branches all describe strings. It walks every place such schemas sit: paths,
 * operations, callbacks, and the component parameters, headers and path items. The parsed tree is
 * edited in place, and a one-element boolean array records whether anything changed. The result is
 * re-serialized as JSON only in that case; otherwise the original text, minus a byte order mark,
 * is returned unchanged, so YAML input stays YAML. Local "#/" references are followed through
 * resolveLocalRef, and each walker keeps a set of the references currently being followed, so
 * cyclic references stop instead of recursing forever.
 */
package com.mineza.policy.oasvalidation;

import static com.mineza.policy.oasvalidation.OASValidationPolicy.UNABLE_TO_LOAD_OAS_KEY;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ParameterSchemaNormalizer {

    /**
     * Only these exact lowercase keys of a path item are treated as operations; fields like
     * parameters, summary or servers are skipped by the operation loop.
     */
    private static final Set<String> HTTP_METHODS = Set.of(
        "get",
        "put",
        "post",
        "delete",
        "options",
        "head",
        "patch",
        "trace"
    );

    /**
     * Checked in this order by needsStringType and isStringLikeBranch; a keyword only counts when
     * its value is an array.
     */
    private static final List<String> COMPOSITION_KEYWORDS = List.of(
        "oneOf",
        "anyOf",
        "allOf"
    );

    private ParameterSchemaNormalizer() {}

    /**
     * Parse and write failures, both IOExceptions, are wrapped in OASConfigurationException with
     * the load-failure key.
     */
    static String normalize(String openApiContent)
        throws OASConfigurationException {
        try {
            String document = OpenApiSpecMapper.withoutLeadingBom(
                openApiContent
            );
            JsonNode root = OpenApiSpecMapper.readTree(document);
            // A non-object root, such as a top-level array or scalar, has nothing to normalize and
            // is returned as read.
            if (!(root instanceof ObjectNode rootObject)) {
                return document;
            }

            // A one-element array lets the lambdas in the walkers set the flag, since lambdas can
            // only capture effectively final locals.
            boolean[] modified = { false };
            normalizeDocument(rootObject, modified);

            if (!modified[0]) {
                return document;
            }

            // Example: a YAML spec with one changed schema comes back as JSON text, not YAML.
            return OpenApiSpecMapper.writeAsJson(rootObject);
        } catch (IOException e) {
            throw new OASConfigurationException(
                "Unable to normalize OpenAPI parameter schemas",
                UNABLE_TO_LOAD_OAS_KEY,
                e
            );
        }
    }

    private static void normalizeDocument(
        ObjectNode root,
        boolean[] modified
    ) {
        // Every entry gets a fresh visited set, so a reference followed under one path does not
        // block the same reference under another.
        JsonNode paths = root.get("paths");
        if (paths != null && paths.isObject()) {
            paths
                .fields()
                .forEachRemaining(pathEntry ->
                    normalizePathItem(
                        pathEntry.getValue(),
                        root,
                        modified,
                        new HashSet<>()
                    )
                );
        }

        // Component maps are walked even when nothing references them, so every component
        // parameter, header and path item is normalized.
        JsonNode components = root.get("components");
        if (components != null && components.isObject()) {
            normalizeParameters(
                components.get("parameters"),
                root,
                modified,
                new HashSet<>()
            );
            normalizeHeaderMap(
                components.get("headers"),
                root,
                modified,
                new HashSet<>()
            );
            JsonNode pathItems = components.get("pathItems");
            if (pathItems != null && pathItems.isObject()) {
                pathItems
                    .fields()
                    .forEachRemaining(e ->
                        normalizePathItem(
                            e.getValue(),
                            root,
                            modified,
                            new HashSet<>()
                        )
                    );
            }
        }
    }

    /**
     * A path item with $ref is replaced wholesale by its target, and its sibling fields are
     * ignored. The reference stays in visitedRefs only while its target is walked, so a cycle back
     * to it stops, but a later sibling reference to the same target is still walked.
     */
    private static void normalizePathItem(
        JsonNode pathItem,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        if (pathItem == null || !pathItem.isObject()) {
            return;
        }

        if (pathItem.has("$ref")) {
            String ref = pathItem.get("$ref").asText();
            if (visitedRefs.add(ref)) {
                try {
                    normalizePathItem(
                        resolveLocalRef(ref, root),
                        root,
                        modified,
                        visitedRefs
                    );
                } finally {
                    visitedRefs.remove(ref);
                }
            }
            return;
        }

        // Path-level parameters start a fresh set, while operations inherit visitedRefs because
        // callbacks can lead back to path items already being followed.
        normalizeParameters(
            pathItem.get("parameters"),
            root,
            modified,
            new HashSet<>()
        );

        pathItem
            .fields()
            .forEachRemaining(field -> {
                if (
                    HTTP_METHODS.contains(field.getKey()) &&
                    field.getValue().isObject()
                ) {
                    normalizeOperation(
                        field.getValue(),
                        root,
                        modified,
                        visitedRefs
                    );
                }
            });
    }

    private static void normalizeOperation(
        JsonNode operation,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        normalizeParameters(
            operation.get("parameters"),
            root,
            modified,
            new HashSet<>()
        );
        normalizeResponseHeaders(
            operation.get("responses"),
            root,
            modified,
            new HashSet<>()
        );
        normalizeCallbacks(
            operation.get("callbacks"),
            root,
            modified,
            visitedRefs
        );
    }

    /**
     * Each callback maps runtime expressions to path items, so the else branch recurses into
     * normalizePathItem with the shared set; path item, operation and callback call each other in
     * a loop, which is why the set is threaded through all three.
     */
    private static void normalizeCallbacks(
        JsonNode callbacks,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        if (callbacks == null || !callbacks.isObject()) {
            return;
        }

        callbacks
            .fields()
            .forEachRemaining(callbackEntry -> {
                JsonNode callback = callbackEntry.getValue();
                if (callback == null || !callback.isObject()) {
                    return;
                }

                if (callback.has("$ref")) {
                    String ref = callback.get("$ref").asText();
                    if (!visitedRefs.add(ref)) {
                        return;
                    }
                    // The target is one callback, so it is walked as a one-entry callbacks map.
                    try {
                        normalizeCallbacks(
                            root.objectNode().set(ref, resolveLocalRef(ref, root)),
                            root,
                            modified,
                            visitedRefs
                        );
                    } finally {
                        visitedRefs.remove(ref);
                    }
                } else {
                    callback
                        .fields()
                        .forEachRemaining(expr ->
                            normalizePathItem(
                                expr.getValue(),
                                root,
                                modified,
                                visitedRefs
                            )
                        );
                }
            });
    }

    private static void normalizeResponseHeaders(
        JsonNode responses,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        if (responses == null || !responses.isObject()) {
            return;
        }

        responses
            .fields()
            .forEachRemaining(responseEntry -> {
                JsonNode response = responseEntry.getValue();
                if (response == null || !response.isObject()) {
                    return;
                }

                // The reference is released right after the walk, so a sibling response pointing
                // at the same target is still visited. The target is one response, so it is
                // walked as a one-entry responses map.
                if (response.has("$ref")) {
                    String ref = response.get("$ref").asText();
                    if (visitedRefs.add(ref)) {
                        normalizeResponseHeaders(
                            root.objectNode().set(ref, resolveLocalRef(ref, root)),
                            root,
                            modified,
                            visitedRefs
                        );
                        visitedRefs.remove(ref);
                    }
                } else {
                    normalizeHeaderMap(
                        response.get("headers"),
                        root,
                        modified,
                        new HashSet<>()
                    );
                }
            });
    }

    private static void normalizeHeaderMap(
        JsonNode headers,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        if (headers == null || !headers.isObject()) {
            return;
        }

        headers
            .fields()
            .forEachRemaining(headerEntry -> {
                JsonNode header = headerEntry.getValue();
                if (header == null || !header.isObject()) {
                    return;
                }
                // A $ref header is resolved to its target, and only that target's schema is
                // normalized.
                if (header.has("$ref")) {
                    String ref = header.get("$ref").asText();
                    if (visitedRefs.add(ref)) {
                        normalizeHeaderMapEntry(
                            resolveLocalRef(ref, root),
                            root,
                            modified,
                            visitedRefs
                        );
                        visitedRefs.remove(ref);
                    }
                } else {
                    normalizeHeaderMapEntry(header, root, modified, visitedRefs);
                }
            });
    }

    private static void normalizeHeaderMapEntry(
        JsonNode header,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        if (header == null || !header.isObject()) {
            return;
        }

        JsonNode schema = header.get("schema");
        if (schema != null) {
            normalizeSchemaNode(schema, root, modified, visitedRefs);
        }
    }

    /**
     * Accepts both shapes: an array, as under paths and operations, and a name-to-parameter
     * object, as under components. Anything else, including null, is ignored.
     */
    private static void normalizeParameters(
        JsonNode parameters,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        if (parameters == null) {
            return;
        }

        if (parameters.isArray()) {
            for (JsonNode parameter : parameters) {
                normalizeParameter(parameter, root, modified, visitedRefs);
            }
            return;
        }

        if (parameters.isObject()) {
            parameters
                .fields()
                .forEachRemaining(entry ->
                    normalizeParameter(
                        entry.getValue(),
                        root,
                        modified,
                        visitedRefs
                    )
                );
        }
    }

    private static void normalizeParameter(
        JsonNode parameter,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        if (parameter == null || !parameter.isObject()) {
            return;
        }

        // Unresolvable or non-local references yield null from resolveLocalRef, and the recursive
        // call ignores null.
        if (parameter.has("$ref")) {
            String ref = parameter.get("$ref").asText();
            if (!visitedRefs.add(ref)) {
                return;
            }
            try {
                normalizeParameter(
                    resolveLocalRef(ref, root),
                    root,
                    modified,
                    visitedRefs
                );
            } finally {
                visitedRefs.remove(ref);
            }
            return;
        }

        // Only the schema of a parameter is considered; parameters without a schema field are left
        // alone.
        JsonNode schema = parameter.get("schema");
        if (schema == null) {
            return;
        }

        normalizeSchemaNode(schema, root, modified, visitedRefs);
    }

    private static void normalizeSchemaNode(
        JsonNode schema,
        ObjectNode root,
        boolean[] modified,
        Set<String> visitedRefs
    ) {
        if (schema == null || !schema.isObject()) {
            return;
        }

        // Following the reference means the type is written onto the shared component schema
        // itself, so every other user of that component sees the added type too.
        if (schema.has("$ref")) {
            String ref = schema.get("$ref").asText();
            if (!visitedRefs.add(ref)) {
                return;
            }
            try {
                normalizeSchemaNode(
                    resolveLocalRef(ref, root),
                    root,
                    modified,
                    visitedRefs
                );
            } finally {
                visitedRefs.remove(ref);
            }
            return;
        }

        // put never replaces an existing type, because needsStringType returns false whenever a
        // type is present; setting modified tells normalize to re-serialize.
        if (
            schema instanceof ObjectNode objectSchema &&
            needsStringType(objectSchema, root, visitedRefs)
        ) {
            objectSchema.put("type", "string");
            modified[0] = true;
        }
    }

    /**
     * True only when the schema has no type and at least one composition keyword holds a non-empty
     * array whose branches are all string-like. Example: oneOf [{type: string}, {format: uuid}]
     * passes; anyOf [{type: string}, {type: integer}] fails at the second branch; oneOf [] fails;
     * and a schema whose only oneOf is an object has no composition, so it also fails.
     */
    private static boolean needsStringType(
        ObjectNode schema,
        ObjectNode root,
        Set<String> visitedRefs
    ) {
        if (schema.has("type")) {
            return false;
        }

        boolean foundComposition = false;
        for (String keyword : COMPOSITION_KEYWORDS) {
            JsonNode composition = schema.get(keyword);
            if (composition == null || !composition.isArray()) {
                continue;
            }
            foundComposition = true;
            if (
                composition.isEmpty() ||
                !allBranchesStringLike(composition, root, visitedRefs)
            ) {
                return false;
            }
        }
        return foundComposition;
    }

    private static boolean allBranchesStringLike(
        JsonNode composition,
        ObjectNode root,
        Set<String> visitedRefs
    ) {
        for (JsonNode branch : composition) {
            if (!isStringLikeBranch(branch, root, visitedRefs)) {
                return false;
            }
        }
        return true;
    }

    /**
     * visitedRefs carries the references already followed on the way to this schema, so a branch
     * that refers back into that chain is seen as visited and counts as not string-like.
     */
    private static boolean isStringLikeBranch(
        JsonNode branch,
        ObjectNode root,
        Set<String> visitedRefs
    ) {
        if (branch == null || !branch.isObject()) {
            return false;
        }

        if (branch.has("$ref")) {
            String ref = branch.get("$ref").asText();
            if (!visitedRefs.add(ref)) {
                return false;
            }
            try {
                return isStringLikeBranch(
                    resolveLocalRef(ref, root),
                    root,
                    visitedRefs
                );
            } finally {
                visitedRefs.remove(ref);
            }
        }

        // An explicit type decides alone: "string" passes, and any other type fails even if string
        // keywords are also present.
        if (branch.has("type")) {
            return "string".equals(branch.get("type").asText());
        }

        // Structural keywords mark an object or array shape, so such a branch is rejected before
        // nested compositions or string keywords are looked at.
        if (
            branch.has("properties") ||
            branch.has("items") ||
            branch.has("additionalProperties") ||
            branch.has("required")
        ) {
            return false;
        }

        // Nested compositions follow the same rule as the top level: every array present must be
        // non-empty with all branches string-like. For example, {anyOf: [{format: email},
        // {pattern: "^a"}]} is string-like.
        boolean foundNestedComposition = false;
        for (String keyword : COMPOSITION_KEYWORDS) {
            JsonNode nested = branch.get(keyword);
            if (nested == null || !nested.isArray()) {
                continue;
            }
            foundNestedComposition = true;
            if (
                nested.isEmpty() ||
                !allBranchesStringLike(nested, root, visitedRefs)
            ) {
                return false;
            }
        }
        if (foundNestedComposition) {
            return true;
        }

        // Without a type or a composition, a branch counts when it carries a string keyword or is
        // the empty schema {}. {description: x} has one field, which does not qualify, so it
        // fails.
        return (
            branch.has("format") ||
            branch.has("pattern") ||
            branch.has("enum") ||
            branch.has("minLength") ||
            branch.has("maxLength") ||
            branch.size() == 0
        );
    }

    /**
     * Handles only document-local references starting with "#/". Each segment is unescaped with
     * the JSON Pointer rules (~1 to /, ~0 to ~) and looked up as an object field, so a numeric
     * segment into an array, or any missing field, yields null.
     */
    private static JsonNode resolveLocalRef(String ref, ObjectNode root) {
        if (ref == null || !ref.startsWith("#/")) {
            return null;
        }

        String[] parts = ref.substring(2).split("/");
        JsonNode current = root;
        for (String part : parts) {
            // Stops early once a segment is missing, so deeper segments are not looked up on null.
            if (current == null) {
                return null;
            }
            String unescaped = part.replace("~1", "/").replace("~0", "~");
            current = current.get(unescaped);
        }
        return current;
    }
}
