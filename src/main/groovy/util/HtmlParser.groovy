/*
 * Escapes HTML special characters, then turns newlines into <br>; null passes through.
 */
package util

class HtmlParser {
    static def formatText = { text ->
        return text == null ? null : escapeHtml(text.toString()).replaceAll('\n', '<br>')
    }

    private static String escapeHtml(String s) {
        // Ampersand goes first so later entities aren't double-escaped.
        return s.replace('&', '&amp;')
                .replace('<', '&lt;')
                .replace('>', '&gt;')
                .replace('"', '&quot;')
                .replace("'", '&#39;')
    }
}
