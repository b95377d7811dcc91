/*
 * Blocking Room calls, which Room refuses on the main thread by default; remove() clears the whole
 * table.
 */
package cx.d1.pushsdk.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import cx.d1.pushsdk.local.entity.Category

@Dao
interface CategoryDao {

    @Query("SELECT * FROM category")
    fun getCategory(): List<Category>

    @Insert
    fun save(category: Category)

    @Query("DELETE FROM category")
    fun remove()
}
