/*
 * Spannable string that memoises span queries by start, end and kind, using the SpanCache from
 * QueryCachingSpannableStringBuilder. Queries for SpanWatcher or TextWatcher return a reused empty
 * array, so callers see no watchers.
 */
package com.evbetia.player.platform.impl.text;

import android.text.SpanWatcher;
import android.text.SpannableString;
import android.text.TextWatcher;

public class QueryCachingSpannableString extends SpannableString {
  public QueryCachingSpannableStringBuilder.SpanCache spanCache;

  public boolean cacheEnabled                        = true;
  public boolean enableWatchers                      = false;
  public SpanWatcher[]  emptySpanWatchers;
  public TextWatcher[]  emptyTextWatchers;

  public QueryCachingSpannableString(CharSequence text) {
    super(text);
  }

  @Override
  public <T> T[] getSpans(int queryStart, int queryEnd, Class<T> kind) {
    if (kind == SpanWatcher.class) {
      // The empty arrays and the cache are created on first use, so a string that is never queried
      // allocates none of them.
      if (emptySpanWatchers == null) {
        emptySpanWatchers = new SpanWatcher[]{};
      }

      return (T[]) emptySpanWatchers;
    } else if (kind == TextWatcher.class) {
      if (emptyTextWatchers == null) {
        emptyTextWatchers = new TextWatcher[]{};
      }

      return (T[]) emptyTextWatchers;
    } else {
      if (spanCache == null) {
        spanCache = new QueryCachingSpannableStringBuilder.SpanCache();
      }

      T[] cachedSpans = spanCache.get(queryStart, queryEnd, kind);

      if (cachedSpans == null) {
        // On a miss, SpannableString answers and its array is stored, so later identical queries
        // get that same array instance.
        cachedSpans = super.getSpans(queryStart, queryEnd, kind);
        spanCache.put(queryStart, queryEnd, kind, cachedSpans);
      }

      return cachedSpans;
    }
  }
}
