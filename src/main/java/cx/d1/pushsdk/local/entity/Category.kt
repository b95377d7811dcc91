package cx.d1.pushsdk.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * items holds the category names joined by ",".
 */
@Entity(tableName = "category")
data class Category(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val version: Long,
    val items: String
)
