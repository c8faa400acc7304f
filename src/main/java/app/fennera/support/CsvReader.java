package app.fennera.support;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * CSV file reader.
 * Note: if no charset is given the reader will try to detect the encoding from the file.
 */
public class CsvReader implements Closeable
{

    // Constructor
    private CsvReader(File f)
    {
        // Instances come only from create(), which sets the options and opens the file before
        // returning.
        file = f;
    }

    // File we are processing
    private File file = null;

    // Separator character
    private Character separator = new Character(',');

    // Quote Character
    private Character quoteChar = new Character('"');

    // If set then CSV reader will support embedded newlines
    private boolean embeddedNewlines = false;

    // Output stream (used to write CSV file)
    private FileOutputStream outputStream = null;

    // Output writer (used to write CSV file)
    private BufferedWriter writer = null;

    // Reader (used to read CSV file)
    private Reader reader = null;

    // Buffered input stream on which the reader is based
    private BufferedInputStream inputStream = null;

    // Field buffer (string builder used during reading or writing)
    private StringBuilder fieldBuffer = new StringBuilder(1024);

    // row filled out by reader.
    private StringList currentRow = new StringList();

    // Header row
    private StringList<String> headerRow = null;

    // Expected number of columns in row (based on header row)
    private int expectedColumns = -1;

    // Current row number
    private int rowNumber = 0;

    // Charset to use when loading file
    private String charset = "";

    // If set then the reader is wrapped in a BomSkippingReader
    private boolean trimFields = false;

    // Line end for multi-line table values
    private String lineEnd = "";

    // Default is to trim whitespace from fields
    private boolean trimWhitespace = true;

    // Extract field value from input character buffer
    private void finishField()
    {
        // Read and clear field buffer
        String field = new String(fieldBuffer);
        // The buffer is cleared before the field is parsed, so the next field starts empty.
        fieldBuffer.setLength(0);
        addField(field, currentRow, quoteChar);
    }

    /**
     * Add a field. Will trim white space if required and remove quotation marks.
     *
     * @param field Field to add into row.
     * @param row Row to add field into.
     * @param quoteChar Character used to quote field
     */
    private void addField(String field, StringList row, Character quoteChar)
    {
        appendField(field, row, quoteChar, trimWhitespace);
    }

    /**
     * Trimming runs before the quote check, so spaces outside the quotes are dropped and spaces
     * inside them are kept.
     */
    private static void appendField(String field, StringList row, Character quoteChar, boolean trimWhitespace)
    {
        // Check for field wrapped in quotation marks.
        // These need to be removed without removing any substantive characters

        // Trim white space from field if required
        if (trimWhitespace)
        {
            field = field.trim();
        }

        // Check if field is quoted.
        boolean fieldQuoted = isQuoted(field, quoteChar);

        // Remove un-wanted characters from start and end of field - preserving whitespace within value
        if (fieldQuoted)
        {
            // isQuoted needs at least two characters, so a field made of two quotes becomes empty;
            // a quoted a,b becomes a,b.
            field = field.substring(1, (field.length()-1));
        }

        // Convert escaped quote characters back to simple single characters
        if (quoteChar != null)
        {
            // Doubled quotes are collapsed in every field, quoted or not; He said ""hi"" becomes
            // He said "hi".
            field = StringUtils.replaceAll(field, "" + quoteChar + quoteChar, "" + quoteChar);
        }

        // Add field to row
        row.add(field);
    }


    /**
     * Close a CsvReader, ignoring a null reader.
     *
     * @param r Reader to be closed.
     */
    public static void closeSafely(CsvReader r)
    {
        // Lets callers close in a finally block even when create() failed and no reader exists.
        if (r != null)
        {
            r.close();
        }
    }


    /**
     * Open the CSV file for reading, logging any failure.
     */
    private void openQuietly()
    {
        try
        {
            // Failures are only logged here. The reader stays null, so the next read throws, and
            // readRow turns that into null.
            open(false);
        }

        catch (Throwable t)
        {
            Logger.logException(t);
        }
    }

