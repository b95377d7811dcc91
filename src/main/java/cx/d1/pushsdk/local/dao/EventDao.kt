/*
 * The store of failed posts: NetworkClient.post saves into it, and getEvents and removeAll read
 * and clear it whole.
 */
package cx.d1.pushsdk.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import cx.d1.pushsdk.local.entity.Event

@Dao
interface EventDao {

    @Query("SELECT * FROM event")
    fun getEvents(): List<Event>

    @Insert
    fun save(event: Event)

    @Query("DELETE FROM event")
    fun removeAll()
}
