/*
 * Wraps one model, optionally taken from a Reference, as an internal element whose display name
 * and load state combine its own with the wrapped model's. Terminating it closes that Reference.
 */
package com.evbetia.player.model.collection;

import com.evbetia.player.model.ModelLoadInfo;
import com.evbetia.player.model.base.InternalElement;
import com.evbetia.player.model.base.ModelElement;
import com.evbetia.player.util.Reference;

import java.util.List;

public class  ModelReference<T extends ModelElement<?>> extends InternalElement {

    /**
     * Fixed at construction; when null, every query falls back to this element's own state.
     */
    public final ModelElement<?> modelRef;

    public final Reference<T> reference;

    public ModelReference(final String displayLabel) {
        this(displayLabel, null, null);
    }

    public ModelReference(final String displayLabel, final T modelRef) {
        this(displayLabel, modelRef, null);
    }

    public ModelReference(final String displayLabel, final Reference<T> reference) {
        // The value is read from the reference once, and modelRef is not updated afterwards.
        this(displayLabel, reference.getValue(), reference);
    }

    private ModelReference(final String displayLabel, final T modelRef, final Reference<T> reference) {
        super(displayLabel);
        this.modelRef = modelRef;
        this.reference = reference;
    }

    @Override
    public String getDisplayName() {
        // For example, label "playlist" with a model named "main" gives "playlist.main".
        return modelRef == null ? super.getDisplayName() : super.getDisplayName() + "." + modelRef.getDisplayName();
    }

    @Override
    public boolean isLoadComplete() {
        return modelRef == null ? super.isLoadComplete() : modelRef.isLoadComplete();
    }

    @Override
    public void getLoadingElements(List<ModelLoadInfo> loadingList) {
        if (modelRef != null) {
            // The wrapped model's entries are added before this element's own.
            modelRef.getLoadingElements(loadingList);
        }
        super.getLoadingElements(loadingList);
    }

    @Override
    public boolean isLoadingElementsFinished() {
        return (modelRef == null || modelRef.isLoadingElementsFinished()) && super.isLoadingElementsFinished();
    }

    @Override
    public boolean isCompletelyLoaded() {
        return (modelRef == null || modelRef.isCompletelyLoaded()) && super.isCompletelyLoaded();
    }

    @Override
    public synchronized void terminate() {
        super.terminate();
        // Only the Reference is closed here, not modelRef. A failing close is logged and not
        // rethrown, so terminate still completes.
        if (reference != null) {
            try {
                reference.close();
            } catch (Exception e) {
                logError("reference.close", e);
            }
        }
    }
}
