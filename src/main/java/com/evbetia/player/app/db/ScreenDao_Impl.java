/*
 * Implements ScreenDao over a Room database, mapping ScreenDBModel objects to rows of the
 * ScreenDBModel table with six columns: key, name, modified, lastUsage, preview and
 * fullPreviewUrl. The constructor builds an insert adapter, a delete adapter, an update adapter
 * and a shared statement that clears the table. The write methods run these inside a transaction
 * on the shared database. The two read methods bind arguments into a pooled query, look columns up
 * by name in the cursor and copy each value into a new model through its setters. Every method
 * asserts that it is not inside a suspending transaction before it touches the database.
 */
package com.evbetia.player.app.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evbetia.player.app.data.models.ScreenDBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ScreenDao_Impl implements ScreenDao {
  // Every adapter and statement below is bound to this database, and each transaction begins and
  // ends on it.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ScreenDBModel> __insertionAdapterOfScreenDBModel;

  private final EntityDeletionOrUpdateAdapter<ScreenDBModel> __deletionAdapterOfScreenDBModel;

  private final EntityDeletionOrUpdateAdapter<ScreenDBModel> __updateAdapterOfScreenDBModel;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public ScreenDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScreenDBModel = new EntityInsertionAdapter<ScreenDBModel>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, an insert that breaks a table constraint, such as a duplicate key if key
        // is unique, aborts with an error instead of replacing the existing row.
        return "INSERT OR ABORT INTO `ScreenDBModel` (`key`,`name`,`modified`,`lastUsage`,`preview`,`fullPreviewUrl`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenDBModel value) {
        // Placeholders are 1-based and follow the column order of the query. Each nullable field
        // binds NULL explicitly when it is null.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getModified() == null) {
          stmt.bindNull(3);
        } else {
          // The null check must come before this line, because passing the boxed Long to bindLong
          // unboxes it.
          stmt.bindLong(3, value.getModified());
        }
        // lastUsage is bound without a null check, which matches the primitive long that getAll
        // and getByKey read back.
        stmt.bindLong(4, value.getLastUsage());
        if (value.getPreview() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPreview());
        }
        if (value.getFullPreviewUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFullPreviewUrl());
        }
      }
    };
    this.__deletionAdapterOfScreenDBModel = new EntityDeletionOrUpdateAdapter<ScreenDBModel>(__db) {
      @Override
      public String createQuery() {
        // The row is chosen by key alone, so the model's other fields are ignored. A key that
        // matches no row deletes nothing.
        return "DELETE FROM `ScreenDBModel` WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenDBModel value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
      }
    };
    this.__updateAdapterOfScreenDBModel = new EntityDeletionOrUpdateAdapter<ScreenDBModel>(__db) {
      @Override
      public String createQuery() {
        // The seventh placeholder repeats the key in the WHERE clause, so the row is found by its
        // current key and its key column is rewritten with the same value. A key that matches no
        // row changes nothing.
        return "UPDATE OR ABORT `ScreenDBModel` SET `key` = ?,`name` = ?,`modified` = ?,`lastUsage` = ?,`preview` = ?,`fullPreviewUrl` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScreenDBModel value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getModified() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getModified());
        }
        stmt.bindLong(4, value.getLastUsage());
        if (value.getPreview() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPreview());
        }
        if (value.getFullPreviewUrl() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getFullPreviewUrl());
        }
        // This binds placeholder 7, the WHERE key. With a null key the SQL condition key = NULL is
        // never true, so no row is updated. The same holds for the delete adapter.
        if (value.getKey() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getKey());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The lowercase name still refers to ScreenDBModel, because SQLite table names are
        // case-insensitive.
        return "DELETE FROM screendbmodel";
      }
    };
  }

  @Override
  public void insert(ScreenDBModel screenDBModel) {
    // endTransaction in finally commits only if setTransactionSuccessful was reached. An exception
    // from the adapter therefore rolls the write back and propagates to the caller.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfScreenDBModel.insert(screenDBModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ScreenDBModel screenDBModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds this model's key into the delete statement and runs it.
      __deletionAdapterOfScreenDBModel.handle(screenDBModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ScreenDBModel screenDBModel) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds all seven placeholders from this model and runs the update.
      __updateAdapterOfScreenDBModel.handle(screenDBModel);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so a later deleteAll can reuse the compiled statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<ScreenDBModel> getAll() {
    final String _sql = "SELECT * FROM screendbmodel";
    // The query takes zero arguments. The pooled query object is returned by release in finally,
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. A missing column throws here
      // rather than partway through the rows.
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfLastUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsage");
      final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
      final int _cursorIndexOfFullPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "fullPreviewUrl");
      // The list is presized to the row count. An empty table yields an empty list, not null.
      final List<ScreenDBModel> _result = new ArrayList<ScreenDBModel>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ScreenDBModel _item;
        _item = new ScreenDBModel();
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        _item.setKey(_tmpKey);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _item.setName(_tmpName);
        final Long _tmpModified;
        // isNull is checked first so that a NULL modified value stays null, since getLong has no
        // null result.
        if (_cursor.isNull(_cursorIndexOfModified)) {
          _tmpModified = null;
        } else {
          _tmpModified = _cursor.getLong(_cursorIndexOfModified);
        }
        _item.setModified(_tmpModified);
        final long _tmpLastUsage;
        // lastUsage is read straight into a primitive long, with no isNull check.
        _tmpLastUsage = _cursor.getLong(_cursorIndexOfLastUsage);
        _item.setLastUsage(_tmpLastUsage);
        final String _tmpPreview;
        if (_cursor.isNull(_cursorIndexOfPreview)) {
          _tmpPreview = null;
        } else {
          _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
        }
        _item.setPreview(_tmpPreview);
        final String _tmpFullPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfFullPreviewUrl)) {
          _tmpFullPreviewUrl = null;
        } else {
          _tmpFullPreviewUrl = _cursor.getString(_cursorIndexOfFullPreviewUrl);
        }
        _item.setFullPreviewUrl(_tmpFullPreviewUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ScreenDBModel getByKey(String key) {
    final String _sql = "SELECT * FROM screendbmodel WHERE `key` = ?";
    // The query has one argument slot, for the key. A null key binds NULL, which matches no row,
    // so the method then returns null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfModified = CursorUtil.getColumnIndexOrThrow(_cursor, "modified");
      final int _cursorIndexOfLastUsage = CursorUtil.getColumnIndexOrThrow(_cursor, "lastUsage");
      final int _cursorIndexOfPreview = CursorUtil.getColumnIndexOrThrow(_cursor, "preview");
      final int _cursorIndexOfFullPreviewUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "fullPreviewUrl");
      final ScreenDBModel _result;
      // Only the first row is used. If several rows share the key the rest are ignored, and if
      // none match the result is null.
      if(_cursor.moveToFirst()) {
        _result = new ScreenDBModel();
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        _result.setKey(_tmpKey);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        _result.setName(_tmpName);
        final Long _tmpModified;
        if (_cursor.isNull(_cursorIndexOfModified)) {
          _tmpModified = null;
        } else {
          _tmpModified = _cursor.getLong(_cursorIndexOfModified);
        }
        _result.setModified(_tmpModified);
        final long _tmpLastUsage;
        _tmpLastUsage = _cursor.getLong(_cursorIndexOfLastUsage);
        _result.setLastUsage(_tmpLastUsage);
        final String _tmpPreview;
        if (_cursor.isNull(_cursorIndexOfPreview)) {
          _tmpPreview = null;
        } else {
          _tmpPreview = _cursor.getString(_cursorIndexOfPreview);
        }
        _result.setPreview(_tmpPreview);
        final String _tmpFullPreviewUrl;
        if (_cursor.isNull(_cursorIndexOfFullPreviewUrl)) {
          _tmpFullPreviewUrl = null;
        } else {
          _tmpFullPreviewUrl = _cursor.getString(_cursorIndexOfFullPreviewUrl);
        }
        _result.setFullPreviewUrl(_tmpFullPreviewUrl);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // This DAO needs no type converters, so the list is empty.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
