package com.mineza.policy.oasvalidation.kappa;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Turns form-urlencoded and XML bodies into JSON text, so that the 3.1 validator can check them
 * against the operation's JSON schema. Text that reads as a JSON number or boolean becomes one.
 */
@Slf4j
public class ContentTypeConverter {

    private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
    private static final XmlMapper XML_MAPPER = new XmlMapper();
    private static final Pattern JSON_NUMBER = Pattern.compile("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?");

    public boolean isFormUrlEncoded(String contentType) {
        return ContentTypeUtils.normalize(contentType).equals("application/x-www-form-urlencoded");
    }

    public boolean isXml(String contentType) {
        String type = ContentTypeUtils.normalize(contentType);
        return type.equals("application/xml") || type.equals("text/xml") || type.endsWith("+xml");
    }

    /**
     * True for a type whose body the validator cannot read: anything that is not JSON. Null (no
     * Content-Type) is false.
     */
    public boolean isKappaUnsupported(String contentType) {
        if (contentType == null) {
            return false;
        }
        String type = ContentTypeUtils.normalize(contentType);
        return !type.equals("application/json") && !type.endsWith("+json");
    }

    /**
     * A repeated key becomes an array. Null for a malformed body: a pair without '=' or a name, or
     * a broken percent-escape.
     */
    public String convertFormUrlEncodedToJson(String body) {
        ObjectNode json = JSON_MAPPER.createObjectNode();
        try {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                if (eq <= 0) {
                    return null;
                }
                String name = URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8);
                JsonNode value = typed(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                JsonNode existing = json.get(name);
                if (existing == null) {
                    json.set(name, value);
                } else if (existing instanceof ArrayNode array) {
                    array.add(value);
                } else {
                    json.set(name, JSON_MAPPER.createArrayNode().add(existing).add(value));
                }
            }
        } catch (IllegalArgumentException e) {
            log.debug("Malformed form-urlencoded body: {}", e.getMessage());
            return null;
        }
        return json.toString();
    }

    /**
     * The root element's content becomes the object: child elements and attributes are its fields,
     * nested elements nested objects, repeated ones arrays. Null for malformed XML.
     */
    public String convertXmlToJson(String body) {
        try {
            return typedTree(XML_MAPPER.readTree(body)).toString();
        } catch (IOException e) {
            log.debug("Malformed XML body: {}", e.getMessage());
            return null;
        }
    }

    private static JsonNode typedTree(JsonNode node) {
        if (node instanceof ObjectNode object) {
            for (Iterator<Map.Entry<String, JsonNode>> it = object.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                field.setValue(typedTree(field.getValue()));
            }
        } else if (node instanceof ArrayNode array) {
            for (int i = 0; i < array.size(); i++) {
                array.set(i, typedTree(array.get(i)));
            }
        } else if (node.isTextual()) {
            return typed(node.asText());
        }
        return node;
    }

    private static JsonNode typed(String text) {
        if (text.equals("true") || text.equals("false")) {
            return BooleanNode.valueOf(Boolean.parseBoolean(text));
        }
        if (JSON_NUMBER.matcher(text).matches()) {
            try {
                return JSON_MAPPER.readTree(text);
            } catch (IOException e) {
                return TextNode.valueOf(text);
            }
        }
        return TextNode.valueOf(text);
    }
}
