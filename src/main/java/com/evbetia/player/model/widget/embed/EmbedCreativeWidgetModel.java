/*
 * Embeds another creative inside this widget: a key, either fixed or evaluated from a template,
 * becomes an EmbedCompositeItem that is the widget's only child. init picks the key and calls
 * createContent, which checks the key, rejects cycles through enclosing embed widgets, swaps the
 * child under the widget's lock and registers modifiedListener with the player's content change
 * dispatcher. Template changes and dispatcher callbacks both lead back to createContent, so the
 * child is rebuilt when its key or content time changes. When a child finishes loading, it
 * refreshes the display label and dispatches a content update, but only while it is still the
 * current child.
 */
package com.evbetia.player.model.widget.embed;

import com.google.gson.annotations.Expose;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.CompositeItemContent;
import com.evbetia.player.model.item.change.ContentChangeDispatcher;
import com.evbetia.player.model.script.TemplateEngine;
import com.evbetia.player.model.update.NotifyUpdateHandler;
import com.evbetia.player.model.update.UpdateException;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.WrapperWidgetModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Context element that points to deployed content
 */

public class EmbedCreativeWidgetModel extends WrapperWidgetModel<EmbedCreativeWidgetModel> {

    /**
     * Key of content item to be embedded.
     * Could be static or key of some content parameter
     * @see #isExpression
     */
    @Expose
    String contentKey;
    /**
     * Handed unchanged to every item that createContent builds.
     */
    @Expose
    public Map<String,String> contentParametersMapping;
    /**
     * indicates that contentKey can change dynamically as content parameter or some other expression
     */
    @Expose
    boolean isExpression;
    /**
     * Receives the templates that evaluateTemplate returns in init when the key is an expression.
     */
    List<TemplateEngine.ITemplate> templates = new ArrayList<TemplateEngine.ITemplate>(1);

    /**
     * Actual embedded payload
     */
    private String creativeKey;
    /**
     * Set by createContent from CompositeItem.cacheKey; init hands this field to
     * NotifyUpdateHandler before createContent assigns it.
     */
    private String cacheKey;
    /**
     * Written under the widget lock in createContent and onItemLoadComplete but read without it by
     * getDisplayName, hence volatile.
     */
    private volatile String displayLabel;
    /**
     * The current child; onItemLoadComplete compares against it so that loads finishing on
     * replaced items are ignored.
     */
    CompositeItem embeddedItem;

    /**
     * Gets the re-evaluated key text; before init, or when the text equals the current
     * creativeKey, nothing happens, otherwise the child is rebuilt for the new key.
     */
    WidgetModel<EmbedCreativeWidgetModel>.TemplateChangeListener keyChangeListener =
                     new WidgetModel<EmbedCreativeWidgetModel>.TemplateChangeListener() {
        @Override
        public void onContentChange(CharSequence content) {
            if (isInitialized()) {
                String _newKey = content.toString();
                if (!StringUtils.equals(_newKey, creativeKey)) {
                    dispatchNotificationIfEnabled("embedded key " + creativeKey + " changed to " + _newKey + ", reloading");
                    createContent(_newKey);
                }
            }
        }
    };



    @Override
    public void init(int order) {
        if (!isInitialized()) {
            try {
                // The handler is installed before the key is resolved, so it exists even if the
                // steps below throw.
                setUpdateHandler(new NotifyUpdateHandler<EmbedCreativeWidgetModel>(this, cacheKey, true));
                // This local shadows the field; the catch block below reads the field, which
                // createContent sets only if the key got through its checks.
                String creativeKey;
                if (!isExpression) {
                	creativeKey = contentKey;
                } else {
                    // Passing keyChangeListener makes later changes of the evaluated key call back
                    // into createContent.
                    CharSequence evaluatedKey = evaluateTemplate(contentKey, keyChangeListener, templates);
                    creativeKey = evaluatedKey.toString();
                }
                // isInitialized is still false here, so createContent attaches the new item
                // without calling its preload or init.
                createContent(creativeKey);
                super.preload(order);
                super.init(order);
            } catch (Exception e) {
                // Appends the configured key when it differs from the resolved one, for example
                // "... / someParam" when contentKey named a parameter.
                String msg = "embed init error " + getDisplayName() + (!StringUtils.equals(creativeKey, contentKey)?"/ " + contentKey:"");
                dispatchFailure(msg, e);
            }
        }
    }

    @Override
    public synchronized void terminate() {
        if (!isTerminated()) {
            // Checked so the listener is removed only once, even if terminate is called again.
            getRoot().getPlayer().getContentChangeDispatcher().removeModifiedListener(modifiedListener);
        }
        super.terminate();
    }

    public String getCreativeKey() {
        return creativeKey;
    }

