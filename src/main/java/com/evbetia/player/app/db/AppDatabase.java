/*
 * Returns the same ScreenDaoImpl instance, created with this AppDatabase, on every call.
 */
package com.evbetia.player.app.db;

public class AppDatabase {

    private ScreenDao dao = new ScreenDaoImpl();

    public ScreenDao screenDao() {
        return dao;
    }
}
