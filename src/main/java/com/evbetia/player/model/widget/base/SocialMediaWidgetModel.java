/*
 * Widget for one social feed entry that holds the entry's data and pushes pieces of it into its
 * child widgets. setMedia looks up each child's render id in a map of data getters. It gives each
 * render-target child the getter's data and label, the cache prefix and an id. The group widget
 * clones a configured instance per entry and calls setMedia before init.
 */
package com.evbetia.player.model.widget.base;

import com.evbetia.player.model.update.HttpBinaryUpdateHandler;

import java.util.HashMap;
import java.util.Map;

public class SocialMediaWidgetModel extends GroupWidgetModelBase<SocialMediaWidgetModel>
{
	public static final String RENDER_ID_SOCIAL_MEDIA = "SocialMedia";
	public static final String RENDER_ID_PHOTO = "SocialPhoto";
	public static final String RENDER_ID_VIDEO = "SocialVideo";
	public static final String RENDER_ID_USER_LABEL = "SocialUserLabel";
	public static final String RENDER_ID_USER_PICTURE = "SocialUserPicture";
	public static final String RENDER_ID_ENTRY_DATE = "SocialDate"; 
	public static final String RENDER_ID_TEXT_MESSAGE= "SocialMessage";
	public static final String RENDER_ID_STATIC_IMAGE = "SocialStaticImage";
	public static final String RENDER_ID_TEXT_MESSAGE_TITLE = "SocialMessageTitle";
	public static final String RENDER_ID_PHOTO_COLLECTION = "SocialPhotoCollection";
	
	/**
	 * RENDER_ID_SOCIAL_MEDIA is listed here but has no getter in renderGetterMap. The static
	 * image, message title and photo collection ids have getters but are not listed.
	 */
	public static final String[] RENDER_ID_ALL = { 
													RENDER_ID_PHOTO,
													RENDER_ID_VIDEO,
													RENDER_ID_USER_LABEL,
													RENDER_ID_USER_PICTURE,
													RENDER_ID_ENTRY_DATE,
													RENDER_ID_TEXT_MESSAGE,
													RENDER_ID_SOCIAL_MEDIA
													}; 
	
	/**
	 * Filled once per instance in the constructor. Render ids missing from it reach the error
	 * branch of setMedia.
	 */
	Map<String, IMediaDataGetter> renderGetterMap = new HashMap<String, IMediaDataGetter>();
	
	/**
	 * Set by setMedia. The group widget uses its id to match widgets to feed entries.
	 */
	private ISocialData _media;
	
	public SocialMediaWidgetModel()
	{
		renderGetterMap.put(RENDER_ID_PHOTO, new PhotoGetter());
		renderGetterMap.put(RENDER_ID_USER_PICTURE, new UserpicGetter());
		renderGetterMap.put(RENDER_ID_STATIC_IMAGE, new StaticImageGetter());
		renderGetterMap.put(RENDER_ID_USER_LABEL, new UserNameGetter());
		renderGetterMap.put(RENDER_ID_ENTRY_DATE, new PublishDateGetter());
		renderGetterMap.put(RENDER_ID_TEXT_MESSAGE, new TextMessageGetter());
		renderGetterMap.put(RENDER_ID_TEXT_MESSAGE_TITLE, new TextMessageTitleGetter());
		renderGetterMap.put(RENDER_ID_PHOTO_COLLECTION, new PhotoCollectionGetter());
		renderGetterMap.put(RENDER_ID_VIDEO, new VideoCollectionGetter());
	}
	
	public void setMedia(ISocialData media, String cachePrefix)
	{
		_media  = media;
		
		// Children without a render id, or that are not render targets, are left unchanged.
		for (WidgetModel<?> child : getChildren())
		{
			if (child.getRenderId() == null)
				continue;
			if (child instanceof IRenderTargetModel)
			{
				IRenderTargetModel renderTarget = (IRenderTargetModel) child;
				
				IMediaDataGetter getter = getDataGetter(child.getRenderId(), media);
				if (getter != null)
				{
					// For example, a child with render id SocialUserPicture gets the user picture
					// URL, the label "User Picture" and the user id as its id.
					renderTarget.setRenderData(getter.getData(media), getter.getModelLabel(), cachePrefix, getter.getId(media));
				}
				else
				{
					// Reached for unmapped render ids. It is also reached for every render-target
					// child when media is null, because getDataGetter then returns null. The child
					// gets an error text and null render data.
					String error = "no mapping for renderId " + child.getRenderId() + " of " + child.getClass();
					logError(error);
					child.setErrorText(error);
					renderTarget.setRenderData(null, null, cachePrefix, null);
				}
			}
		}
	}
	
	public ISocialData getMedia()
	{
		return _media;
	}
	
