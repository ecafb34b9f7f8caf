/*
 * Hosts the helpdesk in one placeholder container and switches between a list child and at most
 * one detail child, each kept under a fixed tag. The list is added once, on first creation.
 * showArticle hides the list and either updates the existing detail fragment or adds a new one;
 * showList removes the detail and shows the list again. Both commands do nothing when the fragment
 * is detached or the child manager's state is already saved, since a commit at that point would
 * throw.
 */
package im.crisp.client.internal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import im.crisp.client.R;
import im.crisp.client.internal.event.StateEvent.Article;
import im.crisp.client.internal.util.FragmentUtils;

public final class HelpdeskFragment extends Fragment {
    /**
     * Tags let later calls find the children again, including after recreation, when the child
     * manager restores them under the same tags.
     */
    private static final String TAG_LIST = "im.crisp.client.helpdesk.list";

    private static final String TAG_DETAIL = "im.crisp.client.helpdesk.detail";

    // region Lifecycle

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle state
    ) {
        final View rootView = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk, container, false);

        // Only on first creation; after recreation the child manager restores the list itself, and
        // adding it again would stack a duplicate.
        if (state == null) {
            addListFragment();
        }

        return rootView;
    }

    // endregion

    // region Commands

    /**
     * Remove the Detail Fragment and show the List Fragment again.
     */
    public void showList() {
        if (FragmentUtils.isAttached(this)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager.isStateSaved()) return;

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // Ensure that the Detail Fragment is removed from the stack
            Fragment detailFragment = fragmentManager.findFragmentByTag(TAG_DETAIL);
            if (detailFragment != null) {
                // The detail is removed rather than hidden, so the next showArticle finds no
                // tagged detail and creates a new one.
                transaction.remove(detailFragment);
            }

            // Show the List Fragment if it exists
            Fragment listFragment = fragmentManager.findFragmentByTag(TAG_LIST);
            if (listFragment != null) {
                transaction.show(listFragment);
            }

            // Nothing is added to the back stack, so system back reaches the detail fragment's own
            // callback rather than popping this transaction.
            transaction.commit();
        }
    }

    // region Transactions

    private void addListFragment() {
        FragmentManager fragmentManager = getChildFragmentManager();
        HelpdeskListFragment fragment = new HelpdeskListFragment();
        // commitNow runs synchronously, so the list exists under its tag by the time onCreateView
        // returns and later lookups can find it.
        fragmentManager.beginTransaction()
                .add(R.id.crisp_sdk_fragment_helpdesk_placeholder, fragment, TAG_LIST)
                .show(fragment)
                .commitNow();
    }

    // endregion

    public void showArticle(@Nullable final Article article) {
        if (FragmentUtils.isAttached(this)) {
            FragmentManager fragmentManager = getChildFragmentManager();
            if (fragmentManager.isStateSaved()) return;

            // Hide the List Fragment
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            Fragment listFragment = fragmentManager.findFragmentByTag(TAG_LIST);
            if (listFragment != null) {
                transaction.hide(listFragment);
            }

            // Reuse the Detail Fragment or push a new one on top of the stack
            Fragment baseFragment = fragmentManager.findFragmentByTag(TAG_DETAIL);
            // Reusing keeps a single detail child; setArticle reloads it in place, and the
            // transaction then only hides the list.
            if (baseFragment instanceof HelpdeskDetailFragment) {
                HelpdeskDetailFragment detailFragment = (HelpdeskDetailFragment) baseFragment;
                detailFragment.setArticle(article);
            } else {
                HelpdeskDetailFragment detailFragment = new HelpdeskDetailFragment(article);
                transaction.add(R.id.crisp_sdk_fragment_helpdesk_placeholder, detailFragment, TAG_DETAIL)
                        .show(detailFragment);
            }

            transaction.commit();
        }
    }

    //endregion
}
