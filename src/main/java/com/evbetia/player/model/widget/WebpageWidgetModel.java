/*
 * Webpage widget whose URL is a template: init installs a NotifyUpdateHandler and evaluates the
 * base URL once, and each template change stores the new expansion and dispatches a content
 * update. getUrl returns only the expanded URL, so it is null until init evaluates it.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.widget.base.BrowserWidgetModel;

import java.util.ArrayList;
import java.util.List;

public class WebpageWidgetModel extends BrowserWidgetModel<WebpageWidgetModel> {
    private String expandedUrl;
    private List<TemplateEngine.ITemplate> templates = new ArrayList<>();

    @Override
    public void init(int order) {
        super.init(order);
        if (getUpdateHandler() == null) {
            setUpdateHandler(new NotifyUpdateHandler<>(this));
            // super.getUrl is needed here because the override returns expandedUrl, which is still
            // unset at this point.
            expandedUrl = evaluateTemplate(super.getUrl(), templateChangeListener, templates).toString();
        }
    }

    @Override
    public String getUrl() {
        return expandedUrl;
    }

    TemplateEngine.ITemplateListener templateChangeListener = new TemplateChangeListener() {
        @Override
        public void onContentChange(CharSequence content) {
            WebpageWidgetModel.this.expandedUrl = content.toString();

            dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
        }
    };
}
