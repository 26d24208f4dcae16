/*
 * Adds endless-scroll loading to a ListView: the constructor attaches a footer indicator, and a
 * scroll listener calls the subclass's fetchTail when the end of the list is visible. LoadingState
 * drives the cycle. Only PARTIALLY_LOADED allows a fetch, which switches the state to LOADING
 * until the subclass reports back through notifyLoadingCompletion, and COMPLETE_LOADED removes the
 * footer.
 */
package elritec.apps.oneminute.util;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

public abstract class LoadingListTailHelper {
    private final ListView listView;
    private final View loadingIndicatorView;
    private LoadingState loadingState = LoadingState.INITIAL;

    public LoadingListTailHelper(ListView listView, View loadingIndicatorView) {
        this.listView = listView;
        this.loadingIndicatorView = loadingIndicatorView;

        this.listView.addFooterView(loadingIndicatorView);
        this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                synchronized (this) {
                    // getCount includes the footer, so the tail is reached when the footer shows:
                    // for example, first visible 10 plus 5 visible equals count 15. The state
                    // starts INITIAL, so scrolling triggers no fetch until notifyLoadingCompletion
                    // sets PARTIALLY_LOADED.
                    if (firstVisibleItem + visibleItemCount == LoadingListTailHelper.this.listView.getCount() &&
                            loadingState == LoadingListTailHelper.LoadingState.PARTIALLY_LOADED &&
                            shouldFetch()) {
                        // Switching to LOADING before fetchTail stops the many following onScroll
                        // calls from starting duplicate fetches.
                        loadingState = LoadingListTailHelper.LoadingState.LOADING;
                        LoadingListTailHelper.this.loadingIndicatorView.setVisibility(View.VISIBLE);
                        fetchTail();
                    }
                }
            }
        });
    }

    public abstract void fetchTail();

    public abstract boolean shouldFetch();

    /**
     * Subclasses must call this after each fetchTail; otherwise the state stays LOADING and no
     * later fetch starts. ERROR and INITIAL also block scroll-triggered fetches.
     */
    public void notifyLoadingCompletion(LoadingState newState) {
        this.loadingState = newState;
        this.loadingIndicatorView.setVisibility(View.GONE);
        if (newState == LoadingState.COMPLETE_LOADED) {
            listView.removeFooterView(loadingIndicatorView);
        }
    }

    public void reset() {
        // Back in INITIAL, scrolling does not fetch until notifyLoadingCompletion runs again.
        loadingState = LoadingState.INITIAL;
        loadingIndicatorView.setVisibility(View.GONE);
    }

    /**
     * INITIAL: Unloaded.
     * PARTIALLY_LOADED: At least one fetch is done, but there may be more.
     * LOADING: Fetching
     * COMPLETE_LOADED: Complete loaded status.
     * ERROR: An unrecoverable error was occurred.
     */
    public enum LoadingState {
        INITIAL, PARTIALLY_LOADED, LOADING, COMPLETE_LOADED, ERROR;
    }
}