    /**
     * Open a CSV file ready for reading.
     *
     * @param file The file to be read.
     * @param charset Charset of the file, or empty to detect it from the file contents.
     * @param trimWhitespace Value for the trim fields setting.
     * @return CsvReader instance used to read file contents.
     * @throws IOException If the file cannot be opened.
     */
    public static CsvReader create(File file, String charset, boolean trimWhitespace) throws IOException
    {
        CsvReader csvReader = new CsvReader(file);
        csvReader.setTrimFields(trimWhitespace);
        csvReader.setCharset(charset);
        // Opening with rethrow set makes a missing or unreadable file fail here as an IOException
        // instead of only being logged.
        csvReader.open(true);
        return csvReader;
    }

    static private boolean isQuoted(final String field, Character quoteChar)
    {
        // Both ends must be the quote character and the length must be above one, so a lone quote
        // is not treated as quoted.
        return (quoteChar != null)
                && (field != null)
                && (field.length() > 1)
                && (field.charAt(0) == quoteChar)
                && (field.charAt(field.length()-1) == quoteChar);
    }

    /**
     * Read a row of the CSV file from the reader.
     */
    private StringList readRow()
    {
        // open() returns at once when a reader already exists, so only the first read opens the
        // file.
        openQuietly();
        currentRow.clear();

        try
        {
            int rc = reader.read();
            if (rc == -1)
            {
                return null;
            }

            // After the -1 check rc is between 0 and 65535, so the cast loses nothing.
            char c = (char) rc;

            // Ignore leading CR, LF and BOM characters

            while ((c == '\r') || (c == '\n') || (c == 0xFEFF) || (c == 0xFFFE))
            {
                rc = reader.read();
                if (rc == -1)
                {
                    return null;
                }

                c = (char) rc;
            }

            boolean inQuote = false;

            char lastC = 0;

            // Read in characters until a row separator or end of file
            while (true)
            {
                // Quote characters stay in the buffer for appendField to strip. A doubled quote
                // toggles inQuote twice and leaves it unchanged.
                if ((quoteChar != null) && (c == quoteChar))
                {
                    inQuote = !inQuote;
                    fieldBuffer.append(c);
                }

                // If we are processing embedded new lines then a lf on its own is kept within the field.
                // Otherwise a cr or lf outside quotes ends the row.
                else if (embeddedNewlines && (c == '\n') && (lastC != '\r'))
                {
                    fieldBuffer.append(c);
                }

                else if (((c == '\r') || (c == '\n')) && !inQuote)
                {
                    // Check if we have an overflow from a previous line
                    if (!StringUtils.isEmpty(lineEnd, false)
                            && (expectedColumns > -1)
                            && (currentRow.size() < (expectedColumns-1)))
                    {
                        // Continue on to the next line if insufficient columns
                        fieldBuffer.append(lineEnd);
                    }
                    else
                    {
                        // The pending field is finished first, so a trailing separator yields a
                        // final empty field.
                        finishField();
                        rowNumber++;
                        return currentRow;
                    }
                }
                else if ((c == separator) && !inQuote)
                {
                    finishField();
                }
                else
                {
                    fieldBuffer.append(c);
                }

                lastC = c;
                rc = reader.read();
                if (rc == -1)
                {
                    // End of file also ends the row, so a last line without a line break is still
                    // returned.
                    finishField();
                    rowNumber++;
                    return currentRow;
                }

                c = (char) rc;
            }
        }

        catch (Throwable t)
        {
            // Read errors are logged and reported as null, just like end of file.
            Logger.logException(t);
            return null;
        }
    }

