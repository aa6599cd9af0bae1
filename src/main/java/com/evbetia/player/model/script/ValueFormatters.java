/*
 * Turns a node's display value into text for templates through named formatter functions. Each
 * name in a static map is bound to a formatter that reads its positional arguments with the getArg
 * helpers and calls a method of the shared DEFAULT instance. The number formatters share a path:
 * normalise a comma decimal separator, clamp the decimal places, round with BigDecimal, then add
 * prefix, symbol or suffix. formatTime first turns the value into epoch milliseconds by trying
 * epoch numbers, then ISO 8601, then a list of fixed patterns. It then renders those milliseconds
 * with the requested pattern, or with one matched to the input's layout.
 */
package com.evbetia.player.model.script;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Implements the set of (standard) value formatter functions.
 */
class ValueFormatters {
    /**
     * Single shared instance that every registered formatter calls; the class holds only static
     * fields, so one instance serves all of them.
     */
    public static final ValueFormatters DEFAULT = new ValueFormatters();
    
    private static final String DEFAULT_PREFIX = "";
    private static final String DEFAULT_SUFFIX = "";
    private static final String DEFAULT_CURRENCY_SYMBOL = "$";
    /**
     * Decimal places are clamped per formatter to MIN_DECIMAL_PLACES up to its maximum: currency
     * 0..6 with default 2, percentage 0..10 with default 6, number 0..6 with default 2.
     */
    private static final int DEFAULT_DECIMAL_PLACES = 2;
    private static final int MAX_CURRENCY_DECIMAL_PLACES = 6;
    private static final int DEFAULT_PERCENTAGE_DECIMAL_PLACES = 6;
    private static final int MAX_PERCENTAGE_DECIMAL_PLACES = 10;
    private static final int MAX_NUMBER_DECIMAL_PLACES = 6;
    private static final int MIN_DECIMAL_PLACES = 0;

    /**
     * Filled only by the static block at the end of the class. That block must run after this map
     * is created, which the textual order of static initialisers guarantees. Lookups go through
     * get.
     */
    static final Map<String, ValueNode.ValueFormatter> standardFunctions = new HashMap<>();
    
    /**
     * Decides what replaceRegex returns when the regex finds nothing: the unchanged input for
     * NO_ACTION, or an empty string for EMPTY.
     */
    public enum NotFoundStrategy {
        NO_ACTION("noAction"), EMPTY("empty");

        String code;

        NotFoundStrategy(String code) {
            this.code = code;
        }

        /**
         * A null code means NO_ACTION, so callers can omit the argument. The match is exact and
         * case-sensitive, so "Empty" is rejected with IllegalArgumentException.
         */
        public static NotFoundStrategy findByCode(String code) {
            if (code == null) {
                return NO_ACTION;
            }
            for (NotFoundStrategy strategy : values()) {
                if (strategy.code.equals(code)) {
                    return strategy;
                }
            }
            throw new IllegalArgumentException("notFoundStrategy not found: " + code);
        }
    }

    /**
     * Selects which part of the two-decimal truncated value getPrice returns.
     */
    public enum PriceType {
        PRICE_INT, PRICE_FRACT, PRICE, RAW
    }
    
    // Regex pour détecter les formats 24h
    private static final Pattern TWENTY_FOUR_HOUR_TIME_PATTERN = 
        Pattern.compile(".*\\b([01]?[0-9]|2[0-3]):[0-5][0-9]\\b.*");
    
    // Regex pour extraire l'heure des chaînes de date
    private static final Pattern TIME_EXTRACT_PATTERN = 
        Pattern.compile("\\b([01]?[0-9]|2[0-3]):([0-5][0-9])\\b");
    
    // Regex pour détecter les formats de date avec séparateurs
    private static final Pattern YYYY_MM_DD_SLASH_PATTERN = 
        Pattern.compile("\\d{4}/\\d{2}/\\d{2}.*");
    
    /**
     * Paired with YYYY_MM_DD_SLASH_PATTERN in shouldOverridePattern. Both anchor at the start of
     * the input and allow any trailing text, such as a time, so the input's day/year order is
     * detected even when a time follows the date.
     */
    private static final Pattern DD_MM_YYYY_SLASH_PATTERN = 
        Pattern.compile("\\d{2}/\\d{2}/\\d{4}.*");

    /**
     * Returns a value formatter with the specified name.
     */
    public ValueNode.ValueFormatter get(String name) {
        // Returns null for an unknown name; the caller decides what a missing formatter means.
        return standardFunctions.get(name);
    }

    /**
     * Implements a function {@code substring(int startIndex, [int endIndex])}.
     */
    public String substring(ValueNode valueNode, int startIndex, int endIndex) {
        // Uses String.substring semantics, so an endIndex past the length or below startIndex
        // throws StringIndexOutOfBoundsException.
        return valueNode.getDisplayValue().substring(startIndex, endIndex);
    }

    /**
     * Implements a function {@code replaceRegex(String inputRegex, String replacement, String notFoundStrategy)}.
     */
    public String replaceRegex(ValueNode valueNode, String inputRegex, String replacement, String notFoundStrategy) {
        // The strategy is resolved before matching, so an unknown code throws even when the regex
        // would have matched.
        String data = valueNode.getDisplayValue();
        NotFoundStrategy strategy = NotFoundStrategy.findByCode(notFoundStrategy);
        // The regex is compiled on every call.
        Matcher matcher = Pattern.compile(inputRegex).matcher(data);
        // find() only tests for a match; replaceAll resets the matcher and replaces every
        // occurrence. The replacement may use $n group references. For example, regex \d+ with
        // replacement # turns "a1b22" into "a#b#".
        if (matcher.find()) {
            return matcher.replaceAll(replacement);
        } else if (strategy == NotFoundStrategy.EMPTY) {
            return "";
        } else {
            return data;
        }
    }

