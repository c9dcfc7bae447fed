/*
 * Keeps video records in one SQLite table inside the app's private "databases" directory, using a
 * fixed ten-column schema whose primary key is the key column. The constructor makes sure the
 * database file exists and creates the table when sqlite_master lacks it, and it stores the
 * outcome in ready. Every query and write checks ready and does nothing, or returns an empty
 * result, when it is false. Each operation opens its own SQLiteDatabase handle through openForRead
 * or openForWrite and closes it before returning, so no connection is held between calls. Reads
 * build one StorageRecord per cursor row, newest createdAt first.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.AppContext;
import cn.m4399.operate.Logger2;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Model storage, using SQLite.
 */
class VideoModelDatabase {
  private final String tableName;
  private final File file;
  /**
   * False when the table could not be created or the handle could not be opened writable; every
   * query and write returns early on false.
   */
  private final boolean ready;
  /**
   * INSERT OR IGNORE turns a row with an existing primary key into a no-op instead of an error;
   * values bind by position, so model.toArray() must give all ten in the column order of
   * buildCreateSql.
   */
  private final String insertSql;
  private final String selectSql;
  /**
   * queryModels appends this after the where clause, so every read is sorted newest createdAt
   * first.
   */
  private final String orderSql;
  /**
   * Passing true makes the lock fair, so waiting threads get it in arrival order; the read and
   * write halves are held only around opening a handle.
   */
  private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
  private final Lock readLock = lock.readLock(), writeLock = lock.writeLock();

  /**
   * Throws SQLException only when the file cannot be made; a failure while creating the table is
   * logged and leaves ready false, so the object still exists but does nothing.
   */
  VideoModelDatabase(String dbName, String dbTableName) {
    file = openDbFile(dbName);
    if (file == null) {
      throw new SQLException("Create database failed!");
    }
    tableName = dbTableName;
    insertSql = "INSERT OR IGNORE INTO " + dbTableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    selectSql = "SELECT * FROM " + dbTableName;
    orderSql = "ORDER BY createdAt DESC";
    boolean created;
    try {
      created = createTableIfAbsent();
    } catch (SQLException e) {
      e.printStackTrace();
      Logger2.debugValue("Init database error: " + e.getMessage());
      created = false;
    }
    ready = created;
  }

