package com.evbetia.util;

import java.nio.Buffer;
import java.nio.CharBuffer;

/**
 * CSV row tokenizer sipmle and fast (need less memory)
 * Row can contains columns, each column can be converted to various pimitive types
 **/
public class RowTokenizer {

    public CharSequence rowLine;
    /**
     * Two builders are swapped so a partial row can build up in lineBuf while the completed row,
     * now in oldLineBuf, is still being read.
     */
    public StringBuilder lineBuf = new StringBuilder(512);
    public StringBuilder oldLineBuf = new StringBuilder(512);
    public Segment rowSegment = new Segment();
    public int rowLinePos = 0;
    public final char rowDelimitier;
    public final char columnDelimitier;

    public RowTokenizer(char rowDelimitier, char columnDelimitier) {
        this.rowDelimitier = rowDelimitier;
        this.columnDelimitier = columnDelimitier;
    }

    public RowTokenizer() {
        this('\n', ';');
    }

    /**
     * Parses the argument as a signed decimal {@code long}.
     */
    public static long parseLong(CharSequence s) throws NumberFormatException {
        return parseLong(s, 10);
    }

    /**
     * Parses the string argument as a signed {@code long} in the radix
     * specified by the second argument. The characters in the string
     * must all be digits of the specified radix (as determined by
     * whether {@code
     * Character.digit(char, int)} returns a nonnegative value), except
     * that the first character may be an ASCII minus sign {@code '-'}
     * (<code>'&#92;u002D'</code>) to indicate a negative value or an
     * ASCII plus sign {@code '+'} (<code>'&#92;u002B'</code>) to
     * indicate a positive value.  The resulting {@code long} value is
     * returned.
     * <p>
     * <p>An exception of type {@code NumberFormatException} is
     * thrown if any of the following situations occurs:
     * <ul>
     * <li>The first argument is {@code null} or is a string of
     * length zero.
     * <p>
     * <li>The radix is either smaller than {@link
     * Character#MIN_RADIX} or larger than {@link
     * Character#MAX_RADIX}.
     * <p>
     * <li>Any character of the string is not a digit of the specified
     * radix, except that the first character may be a minus sign
     * {@code '-'} (<code>'&#92;u002D'</code>) or plus sign {@code
     * '+'} (<code>'&#92;u002B'</code>) provided that the string is
     * longer than length 1.
     * <p>
     * <li>The value represented by the string is not a value of type
     * {@code long}.
     * </ul>
     * <p>
     * <p>Examples:
     * <blockquote><pre>
     * parseLong("0", 10) returns 0L
     * parseLong("473", 10) returns 473L
     * parseLong("+42", 10) returns 42L
     * parseLong("-0", 10) returns 0L
     * parseLong("-FF", 16) returns -255L
     * parseLong("1100110", 2) returns 102L
     * parseLong("99", 8) throws a NumberFormatException
     * parseLong("Hazelnut", 10) throws a NumberFormatException
     * parseLong("Hazelnut", 36) returns 1356099454469L
     * </pre></blockquote>
     *
     * @param s     the {@code String} containing the {@code long}
     *              representation to be parsed
     * @param radix the radix to be used while parsing {@code s}.
     * @return the {@code long} represented by the string argument in the
     * specified radix.
     * @throws NumberFormatException If the string does not contain a
     *                               parsable {@code long}.
     */
    public static long parseLong(CharSequence s, int radix) throws NumberFormatException {
        if (s == null) {
            throw new NumberFormatException("null");
        }

        if (radix < Character.MIN_RADIX) {
            throw new NumberFormatException("radix " + radix + " less than Character.MIN_RADIX");
        }

        if (radix > Character.MAX_RADIX) {
            throw new NumberFormatException("radix " + radix + " greater than Character.MAX_RADIX");
        }

        long result = 0;
        boolean negative = false;
        int i = 0, len = s.length();
        // The sum is built as a negative number. The limit is -MAX_VALUE for positive input and
        // MIN_VALUE for negative input, so "-9223372036854775808" parses but the same digits
        // without the sign do not.
        long limit = -Long.MAX_VALUE;
        long multmin;
        int digit;

        if (len > 0) {
            char firstChar = s.charAt(0);
            if (firstChar < '0') { // Possible leading "+" or "-"
                if (firstChar == '-') {
                    negative = true;
                    limit = Long.MIN_VALUE;
                } else if (firstChar != '+')
                    throw new NumberFormatException(s.toString());

                if (len == 1) // Cannot have lone "+" or "-"
                    throw new NumberFormatException(s.toString());
                i++;
            }
            // If result < multmin, the next multiply would overflow; the check below covers
            // subtracting the digit.
            multmin = limit / radix;
            while (i < len) {
                // Accumulating negatively avoids surprises near MAX_VALUE
                digit = Character.digit(s.charAt(i++), radix);
                if (digit < 0) {
                    throw new NumberFormatException(s.toString());
                }
                if (result < multmin) {
                    throw new NumberFormatException(s.toString());
                }
                result *= radix;
                if (result < limit + digit) {
                    throw new NumberFormatException(s.toString());
                }
                result -= digit;
            }
        } else {
            throw new NumberFormatException(s.toString());
        }
        // "473" builds 0, -4, -47, -473, and is negated to 473.
        return negative ? result : -result;
    }

