package im.crisp.client.internal.ui;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Editor-action listener shared by two holders. ClassId 0 dispatches to TextInputViewHolder and
 * any other value to AskViewHolder, so f$0 must be of the matching type.
 */
public final /* synthetic */ class TextInputViewHolder$$ExternalSyntheticLambda0 implements TextView.OnEditorActionListener {
    public final /* synthetic */ MessageViewHolder f$0;
    public final /* synthetic */ int $r8$classId;

    public /* synthetic */ TextInputViewHolder$$ExternalSyntheticLambda0(MessageViewHolder messageViewHolder, int classId) {
        this.$r8$classId = classId;
        this.f$0 = messageViewHolder;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (this.$r8$classId) {
            case 0:
                return TextInputViewHolder.$r8$lambda$ycNabARD155dAOMBLnoyO0nMoDU((TextInputViewHolder) this.f$0, textView, actionId, keyEvent);
            default:
                return AskViewHolder.$r8$lambda$UZRO7XXRJkaqSHc3_c1yux6t1lo((AskViewHolder) this.f$0, textView, actionId, keyEvent);
        }
    }
}
