/*
 * Gson model for one image, with small, medium and large URLs plus an id, used as a Banner.
 * Equality, hashing and toString are written by hand over all four fields, so two instances
 * holding the same strings compare equal.
 */
package kr.co.sysavan.pinkfongid.membership.data

import androidx.annotation.Keep
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Keep
class ImageUrl : Banner {
    @Expose
    @SerializedName(value = "image_id") lateinit var imageId: String
    @Expose
    @SerializedName(value = "small") lateinit var small: String
    @Expose
    @SerializedName(value = "medium") lateinit var medium: String
    @Expose
    @SerializedName(value = "large") lateinit var large: String

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageUrl) return false
        if (imageId != other.imageId) return false
        if (small != other.small) return false
        if (medium != other.medium) return false
        if (large != other.large) return false
        return true
    }

    /**
     * Reads every lateinit field, so an instance parsed without one of them throws
     * UninitializedPropertyAccessException here, as do equals and toString.
     */
    override fun hashCode(): Int =
        ((imageId.hashCode() * 31 + small.hashCode()) * 31 + medium.hashCode()) * 31 + large.hashCode()

    override fun toString(): String =
        "ImageUrl(imageId=$imageId, small=$small, medium=$medium, large=$large)"
}