    /**
     * Implements a function {@code skipCreativeIfNot(String subnodePath)}.
     */
    public String skipCreativeIfNot(ValueNode valueNode, String subnodePath) {
        // At first, test node identified by sub-path
        String[] path = subnodePath.split("\\.");
        // Each dot-separated element descends one child level. For "offer.price" that is
        // getChild("offer") then getChild("price"). A missing step skips the creative straight
        // away instead of returning null.
        for (String element: path) {
            valueNode = valueNode.getChild(element);
            if (valueNode == null) {
                throw new SkipCreativeException();
            }
        }

        // Has something, test its value
        Object value = valueNode.getValue();
        // Only null, an empty map, Boolean false and an empty string count as absent. Any other
        // value, such as a number, a list or a non-empty blank string like " ", lets the creative
        // through.
        boolean skipCreative = false;
        if (value == null) {
            skipCreative = true;
        } else if (value instanceof Map) {
            skipCreative = ((Map<?, ?>) value).isEmpty();
        } else if (value instanceof Boolean) {
            skipCreative = !((Boolean) value);
        } else if (value instanceof String) {
            skipCreative = ((String) value).isEmpty();
        }

        // Skipping is signalled by throwing, not by a return value. On success the function
        // contributes no text to the output.
        if (skipCreative) {
            throw new SkipCreativeException();
        } else {
            return ""; // do nothing;
        }
    }

    /**
     * Implements a function {@code currency(String symbol, int decimalPlaces, [String prefix], [String suffix])}.
     */
    public String formatCurrency(ValueNode valueNode, String symbol, String decimals, String prefix, String suffix) {
        // Blank input returns "" before any parsing, so an empty value never raises a conversion
        // error.
        String data = valueNode.getDisplayValue();

        // Gestion des strings vides/null
        if (StringUtils.isBlank(data)) {
            return "";
        }

        try {
            // Normalisation des séparateurs décimaux
            if (data.indexOf('.') < 0) {
                // A comma counts as the decimal separator only when no dot is present: "12,5"
                // becomes "12.5". "1.234,5" keeps its comma, makes BigDecimal fail, and ends as
                // the RuntimeException below.
                data = data.replace(',', '.');
            }

            // Valeurs par défaut
            if (symbol == null) symbol = DEFAULT_CURRENCY_SYMBOL;
            if (prefix == null) prefix = DEFAULT_PREFIX;
            if (suffix == null) suffix = DEFAULT_SUFFIX;

            // Parsing des décimales avec limite max
            int decimalPlaces = parseDecimalPlaces(decimals, DEFAULT_DECIMAL_PLACES, MAX_CURRENCY_DECIMAL_PLACES);

            // Conversion et formatage BigDecimal
            BigDecimal val = new BigDecimal(data).setScale(decimalPlaces, RoundingMode.HALF_UP);
            // HALF_UP rounding, then plain BigDecimal text: "12,345" with decimals "2" becomes
            // 12.35, and symbol "$" gives "$12.35". A blank prefix, symbol or suffix is left out
            // rather than appended.
            String formattedNumber = val.toString();

            // Construction du résultat final
            StringBuilder result = new StringBuilder();

            if (!StringUtils.isBlank(prefix)) {
                result.append(prefix);
            }

            if (!StringUtils.isBlank(symbol)) {
                result.append(symbol);
            }

            result.append(formattedNumber);

            if (!StringUtils.isBlank(suffix)) {
                result.append(suffix);
            }

            return result.toString();

        } catch (Exception ex) {
            throw new RuntimeException("can't convert to currency '" + data + "': " + ex.getMessage());
        }
    }

    /**
     * Implements a function {@code percentage(int decimalPlaces, [String prefix], [String suffix])}.
     */
    public String formatPercentage(ValueNode valueNode, String decimals, String prefix, String suffix) {
        String data = valueNode.getDisplayValue();

        // Gestion des strings vides/null
        if (StringUtils.isBlank(data)) {
            return "";
        }

        try {
            // Normalisation des séparateurs décimaux
            if (data.indexOf('.') < 0) {
                data = data.replace(',', '.');
            }

            // Valeurs par défaut
            if (prefix == null) prefix = DEFAULT_PREFIX;
            if (suffix == null) suffix = DEFAULT_SUFFIX;

            // Parsing des décimales avec limite max
            int decimalPlaces = parseDecimalPlaces(decimals, DEFAULT_PERCENTAGE_DECIMAL_PLACES, MAX_PERCENTAGE_DECIMAL_PLACES);

            // Conversion BigDecimal
            BigDecimal inputValue = new BigDecimal(data);
            
            // Appliquer une multiplication par 100 si la valeur semble être un ratio (|valeur| <= 1.0)
            BigDecimal val;
            // Values whose magnitude is at most 1 are read as ratios and scaled by 100; larger
            // values are taken as percentages already. With decimals "2", input 0.125 becomes
            // 12.50%, while 45 becomes 45.00%. The boundary is inclusive, so 1 becomes 100.00%,
            // and an intended 0.5% given as 0.5 becomes 50.00%.
            BigDecimal absValue = inputValue.abs();
            if (absValue.compareTo(BigDecimal.ONE) <= 0) {
                // C'est un ratio, multiplier par 100
                val = inputValue.multiply(new BigDecimal("100")).setScale(decimalPlaces, RoundingMode.HALF_UP);
            } else {
                // C'est déjà en pourcentage, pas de multiplication
                val = inputValue.setScale(decimalPlaces, RoundingMode.HALF_UP);
            }
            
            // The scale is set before toString, so the text always shows exactly decimalPlaces
            // fractional digits, with trailing zeros kept.
            String formattedNumber = val.toString();

            // Construction du résultat final
            StringBuilder result = new StringBuilder();

            if (!StringUtils.isBlank(prefix)) {
                result.append(prefix);
            }

            result.append(formattedNumber);
            // The % sign is always added and sits between the number and the suffix.
            result.append("%"); // Symbole % ajouté automatiquement

            if (!StringUtils.isBlank(suffix)) {
                result.append(suffix);
            }

            return result.toString();

        } catch (Exception ex) {
            throw new RuntimeException("can't convert to percentage '" + data + "': " + ex.getMessage());
        }
    }