    /**
     * Read row from buffer and advance buffer position according to row size
     *
     * @return true if row reached
     */
    public boolean nextRow(CharBuffer buffer) {
        // A null buffer means end of input, and any chars stashed without a closing delimiter come
        // back as the last row.
        if (buffer == null) { // end of input. return buffered row current (or empty)
            if (lineBuf.length() > 0) {
                rowLinePos = 0;
                rowLine = lineBuf;
                StringBuilder newBuf = oldLineBuf;
                oldLineBuf = lineBuf;
                lineBuf = newBuf;
                lineBuf.setLength(0);
                return true;
            } else
                return false;
        } else {
            int len = buffer.remaining();
            if (len == 0) return false;
            int rowEnd = 0;
            if (buffer.hasArray()) {
                char[] bufChars = buffer.array();
                int limit = buffer.arrayOffset() + buffer.limit();
                int bufStart = buffer.arrayOffset() + buffer.position();
                int bufPos;
                for (bufPos = bufStart; bufPos < limit && bufChars[bufPos] != rowDelimitier; bufPos++)
                    ;
                rowEnd = bufPos - bufStart;
            } else {
                for (; rowEnd < len && buffer.charAt(rowEnd) != rowDelimitier; rowEnd++)
                    ;
            }
            // No delimiter was found, so the rest is stashed and the buffer is drained. The caller
            // refills and calls again, or calls lastRow() at end of input.
            if (rowEnd == len) {
                lineBuf.append(buffer.toString());
                ((Buffer) buffer).position(buffer.limit());
                return false;
            } else {
                if (buffer.hasArray()) {
                    rowSegment.array = buffer.array();
                    rowSegment.offset = buffer.position();
                    rowSegment.count = rowEnd;
                    // rowLine reads straight from the buffer's backing array, so it is only good
                    // until the buffer is refilled.
                    rowLine = rowSegment;
                } else
                    rowLine = buffer.subSequence(0, rowEnd);
                ((Buffer) buffer).position(buffer.position() + rowEnd + 1);
                // The row began in an earlier buffer, so the new part is joined onto it. The swap
                // keeps the joined row readable while lineBuf is cleared.
                if (lineBuf.length() > 0) {
                    lineBuf.append(rowLine);
                    rowLine = lineBuf;
                    StringBuilder newBuf = oldLineBuf;
                    oldLineBuf = lineBuf;
                    lineBuf = newBuf;
                    lineBuf.setLength(0);
                }
                rowLinePos = 0;
                return true;
            }
        }
    }

    /**
     * Allow condition rowEnd == len to handle end of input
     *
     * @return true current row is last
     */
    public boolean lastRow() {
        return nextRow(null);
    }

    public boolean hasNextColumn() {
        return rowLine != null && rowLinePos < rowLine.length();
    }

    public CharSequence nextColumn() throws RuntimeException {
        if (rowLine != null && rowLinePos < rowLine.length()) {
            // read column up to the column delimiter in the current row
            int endPos = rowLinePos;
            for (; endPos < rowLine.length(); endPos++)
                if (rowLine.charAt(endPos) == columnDelimitier) break;
            CharSequence token = rowLine.subSequence(rowLinePos, endPos);
            // Adding 1 skips the delimiter. "a;;b" yields "a", "" and "b", while a trailing
            // delimiter as in "a;b;" adds no empty last column.
            rowLinePos = endPos + 1;
            return token;
        } else
            throw new RuntimeException("column not available");
    }

    public String nextStringColumn() {
        return nextColumn().toString();
    }

    public long nextLongColumn() throws RuntimeException {
        return parseLong(nextColumn());
    }

    public int nextIntColumn() throws RuntimeException {
        return Integer.parseInt(nextColumn().toString());
    }

    public char nextCharColumn() throws RuntimeException {
        CharSequence column = nextColumn();
        // An empty column or one longer than a single char gives a space.
        if (column.length() == 1)
            return column.charAt(0);
        else
            return ' ';
    }

    public double nextDoubleColumn() throws RuntimeException {
        return Double.parseDouble(nextColumn().toString());
    }

    public float nextFloatColumn() throws RuntimeException {
        return Float.parseFloat(nextColumn().toString());
    }
}
