package com.mineza.policy.oasvalidation.kappa;

import com.github.erosb.kappa.parser.model.v3.OpenApi3;
import com.github.erosb.kappa.parser.model.v3.Path;
import com.github.erosb.kappa.parser.model.v3.Server;

import java.net.URI;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class KappaUtils {

    /**
     * Matches one template segment such as "{id}"; it is replaced by "[^/]+", so a parameter never
     * spans a '/'.
     */
    private static final Pattern PARAMS_PATTERN = Pattern.compile("\\{[^}]+}");

    private KappaUtils() {}

    /**
     * Empty when the spec has no paths; the server base path is removed before matching.
     */
    public static Optional<Path> findPathItem(OpenApi3 openApi, String requestPath, boolean strictOperationPathMatching) {
        Map<String, Path> paths = openApi.getPaths();
        if (paths == null) {
            return Optional.empty();
        }

        String adjustedPath = removeServerBasePath(openApi, requestPath);

        return matchPath(paths, adjustedPath)
                .or(() -> {
                    if (!strictOperationPathMatching) {
                        // Retry with the trailing slash toggled
                        String alternativePath = adjustedPath.endsWith("/")
                                ? adjustedPath.substring(0, adjustedPath.length() - 1)
                                : adjustedPath + "/";
                        return matchPath(paths, alternativePath);
                    }
                    return Optional.empty();
                });
    }

    private static Optional<Path> matchPath(Map<String, Path> paths, String requestPath) {
        // An exact key wins over templates; among templates the first in map iteration order wins,
        // and the rest of a template is used as raw regex.
        return Optional.ofNullable(paths.get(requestPath))
                .or(() -> paths.keySet().stream()
                        .filter(pattern -> {
                            String regex = PARAMS_PATTERN.matcher(pattern).replaceAll("[^/]+");
                            return requestPath.matches(regex);
                        })
                        .findFirst()
                        .map(paths::get));
    }

    public static Optional<String> extractBasePath(String serverUrl) {
        try {
            String basePath;
            if (serverUrl.startsWith("/")) {
                // Relative server URLs are taken as the path itself; "/" means no base path.
                basePath = serverUrl.equals("/") ? "" : serverUrl;
            } else {
                URI uri = URI.create(serverUrl);
                String path = uri.getPath();
                basePath = (path == null || path.equals("/")) ? "" : path;
            }
            return basePath.isEmpty() ? Optional.empty() : Optional.of(basePath);
        } catch (IllegalArgumentException e) {
            log.warn("Invalid server URL: {}", serverUrl, e);
            return Optional.empty();
        }
    }

    /**
     * Removes the base path of the server from the provided path.
     *
     * @param openApi The OpenAPI specification
     * @param path    The path to adjust
     * @return The path without the server base path, or the original path if no
     * base path is found
     */
    public static String removeServerBasePath(OpenApi3 openApi, String path) {
        if (openApi.getServers() == null || openApi.getServers().isEmpty()) {
            return path;
        }

        // The first server whose base path is the whole path or a prefix ending at a "/" is
        // stripped, so "/v1" strips from "/v1/x" but not from "/v10/x".
        return openApi.getServers().stream()
                .map(Server::getUrl)
                .filter(serverUrl -> serverUrl != null && !serverUrl.isEmpty() && !serverUrl.equals("/"))
                .map(KappaUtils::extractBasePath)
                .filter(Optional::isPresent)
                .map(Optional::get)
                .filter(basePath -> path.equals(basePath) || path.startsWith(basePath.endsWith("/") ? basePath : basePath + "/"))
                .findFirst()
                .map(basePath -> {
                    String result = path.substring(basePath.length());
                    // Stripping the whole path leaves "/" rather than an empty string, and a base
                    // path ending in "/" takes the slash that the rest must keep.
                    return result.startsWith("/") ? result : "/" + result;
                })
                .orElse(path);
    }
}
