/*
 * Spannable builder that memoises span queries in a SpanCache keyed by start, end and span class,
 * and answers watcher queries with fixed empty arrays. The cache is a two-level SparseArray over
 * start and end, with a small map of classes for each pair. get returns null for any unknown key,
 * which getSpans treats as a miss and fills from the builder's own query.
 */
package com.evbetia.player.platform.impl.text;

import android.text.SpanWatcher;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

public class QueryCachingSpannableStringBuilder extends SpannableStringBuilder {
  // caches span query results by start, end and span class
  public static class SpanCache {
    /**
     * Example: a StyleSpan query over 0 to 10 is stored at queryCache[0][10] under
     * StyleSpan.class.
     */
    public SparseArray<SparseArray<Map<Class<?>, Object>>> queryCache = new SparseArray<>();

    /**
     * Overwrites any array already stored for the same start, end and kind. Inner arrays and maps
     * are created on demand.
     */
    public <T> void put(int queryStart, int queryEnd, Class<T> kind, T[] value) {
      SparseArray<Map<Class<?>, Object>> startElement = queryCache.get(queryStart);

      if (startElement == null) {
        startElement = new SparseArray<>(10);
        queryCache.put(queryStart, startElement);
      }

      Map<Class<?>, Object> endElement = startElement.get(queryEnd);

      if (endElement == null) {
        endElement = new HashMap<>(5);
        startElement.put(queryEnd, endElement);
      }

      endElement.put(kind, value);
    }

    public <T> T[] get(int queryStart, int queryEnd, Class<T> kind) {
      SparseArray<Map<Class<?>, Object>> startElement = queryCache.get(queryStart);

      if (startElement == null) {
        return null;
      }

      Map<Class<?>, Object> endElement = startElement.get(queryEnd);

      if (endElement == null) {
        return null;
      }

      // The unchecked cast holds because put stores each array only under its own kind.
      return (T[]) endElement.get(kind);
    }
  }

  public SpanCache spanCache;

  /**
   * Created when the builder is constructed, unlike in the string variant, and returned for every
   * watcher query.
   */
  public SpanWatcher[] emptySpanWatchers = new SpanWatcher[]{};
  public TextWatcher[] emptyTextWatchers = new TextWatcher[]{};

  public boolean cacheEnabled                        = true;
  public boolean enableWatchers                      = false;

  public QueryCachingSpannableStringBuilder() {
    super();
    // Every constructor sets up its own cache, and getSpans relies on it being present.
    spanCache = new SpanCache();
  }

  public QueryCachingSpannableStringBuilder(CharSequence text, int start, int end) {
    super(text, start, end);
    spanCache = new SpanCache();
  }

  public QueryCachingSpannableStringBuilder(CharSequence text) {
    super(text);
    spanCache = new SpanCache();
  }

  @Override
  public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
    if (kind == SpanWatcher.class) {
      // Callers that look up watchers this way, including the builder's own change notifications,
      // find none.
      return (T[]) emptySpanWatchers;
    } else if (kind == TextWatcher.class) {
      return (T[]) emptyTextWatchers;
    } else {
      T[] cachedSpans = spanCache.get(queryStart, queryEnd, kind);

      if (cachedSpans == null) {
        cachedSpans = super.getSpans(queryStart, queryEnd, kind);
        spanCache.put(queryStart, queryEnd, kind, cachedSpans);
      }

      return cachedSpans;
    }
  }
}
