/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.operation.validator.model.impl;

public final class Body {
    private final String content;

    private Body(String content) {
        this.content = content;
    }

    public static Body from(String content) {
        return new Body(content);
    }

    public String getContentAsString() {
        return content;
    }
}
