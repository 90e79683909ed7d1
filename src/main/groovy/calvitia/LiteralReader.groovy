/*
 * Parses with one cursor, pos, that every helper advances. read skips whitespace, parses one value
 * and fails if anything but whitespace follows it. readValue picks the parser from the first
 * character: a bracket, a quote or else a number. take, expect and skip move the cursor, and fail
 * reports the position reached. The cursor is never reset, so each reader parses its text once.
 */
package calvitia

/**
 * Reads what func printed as data, never as code: a list, a [key: value] map, a quoted string or a
 * number, written as a Groovy literal. No text reads as null; any other text throws, as a script
 * that does not compile would.
 */
class LiteralReader {

    /**
     * Letters that may follow a backslash inside a string, with what they stand for; any other
     * letter after a backslash fails.
     */
    static final Map ESCAPES = [n: '\n', t: '\t', r: '\r', b: '\b', f: '\f', '\\': '\\', "'": "'", '"': '"', '$': '$']

    private final String text
    private int pos = 0

    LiteralReader(String text) {
        // Null becomes the empty text, which read answers with null.
        this.text = text ?: ''
    }

    def read() {
        if (skip() == text.length()) return null
        def value = readValue()
        if (skip() < text.length()) fail()
        value
    }

    private readValue() {
        def c = skip() < text.length() ? text[pos] : ''
        if (c == '[') return readListOrMap()
        if (c == "'" || c == '"') return readString()
        readNumber()
    }

    private readListOrMap() {
        // After the opening bracket, a colon means '[:]', the empty map.
        pos++
        if (take(':')) { expect(']'); return [:] }
        def list = [], map = [:]
        Boolean isMap = null
        if (take(']')) return list
        while (true) {
            def item = readValue()
            boolean entry = take(':')
            // The first item decides list or map, so '[1, 'a': 2]' fails at its second item.
            if (isMap != null && isMap != entry) fail()
            isMap = entry
            if (entry) map[item] = readValue() else list << item
            if (take(']')) return isMap ? map : list
            expect(',')
        }
    }

    private String readString() {
        def quote = text[pos++]
        def out = new StringBuilder()
        while (pos < text.length() && text[pos] != quote) {
            def c = text[pos++]
            if (c == '\\' && pos < text.length()) {
                c = text[pos++]
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16)
                    pos += 4
                } else {
                    c = ESCAPES[c] ?: fail()
                }
            }
            out << c
        }
        // A string that ends before its closing quote fails here.
        expect(quote)
        out.toString()
    }

    private readNumber() {
        // region and lookingAt anchor the match at pos, so text that starts with anything but a
        // digit or '-' fails, including the empty rest left by readValue.
        def m = text =~ /-?\d+(\.\d+)?([eE][+-]?\d+)?([lL])?/
        m.region(pos, text.length())
        if (!m.lookingAt()) fail()
        pos = m.end()
        // The suffix L forces a Long; a fraction or an exponent gives a BigDecimal; otherwise the
        // smallest type that fits is used. '5' gives an Integer, '5L' a Long, '1e3' a BigDecimal
        // and '3000000000' a Long.
        def digits = m.group(3) ? m.group()[0..-2] : m.group()
        if (m.group(3)) return digits as Long
        if (m.group(1) || m.group(2)) return digits as BigDecimal
        digits.isInteger() ? digits as Integer : (digits.isLong() ? digits as Long : digits as BigInteger)
    }

    private int skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++
        pos
    }

    private boolean take(String s) {
        if (skip() < text.length() && text.startsWith(s, pos)) {
            pos += s.length()
            return true
        }
        false
    }

    private void expect(String s) {
        if (!take(s)) fail()
    }

    private fail() {
        throw new IllegalArgumentException("Not a literal at ${pos}: ${text}")
    }
}
