/*
 * Checks one exchange against a loaded specification; the policy maps any error the returned
 * source emits by its exception type.
 */
package com.mineza.policy.oasvalidation;

import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.CompletableSource;

public interface OASValidator {
    @NonNull CompletableSource validateRequest(HttpExecutionContext ctx);

    @NonNull CompletableSource validateResponse(HttpExecutionContext ctx);
}
