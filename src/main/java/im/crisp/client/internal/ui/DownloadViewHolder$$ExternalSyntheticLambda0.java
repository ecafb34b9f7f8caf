package im.crisp.client.internal.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.picker.AttachmentMessageParams;
import im.crisp.client.internal.picker.Picker;
import im.crisp.client.internal.picker.carousel.CarouselItem;

/**
 * Click listener shared by three holders. ClassId 0 downloads an attachment, 1 handles a picker
 * choice, and any other value opens a carousel action. F$0 and f$1 must match the types cast for
 * that classId.
 */
public final /* synthetic */ class DownloadViewHolder$$ExternalSyntheticLambda0 implements View.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ Object f$1;
    public final /* synthetic */ RecyclerView.ViewHolder f$0;

    public /* synthetic */ DownloadViewHolder$$ExternalSyntheticLambda0(RecyclerView.ViewHolder viewHolder, Object argument, int classId) {
        this.$r8$classId = classId;
        this.f$0 = viewHolder;
        this.f$1 = argument;
    }

    @Override
    public final void onClick(View view) {
        switch (this.$r8$classId) {
            case 0:
                DownloadViewHolder.$r8$lambda$2HwFkTsEX82xP5GH3qAXZZOPt_U((DownloadViewHolder) this.f$0, (AttachmentMessageParams) this.f$1, view);
                return;
            case 1:
                PickerButtonViewHolder.$r8$lambda$zYw8755gMNdxl8tULmWgyvAeANc((PickerButtonViewHolder) this.f$0, (Picker.Choice) this.f$1, view);
                return;
            default:
                CarouselActionAdapter.ActionViewHolder.$r8$lambda$ibuzXqv95b9O9JgKnmtodYktCXM((CarouselActionAdapter.ActionViewHolder) this.f$0, (CarouselItem.CarouselAction) this.f$1, view);
                return;
        }
    }
}
