package com.ixrilia.text;

import java.io.IOException;
import java.io.InputStream;

/**
 * String table loaded from a classpath text file, one entry per non-empty line. An id is the index
 * among the non-empty lines only.
 */
public final class LocalizedStrings
{
    /* ************************************************************************ */
    /* Fields                                                                   */
    /* ************************************************************************ */

    private static LocalizedStrings instance;

    private static String locale = null;               // current locale

    private static String encoding = null;             // property file encoding

    private String[] lines;

    /* ************************************************************************ */
    /* Constructors                                                             */
    /* ************************************************************************ */

    /**
     * Private constructor
     * 
     * @param lines string table
     */
    private LocalizedStrings(String[] lines)
    {
        this.lines = lines;
    }

    /**
     * Returns formatted string by reference id
     * 
     * @param id string id
     * @param args additional arguments
     * @return formatted string
     */
    public String format(int id, Object[] args)
    {
        // Null for an id outside the table or for a null entry.
        String s = null;

        if (id >= 0 && id < lines.length) {
            String format = lines[id];

            if (format != null) {

                StringBuffer b = new StringBuffer();

                for (int i = 0; i < format.length(); i++) {

                    /* Get a character */
                    char c = format.charAt(i);

                    // A backslash copies the next character literally, e.g. "\%" gives "%". A
                    // backslash as the last character makes charAt throw
                    // StringIndexOutOfBoundsException.
                    if (c == '\\') {

                        c = format.charAt(++i);

                        b.append(c);

                    } else if (c == '%') {
                        /*
                         * Try read the next integer field
                         */

                        StringBuffer n = new StringBuffer();

                        // All consecutive digits after '%' form the index, and i is moved past
                        // them. For example, "Hi %0!" with args {"Bob"} gives "Hi Bob!". A '%'
                        // with no digit makes parseInt throw NumberFormatException.
                        for (int j = i + 1; j < format.length(); j++) {

                            /* Get a next character */
                            c = format.charAt(j);

                            if (Character.isDigit(c)) {

                                n.append(c);

                                i++;

                            } else {
                                break;
                            }
                        }

                        /* Parse a numeric field */
                        int m = Integer.parseInt(n.toString());

                        // put argument
                        if (args == null) {
                            // getString passes null args, so reading any string with a %
                            // placeholder through it throws here. An index past args.length throws
                            // the same exception type from args[m].
                            throw new ArrayIndexOutOfBoundsException();
                        }

                        b.append(args[m]);
                    } else {
                        b.append(c);
                    }
                }

                s = b.toString();
            }
        }

        return s;
    }

    /**
     * Returns formatted string by reference id
     * 
     * @param id string id
     * @return formatted string
     */
    public String getString(int id)
    {
        // Suitable only for strings without % placeholders; see format.
        return format(id, null);
    }

    /* ************************************************************************ */
    /* Localized Strings methods                                                */
    /* ************************************************************************ */

    /**
     * Returns localized string object
     * 
     * @return instance
     */
    public static LocalizedStrings getInstance()
    {
        // Cached after the first successful load. A failed load throws and leaves instance null,
        // so the next call retries.
        if (instance == null) {
            // Attempt to load the default localization
            instance = loadDefault();
        }

        return instance;
    }

    /**
     * Loads resources for the configured locale, or for en-US if no locale is set.
     * 
     * @return LocalizedStrings object with the loaded resources
     * @throws RuntimeException if the resources cannot be read
     */
    private static LocalizedStrings loadDefault()
    {
        String locale = LocalizedStrings.locale;

        try {
            // With no locale set this loads resourceName("en-US"), i.e. "/zc-en-US.txt". A set
            // locale is used directly as the resource path and does not pass through resourceName.
            return LocalizedStrings.loadLocale(locale == null ? resourceName(
                    LocalizedStrings.locale == null ? "en-US" : null).replace('_', '-') : locale);
        } catch (IOException e) {
            // The IOException is not wrapped, so the caller sees a RuntimeException with no cause
            // or message.
            throw new RuntimeException();
        }
    }

    /**
     * Load resources from a resource path.
     * 
     * @param path Resource path
     * @return LocalizedStrings A LocalizedStrings object containing the loaded resources.
     * @throws IOException If there is a problem loading the resources
     */
    private static LocalizedStrings loadLocale(String path) throws IOException
    {
        return parseLines(readResource(path, encoding));
    }

    /**
     * Parse input string and translate it into list of strings.
     * 
     * @param s Input string.
     * @return LocalizedStrings object
     */
    private static LocalizedStrings parseLines(String s)
    {
        // Only line splitting happens here. Placeholders are handled later, when a string is
        // requested.
        String[] lines = splitLines(s, 0, 0);

        return new LocalizedStrings(lines);
    }

