/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.operation.validator.model.impl;

import com.github.erosb.kappa.operation.validator.model.Response;

import java.util.Collection;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DefaultResponse implements Response {
    private final int status;
    private final Map<String, Collection<String>> headers;
    private final Body body;

    public static class Builder {
        private final int status;
        private Map<String, Collection<String>> headers = Map.of();
        private Body body;

        public Builder(int status) {
            this.status = status;
        }

        public Builder headers(Map<String, Collection<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder body(Body body) {
            this.body = body;
            return this;
        }

        public DefaultResponse build() {
            return new DefaultResponse(status, headers, body);
        }
    }
}
