/*
 * Converts between JSON text and nested maps and lists. fromString runs a one-pass recursive
 * descent Parser over the text and builds JsonObject and JsonArray values. toString, on either
 * type, walks such values back into compact JSON through the shared static write. Key order is
 * kept both ways, since JsonObject is a LinkedHashMap. Parse errors travel as
 * IllegalArgumentException inside the parser and become a null result at fromString, while the
 * typed getters cast stored values, so callers must know each key's JSON type.
 */
package net.velbeza.android.utilities.json;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A parsed JSON object: integers are held as Long, other numbers as Double, booleans as Boolean,
 * objects as JsonObject, arrays as JsonArray and JSON null as null. The typed getters return null
 * for a missing key (getBoolean returns false).
 */
public class JsonObject extends LinkedHashMap<String, Object>
{
    // returns null when the text is not a single valid JSON object
    public static JsonObject fromString(String string)
    {
        // Leading whitespace is skipped and the first character must open an object, so text that
        // is an array, a string or empty gives null. After the object only whitespace may follow,
        // e.g. "{} x" gives null, and truncated input fails in peek and is caught below.
        try
        {
            Parser parser = new Parser(string);
            parser.skipWhitespace();
            if (parser.peek() != '{')
                return null;
            Object value = parser.readValue();
            parser.skipWhitespace();
            // The cast holds because readValue saw '{' and so returned readObject's result.
            return (parser.atEnd()) ? (JsonObject) value : null;
        }
        catch (IllegalArgumentException ex)
        {
            return null;
        }
    }

    public String getString(String key)
    {
        // Any stored type is turned into text: a Long 5 gives "5", a Double 5 gives "5.0", and a
        // nested object or array gives its JSON text.
        Object value = get(key);
        return (value != null) ? value.toString() : null;
    }

    public Integer getInt(String key)
    {
        // A stored value that is not a number, such as a string, throws ClassCastException; a
        // Double is truncated, e.g. 2.9 gives 2.
        Number value = (Number) get(key);
        return (value != null) ? Integer.valueOf(value.intValue()) : null;
    }

    public Long getLong(String key)
    {
        Number value = (Number) get(key);
        return (value != null) ? Long.valueOf(value.longValue()) : null;
    }

    public Double getDouble(String key)
    {
        Number value = (Number) get(key);
        return (value != null) ? Double.valueOf(value.doubleValue()) : null;
    }

    public boolean getBoolean(String key)
    {
        // JSON null and a missing key both give false; a value that is not a boolean throws
        // ClassCastException.
        Boolean value = (Boolean) get(key);
        return (value != null) && value;
    }

    public JsonObject getObject(String key)
    {
        return (JsonObject) get(key);
    }

    @SuppressWarnings("unchecked")
    public JsonArray<JsonObject> getArray(String key)
    {
        // Elements are not checked: an array of strings or numbers is returned as it is and fails
        // only when one of its elements is read as a JsonObject.
        return (JsonArray<JsonObject>) get(key);
    }

