/*
 * Static string and byte helpers: URL query building, Base64, a decode-only single-byte charset
 * held in a lookup map, AES/CBC text encryption, hashing, truncation, BOM skipping, Properties
 * round trips, glob-to-regex translation, size and date formatting, and key/value splitting. The
 * static block fills extraCharsets during class initialization, before any caller can reach
 * isExtraCharsetSupported or getExtraCharset. cencode and cdecode form a pair: what cencode
 * returns, given to cdecode with the same key, yields the original text. The remaining helpers are
 * independent and share no state.
 */
package com.evbetia.player.util;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.NotImplementedException;
import org.apache.commons.lang3.StringUtils;

public class Strings {

    public final static String UTF8_NAME = "UTF-8";
    public final static Charset UTF8 = Charset.forName(UTF8_NAME);
    public final static Gson GSON = new Gson();
    /**
     * Filled by the static block below with one charset under three names; getExtraCharset throws
     * for any name not put there.
     */
    public final static Map<String, Charset> extraCharsets = CollectionsUtil.newHashMap();

    /**
     * Uses form encoding, so a space becomes "+" rather than "%20". UTF-8 is a charset every Java
     * platform must support, so the wrapping RuntimeException is not expected.
     */
    public static String encodeUrl(final String url) {
        try {
            return URLEncoder.encode(url, UTF8_NAME);
        } catch (final UnsupportedEncodingException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Each key and value is encoded separately and the pair is joined with "=", with "&" after
     * every pair; pairs follow the map's iteration order. For example, {a="1 2"} gives "a=1+2".
     */
    public static CharSequence buildQueryString(final Map<String, String> parameters) {
        final StringBuilder result = new StringBuilder();

        for (final Map.Entry<String, String> paramEntry : parameters.entrySet()) {
            result.append(encodeUrl(paramEntry.getKey()));
            result.append("=");
            result.append(encodeUrl(paramEntry.getValue()));
            result.append("&");
        }

        // Drops the "&" after the last pair; the length check keeps an empty map from calling
        // setLength(-1).
        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }

        return result;
    }

    public static String base64(final byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] base64Decode(final String data) {
        return Base64.getDecoder().decode(data);
    }

    public static boolean isExtraCharsetSupported(final String charset) {
        return extraCharsets.containsKey(charset);
    }

    public static Charset getExtraCharset(final String charsetName) throws UnsupportedCharsetException {
        final Charset charset = extraCharsets.get(charsetName);
        if (charset == null) {
            throw new UnsupportedCharsetException("character set " + charsetName + " is not supported");
        }
        return charset;
    }

    public static String intToIpString(final int i) {
        return ((i >> 24) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                (i & 0xFF);
    }

    /**
     * Returns a substitute char for each listed byte; every other byte passes through as the char
     * with the same numeric value.
     */
    private static char windows1255Symbol(final int charByte) {
        switch (charByte) {
            case 0x80: return '\u20ac';
            case 0x82: return '\u201a';
            case 0x83: return '\u0192';
            case 0x84: return '\u201e';
            case 0x85: return '\u2026';
            case 0x86: return '\u2020';
            case 0x87: return '\u2021';
            case 0x88: return '\u02c6';
            case 0x89: return '\u2030';
            case 0x8b: return '\u2039';
            case 0x91: return '\u2018';
            case 0x92: return '\u2019';
            case 0x93: return '\u201c';
            case 0x94: return '\u201d';
            case 0x95: return '\u2022';
            case 0x96: return '\u2013';
            case 0x97: return '\u2014';
            case 0x98: return '\u02dc';
            case 0x99: return '\u2122';
            case 0x9b: return '\u203a';
            case 0xa4: return '\u20aa';
            case 0xaa: return '\u00d7';
            case 0xba: return '\u00f7';
            default: return (char) charByte;
        }
    }

    static {
        // A decode-only charset: newEncoder throws, so it can turn bytes into text but not text
        // into bytes. Its canonical name and both aliases match the three map keys below.
        final Charset windowsHebrew = new Charset("WINDOWS-1255", new String[] { "WINDOWS1255", "WINDOWS_1255" }) {

            @Override
            public CharsetEncoder newEncoder() {
                throw new NotImplementedException("no encoder supported for " + name());
            }

            @Override
            public CharsetDecoder newDecoder() {
                // Both charsPerByte figures are 1.0 because each input byte produces exactly one
                // output char.
                final CharsetDecoder decoder = new CharsetDecoder(this, 1.0f, 1.0f) {

                    @Override
                    public CoderResult decodeLoop(final ByteBuffer in, final CharBuffer out) {
                        // Stops when either buffer is exhausted; the return value below tells the
                        // CharsetDecoder machinery whether to drain the output and call again.
                        while (in.remaining() > 0 && out.remaining() > 0) {
                            final byte charByteVal = in.get();
                            // Masking turns the signed byte into 0-255 so the range checks below
                            // work.
                            final int charByte = charByteVal & 0xFF;
                            char resultChar = 0;
                            // Bytes below 0xC0 map to the same code point, except the Windows-1255
                            // symbols. Bytes 0xD9-0xDF and 0xFB and above leave resultChar at 0.
                            if (charByte < 0xc0) {
                                // control char and some special symbols
                                resultChar = windows1255Symbol(charByte);
                            } else if (charByte < 0xfb) {
                                // Bytes from 0xC0 to 0xD8 and from 0xE0 to 0xFA reach here. For
                                // example, 0xE0 becomes 0xE0 - 0x10 = 0xD0 and then 0x5D0; 0xD4
                                // takes the other branch, becoming 0xD4 + 0x1C = 0xF0 and then
                                // 0x5F0.
                                if (charByte > 0xdf || charByte < 0xd9) {
                                    // hebrew letters
                                    if (charByte >= 0xd4 && charByte <= 0xd8) {
                                        // could be letter with comma mark
                                        resultChar = (char)(charByte + 0x1c);
                                    } else {
                                        resultChar = (char)((charByte & 0xff) - 0x10);
                                    }
                                    // Every value computed above is below 0x100, so the OR acts as
                                    // adding 0x500.
                                    resultChar |= 0x500;
                                }
                            }
                            out.append(resultChar);
                        }

                        // UNDERFLOW means all input was used; OVERFLOW means the output buffer
                        // filled while bytes remain.
                        return in.remaining() == 0 ? CoderResult.UNDERFLOW : CoderResult.OVERFLOW;
                    }
                };
                return decoder;
            }

            // True only for a charset with the same canonical name, which here means this charset
            // itself.
            @Override
            public boolean contains(final Charset charset) {
                return charset.name().equals(name());
            }
        };
        // All three spellings map to the same instance, so a lookup by any of them returns one
        // shared charset.
        extraCharsets.put("WINDOWS-1255", windowsHebrew);
        extraCharsets.put("WINDOWS1255", windowsHebrew);
        extraCharsets.put("WINDOWS_1255", windowsHebrew);
    }


    public static final String MD5 = "MD5";
    public static final String AES_CHIFER = "AES/CBC/PKCS5Padding";
    public static final String DES = "DES";
    public static final String AES = "AES";
    public static final Random RANDOM = new Random();
    private static final SecureRandom IV_RANDOM = new SecureRandom();

    /**
     * The key string is hashed with MD5 into 16 bytes, which serve as an AES-128 key. A fresh
     * random IV per call makes equal inputs encrypt differently. The output is
     * "base64(iv)_base64(ciphertext)". The standard Base64 alphabet contains no '_', so cdecode
     * can split the two parts without ambiguity. Any failure is rethrown as a RuntimeException.
     */
    public static CharSequence cencode(final String key, final String data) {
        try {
            // random bytes for initialization
            final byte[] rnd = new byte[16];
            // CBC needs an IV of exactly one AES block, which is 16 bytes.
            IV_RANDOM.nextBytes(rnd);

            final byte[] iv = rnd;
            final IvParameterSpec ivs = new IvParameterSpec(iv);
            final byte[] ck = DigestUtils.md5(key);
            final SecretKeySpec spec = new SecretKeySpec(ck, AES);
            final Cipher cps = Cipher.getInstance(AES_CHIFER);
            cps.init(Cipher.ENCRYPT_MODE, spec, ivs);

            final byte[] encData = cps.doFinal(data.getBytes(UTF8_NAME));
            // The IV travels in clear text beside the ciphertext because decryption needs it.
            return base64(iv) + "_" + base64(encData);
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reverses cencode: it takes the IV from the first part and the ciphertext from the second and
     * derives the key the same way. Parts after the second are ignored. A padding failure in
     * doFinal, or malformed Base64, surfaces as a RuntimeException.
     */
    public static CharSequence cdecode(final String key, final String encdata) {
        try {
            // The "_" argument is a regex, but here it matches only a literal underscore.
            final String[] encdataParams = encdata.split("_");
            if (encdataParams.length < 2) {
                throw new Exception("invalid data");
            }
            final byte[] iv = base64Decode(encdataParams[0]);
            final IvParameterSpec ivs = new IvParameterSpec(iv);
            final String data = encdataParams[1];

            final byte[] ck = DigestUtils.md5(key);
            final SecretKeySpec spec = new SecretKeySpec(ck, AES);
            final Cipher cps = Cipher.getInstance(AES_CHIFER);
            cps.init(Cipher.DECRYPT_MODE, spec, ivs);
            final byte[] decData = cps.doFinal(base64Decode(data));
            return new String(decData, UTF8);
        } catch (final Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex digits.
     */
    public static String md5(String s) {
        return DigestUtils.md5Hex(s.getBytes());
    }

    /**
     * Hashes the UTF-8 bytes of s and returns 64 lowercase hex digits.
     */
    public static String sha256(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte [] hash = digest.digest(s.getBytes(UTF8));
            return new String(Hex.encodeHex(hash));
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Null or empty input gives "". Otherwise the result is never longer than the larger of
     * maxSize and 3. For example, ("abcdefgh", 6) gives "abc..." and any maxSize of 3 or less
     * gives "...".
     */
    public static String ellipsis(final String value, final int maxSize) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }

        if (value.length() > maxSize) {
            if (maxSize > 3) {
                return value.substring(0, maxSize - 3) + "...";
            } else {
                return "...";
            }
        } else {
            return value;
        }
    }

    /**
     * Keeps maxlen/2 chars from each end around one ellipsis char, so an odd maxlen yields exactly
     * maxlen chars and an even one yields maxlen+1. For example, ("abcdefghij", 7) gives
     * "abc…hij". When maxlen is below 7 the string is returned unchanged.
     */
    public static String ellipsisMiddle(final String s, final int maxlen) {
        if (StringUtils.isEmpty(s)) {
            return "";
        }

        if (s.length() > maxlen && maxlen >= 7) {
            final String s1 = s.substring(0, maxlen/2);
            final String s2 = s.substring(s.length()- maxlen/2, s.length());
            // use custom ellipsis...
            return s1 + '\u2026' + s2;
        } else {
            return s;
        }
    }

    /**
     * s must not be null. The result keeps the last maxlen chars behind one ellipsis char, so it
     * is maxlen+1 long. For example, ("abcdef", 3) gives "…def".
     */
    public static String ellipsisLeft(final String s, final int maxlen) {
        if (s.length() <= maxlen) {
            return s;
        } else {
            // use custom ellipsis...
            return '\u2026' + s.substring(s.length() - maxlen, s.length());
        }
    }

    /**
     * Checks for the three-byte UTF-8 byte order mark at the start of the array; arrays shorter
     * than 3 never match.
     */
    public static boolean isBOM(final byte[] ch) {
        return ch.length > 2 && ch[0] == (byte)0xEF && ch[1] == (byte)0xBB && ch[2] == (byte)0xBF;
    }

    /**
     * The stream must support mark, as BufferedInputStream does. When the first three bytes are a
     * BOM the stream is left just after them and the method returns true. Otherwise reset rewinds
     * it so no bytes are consumed. A stream shorter than 3 bytes leaves zeros in data, fails the
     * check and is reset.
     */
    public static boolean skipBOM(final InputStream in) throws IOException {
        if (!in.markSupported()) {
            throw new RuntimeException("mark is required to skip BOM");
        }
        in.mark(3);
        final byte[] data = new byte[] { 0, 0, 0 };
        readStream(in, data);
        if (isBOM(data)) {
            // stream is advanced BOM sign
            return true;
        } else {
            // reset stream
            in.reset();
            return false;
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked. It stops when data is full or
     * when read returns -1 or 0, and returns the number of bytes filled.
     */
    public static int readStream(final InputStream in, final byte[] data) throws IOException {
        int bufPos;
        int rd;
        for (bufPos=0; bufPos< data.length; bufPos+=rd) {
            rd = in.read(data, bufPos, data.length - bufPos);
            if (rd <=0) {
                break;
            }
        }
        return bufPos;
    }

    /**
     * Properties.store always writes a timestamp comment line, so equal Properties can give
     * different strings when stored at different times.
     */
    public static String propertyToString(final Properties properties) {
        final StringWriter w = new StringWriter();
        try {
            properties.store(w, null);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        return w.toString();
    }

    /**
     * A StringReader performs no I/O, so the IOException branch is not expected.
     */
    public static Properties propertyFromString(final String content) {
        final StringReader r = new StringReader(content);
        final Properties properties = new Properties();
        try {
            properties.load(r);
        } catch (final IOException e) {
            throw new RuntimeException(e);
        }
        return properties;
    }

    public static String globToRegex(final String wildcardString) {
        return globToRegex(wildcardString, new StringBuilder()).toString();
    }

    /**
     * Literal runs are wrapped with Pattern.quote; '*' becomes ".*" and '?' becomes ".{1}". For
     * example, "a*.txt" gives "\Qa\E.*\Q.txt\E". No anchors are added, so whether the whole input
     * must match depends on the caller using matches or find. The same builder is returned so
     * calls can chain.
     */
    public static StringBuilder globToRegex(final String globPattern, final StringBuilder outputRegex) {
        int startIndex=0;
        int i;
        for (i=0; i< globPattern.length(); i++) {
            final char curChar = globPattern.charAt(i);
            if (curChar == '*' || curChar == '?') {
                if (i > startIndex) {
                    outputRegex.append(Pattern.quote(globPattern.substring(startIndex, i)));
                }
                outputRegex.append(curChar=='*' ? ".*" : ".{1}");
                startIndex = i + 1;
            }
        }
        // Appends any literal text after the last wildcard.
        if (startIndex < globPattern.length()) {
            outputRegex.append(Pattern.quote(globPattern.substring(startIndex, i)));
        }
        return outputRegex;
    }

    /**
     * Splits globPattern on ";", wraps each non-empty entry in a group and joins the groups with
     * "|". For example, "*.mp4;*.avi;" gives "(.*\Q.mp4\E)|(.*\Q.avi\E)". Null or empty input
     * compiles an empty regex.
     */
    public static Pattern globToRegex(final String globPattern, final String delimitier) {
        String patternString = globPattern == null ? "" : globPattern;

        patternString = patternString.endsWith(";") ? patternString.substring(0, patternString.length() - 1) : patternString;
        final String[] globPatterns = patternString.split(";");

        final StringBuilder regex = new StringBuilder();

        for (final String globPatternEntry : globPatterns) {
            if (!StringUtils.isEmpty(globPatternEntry)) {
                regex.append("(");
                Strings.globToRegex(globPatternEntry, regex);
                regex.append(")|");
            }
        }

        // Drops the "|" left after the last group.
        if (regex.length() > 0 && regex.charAt(regex.length() - 1) == '|') {
            regex.setLength(regex.length() - 1);
        }

        return Pattern.compile(regex.toString());
    }

    public static String formatByteSize(final long value) {
        return formatByteSize(value, true);
    }

    /**
     * The thresholds are strict, so exactly 1024 prints "1024 bytes" while 1536 gives "1.5Kb (1536
     * bytes)". %.1f follows the default locale, so the decimal separator can be a comma.
     */
    public static String formatByteSize(final long value, final boolean addRawValue) {
        float f = value;
        if (value > 1024) {
            String unit;
            float fmtValue;
            if (value > 1024*1024*1024) {
                fmtValue = value / (1024f*1024*1024);
                unit = "Gb";
            } else if (value > 1024*1024) {
                fmtValue = value / (1024f*1024);
                unit = "Mb";
            } else {
                fmtValue = value / (1024f);
                unit = "Kb";
            }
            final String valueLabel = String.format("%.1f", fmtValue) + unit;
            return !addRawValue ? valueLabel : valueLabel + " (" + value + " bytes)";
        } else {
            return value + (" bytes");
        }
    }

    /**
     * Full US-style date and time in the default time zone, followed by the epoch milliseconds in
     * parentheses.
     */
    public static String formatFullDate(final Date date) {
        return DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, Locale.US).format(date)
            + " (" + date.getTime() + ")";
    }

    /**
     * Replaces with 'x' every char that is neither a Java identifier part (letters of any script,
     * digits, '_' and '$') nor in validChars. For example, ("a b/c", 10, false) gives "axbxc".
     */
    public static String getFileNameFromLabel(final String label, final int maxLen, final boolean includeDots) {
        final String validChars;
        if (includeDots) {
            validChars = ".()-^_=";
        } else {
            validChars = "()-^_=";
        }
        final StringBuilder name = new StringBuilder(label);
        for (int i=0; i< name.length(); i++) {
            final char ch = name.charAt(i);
            if (!Character.isJavaIdentifierPart(ch) && validChars.indexOf(ch) < 0) {
                name.setCharAt(i, 'x');
            }
        }
        final int len = name.length();
        // Longer names are cut to maxLen-1 chars plus '~', so the result is exactly maxLen long;
        // maxLen must be at least 1.
        if (len > maxLen) {
            name.setLength(maxLen -1);
            name.append("~");
        }

        return name.toString();
    }

    /**
     * Uses the identity hash rather than any overridden hashCode, so the text identifies the
     * object itself.
     */
    public static String systemToString(final Object instance) {
        if (instance != null) {
            return ObjectUtil.getSimpleClassName(instance.getClass()) + "@" + Integer.toHexString(System.identityHashCode(instance));
        } else {
            return "null";
        }
    }

    /**
     * Inner quotes are not escaped; a null argument gives "\"null\"" through string concatenation.
     */
    public static String quote(final String s) {
        return "\"" + s + "\"";
    }

    public static String unquote(final String s) {
        if (s != null && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length()-1);
        } else {
            return s;
        }
    }

    /**
     * Both separators are regexes passed to String.split. Entries with fewer than two parts are
     * skipped, parts after the second are dropped, and a later duplicate key overwrites an earlier
     * one. For example, ("a=1;b=2;c", ";", "=") gives {a=1, b=2}.
     */
    public static Map<String, String> splitWithKeyValue(final String delimitedList, final String entrySeparator, final String valueSeparator) {
        if (!StringUtils.isEmpty(delimitedList)) {
            final Map<String, String> values = new HashMap<String, String>();
            for (final String entryStr : delimitedList.split(entrySeparator)) {
                final String[] entryParts = entryStr.split(valueSeparator);
                if (entryParts.length >= 2) {
                    values.put(entryParts[0], entryParts[1]);
                }
            }
            return values;
        } else {
            return new HashMap<>();
        }
    }
}
