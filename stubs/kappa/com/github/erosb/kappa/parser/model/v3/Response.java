/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.parser.model.v3;

import java.util.Map;

import lombok.Value;

@Value
public class Response {
    /** Null when no content is declared. */
    Map<String, MediaType> contentMediaTypes;
}
