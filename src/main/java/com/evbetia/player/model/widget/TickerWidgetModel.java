/*
 * Models a ticker whose entries each have a title and text that may contain template expressions.
 * init evaluates each such field once and writes the result back into the entry. It keeps the
 * templates in a map keyed title_N or text_N by entry position. Each field gets its own listener,
 * which rewrites only that field, rebuilds the rolling content from all entries and dispatches a
 * content update.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.RollingTextWidgetModel;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryData;
import com.evbetia.player.model.widget.base.rollingtext.TextEntryListData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TickerWidgetModel extends RollingTextWidgetModel<TickerWidgetModel> {
    @Expose TextEntryListData textEntries = new TextEntryListData();
    
    /**
     * Replaces a null entry list with an empty one before use, so callers always get a list.
     */
    public List<TextEntryData> getTickerEntries() {
        if (textEntries == null) {
            textEntries = new TextEntryListData();
        }
        return textEntries.getEntries();
    }

    @Override
    public void init(final int order) {
        super.init(order);
        if (this.getUpdateHandler() == null){
        	this.setUpdateHandler(new NotifyUpdateHandler<TickerWidgetModel>(this));
        }
        // Drops template lists from a previous init, including keys for positions that no longer
        // exist.
        templates.clear();
        final List<TextEntryData> textEntryList =  getTickerEntries();
        for (final TextEntryData textEntryData : textEntryList) {
        	final TemplateEngine te = TemplateEngine.instance();
        	// Entries where neither field may hold an expression are left untouched and get no
        	// templates.
        	if (te.mayHaveExpression(textEntryData.title) || te.mayHaveExpression(textEntryData.text)){
        		// The position forms the keys; the first entry, for example, uses title_0 and
        		// text_0.
        		final int pos = textEntryList.indexOf(textEntryData);
        		List<TemplateEngine.ITemplate> titleTemplate = new ArrayList<TemplateEngine.ITemplate>();
        		List<TemplateEngine.ITemplate> textTemplate = new ArrayList<TemplateEngine.ITemplate>();
        		templates.put(String.format(TITLE_KEY_FORMAT, pos), titleTemplate);
        		templates.put(String.format(TEXT_KEY_FORMAT, pos), textTemplate);
        		// The evaluated string replaces the original field, so the expression text itself
        		// is no longer kept on the entry.
        		textEntryData.title = evaluateTemplate(textEntryData.title, getTitleListener(textEntryData), titleTemplate).toString();
        		textEntryData.text = evaluateTemplate(textEntryData.text, getTextListener(textEntryData), textTemplate).toString();
        	}
        }
        // Content is built once, after every entry has been evaluated.
        prepareContent(textEntryList, false);
    }

    /**
     * Captures a single entry: a change replaces only its title, then the whole list is prepared
     * again.
     */
    private TemplateEngine.ITemplateListener getTitleListener(final TextEntryData textEntryData) {
		return new WidgetModel<TickerWidgetModel>.TemplateChangeListener() {
				
				@Override
				public void onContentChange(CharSequence content) {
					textEntryData.title = content.toString();
					prepareContent(getTickerEntries(), false);
					dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
				}
			};
	}

	private TemplateEngine.ITemplateListener getTextListener(final TextEntryData textEntryData) {
		return new WidgetModel<TickerWidgetModel>.TemplateChangeListener() {
				
				@Override
				public void onContentChange(CharSequence content) {
					textEntryData.text = content.toString();
					prepareContent(getTickerEntries(), false);
					dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
				}
			};
	}

	private Map<String, List<TemplateEngine.ITemplate>> templates = new HashMap<String, List<TemplateEngine.ITemplate>>();
    private static final String TEXT_KEY_FORMAT = "text_%d";
    private static final String TITLE_KEY_FORMAT = "title_%d";
}
