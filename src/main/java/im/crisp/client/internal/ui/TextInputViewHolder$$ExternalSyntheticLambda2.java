package im.crisp.client.internal.ui;

import android.view.View;

/**
 * Focus listener shared by two holders. ClassId 0 dispatches to TextInputViewHolder and any other
 * value to AskViewHolder, so f$0 must be of the matching type.
 */
public final /* synthetic */ class TextInputViewHolder$$ExternalSyntheticLambda2 implements View.OnFocusChangeListener {
    public final /* synthetic */ MessageViewHolder f$0;
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ TextInputViewHolder$$ExternalSyntheticLambda2(MessageViewHolder messageViewHolder, int classId) {
        this.$r8$classId = classId;
        this.f$0 = messageViewHolder;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        switch (this.$r8$classId) {
            case 0:
                TextInputViewHolder.$r8$lambda$jkcZa4hTbng0x_KPvbfhhGSqdTU((TextInputViewHolder) this.f$0, view, hasFocus);
                return;
            default:
                AskViewHolder.$r8$lambda$csNsBoq179QbbylQB_qduFZmqIg((AskViewHolder) this.f$0, view, hasFocus);
                return;
        }
    }
}
