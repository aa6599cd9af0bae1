/*
 * Bridges ScreenEntity objects and stored ScreenDBModel rows through the AppDatabase's ScreenDao.
 * Writes stamp the current time as last usage and insert or update by key; reads sort by that
 * stamp, newest first, and convert back, and loadLastQuantity trims the sorted list to a count.
 */
package com.evbetia.player.app.db;

import com.evbetia.player.app.data.models.ScreenDBModel;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ScreensDataBaseWrapper implements IScreensDataBaseWrapper {
    private AppDatabase appDatabase;

    public ScreensDataBaseWrapper(AppDatabase appDatabase) {
        this.appDatabase = appDatabase;
    }

    @Override
    public void update(ScreenEntity screenEntity) {
        // Converting stamps lastUsage with the current time, so each update moves this screen to
        // the front of loadAll's order.
        ScreenDBModel screenDBModel = convertScreenDBModel(screenEntity);
        ScreenDBModel tempModel = appDatabase.screenDao().getByKey(screenEntity.key);
        if (tempModel != null) {
            // Carrying the stored id over makes update target the existing row for this key
            // instead of a model with a null id.
            screenDBModel.setId(tempModel.getId());
            appDatabase.screenDao().update(screenDBModel);
        } else {
            appDatabase.screenDao().insert(screenDBModel);
        }
    }

    @Override
    public List<ScreenEntity> loadAll() {
        List<ScreenDBModel> dbModels = appDatabase.screenDao().getAll();
        // Sorts the DAO's returned list in place, descending by lastUsage: o2 is compared against
        // o1, so stamps 300, 100, 200 come out as 300, 200, 100.
        Collections.sort(dbModels,
                (o1, o2) -> {
                    long lastUsage1 = o2.getLastUsage();
                    long lastUsage = o1.getLastUsage();
                    return Long.compare(lastUsage1, lastUsage);
                });
        return convertAll(dbModels);
    }

    @Override
    public List<ScreenEntity> loadLastQuantity(int count) {
        List<ScreenEntity> screenEntities = loadAll();
        List<ScreenEntity> list = new ArrayList<>();
        if (!CollectionsUtil.isEmpty(screenEntities)) {
            // Both bounds stop the loop: count 3 over 5 entities yields the first three, count 10
            // over 2 yields both, and count 0 or less yields an empty list.
            for (int i = 0; i < count && i < screenEntities.size(); i++) {
                list.add(screenEntities.get(i));
            }
        }
        return list;
    }

    @Override
    public void deleteAll() {
        appDatabase.screenDao().deleteAll();
    }

    private ScreenDBModel convertScreenDBModel(ScreenEntity screenEntity) {
        ScreenDBModel screenDBModel = new ScreenDBModel();
        screenDBModel.setKey(screenEntity.key);
        screenDBModel.setName(screenEntity.name);
        screenDBModel.setModified(screenEntity.modified);
        screenDBModel.setLastUsage(Calendar.getInstance().getTimeInMillis());
        screenDBModel.setPreview(screenEntity.getPreview());
        screenDBModel.setFullPreviewUrl(screenEntity.getFullPreviewUrl());
        return screenDBModel;
    }

    /**
     * Copies key, name, modified and both preview fields; id and lastUsage are not carried into
     * the entities.
     */
    private List<ScreenEntity> convertAll(List<ScreenDBModel> screenDBModels) {
        List<ScreenEntity> screenEntities = new ArrayList<>();
        for (ScreenDBModel screenDBModel : screenDBModels) {
            ScreenEntity screenEntity = new ScreenEntity();
            screenEntity.key = screenDBModel.getKey();
            screenEntity.name = screenDBModel.getName();
            screenEntity.modified = screenDBModel.getModified();
            screenEntity.preview = screenDBModel.getPreview();
            screenEntity.setFullPreviewUrl(screenDBModel.getFullPreviewUrl());
            screenEntities.add(screenEntity);
        }
        return screenEntities;
    }
}
