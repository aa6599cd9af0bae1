/*
 * Singleton registry that maps widget type id strings to the WidgetModel subclass for each type.
 * Lookups and registrations both go through one ClassFactory keyed by the id. The constructor
 * fills it with the built-in types, and registerWidget stays public so more can be added later.
 * Ids are plain strings: some have a :: prefix and some a dotted prefix before the ::, and this
 * class passes them through unchanged.
 */
package com.evbetia.player.model.widget;

import com.evbetia.player.model.widget.base.GroupWidgetModel;
import com.evbetia.player.model.widget.base.SocialImage;
import com.evbetia.player.model.widget.base.SocialMediaWidgetModel;
import com.evbetia.player.model.widget.base.WidgetModel;
import com.evbetia.player.model.widget.base.render.DateRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.PhotoRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.TextRenderWidgetModel;
import com.evbetia.player.model.widget.base.render.VideoRenderWidgetModel;
import com.evbetia.player.model.widget.embed.EmbedCreativeWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumGroupWidgetModel;
import com.evbetia.player.model.widget.facebook.FacebookAlbumWidgetModel;
import com.evbetia.player.model.widget.ftp.FtpWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramGroupWidgetModel;
import com.evbetia.player.model.widget.instagram.InstagramWidgetModel;
import com.evbetia.player.model.widget.kaltura.KalturaPlaylistWidgetModel;
import com.evbetia.player.model.widget.kaltura.KalturaWidgetModel;
import com.evbetia.player.model.widget.rss.RssGroupWidgetModel;
import com.evbetia.player.model.widget.rss.RssScrollWidgetModel;
import com.evbetia.player.model.widget.servead.ServeAdWidgetModel;
import com.evbetia.player.model.widget.touch.TouchWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterGroupWidgetModel;
import com.evbetia.player.model.widget.twitter.TwitterScrollWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerGroupWidgetModel;
import com.evbetia.player.model.widget.yammer.YammerScrollWidgetModel;
import com.evbetia.player.util.ClassFactory;

import java.util.Map;

public class WidgetModelFactory {

    /**
     * Created eagerly when the class loads, so every built-in registration has run before
     * getInstance can hand the registry out.
     */
    private static WidgetModelFactory instance = new WidgetModelFactory();

    /**
     * The single backing store; getModelClass, registerWidget and getAll all delegate to it.
     */
    private ClassFactory<String, WidgetModel<?>> modelClasses = new ClassFactory<>();

