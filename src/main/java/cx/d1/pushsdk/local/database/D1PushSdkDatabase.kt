/*
 * A Room database of the category and event tables. Each Event's model is stored as a Gson JSON
 * string through D1PushSdkConverters, so renaming model fields changes how old rows decode.
 */
package cx.d1.pushsdk.local.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters

import cx.d1.pushsdk.helper.gson
import cx.d1.pushsdk.infra.model.D1PushSdkModel
import cx.d1.pushsdk.local.dao.CategoryDao
import cx.d1.pushsdk.local.dao.EventDao
import cx.d1.pushsdk.local.entity.Category
import cx.d1.pushsdk.local.entity.Event

/**
 * If either entity changes without a higher version, Room fails when it opens an existing
 * database.
 */
@Database(entities = [Category::class, Event::class], version = 1, exportSchema = false)
@TypeConverters(D1PushSdkConverters::class)
abstract class D1PushSdkDatabase : RoomDatabase() {

    abstract fun categoryDao(): CategoryDao

    abstract fun eventDao(): EventDao
}

/**
 * Stores an event as its JSON.
 */
class D1PushSdkConverters {

    @TypeConverter
    fun fromModel(model: D1PushSdkModel): String = gson.toJson(model)

    @TypeConverter
    fun toModel(json: String): D1PushSdkModel = gson.fromJson(json, D1PushSdkModel::class.java)
}