    /**
     * Implements a function {@code number(int decimalPlaces, [String prefix], [String suffix])}.
     * Fonction pour formater les nombres simples (sans symbole de devise)
     */
    public String formatNumber(ValueNode valueNode, String decimals, String prefix, String suffix) {
        // Same pipeline as formatCurrency without a symbol: "7" with decimals "3" becomes "7.000".
        // Invalid numbers raise a RuntimeException naming the input.
        String data = valueNode.getDisplayValue();

        // Gestion des strings vides/null
        if (StringUtils.isBlank(data)) {
            return "";
        }

        try {
            // Normalisation des séparateurs décimaux
            if (data.indexOf('.') < 0) {
                // Same comma rule as the other number formatters: a comma is converted only when
                // no dot is present.
                data = data.replace(',', '.');
            }

            // Valeurs par défaut
            if (prefix == null) prefix = DEFAULT_PREFIX;
            if (suffix == null) suffix = DEFAULT_SUFFIX;

            // Parsing des décimales avec limite max
            int decimalPlaces = parseDecimalPlaces(decimals, DEFAULT_DECIMAL_PLACES, MAX_NUMBER_DECIMAL_PLACES);

            // Conversion et formatage BigDecimal
            BigDecimal val = new BigDecimal(data).setScale(decimalPlaces, RoundingMode.HALF_UP);
            // Default 2 places and at most 6; decimals "9" is clamped to 6, and "-1" or "abc"
            // gives 0 or the default respectively.
            String formattedNumber = val.toString();

            // Construction du résultat final
            StringBuilder result = new StringBuilder();

            if (!StringUtils.isBlank(prefix)) {
                result.append(prefix);
            }

            result.append(formattedNumber);

            if (!StringUtils.isBlank(suffix)) {
                result.append(suffix);
            }

            return result.toString();

        } catch (Exception ex) {
            throw new RuntimeException("can't convert to number '" + data + "': " + ex.getMessage());
        }
    }