  /**
   * Returns false without touching the schema when the handle is null, closed or read-only; an
   * SQLException from execSQL reaches the constructor, which treats it as not ready.
   */
  private boolean createTableIfAbsent() throws SQLException {
    SQLiteDatabase db = openForWrite();
    boolean prepared = false;
    if (db != null && db.isOpen() && !db.isReadOnly()) {
      // Zero rows for this name in sqlite_master means the table is absent; a null cursor also
      // leads to the CREATE.
      Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '"
          + tableName + "'", null);
      String create = buildCreateSql();
      if (c != null) {
        if (c.getCount() <= 0) {
          db.execSQL(create);
        }
        c.close();
      } else {
        db.execSQL(create);
      }
      db.close();
      prepared = true;
    }
    return prepared;
  }

  /**
   * key is the primary key that INSERT OR IGNORE and deleteByKey rely on; createdAt is the column
   * reads sort by and refreshByMp4 resets.
   */
  private String buildCreateSql() {
    return "CREATE TABLE "
        + tableName
        + " ("
        + "key"
        + " VARCHAR(32) PRIMARY KEY, "
        + "type"
        + " INTEGER, "
        + "uid"
        + " VARCHAR(32), "
        + "mp4"
        + " VARCHAR(128), "
        + "duration"
        + " INTEGER, "
        + "thumbnail"
        + " VARCHAR(128), "
        + "createdAt"
        + " INTEGER, "
        + "updatedAt"
        + " INTEGER, "
        + "published"
        + " INTEGER, "
        + "origin"
        + " VARCHAR(32))";
  }

  /**
   * where sits between the SELECT and ORDER BY clauses and may be empty; args bind to its
   * placeholders. For example, findByMp4("a.mp4") runs SELECT * FROM table WHERE mp4=? ORDER BY
   * createdAt DESC with the argument "a.mp4".
   */
  private StorageRecord[] queryModels(String where, String... args) {
    StorageRecord[] models = new StorageRecord[0];
    SQLiteDatabase db = openForRead();
    if (ready && db != null && db.isOpen()) {
      Cursor c = db.rawQuery(selectSql + " " + where + " " + orderSql, args);
      Logger2.debugFormat("Query Model: %s", selectSql + " " + where + " " + orderSql);
      if (c != null) {
        // The array is sized from getCount first, so each moveToNext fills the next slot in order.
        models = new StorageRecord[c.getCount()];
        for (int i = 0; c.moveToNext(); ++i) {
          models[i] = StorageRecord.fromCursor(c);
        }
        c.close();
      }
      db.close();
    }
    return models;
  }

  /**
   * Init database.
   *
   * @param dbName database name(file name).
   * @return database file.
   */
  private File openDbFile(String dbName) {
    // Returns null if the directory cannot be made or a new file cannot be created; an existing
    // file is reused unchanged.
    File dbdir = AppContext.getContext().getDir("databases", Context.MODE_PRIVATE);
    if (!dbdir.exists() && !dbdir.mkdirs()) {
      // Create database path failed.
      return null;
    }
    File dbfile = new File(dbdir.getAbsoluteFile() + File.separator + dbName);
    boolean created = true;
    if (!dbfile.exists()) {
      try {
        created = dbfile.createNewFile();
      } catch (IOException e) {
        Logger2.debugValue(e.getMessage());
        created = false;
      }
    }
    // created stays true for a file that already existed, so only a failed or throwing
    // createNewFile yields null.
    return created ? dbfile : null;
  }

  /**
   * Returns null after logging when opening throws, so callers must check for null before use.
   */
  private SQLiteDatabase openForRead() {
    SQLiteDatabase db = null;
    try {
      readLock.lock();
      db = SQLiteDatabase.openOrCreateDatabase(file, null);
    } catch (SQLException e) {
      e.printStackTrace();
      Logger2.errorFormat("Open database error: %s", e.getMessage());
    } finally {
      readLock.unlock();
    }
    return db;
  }

  /**
   * Same as openForRead, but the write lock waits for every other open through either method to
   * finish.
   */
  private SQLiteDatabase openForWrite() {
    SQLiteDatabase db = null;
    try {
      writeLock.lock();
      db = SQLiteDatabase.openOrCreateDatabase(file, null);
    } catch (SQLException e) {
      e.printStackTrace();
      Logger2.errorFormat("Open database error: %s", e.getMessage());
    } finally {
      writeLock.unlock();
    }
    return db;
  }

  /**
   * Get all of models.
   *
   * @return All of models, if failed, return empty array;
   */
  StorageRecord[] getAll() {
    return queryModels("");
  }

  /**
   * Query model by mp4.
   *
   * @param mp4 the mp4 name.
   * @return The model data.
   */
  StorageRecord findByMp4(String mp4) {
    // String.valueOf turns a null mp4 into the text "null", so the query matches that string. Only
    // the first row, the newest, is returned, and null is returned when nothing matches.
    StorageRecord[] model = queryModels("WHERE mp4=?", String.valueOf(mp4));
    return model.length > 0 ? model[0] : null;
  }

  /**
   * Query video model by type.
   *
   * @param type the video type.
   * @return Array of video models.
   */
  StorageRecord[] findByType(int type) {
    // The int is concatenated straight into the clause, so no bind arguments are needed.
    return queryModels("WHERE type=" + type);
  }

  /**
   * Set the video's type to 0 and its creation time to now.
   *
   * @param mp4 the mp4 name.
   */
  void refreshByMp4(String mp4) {
    // Updates every row with a matching mp4; an SQLException is caught before
    // setTransactionSuccessful, so endTransaction rolls the update back.
    SQLiteDatabase db = openForWrite();
    if (ready && db != null && db.isOpen()) {
      ContentValues values = new ContentValues();
      values.put("type", 0);
      values.put("createdAt", System.currentTimeMillis());
      db.beginTransaction();
      try {
        db.update(tableName, values, "mp4=?", new String[] {mp4});
        db.setTransactionSuccessful();
      } catch (SQLException e) {
        e.printStackTrace();
      } finally {
        db.endTransaction();
      }
      db.close();
    }
  }

  /**
   * Insert a video model into database.
   *
   * @param model a new video model.
   */
  void insertModel(StorageRecord model) {
    SQLiteDatabase db = openForWrite();
    if (ready && db != null && db.isOpen()) {
      db.beginTransaction();
      try {
        // A failing insert skips setTransactionSuccessful, so endTransaction rolls it back.
        db.execSQL(insertSql, model.toArray());
        Logger2.infoFormat("Add a new VideoModel %s in TABLE %s", model, tableName);
        db.setTransactionSuccessful();
      } catch (SQLException e) {
        e.printStackTrace();
      } finally {
        db.endTransaction();
      }
      db.close();
    }
  }

  /**
   * Delete a video model by key.
   *
   * @param key which video model needs to delete.
   */
  void deleteByKey(String key) {
    SQLiteDatabase db = openForWrite();
    if (ready && db != null && db.isOpen()) {
      db.beginTransaction();
      try {
        Logger2.debugValue("Delete an VideoModel: " + key);
        // A key with no row affects nothing and raises no error.
        db.delete(tableName, "key=?", new String[] {key});
        db.setTransactionSuccessful();
      } catch (SQLException e) {
        e.printStackTrace();
      } finally {
        db.endTransaction();
      }
      db.close();
    }
  }
}