    // JSON text
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        write(builder, this);
        return builder.toString();
    }

    // maps are written as objects and collections as arrays; values of other types as strings
    static void write(StringBuilder builder, Object value)
    {
        // Boolean is tested before Number and Map before Collection, so a JsonArray, being a list,
        // is written as an array. Keys go through String.valueOf, so a null key is written as the
        // string "null".
        if (value == null)
            builder.append("null");
        else if (value instanceof String)
            writeString(builder, (String) value);
        else if (value instanceof Boolean)
            builder.append(value);
        else if (value instanceof Number)
        {
            double number = ((Number) value).doubleValue();
            // JSON has no NaN or infinity, so those are written as null; other numbers use their
            // own toString, e.g. Long 5 as 5 and Double 1e10 as 1.0E10.
            builder.append((Double.isNaN(number) || Double.isInfinite(number)) ? "null" : value.toString());
        }
        else if (value instanceof Map<?, ?>)
        {
            builder.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
            {
                if (!first)
                    builder.append(',');
                first = false;
                writeString(builder, String.valueOf(entry.getKey()));
                builder.append(':');
                write(builder, entry.getValue());
            }
            builder.append('}');
        }
        else if (value instanceof Collection<?>)
        {
            builder.append('[');
            boolean first = true;
            for (Object element : (Collection<?>) value)
            {
                if (!first)
                    builder.append(',');
                first = false;
                write(builder, element);
            }
            builder.append(']');
        }
        else
            writeString(builder, value.toString());
    }

    private static void writeString(StringBuilder builder, String string)
    {
        builder.append('"');
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            switch (c)
            {
                case '"': builder.append("\\\""); break;
                case '\\': builder.append("\\\\"); break;
                case '\b': builder.append("\\b"); break;
                case '\f': builder.append("\\f"); break;
                case '\n': builder.append("\\n"); break;
                case '\r': builder.append("\\r"); break;
                case '\t': builder.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029')
                        builder.append(String.format("\\u%04x", (int) c));
                    else
                        builder.append(c);
            }
        }
        builder.append('"');
    }

    // recursive descent reader; any malformed input throws IllegalArgumentException
    private static class Parser
    {
        private final String _text;
        /**
         * Index of the next unread character; it starts at 0 and each reader leaves it just past
         * what it consumed.
         */
        private int _position;

        Parser(String text)
        {
            _text = text;
        }

        boolean atEnd()
        {
            return _position >= _text.length();
        }

        char peek()
        {
            // Reading past the end throws, so truncated input, such as an unclosed string or
            // object, ends up as IllegalArgumentException.
            if (atEnd())
                throw new IllegalArgumentException("Unexpected end of JSON");
            return _text.charAt(_position);
        }

        char next()
        {
            char c = peek();
            _position++;
            return c;
        }

        void skipWhitespace()
        {
            // Only the four JSON whitespace characters are skipped; any other, such as a
            // non-breaking space, makes the next read fail.
            while (!atEnd() && " \t\r\n".indexOf(_text.charAt(_position)) >= 0)
                _position++;
        }

        void expect(char expected)
        {
            char c = next();
            if (c != expected)
                throw new IllegalArgumentException("Expected '" + expected + "' at " + (_position - 1));
        }

        Object readValue()
        {
            skipWhitespace();
            char c = peek();
            switch (c)
            {
                case '{': return readObject();
                case '[': return readArray();
                case '"': return readString();
                // readWord checks the whole literal, so "tru" or "nul" throws; the character after
                // the literal is checked by the caller's next step.
                case 't': readWord("true"); return Boolean.TRUE;
                case 'f': readWord("false"); return Boolean.FALSE;
                case 'n': readWord("null"); return null;
                default:
                    if (c == '-' || (c >= '0' && c <= '9'))
                        return readNumber();
                    throw new IllegalArgumentException("Unexpected '" + c + "' at " + _position);
            }
        }

        JsonObject readObject()
        {
            JsonObject object = new JsonObject();
            expect('{');
            skipWhitespace();
            // Handles {} here, since the loop below always expects a key first.
            if (peek() == '}')
            {
                _position++;
                return object;
            }
            while (true)
            {
                skipWhitespace();
                // Keys must be quoted, so {a:1} throws in readString.
                String key = readString();
                skipWhitespace();
                expect(':');
                // A repeated key keeps its first position with the last value, e.g.
                // {"a":1,"b":2,"a":3} prints back as {"a":3,"b":2}.
                object.put(key, readValue());
                skipWhitespace();
                if (next() == '}')
                    return object;
                // Steps back so that expect(',') reports the unexpected character at its own
                // position. A trailing comma, as in {"a":1,}, then fails at the next readString.
                _position--;
                expect(',');
            }
        }

        JsonArray<Object> readArray()
        {
            JsonArray<Object> array = new JsonArray<Object>();
            expect('[');
            skipWhitespace();
            if (peek() == ']')
            {
                _position++;
                return array;
            }
            while (true)
            {
                array.add(readValue());
                skipWhitespace();
                if (next() == ']')
                    return array;
                // Same as in readObject; here a trailing comma, as in [1,], fails in readValue,
                // which meets ']'.
                _position--;
                expect(',');
            }
        }

        String readString()
        {
            expect('"');
            StringBuilder builder = new StringBuilder();
            while (true)
            {
                char c = next();
                if (c == '"')
                    return builder.toString();
                // Raw characters below 0x20 are rejected; inside a string they may only appear
                // escaped.
                if (c < 0x20)
                    throw new IllegalArgumentException("Control character in string at " + (_position - 1));
                if (c != '\\')
                {
                    builder.append(c);
                    continue;
                }
                c = next();
                switch (c)
                {
                    case '"': builder.append('"'); break;
                    case '\\': builder.append('\\'); break;
                    case '/': builder.append('/'); break;
                    case 'b': builder.append('\b'); break;
                    case 'f': builder.append('\f'); break;
                    case 'n': builder.append('\n'); break;
                    case 'r': builder.append('\r'); break;
                    case 't': builder.append('\t'); break;
                    case 'u':
                        if (_position + 4 > _text.length())
                            throw new IllegalArgumentException("Unexpected end of JSON");
                        try
                        {
                            builder.append((char) Integer.parseInt(_text.substring(_position, _position + 4), 16));
                        }
                        catch (NumberFormatException ex)
                        {
                            throw new IllegalArgumentException("Bad unicode escape at " + _position);
                        }
                        _position += 4;
                        break;
                    default:
                        throw new IllegalArgumentException("Bad escape at " + (_position - 1));
                }
            }
        }

        void readWord(String word)
        {
            if (!_text.startsWith(word, _position))
                throw new IllegalArgumentException("Unexpected token at " + _position);
            _position += word.length();
        }

        // integers become Long (Double if too large for a long), anything with a fraction or
        // exponent becomes Double
        Number readNumber()
        {
            int start = _position;
            boolean integer = true;
            if (peek() == '-')
                _position++;
            // The scan takes every character that can occur in a number and leaves the check to
            // the pattern below, so "1.2.3", "01", "-" and "1-2" are each read as one token and
            // rejected.
            while (!atEnd())
            {
                char c = _text.charAt(_position);
                if (c >= '0' && c <= '9')
                    _position++;
                else if (c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-')
                {
                    // Any of these marks the number as not an integer, e.g. 1e3 becomes Double
                    // 1000.0.
                    integer = false;
                    _position++;
                }
                else
                    break;
            }
            String number = _text.substring(start, _position);
            if (!number.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?"))
                throw new IllegalArgumentException("Bad number '" + number + "' at " + start);
            if (integer)
            {
                try
                {
                    // Integers beyond the long range fail here and fall through to Double, e.g.
                    // 9223372036854775808 gives 9.223372036854776E18.
                    return Long.valueOf(number);
                }
                catch (NumberFormatException ignored) {}
            }
            return Double.valueOf(number);
        }
    }
}
