/*
 * Maps item model classes to presenter classes in a static table filled once when the class loads,
 * and builds presenters by reflection. createPresenter never returns null: an unmapped item class,
 * or any failure while building the presenter, gives an ErrorItemPresenter with a message. Callers
 * reach the factory through the shared instance().
 */
package com.evbetia.player.ui;

import com.evbetia.player.model.item.CompositeItem;
import com.evbetia.player.model.item.ErrorItem;
import com.evbetia.player.model.item.PhotoItem;
import com.evbetia.player.model.item.PlaylistItem;
import com.evbetia.player.model.item.VideoItem;
import com.evbetia.player.ui.item.CompositeItemPresenter;
import com.evbetia.player.ui.item.ErrorItemPresenter;
import com.evbetia.player.ui.item.PhotoItemPresenter;
import com.evbetia.player.ui.item.PlaylistItemPresenter;
import com.evbetia.player.ui.item.VideoItemPresenter;
import com.evbetia.player.util.CollectionsUtil;

import java.util.Map;

/**
 * Factory to create a presenter class for given item class
 */
public class PlaylistItemFactory {
   /**
    * Looked up by the item's exact runtime class, so a subclass of a mapped item class gets no
    * match and ends up with an error presenter.
    */
   private static Map<Class<? extends PlaylistItem<?>>, Class<? extends PlaylistItemPresenter<?>>> playlistItemMap = CollectionsUtil.newHashMap();
   protected static PlaylistItemFactory instance = new PlaylistItemFactory();

   static {
      // Static initializers run in source order, so the map above already exists when these
      // mappings are added.
      addPresenterMapping(ErrorItem.class, ErrorItemPresenter.class);
      addPresenterMapping(CompositeItem.class, CompositeItemPresenter.class);
      addPresenterMapping(PhotoItem.class, PhotoItemPresenter.class);
      addPresenterMapping(VideoItem.class, VideoItemPresenter.class);
   }

   public PlaylistItemPresenter<?> createPresenter(ScreenPresenter playlist, PlaylistItem<?> item) {
      try {
         Class<? extends PlaylistItemPresenter<?>> presenterClass = playlistItemMap.get(item.getClass());
         if (presenterClass != null) {
            // The presenter class must declare a constructor that takes exactly one
            // ScreenPresenter; if it does not, the reflective lookup throws and the catch below
            // handles it.
            return presenterClass.getDeclaredConstructor(ScreenPresenter.class).newInstance(playlist);
         } else {
            return new ErrorItemPresenter(playlist, "no presenter for item '" + item.getType() + "'");
         }
      } catch (Exception ex) {
         // Catches reflective failures and exceptions thrown by the constructor; for the latter,
         // the wrapping exception's message may be null.
         return new ErrorItemPresenter(playlist, "error creating item: " + ex.getMessage());
      }
   }

   public static PlaylistItemFactory instance() {
      return instance;
   }

   /**
    * The type parameter ties the presenter's item type to the item class, so each mapping is
    * checked when it compiles, while the map itself holds wildcard types.
    */
   private static <ItemClass extends PlaylistItem<?>> void addPresenterMapping(Class<ItemClass> itemClass, //NOSONAR it is the texbook usecase for <T> ref
                                                                               Class<? extends PlaylistItemPresenter<? extends ItemClass>> presenterClass) {
      playlistItemMap.put(itemClass, presenterClass); //NOSONAR reference should match type here because we only let put the class if both presenter etc comply with the same item type.
   }
}
