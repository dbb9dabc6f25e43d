/*
 * Lists the query parameters a request sends that the OpenAPI document does not declare for the
 * matched path and method. Declared names are gathered from both the path item and its operation.
 */
package com.mineza.policy.oasvalidation.kappa;

import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.github.erosb.kappa.parser.model.v3.Operation;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class QueryParamsValidator {

    private final OpenApi3 openApi;

    public QueryParamsValidator(OpenApi3 openApi) {
        this.openApi = openApi;
    }

    /**
     * With no request parameters the result is empty; when the path does not match, the declared
     * set is empty, so every request key is reported.
     */
    public List<String> getUnexpectedQueryParams(String path, String method, Map<String, List<String>> requestParams, boolean strictOperationPathMatching) {
        if (requestParams == null || requestParams.isEmpty()) {
            return List.of();
        }

        Set<String> definedParams = getDefinedQueryParams(path, method, strictOperationPathMatching);

        // Names compare case-sensitively, so "Limit" is unexpected when only "limit" is declared,
        // while the "in" location is compared ignoring case.
        return requestParams.keySet().stream()
                .filter(param -> !definedParams.contains(param))
                .collect(Collectors.toList());
    }

    private Set<String> getDefinedQueryParams(String path, String method, boolean strictOperationPathMatching) {
        Set<String> params = new HashSet<>();

        KappaUtils.findPathItem(openApi, path, strictOperationPathMatching)
            .ifPresent(pathItem -> {

                // PathItem params
                if (pathItem.getParameters() != null) {
                    pathItem.getParameters().stream()
                        .filter(param -> "query".equalsIgnoreCase(param.getIn()))
                        .forEach(param -> {
                            params.add(param.getName());
                        });
                }

                // Operation params
                Operation operation = pathItem.getOperation(method.toLowerCase());
                // An unknown method still keeps the path-level names collected above.
                if (operation != null && operation.getParameters() != null) {
                    operation.getParameters().stream()
                        .filter(param -> "query".equalsIgnoreCase(param.getIn()))
                        .forEach(param -> {
                            params.add(param.getName());
                        });
                }
            });

        return params;
    }
}