    /**
     * Walks outward: throws if this widget's root has the candidate key, else repeats the check in
     * the widget that embeds this root. Example: A embeds B and B tries to embed A; B's root is
     * not A, but B's parent widget has root A, so it throws. createContent calls this outside its
     * try block, so the exception reaches createContent's caller.
     */
    public void validateRecursion(String creativeKey, EmbedCreativeWidgetModel source) {
        // check recursion through embedded creative
        if (this.getRoot().getKey().equals(creativeKey)) {
            throw new RuntimeException("infinite recursion through embedded creative " + source.getRoot().name + " in  " + getRoot().name);
        }
        if (getRoot().getParentItem() instanceof EmbedCompositeItem) {
            EmbedCompositeItem parentItem = (EmbedCompositeItem) getRoot().getParentItem();
            parentItem.getParentWidget().validateRecursion(creativeKey, source);
        }
    }


    private void createContent(String creativeKey) {
        // validate input key
        if( StringUtils.isEmpty(creativeKey) || creativeKey.length() <= 10) {
            String msg = ( StringUtils.isEmpty(creativeKey)? "No creative selected" : "Invalid creative key '" + creativeKey +"'") + " for " + getDisplayName();
            dispatchFailure(msg, null);
        }
        else {
            setErrorText(null);
            // check recursion through embedded creative
            validateRecursion(creativeKey, this);

            try {
                String cacheKey = CompositeItem.cacheKey(creativeKey);
                EmbedCompositeItem newItem = new EmbedCompositeItem(creativeKey, getRoot().getPlaylistKey(), getRoot().getPlayer(), this);
                newItem.creativeLabel = creativeKey;
                // The new item's time is the larger of the dispatcher's recorded time, which
                // defaults to 0, and the old item's, so a rebuild never moves it back. Example:
                // dispatcher 0 and old item 500 give 500; 0 and no old item give the -3 below.
                long lastModified = getRoot().getPlayer().getContentChangeDispatcher().getModified(creativeKey, 0L);
                if (embeddedItem != null) {
                    lastModified = Math.max(lastModified, embeddedItem.contentModified);
                }
                if (lastModified==0) {
                    // no known modification time yet
                    lastModified = -3L;
                }
                newItem.contentModified = lastModified;
                newItem.contentParametersMapping = contentParametersMapping;

                // Held so that the child swap, the field updates and the listener registration are
                // seen as one step by the synchronized methods onContentChange, onContentReset,
                // getEmbeddedItem and onItemLoadComplete.
                synchronized (this) {
                    this.removeChildren();
                    this.creativeKey = creativeKey;
                    this.cacheKey = cacheKey;
                    displayLabel = super.getDisplayName() + " " + getKeyLabel(creativeKey);
                    embeddedItem = newItem;
                    children.add(embeddedItem);
                    // Registers for the creativeKey just stored, with the new item's time as the
                    // minimum cache time.
                    addModifiedListener(newItem.contentModified);
                }
                // Only reloads after the widget is up load the new item at once; during init the
                // item is left as it is.
                if (isInitialized()) {
                    newItem.preload(getOrder());
                    newItem.init(getOrder());
                }
            } catch (Throwable e) {
                String msg = this.name + " - embed create error '" + getDisplayName() + "'";
                logError(msg, e);
                dispatchFailure(msg, e);
            }
        }
    }

    /**
     * Bridges dispatcher events for the embedded key into the synchronized handlers below.
     */
    ContentChangeDispatcher.ContentChangeListener modifiedListener = new ContentChangeDispatcher.ContentChangeListener() {

        @Override
        public void onChange(String changedKey, Long addToCacheTime) {
            onContentChange(changedKey, addToCacheTime, false);
        }

        @Override
        public void onReset(String changedKey, Long addToCacheTime) {
            onContentReset(changedKey, addToCacheTime);
        }
    };

    /**
     * Rebuilds when force is set, or when the key matches the current child and addToCacheTime is
     * null or newer than the child's time; force alone skips every other test. Example: child time
     * 1000 with 1500 rebuilds, with 900 does not. It rebuilds with the same creativeKey and
     * returns whether it did.
     */
    private synchronized boolean onContentChange (String changedKey, Long addToCacheTime, boolean force) {
        boolean refreshed = false;
        if (isInitialized() && !isTerminating()) {
            CompositeItem item = getEmbeddedItem();
            //force error recovery load or if cacheTime is more recent than item.contentModified
            if (force || item!=null && StringUtils.equals(changedKey, item.getCreativeKey()) &&
                    (addToCacheTime==null || item.contentModified < addToCacheTime)
                    ){
                logTrace("ContentChangeListener onChange - changed " + changedKey + " " + addToCacheTime);
                createContent(creativeKey);
                refreshed = true;
            } else {
                logTrace("ContentChangeListener onChange - not changed " + changedKey + " " + addToCacheTime);
            }
        }
        return refreshed;
    }

