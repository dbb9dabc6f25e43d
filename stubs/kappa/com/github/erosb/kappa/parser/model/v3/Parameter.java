/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.parser.model.v3;

import lombok.Value;

@Value
public class Parameter {
    String in;
    String name;
    boolean required;
    /** JSON pointer to the schema in the description, or null. */
    String schemaPointer;
}