    /**
     * Implements a function {@code formatTime(String pattern, String timezone, String languageId, String prefix, String suffix)}.
     * 
     * Le pattern est remplacé par le format détecté de l'entrée si celle-ci est incompatible
     * (heure 24h avec un pattern AM/PM, ordre jour/année différent).
     * En cas d'erreur, la source est affichée.
     */
    public String formatTime(ValueNode valueNode, String pattern, String timezone, String languageId, String prefix, String suffix) {
        // The raw value is used, not the display value, so a Number node keeps its numeric type
        // for parseInputToTimestamp.
        Object value = valueNode.getValue();
        
        if (value == null) {
            return "";
        }

        // toString is used only for blank checks, string parsing and the fallback output; a Number
        // takes the numeric path.
        String strValue = value.toString();
        
        // Si string vide, retourner string vide
        if (StringUtils.isBlank(strValue)) {
            return "";
        }

        // Valeurs par défaut
        if (prefix == null) prefix = "";
        if (suffix == null) suffix = "";

        // Convertir les patterns JS vers Java si nécessaire
        if (!StringUtils.isBlank(pattern)) {
            // Translates weekday tokens written in the JavaScript style. "dddd" must be replaced
            // before "ddd"; otherwise "dddd" would become "EEEd".
            pattern = pattern.replace("dddd", "EEEE").replace("ddd", "EEE");
        }

        // Valeur par défaut du pattern si vide
        if (StringUtils.isBlank(pattern)) {
            // Default layout: two-digit day, full month name, 24-hour time.
            pattern = "dd MMMM HH:mm";
        }

        // Configuration du timezone
        TimeZone tm = buildTimeZone(timezone);

        // Configuration de la locale
        Locale locale = buildLocale(languageId);

        // Parsing de la date avec gestion multi-formats
        long time = parseInputToTimestamp(value, strValue);
        // Unparseable input is shown as-is, still wrapped in prefix and suffix, instead of failing
        // the render.
        if (time == -1) {
            // Erreur de parsing, afficher la source
            return buildFormattedResult(strValue, prefix, suffix);
        }

        // Outrepasser le pattern si nécessaire
        String effectivePattern = pattern;
        
        // The effective pattern only changes how the already parsed milliseconds are printed;
        // parsing above never depends on the pattern.
        try {
            if (shouldOverridePattern(pattern, strValue)) {
                // Détecter le format de la date en entrée et créer un pattern correspondant
                String inputDateFormat = detectInputDateFormat(strValue);
                // When detection finds no known layout, the requested pattern stays in use even
                // though an override was asked for.
                if (inputDateFormat != null) {
                    // Si pattern attend 24h mais l'entrée est en 12h, modifier le pattern
                    if (pattern.contains("HH") && inputDateFormat.contains("hh")) {
                        // Keeps the 24-hour clock the caller requested when the detected layout is
                        // 12-hour: "dd/MM/yyyy hh:mm a" becomes "dd/MM/yyyy HH:mm".
                        inputDateFormat = inputDateFormat.replace("hh:mm a", "HH:mm");
                    }
                    // From here the output follows the input's own layout rather than the caller's
                    // pattern.
                    effectivePattern = inputDateFormat;
                }
                // Note: si inputDateFormat est null, on garde le pattern original
            }
        } catch (Exception e) {
            // Si erreur lors de la détection, afficher la source
            return buildFormattedResult(value.toString(), prefix, suffix);
        }

        // Formatage avec le pattern effectif
        try {
            // FastDateFormat caches instances per pattern, zone and locale; an invalid pattern
            // throws here and falls through to showing the source.
            FastDateFormat df = FastDateFormat.getInstance(effectivePattern, tm, locale);
            // The long is formatted as milliseconds since the epoch in zone tm.
            String formattedDate = df.format(time);
            
            // Si le pattern effectif contient "a", mettre AM/PM en minuscules
            if (effectivePattern.contains("a") && !effectivePattern.contains("A")) {
                // Only AM/PM preceded by a space are lowercased, e.g. "3:05 PM" becomes "3:05 pm".
                // A pattern with "A" keeps the upper case.
                formattedDate = formattedDate.replace(" AM", " am").replace(" PM", " pm");
            }
            
            // Success path; prefix and suffix are added only when not blank.
            return buildFormattedResult(formattedDate, prefix, suffix);
        } catch (Exception e) {
            // En cas d'erreur du FastDateFormat, afficher la source
            return buildFormattedResult(value.toString(), prefix, suffix);
        }
    }

    /**
     * Détermine si le pattern doit être remplacé par le format de l'entrée :
     * - heure > 12 ou égale à 0 au format 24h avec un pattern AM/PM
     * - ordre jour/année de l'entrée différent de celui du pattern
     */
    private boolean shouldOverridePattern(String pattern, String input) {
        // A blank pattern or input never overrides.
        if (StringUtils.isBlank(pattern) || StringUtils.isBlank(input)) {
            return false;
        }

        // Si la valeur peut être convertie en int, ne pas outrepasser
        try {
            // Pure digit strings are epoch timestamps and carry no layout to adapt to.
            Long.parseLong(input);
            return false; // Les timestamps ne sont pas concernés
        } catch (NumberFormatException e) {
            // Continuer les vérifications
        }

        // Si la date attend AM/PM mais que l'entrée a une heure > 12 au format 24h
        if (pattern.contains("a") && 
            !input.toUpperCase().contains("AM") && 
            !input.toUpperCase().contains("PM")) {
            
            // Reached only when the pattern uses AM/PM and the input has no AM/PM marker. An input
            // time of 14:30 gives hour 14 and overrides, 00:15 gives hour 0 and overrides, while
            // 09:30 keeps the pattern.
            if (TWENTY_FOUR_HOUR_TIME_PATTERN.matcher(input).matches()) {
                Matcher matcher = TIME_EXTRACT_PATTERN.matcher(input);
                if (matcher.find()) {
                    // group(1) is the hour from the first time found; the regex limits it to
                    // 0..23.
                    int hour = Integer.parseInt(matcher.group(1));
                    // Hours 1 to 12 are left alone because they can be shown on a 12-hour clock.
                    if (hour > 12 || hour == 0) {
                        return true; // Outrepasser car incompatibilité AM/PM vs 24h
                    }
                }
            }
        }

        // Ordre de la date en entrée différent de celui du pattern
        if (pattern.contains("dd/MM/yyyy") && YYYY_MM_DD_SLASH_PATTERN.matcher(input).matches()) {
            // Pattern is day-first but the input starts with a four-digit year.
            return true;
        }
        
        // Pattern is year-first but the input starts with a two-digit day.
        if (pattern.contains("yyyy/MM/dd") && DD_MM_YYYY_SLASH_PATTERN.matcher(input).matches()) {
            return true;
        }

        return false;
    }

