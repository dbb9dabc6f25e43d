/*
 * Abstract base holding the message and error key of a validation failure.
 */
package com.mineza.policy.oasvalidation;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public abstract class OASValidationException extends Exception {
  final String message;
  final String key;
}
