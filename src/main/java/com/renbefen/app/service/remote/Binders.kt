package com.renbefen.app.service.remote

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import com.renbefen.app.core.util.common.util.SliceParcelableListBpBinder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Runs a blocking transaction off the caller's thread; the remote side answers when its work is done. */
suspend fun IBinder.suspendTransact(code: Int, data: Parcel, reply: Parcel) {
    withContext(Dispatchers.IO) {
        transact(code, data, reply, 0)
    }
}

/** Writes [list] as its size and a binder that serves it in slices (code 10). */
fun writeListToParcelSlice(parcel: Parcel, list: List<Parcelable>, flags: Int) {
    parcel.writeInt(list.size)
    parcel.writeStrongBinder(SliceParcelableListBpBinder(list, flags))
}

/** Reads a list written by [writeListToParcelSlice], [sliceSize] items per transaction. */
fun <T> createListFromParcelSlice(sliceSize: Int, parcel: Parcel, creator: Parcelable.Creator<T>): List<T> {
    val size = parcel.readInt()
    val binder = parcel.readStrongBinder()
    val list = ArrayList<T>(size)
    while (list.size < size) {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeInt(list.size)
            data.writeInt(sliceSize)
            binder.transact(10, data, reply, 0)
            val count = reply.readInt()
            if (count <= 0) break
            repeat(count) { list.add(creator.createFromParcel(reply)) }
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
    return list
}
