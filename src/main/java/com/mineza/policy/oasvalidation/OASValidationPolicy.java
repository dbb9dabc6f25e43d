/*
 * Gateway policy that checks requests and responses against an OpenAPI 3.x or Swagger 2.0
 * specification. On each phase it builds a validator the first time from the configured source: a
 * URL or file path, inline text, or a content-provider resource. It caches that validator in an
 * AtomicReference shared by both phases and hands the exchange to it. handleError turns any
 * loading or validation error into a 400 or 500 interruption, or only logs it when the
 * configuration asks to log instead of throw.
 */
package com.mineza.policy.oasvalidation;

import static java.net.HttpURLConnection.HTTP_BAD_REQUEST;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_OK;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;
import com.mineza.policy.oasvalidation.configuration.OASValidationConfiguration;

import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.HttpExecutionContext;
import io.gravitee.gateway.reactive.api.policy.Policy;
import io.gravitee.resource.api.ResourceManager;
import io.gravitee.resource.content_provider.api.Content;
import io.gravitee.resource.content_provider.api.ContentProviderResource;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.slf4j.Slf4j;

/**
 * <p>Implementation of a oas-validation (OAS for OpenAPI Specification).</p>
 *
 * <p>The policy verifies compliance of the request or response with the OAS provided in input.</p>
 */
@Slf4j
public class OASValidationPolicy implements Policy {

  /** Resource not found */
  public static final String NO_OAS_RESOURCE_KEY = "NO_OAS_RESOURCE";

  /** no OAS provided */
  public static final String ERROR_NO_OAS_PROVIDED = "No OpenAPI Specification provided";

  /** no OAS provided */
  public static final String NO_OAS_PROVIDED_KEY = "NO_OAS_PROVIDED";

  /** error occurred while processing "application/json" */
  public static final String JSON_VALIDATION_PROCESSING_EXCEPTION_KEY =
          "JSON_VALIDATION_PROCESSING_EXCEPTION_KEY";

  /** error occurred while downloading OAS from URL or reading from file */
  public static final String UNABLE_TO_LOAD_OAS_KEY = "UNABLE_TO_LOAD_OAS_KEY";

  /** oas validation error */
  public static final String OAS_VALIDATION_ERROR_KEY = "OAS_VALIDATION_ERROR";

  /** request validation failed */
  public static final String OAS_VALIDATION_DEFAULT_REQUEST_MESSAGE_ERROR =
          "Request does not match the OpenAPI Specification";

  /**
   * Default message for a response that fails validation.
   */
  public static final String OAS_VALIDATION_DEFAULT_RESPONSE_MESSAGE_ERROR =
          "Response does not match the OpenAPI Specification";

  /**
   * Jackson mappers are thread-safe once configured, so one static instance serves every policy
   * instance.
   */
  private static final YAMLMapper YAML_MAPPER = new YAMLMapper();

  private final OASValidationConfiguration configuration;
  /**
   * Null until the first successful build. Once set, every later request and response on this
   * policy instance reuses it, so a changed source is not read again.
   */
  private final AtomicReference<OASValidator> oasValidator = new AtomicReference<>();

