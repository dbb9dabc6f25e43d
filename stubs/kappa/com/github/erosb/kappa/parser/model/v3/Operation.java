/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.parser.model.v3;

import java.util.List;
import java.util.Map;

import lombok.Value;

@Value
public class Operation {
    List<Parameter> parameters;
    RequestBody requestBody;
    /** Keyed by status text, such as "200", "2XX" or "default". */
    Map<String, Response> responses;
    /** Null when the operation declares no security of its own. */
    List<SecurityRequirement> securityRequirements;
}
