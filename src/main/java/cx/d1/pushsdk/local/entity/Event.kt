package cx.d1.pushsdk.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

import cx.d1.pushsdk.infra.model.D1PushSdkModel

/**
 * An event whose post failed, kept until it is sent in a batch.
 */
@Entity(tableName = "event")
data class Event(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val event: D1PushSdkModel
)
