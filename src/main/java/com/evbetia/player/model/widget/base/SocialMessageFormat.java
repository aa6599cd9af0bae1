/*
 * Formats the text of a social message. apply styles URLs, @user mentions and #hashtags with their
 * own text formats, then optionally shortens or replaces each URL. Formats are located on the
 * original string. The URL replacements are then made in the same text object, with an offset
 * tracking how earlier replacements changed its length.
 */
package com.evbetia.player.model.widget.base;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.widget.base.font.FontManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SocialMessageFormat implements TextFormatData.IContentFormatter
{
	public static String STRIP_URL_UNCHANGED = null;
	public static String STRIP_URL_DOMAIN = "Domain";
	public static String STRIP_URL_LAST_PART = "Last Part";
	public static String STRIP_URL_REPLACE = "Replace";
	
	public static Pattern REGEX_URL_REPLACE_TEXT = Pattern.compile("(https?:\\/\\/[^\\s]*+)", Pattern.CASE_INSENSITIVE);
	public static Pattern REGEX_URL_DOMAIN = Pattern.compile("https?:\\/\\/([^\\s\\/]*+)[^\\s]*+",  Pattern.CASE_INSENSITIVE);
	public static Pattern REGEX_URL_LAST_PART = Pattern.compile("https?:\\/\\/(?:[^\\s\\/]*+\\/)*+([^\\s\\?\\.]*+)(?:\\.[^\\s\\?]*+)*+(?:\\?[^\\s]*+)*+",  Pattern.CASE_INSENSITIVE);
	public static Pattern REGEX_URL = Pattern.compile("(https?:\\/\\/[^\\s]*+)", Pattern.CASE_INSENSITIVE);
	/**
	 * A mention or hashtag counts only at the start of the text or after one whitespace character,
	 * which is included in the match. A mention may also follow a dot at the very start.
	 */
	public static Pattern REGEX_USER = Pattern.compile("((?:^\\.?|[\\s]{1})@[^\\s]+)", Pattern.CASE_INSENSITIVE);
	public static Pattern REGEX_HASHTAG = Pattern.compile("((?:^|[\\s]{1})#[^\\s]+)", Pattern.CASE_INSENSITIVE);
	
	@Expose public boolean skipEmptyEntries;
	@Expose public String stripUrlMode;
	@Expose protected String stripUrlReplaceText;
	@Expose public TextFormatData urlFormat;
	@Expose public TextFormatData userFormat;
	@Expose public TextFormatData hashtagFormat;
	@Expose private int textLayoutVersion;

	protected String _urlReplaceText;

	/**
	 * Empty means none of the options is set; textLayoutVersion and the replace text are not
	 * considered. In that case apply returns the text unchanged.
	 */
	public boolean isEmpty()
	{
		return !skipEmptyEntries && stripUrlMode == null &&
				(urlFormat == null || urlFormat.isEmpty()) &&
				(userFormat == null || userFormat.isEmpty()) &&
				(hashtagFormat == null || hashtagFormat.isEmpty()); 
	}
	
	public void resetEmpty()
	{
		skipEmptyEntries = false;
		stripUrlMode = null;
		urlFormat = null;
		userFormat = null;
		hashtagFormat = null;
	}
	
	public boolean requiresTextFlow()
	{
		return (!isEmpty() &&  hasUrlFormat()) ||
				(userFormat != null && !userFormat.isEmpty()) ||
				(hashtagFormat != null && !hashtagFormat.isEmpty()); 
	}
	
	/**
	 * In replace mode, the URL format counts only when the replacement text is non-empty.
	 */
	public boolean hasUrlFormat()
	{
		return (urlFormat != null && !urlFormat.isEmpty()) && 
				(!STRIP_URL_REPLACE.equals(stripUrlMode) || 
						(STRIP_URL_REPLACE.equals(stripUrlMode) && getStripUrlReplaceText().length() > 0));
		
	}
	
	@Override
	public CharSequence apply(CharSequence text, TextFormatData defaultFormat, FontManager fontManager)
	{
		if (isEmpty() || text == null)
			return text;
		
		IFormattedText content;
		// Text that is already formatted is changed in place and returned; plain text is wrapped
		// first.
		if (text instanceof IFormattedText)
			content = (IFormattedText) text;
		else
			content = IFormattedText.FACTORY.create(text, textLayoutVersion);
		String textContent = text.toString();
				
		if (hasUrlFormat())
		{
			urlFormat.applyFormat(REGEX_URL, content, textContent, defaultFormat, fontManager);
		}
		
		if (userFormat != null && !userFormat.isEmpty())
		{
			userFormat.applyFormat(REGEX_USER, content, textContent, defaultFormat, fontManager);
			
		}
		
		if (hashtagFormat != null && !hashtagFormat.isEmpty())
		{
			hashtagFormat.applyFormat(REGEX_HASHTAG, content, textContent, defaultFormat, fontManager);
			
		}
		
		if (stripUrlMode != null)
		{
			Pattern regex;
			String replacement = null;
			if (stripUrlMode.equals(STRIP_URL_DOMAIN))
			{
				regex = REGEX_URL_DOMAIN;
			}
			else if (stripUrlMode.equals(STRIP_URL_LAST_PART))
			{
				regex = REGEX_URL_LAST_PART;
			}
			else
			{
				regex = REGEX_URL_REPLACE_TEXT;
				replacement = getStripUrlReplaceText();
			}
			
			Matcher urlMatcher = regex.matcher(textContent);
			// positions shift as earlier matches are replaced with text of a different length
			int replaceOffset = 0;
			while (urlMatcher.find())
			{
				String replaceText;
				if (replacement != null)
				{
					replaceText = replacement;
				}
				else
				{
					replaceText = urlMatcher.group(1);
				}
				// Example: in Domain mode, a 30-character URL at index 4 becomes a.com. The offset
				// becomes 5 - 30 = -25, so the next match is shifted 25 to the left.
				int replacedStart = urlMatcher.start(0) + replaceOffset;
				int replacedEnd = urlMatcher.end(0) + replaceOffset;
				replaceOffset += replaceText.length() - replacedEnd + replacedStart;
				content.replaceAt(replacedStart, replacedEnd, replaceText);
			}
		}
		
		return content;
	}

	public String getStripUrlReplaceText()
	{
		// Quoted with Matcher.quoteReplacement and cached on first use, so later changes to
		// stripUrlReplaceText are not seen. Missing text becomes an empty string.
		if (_urlReplaceText == null)
		{
			if (stripUrlReplaceText != null)
				_urlReplaceText = Matcher.quoteReplacement(stripUrlReplaceText);
			else
				_urlReplaceText = "";
		}
		return _urlReplaceText;
	}

	public void setScale(ScaleTransform scale)
	{
		TextFormatData.setScale(scale, hashtagFormat, urlFormat, userFormat);
	}
}
