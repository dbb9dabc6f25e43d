/*
 * Checked exception for a specification that cannot be found, loaded or parsed; it carries a
 * message, an error key used as the failure key, optional parameters and an optional cause.
 */
package com.mineza.policy.oasvalidation;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class OASConfigurationException extends Exception {
  final String message;
  final String key;
  private Map<String, Object> parameters;
  final Throwable cause;

  OASConfigurationException(String message, String key) {
    this(message, key, null, null);
  }

  OASConfigurationException(String message, String key, Throwable cause) {
    this(message, key, null, cause);
  }

  OASConfigurationException(String message, String key, Map<String, Object> parameters) {
    this(message, key, parameters, null);
  }
}
