package com.veltebex.vphone.util;

import java.util.regex.Pattern;

/**
 * A push alias is 1 to 40 letters, digits or underscores.
 */
public class AliasValidator {
    /**
     * matches() needs the whole alias to fit, so a space or a 41st character makes it invalid.
     */
    private static final Pattern ALIAS = Pattern.compile("[A-Za-z0-9_]{1,40}");

    public static boolean isValid(String alias) {
        return alias != null && ALIAS.matcher(alias).matches();
    }
}
