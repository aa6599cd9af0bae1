/*
 * Declares basic persistence for ScreenDBModel rows, including lookup by key, which
 * ScreensDataBaseWrapper uses to choose between insert and update.
 */
package com.evbetia.player.app.db;

import com.evbetia.player.app.data.models.ScreenDBModel;

import java.util.List;

public interface ScreenDao {
    void insert(ScreenDBModel screen);
    void update(ScreenDBModel screen);
    void delete(ScreenDBModel screen);
    List<ScreenDBModel> getAll();

    void deleteAll();

    ScreenDBModel getByKey(String key);
}
