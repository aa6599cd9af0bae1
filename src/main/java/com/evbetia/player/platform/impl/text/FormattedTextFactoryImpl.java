/*
 * Factory that builds the span-based formatted text and string types and passes the layout version
 * through. Overloads without a version use -1, which is below the threshold of 4 that turns on
 * hyphen breaking and line-height spans.
 */
package com.evbetia.player.platform.impl.text;

import android.text.Html;

import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;

public class FormattedTextFactoryImpl implements IFormattedText.TextFactory {
  @Override
  public IFormattedText create(int layoutVersion) {
    return new FormattedTextImpl(layoutVersion);
  }

  @Override
  public IFormattedText create(CharSequence text, int layoutVersion) {
    return new FormattedTextImpl(text, layoutVersion);
  }

  @Override
  public IFormattedText create(CharSequence text) {
    return new FormattedTextImpl(text, -1);
  }

  @Override
  public IFormattedString createString(CharSequence text, int layoutVersion) {
    return new FormattedTextImpl.FormattedStringImpl(text, layoutVersion);
  }

  @Override
  public IFormattedString createString(CharSequence text) {
    return new FormattedTextImpl.FormattedStringImpl(text, -1);
  }

  @Override
  public String htmlToText(final String html) {
    // Html.fromHtml parses tags and entities into styled text, and toString drops the styling,
    // leaving plain text.
    CharSequence text = Html.fromHtml(html);
    return text.toString();
  }
}
