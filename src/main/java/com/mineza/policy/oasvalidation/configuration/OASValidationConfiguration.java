/*
 * Holds the policy settings: the OpenAPI source, a base path and validation options, which start
 * at their defaults instead of null.
 */
package com.mineza.policy.oasvalidation.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class OASValidationConfiguration implements PolicyConfiguration {
    private String resourceName;
    private String sourceJson;
    private String sourceYaml;
    private String sourceUrl;
    private String basePath;
    private OASValidationOptionsConfiguration validationOptions = new OASValidationOptionsConfiguration();

    /**
     * Inline JSON wins over YAML; the result is null when neither is set.
     */
    public String getSourceString() {
        return sourceJson != null ? sourceJson : sourceYaml;
    }
}
