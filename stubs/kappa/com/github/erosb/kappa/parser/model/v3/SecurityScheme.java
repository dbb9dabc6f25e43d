/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.parser.model.v3;

import lombok.Value;

@Value
public class SecurityScheme {
    String type;
    String scheme;
    String in;
    String name;
}
