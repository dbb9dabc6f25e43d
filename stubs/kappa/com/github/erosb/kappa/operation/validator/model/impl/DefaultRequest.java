/*
 * Stand-in for the Kappa OpenAPI 3.1 validator (com.github.erosb:kappa), which the registry does
 * not serve. Written from the calls that this project makes; see the README.
 */
package com.github.erosb.kappa.operation.validator.model.impl;

import com.github.erosb.kappa.operation.validator.model.Request;

import java.util.Collection;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class DefaultRequest implements Request {
    private final String path;
    private final Method method;
    private final String query;
    private final Map<String, Collection<String>> headers;
    private final Body body;

    public static class Builder {
        private final String path;
        private final Method method;
        private String query;
        private Map<String, Collection<String>> headers = Map.of();
        private Body body;

        public Builder(String path, Method method) {
            this.path = path;
            this.method = method;
        }

        public Builder headers(Map<String, Collection<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder body(Body body) {
            this.body = body;
            return this;
        }

        public DefaultRequest build() {
            return new DefaultRequest(path, method, query, headers, body);
        }
    }
}
