/*
 * Root of a creative's widget tree. setup(...) binds the root to its player, playlist and parent
 * item, decides whether fonts are supported, and fills the content-parameter map. It may also
 * compute a model scale that fits the content to the display. Run it before init, because init
 * builds the volatile-store key from key and playlistKey and gets fonts through the player. init
 * resolves display alignment, registers fonts and listens for their errors, then starts updates.
 * Load state, loading elements, access marking and termination all combine the font collection
 * with the container's own children.
 */
package com.evbetia.player.model.widget;

import com.google.gson.annotations.Expose;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.store.IPropertyStore;
import com.evbetia.player.app.store.VolatileStore;
import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.ModelUpdateInfo;
import com.evbetia.player.model.ScreenPlayerModel;
import com.evbetia.player.model.base.IAsyncModelListener;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.script.ValueTree;
import com.evbetia.player.model.widget.base.ContainerWidgetModel;
import com.evbetia.player.model.widget.base.ScaleTransform;
import com.evbetia.player.model.widget.base.WebMediaCollection;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.font.FontElement;
import com.evbetia.player.model.widget.base.font.FontReference;
import com.evbetia.player.ui.graphics.Rect;
import com.evbetia.player.ui.view.ScaleAlignment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class RootWidgetModel extends ContainerWidgetModel<RootWidgetModel> {

    private static final String EMBED_CREATIVE_LABEL = "Embed creative";
    private static final String PARAMETERS = "@parameters";


    /**
     * Passed to the player's font manager in init, but only when font support is enabled.
     */
    @Expose
    List<FontReference> fontReferences = new ArrayList<>();

    /**
     * Font support requires a value of 3 or more.
     */
    @Expose
    int contentVersion =  0;

    @Expose
    String socialAuditType = null;

    @Expose
    String displayAlignV = null;

    @Expose
    String displayAlignH = null;



    ScreenPlayerModel player;

    /**
     * Replaced on every setup and otherwise only compared in the debug consistency check.
     */
    List<String> mediaReferenceKeys = new ArrayList<>();

    ScaleAlignment scaleAlignH;
    ScaleAlignment scaleAlignV; //cache

    String key;
    String playlistKey;
    CompositeItem parentItem;

    /**
     * Holds the font elements added by the font manager. Its load state is ANDed into the root's
     * state.
     */
    WebMediaCollection fontElements = new WebMediaCollection();

    final Map<String, ValueTree> contentParameters = new HashMap<>();
    /**
     * The same instance stays in the map; addCreativeParameters refills it in place.
     */
    private final ValueTree creativeParameters = new ValueTree();

    /**
     * Null until init. getVolatileStore and markAccessed use it afterwards.
     */
    private String volatileStoreKey;

    VolatileStore volatileStore;

    private  boolean embeddedContent = false;
    private  boolean isFontSupportEnabled;

    private final FontErrorListener fontErrorListener = new FontErrorListener();

    /**
     * The last reported font error. It is shown by getInfoText when the container reports nothing,
     * and cleared once every font has loaded.
     */
    private String fontLoadError = null;

    /**
     * Keeps the default scale unless setup() finds that the content must be resized to the
     * display.
     */
    private ScaleTransform modelScale = ModelElement.defaultModelScale;

    public boolean hasModelInitScale() {
        return modelScale.hasScale();
    }

    public void setup(CompositeItem parentItem, ScreenPlayerModel player,
                      String playlistKey, String key, List<String> mediaReferences)
    {
      // Debug-only check that a repeated setup did not change key, playlistKey or media
      // references. It only logs an error and does not stop the setup.
      if(isLogDebug()) {
          if ((!StringUtils.isEmpty(this.key) && !StringUtils.equals(key, this.key)) ||
              (!StringUtils.isEmpty(this.playlistKey) && !StringUtils.equals(playlistKey, this.playlistKey)) ||
              (!mediaReferenceKeys.isEmpty() && !this.mediaReferenceKeys.equals(mediaReferences)))
              logError("init - references differ!");
        }

        this.parentItem = parentItem;
        // Reset first, so a repeated setup with a different parent does not keep an old true
        // value.
        this.embeddedContent = false;
        if( parentItem != null) {
            String label = parentItem.creativeLabel;
            // The label is trimmed and compared without regard to case, so " embed CREATIVE "
            // counts as embedded.
            if( !StringUtils.isEmpty(label) && EMBED_CREATIVE_LABEL.equalsIgnoreCase(label.trim()) )
                this.embeddedContent = true;
        }
        this.key = key;
        this.playlistKey = playlistKey;
        this.mediaReferenceKeys = mediaReferences;
        this.player = player;

        // contentVersion comes from the deserialized JSON, so this check needs the model loaded
        // first. The env flag disableFontSupport, false by default, turns fonts off.
        this.  isFontSupportEnabled = getContentVersion() >= 3 && ! AppContext.getInstance().getEnvConf().getBool("disableFontSupport",false);

        //prepare params
        ValueTree creativeProps = new ValueTree();
        // All three entries hold the playlist key; this model's own key is not used here.
        creativeProps.createChild("key").setValue(playlistKey);
        creativeProps.createChild("creativeKey").setValue(playlistKey);
        creativeProps.createChild("playlistKey").setValue(playlistKey);
        contentParameters.put("@creative", creativeProps);
        // A player parameter named "@creative" would replace the map built above.
        contentParameters.putAll(player.getContentParameters());
        contentParameters.put(PARAMETERS, creativeParameters);
        creativeParameters.setSupressErrors( true); // dont log errors for creativeParameters

        setup();
    }

    public ScaleTransform getModelScale() {
        return modelScale;
    }

    /**
     * Scaling is applied only when the shared store enables a resolution limit. The inherited
     * setup then runs with this root as root and no parent.
     */
    public void setup() {
        if( appContext.getSharedStore().isContentResolutionLimitEnabled() ) {
            float scrWidth = player.getDisplayWidth();
            float scrHeight= player.getDisplayHeight();
            // Scaling happens when it is forced or when the display is shorter than the content.
            // All four sizes must be positive, which also avoids dividing by zero.
            if( (appContext.getSharedStore().isContentResolutionLimitForce() || scrHeight < this.height) && scrWidth > 0 && scrHeight > 0 &&
                    this.width > 0 && this.height > 0 ) {
                float scaleH = scrHeight / this.height; // scale factor based on height
                float scaledWidthDiff = Math.abs((this.width * scaleH) - scrWidth); // difference of scaled width and screen width
                // Example: content 1920x1080 on a 1024x768 display. scaleH is 0.711 and the scaled
                // width is 1365.3, a difference of 341, so the uniform 0.711 scale is used. Only a
                // difference between 0 and 0.1 keeps separate x and y factors.
                if( scaledWidthDiff > 0 && scaledWidthDiff < 0.1 ) // if diff is small enough, consider that dimensions have same resolution
                    modelScale = new ScaleTransform.SimpleScaleTransform(scrWidth / this.width, scaleH);
                else
                    modelScale = new ScaleTransform.UniformScaleTransform(scaleH); // uniform scaling
            }
        }
        super.setup(this, null);
    }

    @Override
    public void setup(RootWidgetModel root, ContainerWidgetModel<?> parent) {
        // Roots are set up only through the no-argument setup; this overload only logs a warning.
        logWarning("unexpected root setup call");
    }

    /**
     * Font errors become warnings. Update type LOAD_COMPLETE triggers the completeness check that clears or
     * reports an error.
     */
    public class FontErrorListener implements IAsyncModelListener<FontElement>
    {
       @Override
       public void onUpdate(ModelUpdateInfo<? extends FontElement> info) { }
       @Override
       public boolean onBeforeUpdate(ModelUpdateInfo<? extends FontElement> info) {
            // An update that carries an error is reported as a font error even if it also has
            // LOAD_COMPLETE.
            if( info.hasError() )
                onFontLoadError(info.getSource(), info.getSource().getErrorText());
            else if( info.hasUpdateType( ModelUpdateInfo.LOAD_COMPLETE) )
                onFontLoadComplete();
            return false;
       }
    }

    @Override
    public void init(int order) {
        if (!isInitialized()) {
            this.scaleAlignH = ScaleAlignment.getAlignH(this.displayAlignH);
            this.scaleAlignV = ScaleAlignment.getAlignV(this.displayAlignV);
            // Fonts are skipped when the list is null or support is off.
            if (this.fontReferences != null && isFontSupportEnabled()) {
                getPlayer().getFontManager().addFonts(this.fontReferences, this.appContext, this.fontElements);
                fontElements.init(order);
                // The listener is added before runItemsUpdate, so results from the loads started
                // there reach it.
                fontElements.addItemsModelListener(fontErrorListener);
                fontElements.runItemsUpdate();
            }
            // For example, key "k1" and playlist "p2" give "crvs.k1-pl-p2.vprop".
            volatileStoreKey = "crvs."+getKey()+"-pl-"+getPlaylistKey()+".vprop";
            super.init(order);
            runUpdate();
        }
    }

    @Override
    public String getInfoText(){
        // A container notification takes priority, and the font error is shown only when there is
        // none.
        String notification =  super.getInfoText();
        if( notification == null)
            notification = this.fontLoadError;
        return notification;
    }

    private void onFontLoadError(FontElement failedFont, String errorDetail){
        String error = "Font '" + failedFont.getFont().getFamilyName()
                + "' loading has failed (" + errorDetail +")";
        // The same message is not logged or dispatched twice in a row.
        if( ! StringUtils.equals(error, this.fontLoadError) ) {
            this.fontLoadError = error;
            logError(error);
            dispatchWarning(error, null);
        }
    }

    private void onFontLoadComplete() {
        // When every font has loaded, the stored error is cleared and nothing is reported.
        if( fontElements.isCompletelyLoaded() ) {
            this.fontLoadError = null;
            return;
        }
        // Otherwise only the first item with non-empty error text is reported. If no item has an
        // error, the stored error is kept.
        Collection<?> items = fontElements.copyItems();
        for(Object item: items  ){
           WidgetModel<?> model = (WidgetModel<?>) item;
           String fontError =  model.getErrorText();
           if( StringUtils.isEmpty( fontError))
               continue;
           onFontLoadError((FontElement)model, fontError);
           break;
        }
    }

    @Override
    public void activateUpdate() {
        super.activateUpdate();
    }

    @Override
    public void deactivateUpdate() {
        super.deactivateUpdate();
    }

    @Override
    public void terminate() {
        fontElements.removeItemsModelListener(fontErrorListener);
        fontElements.terminate();
        super.terminate();
    }

    @Override
    public void preload(int order) {
        super.preload(order);
    }

    @Override
    public void runUpdate() {
        super.runUpdate();
    }

    public String getKey() {
        return key;
    }

    public String getPlaylistKey() {
        return playlistKey;
    }

    public IPropertyStore getVolatileStore() {
        // Created on first use with the key that init set. Calling this before init uses a null
        // key.
        if( volatileStore == null ) {
            volatileStore = new VolatileStore(appContext, volatileStoreKey, true);
        }
        return volatileStore;
    }

    @Override
    public boolean isLoadingElementsFinished() {
        return super.isLoadingElementsFinished() && fontElements.isLoadingElementsFinished();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return super.isCompletelyLoaded() && fontElements.isCompletelyLoaded();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        fontElements.getLoadingElements(loadingList);
        super.getLoadingElements(loadingList);
    }
    @Override
    public void markAccessed(){
        // The cache access time is recorded under the volatile-store key.
        appContext.getCacheManager().setAccessTimestamp(volatileStoreKey);
        fontElements.markAccessed(); // fonts first, then the container
        super.markAccessed();
    }



    @Override
    public RootWidgetModel getRoot() {
        return this;
    }

    public ScreenPlayerModel getPlayer() {
        return player;
    }

    public boolean isFontSupportEnabled() {
        return isFontSupportEnabled;
    }

    public int getContentVersion() {
        return contentVersion;
    }

    public String getSocialAuditType() {
        return this.socialAuditType;
    }

    public ScaleAlignment getScaleAlignH() {
        return scaleAlignH;
    }

    public ScaleAlignment getScaleAlignV() {
        return scaleAlignV;
    }

    public Map<String, ValueTree> getContentParameters() {
        return contentParameters;
    }

    /**
     * Old parameters are removed and the new ones added under the write lock. The lock is released
     * and changes are committed in finally, even if a setValue throws.
     */
    public void addCreativeParameters(Map<String, Object> parameters)
    {
        creativeParameters.lockWrite();
        try{
            creativeParameters.removeChildren();
            for(Map.Entry<String, Object> parameter:parameters.entrySet())
                creativeParameters.createChild(parameter.getKey()).setValue(parameter.getValue());
        } finally {
            creativeParameters.unlockWrite();
            creativeParameters.commitChanges();
        }
    }

    public CompositeItem getParentItem()
    {
        return this.parentItem;
    }


    public boolean isEmbeddedContent() {
        return embeddedContent;
    }

    /**
     * Only right and bottom are set: the widget's size scaled to the display and rounded to tens.
     * Example: root 1920x1080 on a 1280x1024 display gives scales 0.667 (width) and 0.948
     * (height). 1920*0.948 is 1820, which is not narrower than 1280, so 0.667 is used. A 300x200
     * widget becomes 200x133.3, which rounds to 200x130.
     */
    public Rect getWidgetScreenRect(float width, float height) {

        //calculate scale to fit the content into the display
       float rootWidth = getWidth();
       float rootHeight = getHeight();



       int displayWidth = getPlayer().getDisplayWidth();
       int displayHeight = getPlayer().getDisplayHeight();
       float scaleWidth = displayWidth/rootWidth;
       float scaleHeight = displayHeight/rootHeight;
       float scale;
       // The height-based scale is used only when it leaves the content narrower than the display;
       // otherwise the width limits the scale.
       if(rootWidth*scaleHeight < displayWidth - 0.001)  // tolerance for arithmetic rounding
           scale = scaleHeight;
       else
           scale = scaleWidth;

        //calculate rect in screen scale
       float newHeight = height * scale;
       float newWidth = width * scale;

        //round rect to tens
        Rect rect = new Rect();
        rect.right = Math.round(newWidth/10)*10;
        rect.bottom = Math.round(newHeight/10)*10;
        if(isLogDebug())
            logDebug("WidgetScreenRect: "+rect);
        return rect;
    }

}
