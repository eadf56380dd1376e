/*
 * Turns a raw invite-token value into a well-formed token or an empty string.
 */
package com.syrania.app;

final class ServiceInviteToken {
    private ServiceInviteToken() {}

    /**
     * Returns "" for non-strings, for "null" or "undefined" in any case, and for anything that,
     * once trimmed, is not 6–256 letters, digits, underscores or hyphens.
     */
    static String normalize(Object value) {
        if (!(value instanceof String)) return "";
        String token = ((String) value).trim();
        if (token.equalsIgnoreCase("null")
                || token.equalsIgnoreCase("undefined")
                || !token.matches("[A-Za-z0-9_-]{6,256}")) {
            return "";
        }
        return token;
    }
}
