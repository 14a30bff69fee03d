package unnamed

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity(tableName = "data_buried_point")
data class TrackEvent(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Long = 0,
    @ColumnInfo(name = "data") var data: String = "",
    @ColumnInfo(name = "created_at") var created_at: Long = 0
) : Serializable {

    /**
     * Prints the whole data string, with no truncation.
     */
    override fun toString(): String {
        val result = StringBuilder()
        result.append("TrackEvent{")
        result.append("id=").append(id)
        result.append(", data=").append(data)
        result.append(", created_at=").append(created_at)
        result.append('}')
        return result.toString()
    }
}