    /**
     * Close the CSV file.
     */
    public void close()
    {
        // Each writer or reader is closed before the stream under it. reader is set to null so
        // that a later open() builds a new one.
        IoUtils.closeQuietly(writer);
        writer = null;

        IoUtils.closeQuietly(outputStream);

        IoUtils.closeQuietly(reader);
        reader = null;

        IoUtils.closeQuietly(inputStream);
    }

    /**
     * Open a CSV file ready for reading.
     *
     * @param rethrow Set to true to ensure the open method throws any exceptions generated by operation.
     * @throws IOException If the file cannot be opened.
     */
    public void open(boolean rethrow) throws IOException
    {
        if (reader == null)
        {
            if (writer != null)
            {
                Logger.logError("Unable to open CSV file for reading as it is already open for writing.");
                return;
            }

            try
            {
                inputStream = new BufferedInputStream(new FileInputStream(file));

                // If we have no charset then scan the file contents to find a charset
                // we can use

                if (StringUtils.isNullOrEmpty(charset))
                {
                    // The detected charset is stored back into the field, so a later open() skips
                    // detection when it is non-empty.
                    charset = StringUtils.detectCharset(inputStream);
                }

                reader = new InputStreamReader(inputStream, charset);
                // The BOM wrapper follows the trim fields flag, which create() sets from its
                // trimWhitespace argument; the trimWhitespace field is separate.
                if (getTrimFields())
                {
                    // Skip over any BOM.
                    reader = new BomSkippingReader(reader);
                }
            }

            catch (IOException e)
            {
                // The stream is closed, as no reader was made over it. With rethrow false the
                // failure is only logged and reader stays null.
                IoUtils.closeQuietly(inputStream);
                if (rethrow)
                {
                    throw e;
                }

                else
                {
                    Logger.logException(e);
                }
            }
        }
    }

    /**
     * Test if the trim fields setting is set.
     *
     * @return Value of the trim field setting.
     */
    public boolean getTrimFields()
    {
        return trimFields;
    }

    /**
     * Read a record from the CSV file.
     * @param headerOnly Set to true to skip the check of the row length against the header row.
     * @return StringList representing current row.
     */
    public StringList<String> readRecord(boolean headerOnly)
    {
        // Read the next row
        StringList row = readRow();

        // If have no rows then return
        if (row == null)
        {
            return null;
        }

        // If expected number of columns not yet set then assume this row is the header defining the expected number of columns
        if (expectedColumns == -1)
        {
            // The first row read fixes the column count, so that row is treated as the header.
            expectedColumns = row.size();
        }

        // Check for incorrect number of columns
        else if (!headerOnly && (row.size() != expectedColumns))
        {
            // A row of the wrong length is logged in full but is still returned to the caller.
            Logger.logError("Found row in CSV file which is a different length to header row.\r\n"
                    + "Row " + rowNumber + " of file ["+ file.getName() + "] has " +  row.size()
                    + " columns but header row has " + expectedColumns);

            Logger.logInfo("Row dump follows:");
            for (int i = 0;  i < row.size(); i++)
            {
                Logger.logInfo("Column " + i + " : " + row.getString(i));
            }

            if (headerRow != null)
            {
                Logger.logInfo("Header row dump follows:");
                for (int i = 0;  i < headerRow.size(); i++)
                {
                    Logger.logInfo("Header " + i + " : " + headerRow.getString(i));
                }
            }
        }

        // currentRow is cleared and refilled on every read, so callers get a new StringList rather
        // than that shared instance.
        return new StringList(row);
    }

    /**
     * Set the charset to be used by the CSV file encoding and decoding routines.
     *
     * @param theCharset Set the charset to be used, e.g. "UTF-8", "ASCII".
     */
    public void setCharset(String theCharset)
    {
        charset = theCharset;
    }

    /**
     * Set the trim fields setting, which wraps the reader in a BomSkippingReader when opened.
     *
     * @param theTrimFields New value of the trim fields setting.
     */
    public void setTrimFields(boolean theTrimFields)
    {
        trimFields = theTrimFields;
    }

}
