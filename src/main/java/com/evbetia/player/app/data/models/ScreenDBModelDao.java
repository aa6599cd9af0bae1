/*
 * Maps ScreenDBModel entities to rows of one table for greenDAO. The Properties ordinals fix the
 * column order, and the create statement, the 1-based statement bindings and the offset-based
 * cursor reads all follow it. The id is an autoincrement primary key that is written back into the
 * entity after insert, and getKey and hasKey give greenDAO that id for updates and deletes.
 */
package com.evbetia.player.app.data.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "SCREEN_DBMODEL", in the form greenDAO generates for {@link ScreenDBModel}.
 */
public class ScreenDBModelDao extends AbstractDao<ScreenDBModel, Long> {

    public static final String TABLENAME = "SCREEN_DBMODEL";

    /**
     * Properties of entity ScreenDBModel.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal is the column position: the bind index is ordinal plus one and the cursor
         * column is offset plus ordinal. Only Id is the primary key, and it is stored as _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Modified = new Property(3, Long.class, "modified", false, "MODIFIED");
        /**
         * A primitive long, so the column is NOT NULL and is never bound or read as null.
         */
        public final static Property LastUsage = new Property(4, long.class, "lastUsage", false, "LAST_USAGE");
        public final static Property Preview = new Property(5, String.class, "preview", false, "PREVIEW");
        public final static Property FullPreviewUrl = new Property(6, String.class, "fullPreviewUrl", false, "FULL_PREVIEW_URL");
    }


    public ScreenDBModelDao(DaoConfig config) {
        super(config);
    }

    public ScreenDBModelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating the table on a database that already has it does nothing
        // instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"SCREEN_DBMODEL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT," + // 1: key
                "\"NAME\" TEXT," + // 2: name
                "\"MODIFIED\" INTEGER," + // 3: modified
                "\"LAST_USAGE\" INTEGER NOT NULL ," + // 4: lastUsage
                "\"PREVIEW\" TEXT," + // 5: preview
                "\"FULL_PREVIEW_URL\" TEXT);"); // 6: fullPreviewUrl
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SCREEN_DBMODEL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, ScreenDBModel entity) {
        // Statements are reused between entities. Clearing first makes every field skipped below
        // go in as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so on insert SQLite assigns the next autoincrement
        // row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        Long modified = entity.getModified();
        if (modified != null) {
            stmt.bindLong(4, modified);
        }
        // Bound without a check because lastUsage is a primitive and the column rejects NULL.
        stmt.bindLong(5, entity.getLastUsage());

        String preview = entity.getPreview();
        if (preview != null) {
            stmt.bindString(6, preview);
        }

        String fullPreviewUrl = entity.getFullPreviewUrl();
        if (fullPreviewUrl != null) {
            stmt.bindString(7, fullPreviewUrl);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, ScreenDBModel entity) {
        // Same bindings as the DatabaseStatement variant above, used when greenDAO works with a
        // raw SQLiteStatement, so both must change together.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        Long modified = entity.getModified();
        if (modified != null) {
            stmt.bindLong(4, modified);
        }
        stmt.bindLong(5, entity.getLastUsage());

        String preview = entity.getPreview();
        if (preview != null) {
            stmt.bindString(6, preview);
        }

        String fullPreviewUrl = entity.getFullPreviewUrl();
        if (fullPreviewUrl != null) {
            stmt.bindString(7, fullPreviewUrl);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor; it is non-zero when the
        // entity is read as part of a wider row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public ScreenDBModel readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull first, so a NULL stays null in the entity
        // instead of becoming 0. With offset 0, column 4 holds lastUsage and is read without a
        // check because the table forbids NULL there.
        ScreenDBModel entity = new ScreenDBModel( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // modified
            cursor.getLong(offset + 4), // lastUsage
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // preview
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // fullPreviewUrl
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, ScreenDBModel entity, int offset) {
        // Refills an existing entity in place with the same column mapping and overwrites every
        // field, even with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setModified(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setLastUsage(cursor.getLong(offset + 4));
        entity.setPreview(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFullPreviewUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }

    @Override
    protected final Long updateKeyAfterInsert(ScreenDBModel entity, long rowId) {
        // Stores the row id SQLite assigned, so later updates and deletes of this object reach the
        // inserted row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(ScreenDBModel entity) {
        // Returns null both for a null entity and for one that has not been inserted yet.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ScreenDBModel entity) {
        // True once an id is set, either by the caller or by updateKeyAfterInsert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Entities have setters, so greenDAO may refresh and update existing instances instead of
        // treating them as read-only.
        return true;
    }

}