  /**
   * Create a new OAS Validation policy instance based on its associated configuration
   *
   * @param configuration the associated configuration to the new OAS Validation policy instance.
   */
  public OASValidationPolicy(OASValidationConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public String id() {
    return "oas-validation";
  }

  @Override
  public Completable onRequest(HttpExecutionContext ctx) {
    // Defer runs the cache check and any loading on each subscription, not when the Completable is
    // assembled. An empty Maybe, such as a resource with no content, completes without validation.
    // Any error, including a validation failure, goes to handleError.
    return Maybe.defer(() -> configureOASValidator(ctx))
        .flatMapCompletable(validator -> validator.validateRequest(ctx))
        .onErrorResumeNext(error -> handleError(ctx, error, configuration));
  }

  @Override
  public Completable onResponse(HttpExecutionContext ctx) {
    // Same flow as onRequest but runs the response check, so a response mismatch reaches
    // handleError as a response exception and maps to 500.
    return Maybe.defer(() -> configureOASValidator(ctx))
            .flatMapCompletable(validator -> validator.validateResponse(ctx))
            .onErrorResumeNext(error -> handleError(ctx, error, configuration));
  }

  /**
   * Picks the outcome by exception type. A request mismatch gives 400 with a JSON content type and
   * a response mismatch gives 500. A configuration error gives 500 with its own key, and anything
   * else gives 500 under UNABLE_TO_LOAD_OAS_KEY. With logInsteadOfThrowError set, each case is
   * only logged and the flow continues.
   */
  private static Completable handleError(
          HttpExecutionContext ctx, Throwable error, OASValidationConfiguration configuration) {
    if (error instanceof OASValidationRequestException requestError) {
      if (configuration.getValidationOptions().isLogInsteadOfThrowError()) {
        log.error("[{}] Error {} occurred with error: {}", requestError.getKey(), HTTP_BAD_REQUEST, requestError.getMessage(), requestError);
        return Completable.complete();
      } else {
        return ctx.interruptWith(new ExecutionFailure(HTTP_BAD_REQUEST)
                .contentType("application/json")
                .key(requestError.getKey())
                .message(requestError.getMessage()));
      }

    } else if (error instanceof OASValidationResponseException responseError) {
      if (configuration.getValidationOptions().isLogInsteadOfThrowError()) {
        log.error("[{}] Error {} occurred with error: {}", responseError.getKey(), HTTP_INTERNAL_ERROR, responseError.getMessage(), responseError);
        return Completable.complete();
      } else {
        return ctx.interruptWith(new ExecutionFailure(HTTP_INTERNAL_ERROR)
                .contentType("application/json")
                .key(responseError.getKey())
                .message(responseError.getMessage()));
      }

    } else if (error instanceof OASConfigurationException errorConfig) {
      // Configuration errors are logged in both modes, while the validation branches log only when
      // they do not interrupt; no throwable is passed, so no stack trace is printed.
      log.error("[{}] Error {} occurred with error: {}", errorConfig.getKey(), HTTP_INTERNAL_ERROR, error.getMessage());

      if (configuration.getValidationOptions().isLogInsteadOfThrowError()) {
        return Completable.complete();
      }

      return ctx.interruptWith(new ExecutionFailure(HTTP_INTERNAL_ERROR)
                      .key(errorConfig.getKey())
                      .message(error.getMessage()));

    } else {
      // Any other throwable lands here under the generic load key, with its stack trace logged.
      log.error("[{}] Error {} occurred with error: {}", UNABLE_TO_LOAD_OAS_KEY, HTTP_INTERNAL_ERROR, error.getMessage(), error);

      if (configuration.getValidationOptions().isLogInsteadOfThrowError()) {
        return Completable.complete();
      }

      return ctx.interruptWith(new ExecutionFailure(HTTP_INTERNAL_ERROR)
                      .key(UNABLE_TO_LOAD_OAS_KEY)
                      .message(error.getMessage()));
    }
  }

  /**
   * Second and third sources in priority order. Inline text wins over a named resource; with
   * neither set, the Maybe fails with NO_OAS_PROVIDED_KEY. Empty strings count as unset.
   */
  private Maybe<String> getSchemaContent(HttpExecutionContext ctx) {

    if (configuration.getSourceString() != null && !configuration.getSourceString().isEmpty()) {
      return Maybe.just(configuration.getSourceString());
    } else if (configuration.getResourceName() != null
        && !configuration.getResourceName().isEmpty()) {

      // The resource is looked up again on each call until a validator is cached; an unknown name
      // gives a configuration error with NO_OAS_RESOURCE_KEY.
      ResourceManager resourceManager = ctx.getComponent(ResourceManager.class);
      ContentProviderResource<String, ?> resource =
          resourceManager.getResource(
              configuration.getResourceName(),
              ContentProviderResource.class);
      if (resource == null) {
        return Maybe.error(
            new OASConfigurationException(
                "No resource configured for name " + configuration.getResourceName(),
                OASValidationPolicy.NO_OAS_RESOURCE_KEY));
      }

      // The resource supplies the content asynchronously, and its text becomes the schema.
      return resource.getContent().map(Content::getContent);
    } else {
      return Maybe.error(
          new OASConfigurationException(
              ERROR_NO_OAS_PROVIDED, OASValidationPolicy.NO_OAS_PROVIDED_KEY));
    }
  }

  /**
   * A source URL takes priority over inline text and resources. It is read inside fromCallable, so
   * the blocking I/O runs only on subscription.
   */
  private Maybe<OASValidator> configureOASValidator(HttpExecutionContext ctx) {
    // If validator is already configured then return it
    if (oasValidator.get() != null) {
      return Maybe.just(oasValidator.get());
    }

    // Check if configured URL
    if (configuration.getSourceUrl() != null && !configuration.getSourceUrl().isEmpty()) {
      return Maybe.fromCallable(
              () -> {
                try {
                  // resolve URL
                  String schemaContent = readFromUrl(configuration.getSourceUrl());
                  // and load schema
                  return createAndCacheValidator(schemaContent);
                } catch (OASConfigurationException e) {
                  // Keeps the existing key, such as the unsupported-version error, instead of
                  // wrapping it again.
                  throw e;
                } catch (Exception e) {
                  // I/O failures, non-200 HTTP statuses and interruption become configuration
                  // errors under UNABLE_TO_LOAD_OAS_KEY, with the original as cause.
                  throw new OASConfigurationException(e.getMessage(), OASValidationPolicy.UNABLE_TO_LOAD_OAS_KEY, e);
                }
              });
    }
    // Get schema from raw content or resource
    else {
      // The schema text is parsed only after the content arrives; createValidatorFromSchema
      // already wraps every failure as OASConfigurationException.
      return getSchemaContent(ctx)
              .flatMap(
                      schemaContent ->
                              Maybe.fromCallable(() -> createAndCacheValidator(schemaContent)));
    }
  }

  /**
   * The validator is cached only after it builds successfully, so a failed load is tried again on
   * the next request or response.
   */
  private OASValidator createAndCacheValidator(String schemaContent)
          throws OASConfigurationException {
    OASValidator validator = createValidatorFromSchema(schemaContent);
    oasValidator.set(validator);
    return validator;
  }

  private OASValidator createValidatorFromSchema(String schemaContent)
          throws OASConfigurationException {
    try {
      // The normalized text is both inspected here and handed to the validator, so version
      // detection and validation see the same schema.
      schemaContent = ParameterSchemaNormalizer.normalize(schemaContent);
      JsonNode rootNode = YAML_MAPPER.readTree(schemaContent);

      // Check if it's OpenAPI 3.x
      if (rootNode.has("openapi")) {
        String version = rootNode.get("openapi").asText();
        // Matches by prefix: "3.1.0" selects OASValidatorKappa and "3.0.3" selects
        // OASValidatorAtlassian. Any other openapi value, such as "3.2.0", skips the swagger check
        // and reaches the unsupported error.
        if (version.startsWith("3.1")) {
          // Use Kappa validator for OpenAPI 3.1
          return OASValidatorKappa.newForStringSchema(configuration, schemaContent);
        } else if (version.startsWith("3.0")) {
          // Use Atlassian validator for OpenAPI 3.0
          return OASValidatorAtlassian.newForStringSchema(configuration, schemaContent);
        }
      } else if (rootNode.has("swagger") && rootNode.get("swagger").asText().startsWith("2.0")) {
        // Use Atlassian validator for Swagger 2.0
        return OASValidatorAtlassian.newForStringSchema(configuration, schemaContent);
      }

      // Reached for unknown versions and for documents with neither an openapi nor a swagger
      // field.
      throw new OASConfigurationException(
              "Unsupported OpenAPI version", OASValidationPolicy.UNABLE_TO_LOAD_OAS_KEY);
    } catch (OASConfigurationException e) {
      throw e;
    } catch (Exception e) {
      // Parser errors and failures from the validator factories get the load key, with the
      // original cause.
      throw new OASConfigurationException(e.getMessage(), OASValidationPolicy.UNABLE_TO_LOAD_OAS_KEY, e);
    }
  }

  /**
   * Only the http: and https: prefixes select HTTP; everything else, including file: URIs and bare
   * paths, is read from disk.
   */
  private String readFromUrl(String url) throws IOException, InterruptedException {
    // read content from url
    if (url.startsWith("http:") || url.startsWith("https:")) {
      return readFromHttpUrl(url);
    } else {
      return readFromFile(url);
    }
  }

  private String readFromHttpUrl(String url) throws IOException, InterruptedException {
    // A new client is built for each load. Connecting may take at most 2 seconds and the whole
    // request at most 3; past that, send throws.
    HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    HttpRequest request =
        HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(Duration.ofSeconds(3))
            .GET()
            .build();

    HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

    // Any status other than 200, including 204 and unfollowed 3xx redirects, counts as a failure.
    if (response.statusCode() != HTTP_OK) {
      throw new IOException("HTTP error: " + response.statusCode());
    }

    return response.body();
  }

  private String readFromFile(String url) throws IOException {
    // file: values are parsed as URIs, which must be absolute; other values are plain paths
    // resolved against the working directory.
    File file =
        url.startsWith("file:") ? new File(URI.create(url)) : new File(url);
    // Read as UTF-8 whatever the platform default is.
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }
}
