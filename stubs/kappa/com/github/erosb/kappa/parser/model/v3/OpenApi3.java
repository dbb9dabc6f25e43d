/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.parser.model.v3;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;

import lombok.Value;

/** A parsed description; the JSON tree is kept so that schemas are validated where they stand. */
@Value
public class OpenApi3 {
    Map<String, Path> paths;
    List<Server> servers;
    Components components;
    /** The top-level requirements, for operations that declare none; null when there are none. */
    List<SecurityRequirement> securityRequirements;
    JsonNode root;
}
