/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.operation.validator.model;

import com.github.erosb.kappa.operation.validator.model.impl.Body;

import java.util.Collection;
import java.util.Map;

public interface Response {
    int getStatus();

    Map<String, Collection<String>> getHeaders();

    Body getBody();
}
