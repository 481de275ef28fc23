/*
 * Turns a slash-separated wildcard pattern into a case-insensitive regular expression, so whole
 * relative paths can be tested with matches(). mayMatchBelow() instead compares a directory
 * segment by segment to decide whether anything under it could still match. Both normalize the
 * pattern the same way: backslashes become slashes, leading slashes are dropped, and a trailing
 * slash stands for everything below.
 */
package org.evlavex.port.launcher;

import java.util.Locale;
import java.util.regex.Pattern;

final class Glob {
    final String source;
    private final Pattern pattern;

    Glob(String pattern) {
        source = pattern;
        String text = pattern.replace('\\', '/');
        while (text.startsWith("/")) text = text.substring(1);
        if (text.endsWith("/")) text += "**";
        StringBuilder expression = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char value = text.charAt(i);
            if (value == '*' && i + 1 < text.length()
                    && text.charAt(i + 1) == '*') {
                boolean directory = i + 2 < text.length()
                        && text.charAt(i + 2) == '/';
                expression.append(directory ? "(?:.*/)?" : ".*");
                i += directory ? 2 : 1;
            } else if (value == '*') {
                expression.append("[^/]*");
            } else if (value == '?') {
                expression.append("[^/]");
            } else {
                // Every other character is quoted, so dots and brackets in names match only
                // themselves.
                expression.append(Pattern.quote(String.valueOf(value)));
            }
        }
        this.pattern = Pattern.compile(
                expression.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    boolean matches(String value) {
        return pattern.matcher(value.replace('\\', '/')).matches();
    }

    boolean mayMatchBelow(String directory) {
        String glob = source.replace('\\', '/').toLowerCase(Locale.ROOT);
        while (glob.startsWith("/"))
            glob = glob.substring(1);
        if (glob.endsWith("/")) glob += "**";
        String[] patternParts = glob.split("/");
        String[] pathParts = directory.toLowerCase(
                Locale.ROOT).split("/");
        for (int i = 0; i < pathParts.length; i++) {
            if (i >= patternParts.length) return false;
            // "**" anywhere in a segment crosses folders, as in matches().
            if (patternParts[i].contains("**")) return true;
            if (!new Glob(patternParts[i]).matches(pathParts[i]))
                return false;
        }
        return true;
    }
}
