/*
 * Holds a text widget's raw text and format and turns them into the formatted text it displays.
 * When textFormatSettings is set, init decodes it from Base64 as UTF-8 markup and parses it with a
 * SAX TextFlowHandler into styled content and a default format. Otherwise it normalizes the plain
 * text field to platform line separators and applies an Arial default. Either source first passes
 * through evaluateTemplate, which ties changeListener to the templates list; later template
 * changes rerun apply with isInit false and dispatch a content update. Parse failures are logged
 * and shown as error text instead of being thrown.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.text.IFormattedString;
import com.evbetia.player.model.text.IFormattedText;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.TextFlowHandler;
import com.evbetia.player.model.widget.base.TextFormatData;
import com.evbetia.player.model.widget.base.TextFormatWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.util.Strings;
import com.evbetia.util.OsUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TextWidgetModel extends TextFormatWidgetModel<TextWidgetModel> {
    /**
     * Global format for the widget. In text-flow mode, init replaces it with the default format
     * parsed from the markup, so values set on it before init are lost in that mode.
     */
    @Expose protected TextFormatData textFormat;
    @Expose protected String text;
    /**
     * Base64 text of UTF-8 flow markup. A non-null value switches init, apply and hasTextFlow to
     * the text-flow path.
     */
    @Expose protected String textFormatSettings;
    
    private CharSequence formattedText; // internal attribute
    
    /**
     * Layout version handed unchanged to the formatted-string factory and to TextFlowHandler.
     */
    @Expose
    private int textLayoutVersion;
    protected boolean disablePaddding = false;
    protected boolean enableLineAdjustment = true;
    
    /**
     * Once the model has a root, the root's model scale is pushed into the new format. Before
     * that, the format keeps whatever scale it already had.
     */
    public void setTextFormat(TextFormatData textFormat) {
    	this.textFormat = textFormat;
    	if (getRoot() != null){
    		if (textFormat != null ){
    			textFormat.setScale(this.getRoot().getModelScale());
    		}
    	}
    }
    
    @Override
    public TextFormatData getTextFormat() {
        // Creates an empty format on first access so callers never receive null; going through
        // setTextFormat also applies the root scale.
        if (textFormat == null) {
            setTextFormat(new TextFormatData());
        }
        return this.textFormat;
    }
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
    
    public CharSequence getFormattedText() {
        return formattedText != null ? formattedText : "";
    }
    
    public void setFormattedText(CharSequence formattedText) {
        // Null is stored as the empty string, so the fallback in getFormattedText only matters
        // before the first call here.
        this.formattedText = (formattedText != null) ? formattedText : "";
    }
    
    public boolean hasTextFlow() {
        return (textFormatSettings != null);
    }
    
    @Override
    public void init(int order) {
        super.init(order);
        try {
            String text;
            // Text-flow mode: the stored settings are Base64-decoded and read as UTF-8 before
            // template evaluation.
            if (textFormatSettings != null) {
                text = new String(Strings.base64Decode(textFormatSettings), Strings.UTF8);
            } else {
                // Plain-mode defaults: with no font family, Arial is used, and if no size was
                // given either, an unscaled size of 36 (12 times 3).
                if (StringUtils.isEmpty(textFormat.fontFamily)) {
                    textFormat.fontFamily = "Arial";
                    if (!textFormat.hasFontSize()) {
                    	textFormat.setUnscaledFontSize(12f * 3f);
                    }
                }
                
                // parse text
                text = getText().replace("\r", "");
                // Carriage returns are stripped first so a CRLF pair yields one platform
                // separator; for example, a\r\nb becomes a, separator, b.
                text = text.replace("\n", System.getProperty("line.separator"));
            }
            
            // A notify handler is installed only when none exists, so a handler set beforehand is
            // kept.
            if (getUpdateHandler() == null){
            	setUpdateHandler(new NotifyUpdateHandler<TextWidgetModel>(this));
            }
            // Later changes to these templates re-enter through changeListener.onContentChange
            // rather than through init.
            CharSequence content = evaluateTemplate(text, changeListener, this.templates);
            // isInit true lets the text-flow path overwrite textFormat with the parsed defaults;
            // template-driven reapplies pass false and keep the current format.
            apply(content, true);
        } catch (Exception ex) {
            logError("error parsing text", ex);
            setErrorText("error parsing text " + ex);
        }
    }

    /**
     * Chooses the path from textFormatSettings and, like init, turns any failure into a logged
     * error plus error text, so listener-driven updates do not throw.
     */
    private void apply(CharSequence content, boolean isInit) {
    	try {
            if (textFormatSettings != null) {
            	applyTextFlow(content, isInit);
            } else {
            	applyText(content, isInit);
            }
        } catch (Exception ex) {
            logError("error parsing text", ex);
            setErrorText("error parsing text " + ex);
        }
	}

    private void applyText(CharSequence text, boolean isInit) throws Exception {
        // On Android only, an underline decoration is applied by wrapping the whole text in a
        // formatted string underlined from 0 to its length.
        if (OsUtil.isAndroid() && ObjectUtils.equals(getTextFormat().textDecoration, "underline")) {
            IFormattedString text1 = IFormattedText.FACTORY.createString(text, this.textLayoutVersion);
            text1.setUnderline(0, text1.length());
            text = text1;
        }
        CharSequence extensionResult = applyExtendedFormat(text);
        setFormattedText(extensionResult);
    }
    
    private void applyTextFlow(CharSequence text, boolean isInit) throws Exception {
        // A new handler is built for each parse from the player's font manager, the layout version
        // and the model scale.
        TextFlowHandler handler = new TextFlowHandler(getRoot().getPlayer().getFontManager(), this.textLayoutVersion, getModelScale());
        
        
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        // Disables expansion of external entities in the markup; if the parser rejects these
        // features, it keeps its own defaults.
        try {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (SAXException ignored) {
            // feature not supported by this parser
        }
        xr.setContentHandler(handler);
        
        InputSource inputSource = new InputSource(new CharSequenceReader(text));
        xr.parse(inputSource);
        
        if (isInit) {
            // apply defaults from cdata into "global" settings
            textFormat = handler.getDefaultFormat();
            // The parsed default format may lack a font family or vertical alignment; Arial and
            // top fill those gaps.
            if (textFormat.fontFamily == null) {
                textFormat.fontFamily = "Arial";
            }
            if (textFormat.verticalAlign == null) {
                textFormat.verticalAlign = "top";
            }
        }
        // The stored content is whatever the handler collected during the parse.
        setFormattedText(handler.getContent());
    }
    
	@Override
	public void markAccessed() {
		super.markAccessed();

	}
	
    /**
     * Hook for subclasses to post-process text on the plain path only; the text-flow path never
     * calls it. The base version returns its input unchanged.
     */
    public CharSequence applyExtendedFormat(CharSequence text) {
        return text;
    }

    public boolean isDisablePaddding() {
        return disablePaddding;
    }

    public boolean isEnableLineAdjustment() {
        return enableLineAdjustment;
    }

	public void updateText() {
	}
	
    public int getTextLayoutVersion() {
        return textLayoutVersion;
    }
    private List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>(1);
    /**
     * Re-renders on template change without resetting textFormat, then notifies observers with
     * UPDATE_CONTENT.
     */
    WidgetModel<TextWidgetModel>.TemplateChangeListener changeListener = new TemplateChangeListener() {
        @Override
        public void onContentChange(CharSequence content) {
            apply(content, false);
            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }
    };
}
