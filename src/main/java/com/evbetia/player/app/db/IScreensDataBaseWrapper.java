/*
 * Declares storage operations for ScreenEntity records: update one, load all, load a limited
 * count, delete all.
 */
package com.evbetia.player.app.db;

import com.evbetia.player.app.service.content.ScreenEntity;

import java.util.List;

public interface IScreensDataBaseWrapper {

    void update(ScreenEntity screenEntity);

    List<ScreenEntity> loadAll();

    List<ScreenEntity> loadLastQuantity(int count);

    void deleteAll();

}