    /**
     * Private, so getInstance is the only way to reach the registry; each call below adds one
     * id-to-class pair.
     */
    private WidgetModelFactory() {

        // The root creative model is registered under its own id, like any child widget type.
        registerWidget("::CreativeRootPlayerVO"       , RootWidgetModel.class);
        // Two ids can share one class; both text ids here lead to TextWidgetModel.
        registerWidget("::TextPlayerVO"       , TextWidgetModel.class);
        registerWidget("::TextSimplePlayerVO", TextWidgetModel.class);
        registerWidget("::PhotoPlayerVO"      , PhotoWidgetModel.class);
        registerWidget("::VideoPlayerVO"      , VideoWidgetModel.class);
        registerWidget("::SlideshowPlayerVO"  , SlideshowWidgetModel.class);
        registerWidget("::TickerPlayerVO"     , TickerWidgetModel.class);
        registerWidget("::RssPlayerVO"        , RssScrollWidgetModel.class);
        registerWidget("::RssGroupPlayerVO"  , RssGroupWidgetModel.class);
        // Keys are taken exactly as written, dotted prefix included; no normalisation happens in
        // this class.
        registerWidget("...twitter::TwitterScrollPlayerVO"    , TwitterScrollWidgetModel.class);
        registerWidget("...twitter::TwitterGroupPlayerVO", TwitterGroupWidgetModel.class);
        registerWidget("::ClockPlayerVO"      , ClockWidgetModel.class);
        registerWidget("::CountdownPlayerVO"  , CountdownWidgetModel.class);
        registerWidget("::WebPagePlayerVO"    , WebpageWidgetModel.class);
        registerWidget("::YouTubePlayerVO"    , YoutubeWidgetModel.class);
        registerWidget("::ShapePlayerVO"      , ShapeWidgetModel.class);
        registerWidget("::PollsPlayerVO"       , PollWidgetModel.class);
        // Both weather ids map to WeatherWidgetModel, so one model class serves both ids.
        registerWidget("::WeatherPlayerVO"    , WeatherWidgetModel.class);
        registerWidget("::WeatherV2PlayerVO" , WeatherWidgetModel.class);
        registerWidget("...facebook::FacebookAlbumPlayerVO"   , FacebookAlbumWidgetModel.class);
        registerWidget("...facebook::FacebookAlbumGroupPlayerVO", FacebookAlbumGroupWidgetModel.class);
        registerWidget("...instagram::InstagramPlayerVO"  , InstagramWidgetModel.class);
        registerWidget("...instagram::InstagramGroupPlayerVO", InstagramGroupWidgetModel.class);
        registerWidget("...yammer::YammerScrollPlayerVO", YammerScrollWidgetModel.class);
        registerWidget("...yammer::YammerGroupPlayerVO", YammerGroupWidgetModel.class);
        registerWidget("::SocialImagePlayerVO", SocialImage.class);
        registerWidget("::UstreamPlayerVO"   , UstreamWidgetModel.class);
        registerWidget("::QueuePlayerVO"     , QueueWidgetModel.class);
        registerWidget("::TouchPlayerVO"     , TouchWidgetModel.class);
        registerWidget("::WebImagePlayerVO" , WebImageWidgetModel.class);
        registerWidget("::WebVideoPlayerVO" , WebVideoWidgetModel.class);
        registerWidget("::FtpPlayerVO"       , FtpWidgetModel.class);
        registerWidget("::EmbedCreativePlayerVO" , EmbedCreativeWidgetModel.class);
        registerWidget("::VideoCapturePlayerVO", VideoCaptureWidgetModel.class);
        registerWidget("::GroupPlayerVO"   , GroupWidgetModel.class);
        registerWidget("::ServeAdPlayerVO", ServeAdWidgetModel.class);
        registerWidget("::KalturaPlayerVO"        , KalturaWidgetModel.class);
        registerWidget("::KalturaPlaylistPlayerVO", KalturaPlaylistWidgetModel.class);
        // Render models use ids with a render prefix, kept apart from the plain text, photo and
        // video ids registered above.
        registerWidget("...render::TextRenderPlayerVO" , TextRenderWidgetModel.class);
        registerWidget("...render::DateRenderPlayerVO" , DateRenderWidgetModel.class);
        registerWidget("...render::PhotoRenderPlayerVO", PhotoRenderWidgetModel.class);
        registerWidget("...render::VideoRenderPlayerVO", VideoRenderWidgetModel.class);
        registerWidget("...social::SocialMediaPlayerVO"      , SocialMediaWidgetModel.class);
    }

    /**
     * Returns the registered class itself rather than a model instance.
     */
    public Class<? extends WidgetModel<?>> getModelClass(String id) {
        return modelClasses.getClassBy(id);
    }

    /**
     * Public, so ids can also be registered after construction; what happens to an id that is
     * already registered is up to ClassFactory.registerClass.
     */
    public void registerWidget(String id, Class<? extends WidgetModel<?>> modelClass) {
        modelClasses.registerClass(id, modelClass);
    }

    /**
     * Exposes every registered id with its class, as returned by ClassFactory.getAll.
     */
    public Map<String, Class<? extends WidgetModel<?>>> getAll() {
        return modelClasses.getAll();
    }

    public static WidgetModelFactory getInstance() {
        return instance;
    }
}