	/**
	 * Media is only checked for null; the getter chosen depends on the render id alone.
	 */
	public IMediaDataGetter getDataGetter(String renderId, ISocialData media)
	{
		if (media != null)
		{
			return renderGetterMap.get(renderId);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Pulls one value from a feed entry for a render target: the data itself, a fixed label and an
	 * id. The date, message, title, photo and photo collection getters use the entry id.
	 */
	public static interface IMediaDataGetter
	{	
		public Object getData(ISocialData media);
		public String getModelLabel();
		public String getId(ISocialData media);
	}
	
	public static class PhotoGetter implements IMediaDataGetter
	{
		/**
		 * The private constructors mean these getters can only be created inside the enclosing
		 * class, one set per widget.
		 */
		private PhotoGetter(){}
		
		@Override
		public String getModelLabel()
		{
			return "Photo";
		}	
		
		@Override
		public Object getData(ISocialData media)
		{
			return media.getContentUrl();
		}

		@Override
		public String getId(ISocialData media)
		{
			return media.getId();
		}		
	}
	
	/**
	 * Keyed by the user id rather than the entry id, so entries from the same user give the
	 * picture the same id.
	 */
	public static class UserpicGetter implements IMediaDataGetter
	{
		private UserpicGetter(){}
		
		@Override
		public Object getData(ISocialData media)
		{
			return media.getUserPicUrl();
		}

		@Override
		public String getModelLabel()
		{
			return "User Picture";
		}

		@Override
		public String getId(ISocialData media)
		{
			return media.getUserId();
		}	
	}
	
	public static class StaticImageGetter implements IMediaDataGetter
	{
		private StaticImageGetter(){}
		@Override
		public Object getData(ISocialData media)
		{
			return media.getStaticImageUrl();
		}

		@Override
		public String getModelLabel()
		{
			return "Common Static Image";
		}

		/**
		 * The id is a cache name derived from the URL, so entries sharing one static image get the
		 * same id. Without a URL, the fixed "nullurl" is used.
		 */
		@Override
		public String getId(ISocialData media)
		{
			if (media.getStaticImageUrl() != null)
				return HttpBinaryUpdateHandler.createCacheName(media.getStaticImageUrl().toString());
			else 
				return "nullurl";
		}	
	}
	
	/**
	 * Also uses the user id as its id.
	 */
	public static class UserNameGetter implements IMediaDataGetter
	{
		private UserNameGetter(){}
		@Override
		public Object getData(ISocialData media)
		{
			return media.getUserName();
		}

		@Override
		public String getModelLabel()
		{
			return "User Name";
		}
		
		@Override
		public String getId(ISocialData media)
		{
			return media.getUserId();
		}
	}
	
	public static class PublishDateGetter implements IMediaDataGetter
	{
		private PublishDateGetter(){}
		@Override
		public Object getData(ISocialData media)
		{
			return media.getDate();
		}

		@Override
		public String getModelLabel()
		{
			return "Date";
		}

		@Override
		public String getId(ISocialData media)
		{
			return media.getId();
		}	
	}
	
	public static class TextMessageGetter implements IMediaDataGetter
	{
		private TextMessageGetter(){}
		@Override
		public Object getData(ISocialData media)
		{
			return media.getText();
		}

		@Override
		public String getModelLabel()
		{
			return "Message";
		}

		@Override
		public String getId(ISocialData media)
		{
			return media.getId();
		}		
	}

	public static class TextMessageTitleGetter implements IMediaDataGetter
	{
		private TextMessageTitleGetter(){}
		@Override
		public Object getData(ISocialData media)
		{
			return media.getTextTitle();
		}

		@Override
		public String getModelLabel()
		{
			return "MessageTitle";
		}

		@Override
		public String getId(ISocialData media)
		{
			return media.getId();
		}		
	}
	
	public static class PhotoCollectionGetter implements IMediaDataGetter
	{
		private PhotoCollectionGetter(){}
		
		@Override
		public String getModelLabel()
		{
			return "Photo Collection";
		}	
		
		@Override
		public Object getData(ISocialData media)
		{
			return media.getImageSources();
		}

		@Override
		public String getId(ISocialData media)
		{
			return media.getId();
		}		
	}
	
	/**
	 * Mapped under the video render id. Its data is the entry's content URL, the same value the
	 * photo getter returns, but its id comes from that URL rather than from the entry.
	 */
	public static class VideoCollectionGetter implements IMediaDataGetter
	{
		private VideoCollectionGetter(){}

		@Override
		public Object getData(ISocialData media)
		{
			return media.getContentUrl();
		}

		@Override
		public String getModelLabel()
		{
			return "Video";
		}

		@Override
		public String getId(ISocialData media)
		{
			CharSequence videoUrl = media.getContentUrl();
			if (videoUrl != null)
				return HttpBinaryUpdateHandler.createCacheName(videoUrl.toString());
			else
				return "nullurl"; 
		}
		
	}
}
