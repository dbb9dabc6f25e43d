/*
 * Builds a validator straight from a file URL to the 3.0 pets spec, then expects a URL to a
 * missing file to fail with a configuration exception keyed as unable to load.
 */
package com.mineza.policy.oasvalidation;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.policy.oasvalidation.configuration.OASValidationConfiguration;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class OASValidatorAtlassianTest {

    @Test
    void builds_a_validator_straight_from_a_url_and_refuses_an_unreadable_one() throws Exception {
        OASValidationConfiguration configuration = new OASValidationConfiguration();
        String url = Path.of("src/test/resources/specs/pets-30.yaml").toUri().toString();
        assertThat(OASValidatorAtlassian.newForUrlSchema(configuration, url)).isNotNull();
        // Only the file name changes, so the failure comes from reading the spec, not from the URL
        // form, and no validator is returned.
        assertThatThrownBy(() -> OASValidatorAtlassian.newForUrlSchema(configuration, url.replace("pets-30", "none")))
                .isInstanceOf(OASConfigurationException.class)
                .extracting("key").isEqualTo(OASValidationPolicy.UNABLE_TO_LOAD_OAS_KEY);
    }
}
