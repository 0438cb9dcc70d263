package net.velbeza.android.utilities;

public class StringUtils
{
    // upper-cases the first letter of each whitespace separated word and lower-cases the rest,
    // e.g. "SAMSUNG galaxy" becomes "Samsung Galaxy"
    public static String toTitleCase(String string)
    {
        StringBuilder builder = new StringBuilder(string.length());
        boolean wordStart = true;
        for (int i = 0; i < string.length(); i++)
        {
            char c = string.charAt(i);
            if (Character.isWhitespace(c))
            {
                wordStart = true;
                builder.append(c);
            }
            else
            {
                builder.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
                wordStart = false;
            }
        }
        return builder.toString();
    }
}
