/*
 * Shows up to three operator avatars followed by one extra row for the website. The operators are
 * copied at construction. operatorCount is kept separately so the last row can show how many
 * operators are left out.
 */
package im.crisp.client.internal.header;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.data.Operator;

import java.util.ArrayList;
import java.util.List;

public final class OperatorAdapter extends RecyclerView.Adapter<OperatorViewHolder> {

    /**
     * Caps the operator rows, and is also subtracted from the total to get the hidden count.
     */
    private static final int MAX_VISIBLE = 3;

    private final ArrayList<Operator> operators;
    private final int totalCount;

    public OperatorAdapter(@NonNull final List<Operator> items,
                           final int operatorCount) {
        operators = new ArrayList<>(items);
        totalCount = operatorCount;
    }

    @Override
    public int getItemCount() {
        // Example: five operators give min(5, 3) + 1 = 4 rows. An empty list still gives 1, the
        // website row.
        return Math.min(operators.size(), MAX_VISIBLE) + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull final OperatorViewHolder holder,
                                 final int position) {
        // Every position before the last maps to an operator. The last always gets the website
        // binding, even when fewer than three operators exist.
        if (position < getItemCount() - 1) {
            holder.bind(operators.get(position));
        } else {
            // Passes the count beyond the three shown. With operatorCount 7 this is 4, and zero or
            // less adds no tooltip.
            holder.bindWebsite(totalCount - MAX_VISIBLE);
        }
    }

    @NonNull
    @Override
    public OperatorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View v = LayoutInflater.from(context).inflate(R.layout.crisp_sdk_row_operator, parent, false);

        return new OperatorViewHolder(v);
    }
}
