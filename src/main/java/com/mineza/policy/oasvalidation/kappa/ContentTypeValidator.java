/*
 * Decides whether a request or response Content-Type is one the OpenAPI document declares for an
 * operation, so ErrorFilter can drop content-type failures for allowed types. Both checks find the
 * path item through KappaUtils.findPathItem and collect the declared media-type keys for the
 * operation. They then test the header against each key with ContentTypeUtils.matches, which
 * ignores parameters and honours wildcards. When nothing is declared or no header was sent, the
 * answer is true.
 */
package com.mineza.policy.oasvalidation.kappa;

import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.github.erosb.kappa.parser.model.v3.Operation;
import com.github.erosb.kappa.parser.model.v3.RequestBody;
import com.github.erosb.kappa.parser.model.v3.Response;

import java.util.HashSet;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ContentTypeValidator {

    private final OpenApi3 openApi;

    public ContentTypeValidator(OpenApi3 openApi) {
        this.openApi = openApi;
    }

    public boolean isRequestContentTypeValid(String path, String method, String actualContentType, boolean strictOperationPathMatching) {
        if (actualContentType == null || actualContentType.isBlank()) {
            return true;
        }

        Set<String> allowedContentTypes = getDefinedContentTypes(path, method, strictOperationPathMatching);
        if (allowedContentTypes.isEmpty()) {
            return true;
        }

        return allowedContentTypes.stream()
            .anyMatch(allowed -> ContentTypeUtils.matches(actualContentType, allowed));
    }

    /**
     * Same rules as the request check, but the declared types come from the single response entry
     * chosen for the status code.
     */
    public boolean isResponseContentTypeValid(String path, String method, int statusCode, String actualContentType, boolean strictOperationPathMatching) {
        if (actualContentType == null || actualContentType.isBlank()) {
            return true;
        }

        Set<String> allowedContentTypes = getDefinedContentTypesForStatus(path, method, statusCode, strictOperationPathMatching);
        if (allowedContentTypes.isEmpty()) {
            return true;
        }

        return allowedContentTypes.stream()
            .anyMatch(allowed -> ContentTypeUtils.matches(actualContentType, allowed));
    }

    /**
     * Any missing link in the chain (no path item, no operation for the lowercased method, no
     * request body, no content map) leaves the set empty, which callers treat as valid.
     */
    private Set<String> getDefinedContentTypes(String path, String method, boolean strictOperationPathMatching) {
        Set<String> contentTypes = new HashSet<>();

        KappaUtils.findPathItem(openApi, path, strictOperationPathMatching)
            .map(pathItem -> pathItem.getOperation(method.toLowerCase()))
            .map(Operation::getRequestBody)
            .map(RequestBody::getContentMediaTypes)
            .ifPresent(mediaTypes -> {
                contentTypes.addAll(mediaTypes.keySet());
            });

        return contentTypes;
    }

    /**
     * Keys are searched as the exact code, then the class pattern, then default, and the first
     * entry with content is the only one used; for 404 the keys tried are "404", "4XX" and
     * "default".
     */
    private Set<String> getDefinedContentTypesForStatus(String path, String method, int statusCode, boolean strictOperationPathMatching) {
        Set<String> contentTypes = new HashSet<>();

        KappaUtils.findPathItem(openApi, path, strictOperationPathMatching)
            .map(pathItem -> pathItem.getOperation(method.toLowerCase()))
            .map(Operation::getResponses)
            .ifPresent(responses -> {
                // 1. Exact match
                Response response = responses.get(String.valueOf(statusCode));
                // An entry that exists but has no content map falls through to the next, less
                // specific key.
                if (response != null && response.getContentMediaTypes() != null) {
                    contentTypes.addAll(response.getContentMediaTypes().keySet());
                    return;
                }

                // 2. Pattern match (2XX, 4XX, etc.)
                String statusPattern = (statusCode / 100) + "XX";
                response = responses.get(statusPattern);
                if (response != null && response.getContentMediaTypes() != null) {
                    contentTypes.addAll(response.getContentMediaTypes().keySet());
                    return;
                }

                // 3. Default
                response = responses.get("default");
                if (response != null && response.getContentMediaTypes() != null) {
                    contentTypes.addAll(response.getContentMediaTypes().keySet());
                }
            });

        return contentTypes;
    }
}
