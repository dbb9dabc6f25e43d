/*
 * Checks whether a response status code is declared for the matched operation, answering true
 * whenever the paths, path item, operation or responses cannot be found.
 */
package com.mineza.policy.oasvalidation.kappa;

import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.github.erosb.kappa.parser.model.v3.Operation;
import com.github.erosb.kappa.parser.model.v3.Path;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class StatusCodeValidator {

    private final OpenApi3 openApi;

    public StatusCodeValidator(OpenApi3 openApi) {
        this.openApi = openApi;
    }

    public boolean isStatusCodeValid(String path, String method, int statusCode, boolean strictOperationPathMatching) {
        Map<String, Path> paths = openApi.getPaths();
        if (paths == null) {
            return true;
        }

        return KappaUtils.findPathItem(openApi, path, strictOperationPathMatching)
            .map(pathItem -> pathItem.getOperation(method.toLowerCase()))
            .map(Operation::getResponses)
            .map(responses -> {
                String statusStr = String.valueOf(statusCode);
                // Tries the exact code, then a class key built from its first digit, then default;
                // for 503 the keys are "503", "5XX" and "default".
                return responses.get(statusStr) != null ||
                    responses.get((statusStr.charAt(0)) + "XX") != null ||
                    responses.get("default") != null;
            })
            .orElse(true);
    }
}