    /**
     * Split string into multiple lines.
     * 
     * @param s Input string.
     * @param initialOffset Initial offset
     * @param initialLineCount Initial content line count
     * @return Array of the non-empty lines of the input string, in order.
     */
    private final static String[] splitLines(String s, int initialOffset, int initialLineCount)
    {
        // Offset of the next line
        int offsetNext = initialOffset;

        // The length of the line, start at 0
        int lineLength = 0;

        // The last character of the line
        char ch = 0;

        // This ends the recursion. The array is allocated only once the whole input is consumed,
        // sized to the non-empty lines counted so far, and each frame fills its own slot on the
        // way back. Stack depth equals the number of lines. The +1 below skips the '\n'; after a
        // last line with no newline the offset passes the end, which this check also covers.
        if (initialOffset >= s.length()) {
            return new String[initialLineCount];
        }

        // Loop through the characters
        while (offsetNext < s.length()) {

            // Get the character
            char next = s.charAt(offsetNext);

            // Check to see if the character is a breaking whitespace.
            if (next == '\n')
                break;

            // Increase the counters
            offsetNext++;
            lineLength++;

            // ch ends as the last character before '\n' (0 for an empty line), so a "\r\n" ending
            // loses its '\r'. For example, "a\n\nb\r\n" gives {"a", "b"}, and the empty line takes
            // no id.
            ch = next;
        }

        // Length of the line content
        int contentLength = lineLength;

        // Shorten the line by 1 if we have a '\r' at the end
        if (ch == '\r')
            contentLength--;

        // Increase the line count
        if (contentLength > 0)
            initialLineCount++;

        // Split the rest of the input too.
        String[] result =
                splitLines(s, initialOffset
                        + lineLength
                        + 1, initialLineCount);

        // Add the line to the result
        if (contentLength > 0)
            result[initialLineCount - 1] =
                    s.substring(initialOffset, initialOffset + contentLength).intern();

        // Return the result
        return result;
    }

    /**
     * Read localized string resource.
     * 
     * @param path Resource path
     * @param encoding Character encoding, or <code>null</code> for the platform default
     * @return String Resource data
     * @throws IOException If the resource file cannot be found or there is a problem reading it.
     */
    private static String readResource(String path, String encoding) throws IOException
    {
        // The leading '/' from resourceName makes this an absolute path from the classpath root. A
        // missing resource gives an IOException with no message.
        InputStream is = LocalizedStrings.class.getResourceAsStream(path);
        if (is == null)
            throw new IOException();

        // Read the stream
        String s = readStream(is, encoding);

        // Close the stream
        try {
            // readStream has already closed the stream, and a failure on this second close is
            // ignored.
            is.close();
        } catch (IOException e) {
            /* Ignored */
        }

        return s;
    }

    /**
     * Reads input stream up to the first zero byte or the end of the stream.
     * 
     * @param is input stream, closed afterwards
     * @param encoding character encoding, or <code>null</code> for the platform default
     * @return stream contents as a string
     * @throws IOException If the stream cannot be read
     */
    private static String readStream(InputStream is, String encoding) throws IOException
    {
        // Reading stops at the first zero byte as well as at end of stream, so anything after a 0
        // byte is dropped.
        byte[] buffer;

        // Create a buffer for the input stream
        buffer = new byte[1024];

        // The position inside the buffer
        int position = 0;

        // The data on the input stream
        int data = 0;

        // Read from the input stream
        while ((data = is.read()) > 0) {
            // The buffer grows by 512 bytes only when full: 1024, 1536, 2048 and so on. Only the
            // first position bytes are decoded.
            byte[] newBuffer;

            // If the buffer is too small, create a new one
            if (position >= buffer.length) {
                // Create a new buffer if needed
                newBuffer = new byte[buffer.length + 512];

                // Copy to the new buffer
                System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);

            } else {
                newBuffer = buffer;
            }

            // Set byte in the buffer
            newBuffer[position++] = (byte) data;

            // Exchange the buffers
            buffer = newBuffer;

        }

        // Close the input stream
        is.close();

        // Return the input stream contents as a string
        return encoding == null ? new String(buffer, 0, position) : new String(buffer, 0, position,
                encoding);

    }

    /**
     * Create resource name subject to locale descriptor.
     * 
     * @param locale Locale descriptor, e.g. en-US
     * 
     * @return Resource name string
     */
    private static String resourceName(String locale)
    {
        // For example, "en-US" gives "/zc-en-US.txt".
        return "/zc-" + locale + ".txt";
    }
}
