/*
 * Answers paged reads of a Parcelable list over Binder. Transaction code 10 reads a start index
 * and a count, then replies with the number of items sent followed by each item written with the
 * stored flags. Any other code goes to the default Binder handling.
 */
package com.renbefen.app.core.util.common.util;

import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

public final class SliceParcelableListBpBinder extends Binder {
    public final int flags;
    public final List list;

    public SliceParcelableListBpBinder(List list, int flags) {
        this.list = list;
        this.flags = flags;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int callFlags) throws RemoteException {
        if (code == 10) {
            if (reply == null) {
                // Without a reply parcel nothing can be sent back, so the call reports the
                // transaction as unhandled.
                return false;
            }
            // Writes the requested slice [start, start + count) of the list, clamped to its size
            int start = data.readInt();
            // For example, start 5 and count 10 on a 12-item list give end 12, so 7 items follow
            // the count.
            int end = data.readInt() + start;
            int size = this.list.size();
            if (end > size) {
                end = size;
            }
            reply.writeInt(end - start);
            while (start < end) {
                ((Parcelable) this.list.get(start)).writeToParcel(reply, this.flags);
                start++;
            }
            return true;
        }
        return super.onTransact(code, data, reply, callFlags);
    }
}
