/*
 * Read-only view of a social media post, plus a setter for its media type and a way to copy from
 * another post. The shared comparator sorts posts newest first by getDate.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.base.MediaType;

import java.util.Comparator;
import java.util.List;

public interface ISocialData 
{
    public static final MediaByDateComparator MEDIA_BY_DATE_COMPARATOR = new MediaByDateComparator();
    
    /**
     * Null entries sort after non-null ones: lhs null and rhs set gives 0 + 1 = 1, lhs set and rhs
     * null gives -1 + 0 = -1, and two nulls give 0.
     */
    static class MediaByDateComparator implements Comparator<ISocialData>
    {
        @Override
        public int compare(ISocialData lhs, ISocialData rhs)
        {
            if (lhs == null || rhs == null)
                return ((lhs == null) ? 0 : -1) + ((rhs == null) ? 0 : 1);
            
            //inverse sign for decreasing order
            return rhs.getDate().compareTo(lhs.getDate());
        }
    }
    
    public CharSequence getUserPicUrl();
    
    public String getUserName();
    
    public String getTextTitle();
    
    public String getId();
    
    public String getText();
    
    public int getLikeCount();
    
    public int getCommentCount();
    
    public Long getDate();

    public CharSequence getStaticImageUrl();

    public CharSequence getContentUrl();
    
    public void setMediaType(MediaType mType);
    
    public MediaType getMediaType();
    
    public String getUserId();
    
    public List<CharSequence> getImageSources();
    
    public void assignSocialData(ISocialData d);
}
