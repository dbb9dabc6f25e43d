/*
 * Turns OpenAPI text into a Jackson tree, choosing the parser from the first non-whitespace
 * character once a leading byte order mark is dropped. readTree parses '{'-led text as exactly one
 * JSON value, then checks what follows it: whitespace, '#' comments and three-character YAML
 * document markers are accepted, and anything else raises a parse exception. Malformed JSON goes
 * to the YAML mapper when it is within the size limit, and all other text is read as YAML.
 */
package com.mineza.policy.oasvalidation;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;

/**
 * OpenAPI spec loader. Content whose first non-whitespace character is
 * {@code '{'} is parsed as a single JSON document. Anything after the first
 * JSON value is rejected unless it consists only of YAML trivia: whitespace,
 * comments, or stacked {@code ...}/{@code ---} markers.
 *
 * <p>JSON-shaped content that fails to parse is retried as YAML only when it
 * stays within SnakeYAML's default code-point limit (3 MiB). All other content
 * is read with {@link YAMLMapper}.
 */
final class OpenApiSpecMapper {

    /**
     * SnakeYAML's default code-point limit (3 MiB). Larger JSON-shaped
     * documents that fail to parse are not retried as YAML.
     */
    static final int SNAKE_YAML_DEFAULT_CODE_POINT_LIMIT = 3 * 1024 * 1024;

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    private static final YAMLMapper YAML_MAPPER = new YAMLMapper();

    private OpenApiSpecMapper() {}

    /**
     * Drops a single leading U+FEFF only; null and empty strings come back unchanged.
     */
    static String withoutLeadingBom(String content) {
        if (content != null && !content.isEmpty() && content.charAt(0) == '\uFEFF') {
            return content.substring(1);
        }
        return content;
    }

    /**
     * Does not strip a byte order mark itself; null, empty or all-whitespace input gives false
     * because the index is then -1.
     */
    static boolean looksLikeJson(String content) {
        int first = indexOfFirstNonWhitespace(content);
        return first >= 0 && content.charAt(first) == '{';
    }

    static JsonNode readTree(String content) throws IOException {
        String document = withoutLeadingBom(content);
        int first = indexOfFirstNonWhitespace(document);
        if (first >= 0 && document.charAt(first) == '{') {
            try (JsonParser parser = JSON_MAPPER.createParser(document)) {
                JsonNode node;
                try {
                    node = JSON_MAPPER.readTree(parser);
                } catch (JsonProcessingException e) {
                    if (shouldFallbackToYaml(document)) {
                        return YAML_MAPPER.readTree(document);
                    }
                    throw e;
                }
                // Taken before nextToken advances the parser, so the trivia check starts right
                // after the first value's closing brace.
                int afterJson = offsetAfterCurrentToken(parser, document);
                boolean rest;
                try {
                    rest = parser.nextToken() != null;
                } catch (JsonProcessingException e) {
                    if (remainingIsYamlTrivia(document, afterJson)) {
                        return node;
                    }
                    throw trailingToken(parser, e);
                }
                // A second parsable value, as in {}{}, fails because '{' is not trivia.
                if (rest) {
                    if (remainingIsYamlTrivia(document, afterJson)) {
                        return node;
                    }
                    throw trailingToken(parser, null);
                }
                return node;
            }
        }
        return YAML_MAPPER.readTree(document);
    }

    static String writeAsJson(JsonNode node) throws JsonProcessingException {
        return JSON_MAPPER.writeValueAsString(node);
    }

    private static int indexOfFirstNonWhitespace(String content) {
        if (content == null) {
            return -1;
        }
        for (int i = 0; i < content.length(); i++) {
            if (!Character.isWhitespace(content.charAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean shouldFallbackToYaml(String document) {
        return document.length() <= SNAKE_YAML_DEFAULT_CODE_POINT_LIMIT;
    }

    private static int offsetAfterCurrentToken(
        JsonParser parser,
        String document
    ) {
        // Clamps the parser's character offset to the document length; an unknown, negative offset
        // falls back to the end, which leaves an empty remainder that counts as trivia.
        if (parser.currentLocation() != null) {
            long offset = parser.currentLocation().getCharOffset();
            if (offset >= 0) {
                return (int) Math.min(offset, document.length());
            }
        }
        return document.length();
    }

    private static boolean remainingIsYamlTrivia(
        String document,
        int afterJson
    ) {
        return isYamlTrivia(document.substring(afterJson));
    }

    /**
     * Whitespace advances one char, '#' skips to the next newline, and a marker skips three chars.
     * Example: a newline, then "--- # end", a newline and "..." passes, while "x" fails.
     */
    private static boolean isYamlTrivia(String rest) {
        int i = 0;
        while (i < rest.length()) {
            char c = rest.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '#') {
                while (i < rest.length() && rest.charAt(i) != '\n') {
                    i++;
                }
            } else if (isYamlDocumentMarker(rest, i)) {
                i += 3;
            } else {
                return false;
            }
        }
        return true;
    }

    private static boolean isYamlDocumentMarker(String rest, int i) {
        // A marker is three identical '.' or '-' chars followed by whitespace or the end, so
        // "------" fails; stacked markers need whitespace between them.
        if (i + 2 >= rest.length()) return false;
        char a = rest.charAt(i);
        if (
            (a != '.' && a != '-') || rest.charAt(i + 1) != a || rest.charAt(i + 2) != a
        ) return false;
        int after = i + 3;
        return after == rest.length() || Character.isWhitespace(rest.charAt(after));
    }

    private static JsonParseException trailingToken(
        JsonParser parser,
        JsonProcessingException cause
    ) {
        // cause is null when the trailing value parsed cleanly, and otherwise it is the exception
        // from nextToken.
        return new JsonParseException(
            parser,
            "Trailing token after JSON value",
            cause
        );
    }
}
