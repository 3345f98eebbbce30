/*
 * Carries two nullable string ids across a Parcel: writeToParcel writes matchPersonId then
 * externalId, and the CREATOR hands back a ParcelableCreator whose createFromParcel reads them
 * back in that same order.
 */
package br.com.brarovio.lib.model

import android.os.Parcel
import android.os.Parcelable

data class ParcelablePerson(val matchPersonId: String?,
                            val externalId: String?): Parcelable {

    class ParcelableCreator : Parcelable.Creator<ParcelablePerson> {
        override fun createFromParcel(parcel: Parcel): ParcelablePerson {
            // The read order must match writeToParcel, or the two ids come back swapped.
            return ParcelablePerson(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<ParcelablePerson?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(matchPersonId)
        out.writeString(externalId)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ParcelablePerson> = ParcelableCreator()
    }
}
