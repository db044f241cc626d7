package com.lanmelix;

import java.util.regex.Pattern;

/**
 * Checks Android application package names: two or more dot-separated parts, each a letter
 * followed by letters, digits or underscores.
 */
class PatternValidator {

    private static final Pattern packageName = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    boolean validate(String text) {
        return packageName.matcher(text).matches();
    }
}
