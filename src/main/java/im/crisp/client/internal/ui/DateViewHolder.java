/*
 * Row holder for a date separator: bind formats the given date with DateFormatter.formatDate and
 * shows the result in the date text view.
 */
package im.crisp.client.internal.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.z.DateFormatter;

import java.util.Date;

final class DateViewHolder extends RecyclerView.ViewHolder {

    private final TextView dateView;

    public DateViewHolder(View view) {
        super(view);
        this.dateView = view.findViewById(R.id.crisp_sdk_date);
    }

    public final void bind(Date date) {
        this.dateView.setText(DateFormatter.formatDate(date));
    }
}