    /**
     * Détecte le format de la date en entrée.
     */
    private String detectInputDateFormat(String input) {
        // Checks run in order and the first match wins, so the broad year-first 24-hour check must
        // stay ahead of the exact-layout checks below.
        if (StringUtils.isBlank(input)) return null;
        
        // Format 24h : yyyy/MM/dd HH:mm
        if (input.matches(".*\\d{4}/\\d{2}/\\d{2} ([01]?[0-9]|2[0-3]):[0-5][0-9].*")) {
            // Applies only to a year-first date followed by a time with an hour above 12; other
            // year-first 24-hour inputs fall through to the exact checks.
            Matcher matcher = TIME_EXTRACT_PATTERN.matcher(input);
            // With hour 14 this returns a 12-hour day-first layout; formatTime turns it back into
            // HH:mm when the caller's pattern used HH.
            if (matcher.find() && Integer.parseInt(matcher.group(1)) > 12) {
                return "dd/MM/yyyy hh:mm a"; // Format 12h converti depuis 24h
            }
        }
        
        // Matches a two-digit year in the input but returns a four-digit-year output pattern.
        if (input.matches("\\d{2}/\\d{2}/\\d{2} \\d{2}:\\d{2}")) {
            return "dd/MM/yyyy HH:mm";
        }
        // Checked before the 1-to-2-digit-hour variant so that two-digit hours keep the HH token.
        if (input.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2} [APap][Mm]")) {
            return "yyyy/MM/dd HH:mm a";
        }
        // Single-digit hours such as 9:05 PM fall here and print with h.
        if (input.matches("\\d{4}/\\d{2}/\\d{2} \\d{1,2}:\\d{2} [APap][Mm]")) {
            return "yyyy/MM/dd h:mm a";
        }
        // Weekday, month name, day, year and time without an AM/PM marker; the returned layout
        // prints a 12-hour clock with a marker.
        if (input.matches("\\w+, \\w+ \\d{1,2}, \\d{4} \\d{2}:\\d{2}")) {
            return "EEEE, MMMM d, yyyy h:mm a";
        }
        if (input.matches("\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}")) {
            return "dd/MM/yyyy HH:mm";
        }
        if (input.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}")) {
            return "dd/MM/yyyy HH:mm";
        }
        if (input.matches("\\d{2}/\\d{2}/\\d{4} \\d{1,2}:\\d{2} [APap][Mm]")) {
            return "dd/MM/yyyy h:mm a";
        }
        if (input.matches("\\w+, \\w+ \\d{2}, \\d{4} \\d{2}:\\d{2}")) {
            return "EEEE, MMMM dd, yyyy HH:mm";
        }
        // ISO-style input with seconds; any fraction or offset after the seconds is ignored for
        // the layout.
        if (input.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}.*")) {
            return "yyyy-MM-dd'T'HH:mm:ss";
        }
        // No known layout: formatTime then keeps the caller's pattern.
        return null;
    }

    // === MÉTHODES UTILITAIRES ===
    
    private TimeZone buildTimeZone(String timezone) {
        // A blank zone falls back to the JVM default zone.
        if (StringUtils.isBlank(timezone)) {
            return TimeZone.getDefault();
        } else {
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
            TimeZone tz = TimeZone.getTimeZone(timezone);
            // A GMT result is accepted only when GMT or UTC was actually requested. A misspelt ID
            // such as "Europe/Pari" falls back to the default zone instead of silently using GMT.
            if ("GMT".equals(tz.getID()) && !timezone.equals("GMT") && !timezone.equals("UTC")) {
                return TimeZone.getDefault();
            } else {
                return tz;
            }
        }
    }

    /**
     * Builds the output locale from a BCP 47 tag, falling back to the JVM default locale.
     */
    private Locale buildLocale(String languageId) {
        if (StringUtils.isBlank(languageId)) {
            return Locale.getDefault();
        } else {
            try {
                // "fr-FR" gives language fr and country FR; a malformed tag yields an empty
                // language, which the next check treats as a fallback.
                Locale locale = Locale.forLanguageTag(languageId);
                // Covers tags that parse but carry no language, so that month and weekday names
                // never come out for an empty locale.
                if (locale.getLanguage().isEmpty()) {
                    return Locale.getDefault();
                } else {
                    return locale;
                }
            } catch (Exception e) {
                return Locale.getDefault();
            }
        }
    }

    /**
     * Returns epoch milliseconds, or -1 as the failure signal checked by formatTime.
     */
    private long parseInputToTimestamp(Object value, String strValue) {
        if (value instanceof Number) {
            long time = ((Number) value).longValue();
            // Values below 10^12 are taken as seconds: 1000000 becomes 1000000000 ms, while
            // 1700000000000 is already milliseconds and is kept.
            return time < 1000000000000L ? 1000 * time : time;
        } else {
            try {
                long time = Long.parseLong(strValue);
                return time < 1000000000000L ? 1000 * time : time;
            } catch (NumberFormatException e) {
                try {
                    // Non-numeric strings go through ISO and the fixed patterns; any failure there
                    // is collapsed into -1.
                    return parseActualInputFormats(strValue);
                } catch (Exception ex) {
                    // The underlying error message is dropped here; formatTime then shows the
                    // source text.
                    return -1; // Erreur de parsing
                }
            }
        }
    }

    // === MÉTHODES DE PARSING ===
    
    private long parseActualInputFormats(String dateString) throws Exception {
        // The outer try only rewraps the final error with the original string; parse failures of
        // single formats are swallowed in the loop.
        try {
            String cleanDate = dateString.trim();
            
            // Only strings containing "T" together with "+", "Z" or a trailing negative offset take
            // the ISO route. Everything else goes through the format list below.
            if (cleanDate.contains("T") && (cleanDate.contains("+") || cleanDate.contains("Z") || cleanDate.matches(".*T.*-\\d{2}(:?\\d{2})?"))) {
                return parseBasicIso8601(cleanDate);
            }
            
            // Built on each call, so no SimpleDateFormat instance is shared between calls. Order
            // matters because parse(String) may stop before the end of the text. Longer layouts
            // come before their prefixes, e.g. "dd/MM/yyyy HH:mm" before "dd/MM/yyyy", so the time
            // is not dropped. Day-first comes before month-first, so an input whose first two
            // fields are both 12 or less is read as day/month.
            SimpleDateFormat[] actualFormats = {
                new SimpleDateFormat("dd/MM/yyyy h:mm a"),
                new SimpleDateFormat("yyyy/MM/dd h:mm a"),
                
                new SimpleDateFormat("dd/MM/yyyy HH:mm"),
                new SimpleDateFormat("yyyy/MM/dd HH:mm"),
                new SimpleDateFormat("MM/dd/yyyy h:mm a"),
                new SimpleDateFormat("EEEE, MMMM dd, yyyy HH:mm"),
                
                new SimpleDateFormat("dd/MM/yyyy HH:mm:ss"),
                new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"),
                new SimpleDateFormat("MM/dd/yyyy h:mm:ss a"),
                new SimpleDateFormat("MM/dd/yyyy HH:mm"),
                
                new SimpleDateFormat("dd/MM/yyyy"),
                new SimpleDateFormat("MM/dd/yyyy"),
                new SimpleDateFormat("yyyy/MM/dd"),
                
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
                new SimpleDateFormat("yyyy-MM-dd HH:mm"),
                new SimpleDateFormat("yyyy-MM-dd"),
                
                new SimpleDateFormat("EEE, MMMM dd, yyyy HH:mm"),
                new SimpleDateFormat("MMMM dd, yyyy HH:mm"),
                new SimpleDateFormat("MMM dd, yyyy HH:mm"),
                new SimpleDateFormat("dd MMM yyyy HH:mm"),
                new SimpleDateFormat("dd-MM-yyyy HH:mm"),
                new SimpleDateFormat("yyyy-MM-dd HH:mm")
            };
            
            // First successful format wins; later formats are never tried.
            for (SimpleDateFormat format : actualFormats) {
                try {
                    // Wall-clock strings without an offset are read in the JVM default zone,
                    // unlike parseCustomIso8601, which uses UTC.
                    format.setTimeZone(TimeZone.getDefault());
                    // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                    // rolling them over, which lets the loop move on to the next format.
                    format.setLenient(false);
                    // A failure here only advances to the next format.
                    Date date = format.parse(cleanDate);
                    return date.getTime();
                } catch (Exception ex) {
                    continue;
                }
            }
            
            // Reached when no format matched; the catch below prefixes it with a second "Unable to
            // parse date" message.
            throw new Exception("No matching format found for: " + dateString);
            
        } catch (Exception e) {
            // Wraps every failure, including the one just thrown, so the message carries the input
            // string.
            throw new Exception("Unable to parse date: " + dateString + " - " + e.getMessage());
        }
    }

    /**
     * Tries the java.time parsers from the strictest to the loosest, then the custom offset
     * parser; each DateTimeParseException only passes to the next step.
     */
    private long parseBasicIso8601(String dateString) throws Exception {
        try {
            String cleanDate = dateString.trim();
            
            try {
                // Instant.parse accepts UTC instants such as a string ending in Z.
                Instant instant = Instant.parse(cleanDate);
                return instant.toEpochMilli();
            } catch (DateTimeParseException e) {
                // Continue avec les autres formats
            }
            
            try {
                // ZonedDateTime accepts an offset and an optional bracketed region ID.
                ZonedDateTime zonedDateTime = ZonedDateTime.parse(cleanDate);
                return zonedDateTime.toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                // Continue
            }
            
            try {
                OffsetDateTime offsetDateTime = OffsetDateTime.parse(cleanDate);
                return offsetDateTime.toInstant().toEpochMilli();
            } catch (DateTimeParseException e) {
                // Continue
            }
            
            try {
                // An ISO local date-time without an offset is taken as UTC here. The fixed-pattern
                // list in parseActualInputFormats uses the default zone instead.
                LocalDateTime localDateTime = LocalDateTime.parse(cleanDate);
                return localDateTime.toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e) {
                // Continue
            }
            
            // Last resort for layouts java.time rejects, such as a compact +0530 offset.
            return parseCustomIso8601(cleanDate);
            
        } catch (Exception e) {
            throw new Exception("Unable to parse ISO 8601 date: " + dateString + " - " + e.getMessage());
        }
    }

    /**
     * Strips a trailing Z or numeric offset, parses the rest as UTC, then subtracts the offset to
     * get the true instant.
     */
    private long parseCustomIso8601(String dateString) throws Exception {
        String cleanDate = dateString;
        long timezoneOffset = 0;
        
        // Z means UTC, so the offset stays 0.
        if (cleanDate.endsWith("Z")) {
            cleanDate = cleanDate.substring(0, cleanDate.length() - 1);
        } else if (cleanDate.matches(".*[+-]\\d{2}:?\\d{0,2}$")) {
            // The last + or - before the end marks the offset.
            int tzIndex = Math.max(cleanDate.lastIndexOf('+'), cleanDate.lastIndexOf('-'));
            // The date's own hyphens sit at indexes 4 and 7 in yyyy-MM-dd, so only a sign after
            // index 8 is treated as an offset.
            if (tzIndex > 8) {
                String tzPart = cleanDate.substring(tzIndex);
                cleanDate = cleanDate.substring(0, tzIndex);
                
                boolean positive = tzPart.startsWith("+");
                String offsetStr = tzPart.substring(1);
                
                int hours = 0, minutes = 0;
                // Accepts +HH:MM, and also +HH: with an empty minute part, since split drops the
                // trailing empty string and minutes stays 0.
                if (offsetStr.contains(":")) {
                    String[] parts = offsetStr.split(":");
                    hours = Integer.parseInt(parts[0]);
                    minutes = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                } else if (offsetStr.length() == 4) {
                    hours = Integer.parseInt(offsetStr.substring(0, 2));
                    minutes = Integer.parseInt(offsetStr.substring(2));
                } else if (offsetStr.length() == 2) {
                    hours = Integer.parseInt(offsetStr);
                }
                
                // For -05:30: (5*60+30)*60*1000 = 19800000, negated to -19800000.
                timezoneOffset = (hours * 60 + minutes) * 60 * 1000;
                // Subtracting a negative offset moves local time forward. A 10:00 reading at
                // -05:30 becomes 15:30 UTC.
                if (!positive) timezoneOffset = -timezoneOffset;
            }
        }
        
        // The millisecond layout comes first so that parse(String) does not stop early at the
        // seconds and lose the fraction.
        SimpleDateFormat[] essentialFormats = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm"),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
            new SimpleDateFormat("yyyy-MM-dd")
        };
        
        for (SimpleDateFormat format : essentialFormats) {
            try {
                // UTC parsing keeps the offset arithmetic below independent of the JVM zone.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                format.setLenient(false);
                Date date = format.parse(cleanDate);
                // UTC milliseconds of the local reading minus the offset; for +02:00 that is
                // 7200000 ms earlier.
                return date.getTime() - timezoneOffset;
            } catch (Exception e) {
                continue;
            }
        }
        
        throw new Exception("No matching format found for: " + dateString);
    }

    // === MÉTHODES UTILITAIRES ===
    
    private int parseDecimalPlaces(String decimals, int defaultValue, int maxValue) {
        // A missing argument gives the formatter's own default.
        if (StringUtils.isBlank(decimals)) {
            return defaultValue;
        }
        
        try {
            int decimalPlaces = Integer.parseInt(decimals.trim());
            // Clamped into MIN_DECIMAL_PLACES..maxValue: "9" with max 6 gives 6, and "-3" gives 0.
            // Surrounding spaces are trimmed, and non-numeric text gives the default.
            return Math.max(MIN_DECIMAL_PLACES, Math.min(maxValue, decimalPlaces));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Shared by formatTime's success and fallback paths; a blank prefix or suffix adds nothing.
     */
    private String buildFormattedResult(String content, String prefix, String suffix) {
        StringBuilder result = new StringBuilder();
        
        if (!StringUtils.isBlank(prefix)) {
            result.append(prefix);
        }
        
        result.append(content);
        
        if (!StringUtils.isBlank(suffix)) {
            result.append(suffix);
        }
        
        return result.toString();
    }

    /**
     * Truncates to two decimals and returns the whole text, or the integer or fraction part.
     * "12.999" gives 12.99, so priceInt is "12" and priceFract is "99".
     */
    private String getPrice(ValueNode valueNode, PriceType priceType) throws Exception {
        String data = valueNode.getDisplayValue();

        if (StringUtils.isBlank(data)) {
            return "";
        }

        try {
            // replace decimal ',' with '.' character
            if (data.indexOf('.') < 0) {
                data = data.replace(',', '.');
            }
            
            // RoundingMode.DOWN truncates toward zero instead of rounding; "-0.5" becomes "-0.50",
            // whose integer part is "-0".
            BigDecimal val = new BigDecimal(data).setScale(2, RoundingMode.DOWN);
            String valStr = val.toString();
            
            // setScale(2) always yields a dot in the text, so fractIndex is valid for both
            // substring calls.
            int fractIndex = valStr.lastIndexOf('.');
            switch(priceType) {
                // Everything before the dot; the sign is kept.
                case PRICE_INT: return valStr.substring(0, fractIndex);
                case PRICE_FRACT: return valStr.substring(fractIndex + 1);
                case PRICE: return valStr;
                // RAW returns the input after comma normalisation, without truncation.
                default:
                    return data;
            }
        } catch (Exception e) {
            throw new Exception("can't convert to price '" + data + "'");
        }
    }

    /**
     * Missing arguments, whether from a null array or a short one, read as null, which the callers
     * treat as "use the default".
     */
    private static Object getArg(Object[] args, int idx) {
        if (args != null && idx < args.length) {
            return args[idx];
        } else {
            return null;
        }
    }

    /**
     * A null argument passes through as null; any non-String value is reported with its argument
     * name and the formatter spec.
     */
    private static String getStringArg(String exprSpec, String argName, Object[] args, int idx) {
        Object val = getArg(args, idx);
        try {
            return (String) val;
        } catch (ClassCastException e) {
            throw new RuntimeException("string expected, got '" + val + "' for " + argName + " in " + exprSpec);
        }
    }

    /**
     * A null argument becomes 0; a Number passes through; anything else is parsed from its text,
     * so "3" becomes 3, and unparseable text raises an error naming the argument.
     */
    private static Number getNumberArg(String exprSpec, String argName, Object[] args, int idx) {
        Object val = getArg(args, idx);
        try {
            // The 0 is boxed to Integer, so the result is always a Number.
            return val != null ? (Number) val : 0;
        } catch (ClassCastException e) {
            try {
                // Covers string arguments written as numbers in the template.
                return new BigDecimal(val.toString());
            } catch (Exception ex) {
                throw new RuntimeException("number expected, got '" + val + "' for " + argName + " in " + exprSpec);
            }
        }
    }

    // === INITIALISATION DES FONCTIONS STATIQUES ===
    
    static {
        // The price formatters ignore args; each reads only the node's display value.
        standardFunctions.put("priceInt", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) throws Exception {
                return DEFAULT.getPrice(value, PriceType.PRICE_INT);
            }
            @Override
            public String getSpec() {
                return "priceInt()";
            }
        });
        
        standardFunctions.put("priceFract", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) throws Exception {
                return DEFAULT.getPrice(value, PriceType.PRICE_FRACT);
            }
            @Override
            public String getSpec() {
                return "priceFract()";
            }
        });
        
        standardFunctions.put("price", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) throws Exception {
                return DEFAULT.getPrice(value, PriceType.PRICE);
            }
            @Override
            public String getSpec() {
                return "price()";
            }
        });
        
        // All five arguments are optional and positional; each missing one arrives as null and
        // takes formatTime's default.
        standardFunctions.put("formatTime", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) throws Exception {
                // The spec string appears in argument error messages.
                String spec = getSpec();
                return DEFAULT.formatTime(
                    value, 
                    getStringArg(spec, "pattern", args, 0), 
                    getStringArg(spec, "timezone", args, 1),
                    getStringArg(spec, "languageid", args, 2),
                    getStringArg(spec, "prefix", args, 3),
                    getStringArg(spec, "suffix", args, 4)
                );
            }
            @Override
            public String getSpec() {
                return "formatTime([pattern],[timezone],[languageid],[prefix],[suffix])";
            }
        });
        
        // Returns the text from startIndex, and up to endIndex when that is given. With display
        // value "abcdef", substring(2) gives "cdef" and substring(1, 3) gives "bc".
        standardFunctions.put("substring", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) {
                String spec = getSpec();
                // getArg is checked first because getNumberArg would map a missing endIndex to 0
                // and produce an empty or failing substring.
                return DEFAULT.substring(
                    value, 
                    getNumberArg(spec, "startIndex", args, 0).intValue(),
                    // endIndex optionnel : jusqu'à la fin de la valeur
                    getArg(args, 1) != null
                        ? getNumberArg(spec, "endIndex",   args, 1).intValue()
                        : value.getDisplayValue().length());
            }
            @Override
            public String getSpec() {
                return "substring(startIndex, [endIndex])";
            }
        });
        
        // A missing third argument reaches findByCode as null and means noAction.
        standardFunctions.put("replaceRegex", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) {
                String spec = getSpec();
                return DEFAULT.replaceRegex(
                    value, 
                    getStringArg(spec, "inputRegex", args, 0),
                    getStringArg(spec, "replacement", args, 1),
                    getStringArg(spec, "notFoundStrategy", args, 2));
            }
            @Override
            public String getSpec() {
                return "replaceRegex(inputRegex, replacement, notFoundStrategy = \"noAction\")";
            }
        });
        
        // Passes only the path; the decision and the SkipCreativeException come from
        // skipCreativeIfNot.
        standardFunctions.put("skipCreativeIfNot", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) {
                String spec = getSpec();
                return DEFAULT.skipCreativeIfNot(
                    value, 
                    getStringArg(spec, "subnodePath", args, 0));
            }
            @Override
            public String getSpec() {
                return "skipCreativeIfNot(subnodePath)";
            }
            // Returns true so this check can run on nodes whose value is a map, which
            // skipCreativeIfNot tests for emptiness.
            @Override
            public boolean isAllowOnCompositeValue() {
                return true;
            }
        });

        // decimals is read as a string and parsed by parseDecimalPlaces; a non-String argument
        // fails in getStringArg instead.
        standardFunctions.put("currency", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) throws Exception {
                String symbol = getStringArg(getSpec(), "symbol", args, 0);
                String decimals = getStringArg(getSpec(), "decimals", args, 1);
                String prefix = getStringArg(getSpec(), "prefix", args, 2);
                String suffix = getStringArg(getSpec(), "suffix", args, 3);

                return DEFAULT.formatCurrency(value, symbol, decimals, prefix, suffix);
            }
            @Override
            public String getSpec() {
                return "currency(symbol, decimals, [prefix], [suffix])";
            }
        });

        // Arguments are shifted compared with currency: decimals comes first because there is no
        // symbol.
        standardFunctions.put("percentage", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) throws Exception {
                String decimals = getStringArg(getSpec(), "decimals", args, 0);
                String prefix = getStringArg(getSpec(), "prefix", args, 1);
                String suffix = getStringArg(getSpec(), "suffix", args, 2);

                return DEFAULT.formatPercentage(value, decimals, prefix, suffix);
            }
            @Override
            public String getSpec() {
                return "percentage(decimals, [prefix], [suffix])";
            }
        });

        // Same argument order as percentage; the value is printed without any symbol.
        standardFunctions.put("number", new ValueNode.AbstractValueFormatter() {
            @Override
            public String format(ValueNode value, Object[] args) throws Exception {
                String decimals = getStringArg(getSpec(), "decimals", args, 0);
                String prefix = getStringArg(getSpec(), "prefix", args, 1);
                String suffix = getStringArg(getSpec(), "suffix", args, 2);

                return DEFAULT.formatNumber(value, decimals, prefix, suffix);
            }
            @Override
            public String getSpec() {
                return "number(decimals, [prefix], [suffix])";
            }
        });
    }
}
