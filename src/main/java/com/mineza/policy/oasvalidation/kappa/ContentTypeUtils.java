package com.mineza.policy.oasvalidation.kappa;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public final class ContentTypeUtils {

    public static String normalize(String contentType) {
        if (contentType == null) {
            return "";
        }

        // Remove parameters (e.g. charset, boundary)
        return contentType.split(";")[0].trim().toLowerCase();
    }

    /**
     * Check if an actual media type matches a pattern.
     * Supports:
     * exact match: application/json
     * wildcard subtype: text/*
     * wildcard type+subtype: * /*
     * Ignores parameters (e.g. charset, boundary)
     *
     * @param actualMediaType, e.g. "application/json; charset=utf-8"
     * @param pattern,        e.g. "application/json", "text/*", "* /*"
     * @return true if actualMediaType matches pattern
     */
    public static boolean matches(String actualMediaType, String pattern) {
        if (actualMediaType == null || pattern == null) {
            return false;
        }

        // Normalize both sides
        String actualNorm = normalize(actualMediaType);
        String patternNorm = normalize(pattern);

        // Exact match after normalization
        if (actualNorm.equals(patternNorm)) {
            return true;
        }

        // Split into type and subtype
        String[] actualParts = actualNorm.split("/");
        // A value like "json" splits to one part and "a/b/c" to three; both fail the length checks
        // below.
        String[] patternParts = patternNorm.split("/");

        // Must be exactly 2 parts (type/subtype) for pattern
        // If actual doesn't have 2 parts, it's invalid and can't match
        if (actualParts.length != 2) {
            return false;
        }

        // If pattern doesn't have 2 parts, it's invalid
        if (patternParts.length != 2) {
            return false;
        }

        String actualType = actualParts[0];
        String actualSubtype = actualParts[1];
        String patternType = patternParts[0];
        String patternSubtype = patternParts[1];

        // Type comparison
        if (!patternType.equals("*") && !patternType.equals(actualType)) {
            return false;
        }

        // Subtype comparison
        if (!patternSubtype.equals("*") && !patternSubtype.equals(actualSubtype)) {
            return false;
        }

        return true;
    }
}
