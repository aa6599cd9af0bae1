/*
 * Sets up a greenDAO session with one DAO for ScreenDBModel rows. The constructor builds that DAO
 * from a config cloned out of the shared map, and clear() empties the config's identity scope of
 * cached entities.
 */
package com.evbetia.player.app.data.models;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig screenDBModelDaoConfig;

    private final ScreenDBModelDao screenDBModelDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope; the map must hold an entry for
        // ScreenDBModelDao.class or clone() is called on null.
        screenDBModelDaoConfig = daoConfigMap.get(ScreenDBModelDao.class).clone();
        screenDBModelDaoConfig.initIdentityScope(type);

        screenDBModelDao = new ScreenDBModelDao(screenDBModelDaoConfig, this);

        registerDao(ScreenDBModel.class, screenDBModelDao);
    }

    public void clear() {
        screenDBModelDaoConfig.clearIdentityScope();
    }

    public ScreenDBModelDao getScreenDBModelDao() {
        return screenDBModelDao;
    }

}
