/*
 * Stores and reads ScreenDBModel rows through a greenDAO session. The init block builds the
 * helper, connection and session once, and every DAO method then goes through that same dbSession.
 * getByKey filters on the Key property and returns at most one row. ExampleOpenHelper adds nothing
 * to DaoMaster.OpenHelper beyond the two-argument constructor used in init.
 */
package com.evbetia.player.app.db

import android.content.Context
import com.evbetia.player.app.App
import com.evbetia.player.app.data.models.DaoMaster
import com.evbetia.player.app.data.models.DaoSession
import com.evbetia.player.app.data.models.ScreenDBModel
import com.evbetia.player.app.data.models.ScreenDBModelDao
import org.greenrobot.greendao.database.Database

/**
 * Each instance opens its own helper and writable connection to "evbetiaDB" in the constructor,
 * so creating one does disk work.
 */
class ScreenDaoImpl : ScreenDao {
    val db: Database
     val dbSession: DaoSession

    init {
        // db setup
        val helper = ExampleOpenHelper(App.getContext(), "evbetiaDB")
         db = helper.getWritableDb()
        dbSession = DaoMaster(db).newSession()
    }

    override fun getAll(): List<ScreenDBModel> {
        return dbSession.getScreenDBModelDao().queryBuilder().list()
    }

    override fun getByKey(key: String): ScreenDBModel? {
        val queryBuilder = dbSession.getScreenDBModelDao().queryBuilder()
        queryBuilder.where(ScreenDBModelDao.Properties.Key.eq(key))
        val list = queryBuilder.list()
        // If several rows share the key, the first one the query returns wins. An empty result
        // gives null.
        if (list.size > 0) {
            return list.get(0)
        }
        return null
    }

    override fun insert(screenDBModel: ScreenDBModel) {
        dbSession.insert(screenDBModel)
    }

    override fun update(screenDBModel: ScreenDBModel) {
        dbSession.update(screenDBModel)
    }

    override fun delete(screenDBModel: ScreenDBModel) {
        dbSession.delete(screenDBModel)
    }

    override fun deleteAll() {
        // Removes every ScreenDBModel row in the table, not only the rows read through this
        // instance.
        dbSession.deleteAll(ScreenDBModel::class.java)
    }

    class ExampleOpenHelper : DaoMaster.OpenHelper {

        constructor(context: Context, name: String) : super(context, name) {}
    }
}
