/*
 * Narrows the list iterator to social media items that SocialAudit allows under the root model's
 * audit type, trying at most one full pass per call.
 */
package com.evbetia.player.model.widget.base;

public class ListAuditableWidgetModelIterator extends ListWidgetModelIterator
{
    
    public ListAuditableWidgetModelIterator(boolean useTimelineDurations)
    {
        super(useTimelineDurations);
    }
    
    public ListAuditableWidgetModelIterator(int defaultDuration)
    {
        super(defaultDuration);
    }

    @Override
    public synchronized WidgetModel<?> next() 
    {
        // The list size caps the attempts, so when every item is rejected the loop ends and null
        // is returned instead of spinning.
        int size = items.size();
        WidgetModel<?> nextItem;
        do {
            nextItem = super.next();
            if(nextItem != null) {
                // Every item must be a SocialMediaWidgetModel; any other model makes this cast
                // throw ClassCastException.
                SocialMediaWidgetModel socialMediaWidgetModel = (SocialMediaWidgetModel)nextItem;
                ISocialData socialItem = ((SocialMediaWidgetModel)nextItem).getMedia();
                if(!SocialAudit.isAllowedToPlay(socialItem, socialMediaWidgetModel.getRoot().getSocialAuditType())) 
                        nextItem = null;
            }
        } while( --size > 0 && nextItem == null); 
        return nextItem;
    }

}