    /**
     * A reset forces a rebuild while the widget has an error; if no rebuild happens, the listener
     * is registered again with addToCacheTime as its minimum time.
     */
    private synchronized void onContentReset (String changedKey, Long addToCacheTime) {
        if (isInitialized() && !isTerminating()) {
            logTrace("ContentChangeListener onReset");

            if(onContentChange(changedKey, addToCacheTime, hasError()) == false){
                logTrace("ContentChangeListener onReset - add listener");
                addModifiedListener(addToCacheTime);
            }
        }
    }


    /**
     * Labels the registration with the widget name, or the display name when the name is blank;
     * hitting the dispatcher's embed limit becomes a failure, not an exception.
     */
    private void addModifiedListener(long minCacheTime){
        try {
            getRoot().getPlayer().getContentChangeDispatcher().addModifiedListener(modifiedListener, creativeKey, minCacheTime, (!StringUtils.isBlank(name)?name:getDisplayName()));
        } catch (ContentChangeDispatcher.EmbedLimitException limitEx) {
            dispatchFailure(limitEx.getMessage(), null);
        }
    }

    @Override
    public boolean isCompletelyLoaded() {
        // block auto advance while error pending
        return super.isCompletelyLoaded() && StringUtils.isEmpty(this.getErrorText());
    }

    public synchronized CompositeItem getEmbeddedItem() {
        return embeddedItem;
    }

    public boolean isExpression() {
        return isExpression;
    }

    /**
     * Example: key "abcdefghijk" with contentKey "p.key" gives "abcdefghijk/ p.key"; when both are
     * equal, only the key is returned.
     */
    public String getKeyLabel (String key) {
        return key + (!StringUtils.equals(key, contentKey)?"/ " + contentKey:"");
    }

    @Override
    public String getDisplayName() {
        // Prefixes "'name' widget " when a name is set, then uses displayLabel, falling back to
        // the base display name until createContent has run.
        return (!StringUtils.isBlank(name)?"'" + name + "' widget ":"") + (displayLabel!=null?displayLabel:super.getDisplayName());
    }

    @Override
    public String getCreativeSkipReason() {
        // Returns the embedded content's skip reason, or null while nothing is loaded.
        if (embeddedItem!=null && embeddedItem.playerContent!=null) {
            return embeddedItem.playerContent.getCreativeSkipReason();
        }
        return null;
    }

    /**
     * A class that has overriden behavior of message routing and
     * also content modification times are propagated
     */
    public static class EmbedCompositeItem extends CompositeItem {
        /**
         * The embedding widget; its lock guards contentModified and creativeLabel updates, and it
         * receives load and skip callbacks.
         */
        final EmbedCreativeWidgetModel parentWidget;

        public EmbedCompositeItem(String creativeKey, String playlistKey, ScreenPlayerModel player, EmbedCreativeWidgetModel parentWidget) {
            super();
            this.setCreativeKey(creativeKey);
            this.parentWidget = parentWidget;
            this.setup(player, null, playlistKey);
            //procedure to setup content isn't completed here
        }

        @Override
        public CompositeItemContent loadComplete(String rawContent) throws UpdateException {
            // contentModified only moves forward, and is updated under the parent's lock, the same
            // one createContent holds while reading it. The parent callback runs after that lock
            // is released.
            CompositeItemContent newContent = super.loadComplete(rawContent);
            if (newContent!=null) {
                synchronized (this.parentWidget) {
                    if (newContent.modifiedDate > this.contentModified) {
                        this.contentModified = newContent.modifiedDate;
                    }
                    if (newContent.contentObject!=null) {
                        this.creativeLabel=newContent.contentObject.name;
                    }
                }
                // load complete callback and message propagation
                parentWidget.onItemLoadComplete(this, newContent);
            }
            return newContent;
        }

        public EmbedCreativeWidgetModel getParentWidget() {
            return parentWidget;
        }

        @Override
        public void onSkipCreative(String skipReason) {
            // send skip message to parent widget
            parentWidget.onSkipCreative(skipReason);
        }

        @Override
        public boolean isLoopedOnSchedule() {
            // make sure the embedded creative is not looped before being started
            return false;
        }

        /**
         * Embedded items never block playback themselves.
         */
        @Override
        public boolean isAllowedToPlay() {
            return true;
        }

        @Override
        public boolean isPlaylistAllowedToPlay() {
        	return true;
        }


    }

    /**
     * Only the current child may update the label; results from a replaced item return early
     * without dispatching.
     */
    public void onItemLoadComplete(EmbedCompositeItem item, CompositeItemContent newContent) {
        synchronized (this) {
            if (this.embeddedItem != item){
                return;
            }
            // Example: base name "Embed", label "Menu", key equal to contentKey "abcdefghijk"
            // gives "Embed 'Menu' abcdefghijk".
            displayLabel = super.getDisplayName() + " '" + item.creativeLabel + "' " + getKeyLabel(creativeKey);
        }
        dispatchUpdate(ModelUpdateInfo.UPDATE_CONTENT);
    }

}
