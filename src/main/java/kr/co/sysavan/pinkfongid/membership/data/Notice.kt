/*
 * Gson model for a notice with id, title, description, last update date, status and sequence; only
 * the id, title and description are public. Equality, hashing and toString are hand-written over
 * all six fields, including the private ones.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class Notice {

    /**
     * Id and sequence stay 0 when the JSON omits them.
     */
    @Expose
    @SerializedName(value = "id") var id: Int = 0
    @Expose
    @SerializedName(value = "title") lateinit var title: String
    @Expose
    @SerializedName(value = "description") lateinit var description: String
    @Expose
    @SerializedName(value = "latest_update_date") private lateinit var latestUpdate: String
    @Expose
    @SerializedName(value = "status") private lateinit var status: String
    @Expose
    @SerializedName(value = "seq") private var sequence: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Notice) return false
        if (id != other.id) return false
        if (title != other.title) return false
        if (description != other.description) return false
        if (latestUpdate != other.latestUpdate) return false
        if (status != other.status) return false
        return sequence == other.sequence
    }

    /**
     * Reads every lateinit string, so a notice parsed without title, description,
     * latest_update_date or status throws UninitializedPropertyAccessException here.
     */
    override fun hashCode(): Int =
        ((((id * 31 + title.hashCode()) * 31 + description.hashCode()) * 31 + latestUpdate.hashCode()) * 31 +
            status.hashCode()) * 31 + sequence

    override fun toString(): String =
        "Notice(id=$id, title=$title, description=$description, latestUpdate=$latestUpdate, status=$status, sequence=$sequence)"

    companion object
}
