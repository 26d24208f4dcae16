/*
 * Shows a paged list of posts near one given post, with like, comment, spam-report, full-screen
 * photo and screenshot-share actions. onCreate reads the post id and location label from the
 * intent that createIntent builds. It registers on the EventBus and asks FeedApiHelper for the
 * first page. onEvent(NearbyFeedLoadedEvent) appends each page and stores its paging key, which
 * the LoadingListTailHelper then uses to fetch the next page for the same post id. Comment and
 * spam events from the bus also change the adapter here, and the bus registration made in onCreate
 * is undone in onDestroy.
 */
package elritec.apps.oneminute.nearby_feed;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amplitude.api.Amplitude;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.BasePostAdapter;
import elritec.apps.oneminute.MainFeedPostAdapter;
import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FeedApiHelper;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.comments.CommentsActivity;
import elritec.apps.oneminute.events.CommentButtonClickedEvent;
import elritec.apps.oneminute.events.CommentPostedEvent;
import elritec.apps.oneminute.events.NearbyFeedLoadedEvent;
import elritec.apps.oneminute.events.SpamReportRequestEvent;
import elritec.apps.oneminute.fullphoto.FullScreenPhotosActivity;
import elritec.apps.oneminute.util.LoadingListTailHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.ShareUtils;

public class NearbyFeedActivity extends AppCompatActivity {
    /**
     * Intent extra keys; createIntent writes them and onCreate reads them back, so callers should
     * build the intent through createIntent.
     */
    private static final String EXTRA_KEY_POST_ID = "postId";
    private static final String EXTRA_KEY_LOCATION = "location";

    private MainFeedPostAdapter adapter;
    private FeedApiHelper feedApiHelper;
    /**
     * Cursor for the next page, set only by a successful load event. While it is null (before the
     * first page, or after the last) shouldFetch returns false and no tail request is made.
     */
    private String pagingKey;

    private TextView locationNameView;
    private LoadingListTailHelper loadingTailHelper;

    public static Intent createIntent(Context context, String postId,
                                      String locationLabel) {
        Intent intent = new Intent(context, NearbyFeedActivity.class);
        intent.putExtra(EXTRA_KEY_POST_ID, postId);
        intent.putExtra(EXTRA_KEY_LOCATION, locationLabel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String postId = getIntent().getStringExtra(EXTRA_KEY_POST_ID);

         setContentView(R.layout.nearby_feed_activity);
        locationNameView = (TextView) findViewById(R.id.place_text);
        locationNameView.setText(getIntent().getStringExtra(EXTRA_KEY_LOCATION));

        // Registering before the first request means a load event posted soon after the request
        // still finds this subscriber.
        EventBus.getDefault().register(this);

        final ListView listView = (ListView) findViewById(R.id.post_list);

        feedApiHelper = new FeedApiHelper(this);
        // First page: no paging key is passed yet.
        feedApiHelper.requestNearbyFeed(postId);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new MainFeedPostAdapter();
        // Tapping a post's comment area opens the comment screen for the post at that adapter
        // position.
        adapter.setOnCommentAreaClickListener(new BasePostAdapter.OnCommentAreaClickListener() {
            @Override
            public void onClick(int position) {
                startActivity(CommentsActivity.intentForDetail(NearbyFeedActivity.this,
                        adapter.getItem(position)));
            }
        });

        adapter.setOnLikeIconClickListener(new BasePostAdapter.OnLikeIconClickListener() {
            @Override
            public void onClick(int position) {
                final HomeFeedItem post = adapter.getItem(position);
                // can't like dummy.
                if (!"dummy_post".equals(post.id) && post.addLike()) {
                    adapter.notifyDataSetChanged();
                    // The like is added and drawn before the request returns. A failed request
                    // takes the local like back. Any id other than the dummy marker must parse as
                    // a long.
                    OneMinApisUtil.getApisHandler(NearbyFeedActivity.this)
                            .likePost(Long.parseLong(post.id), post.getMyLikes(),
                                    new retrofit.Callback<Void>() {
                                        @Override
                                        public void success(Void aVoid, Response response) {
                                            // Only a successful like is logged to analytics; the
                                            // local like is already shown by then.
                                            Amplitude.logEvent("Post liked");
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            // Undo the optimistic like and redraw so the count
                                            // matches the server again.
                                            post.removeLike();
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                }
            }
        });

        listView.setAdapter(adapter);
        // The adapter's tall-photo dividers take the list view's own divider height.
        adapter.setDividerHeight(listView.getDividerHeight());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The current posts are copied into a new list and the tapped position is passed,
                // so the full-screen viewer opens on the tapped photo.
                startActivity(FullScreenPhotosActivity.createIntent(NearbyFeedActivity.this,
                        new ArrayList<>(adapter.getPosts()), position));
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
                Amplitude.logEvent("Click share button from nearby feed");
            }
        });

        // The spinner is created here and handed to the helper together with the list it belongs
        // to.
        final View tailLoadIndicator = new ProgressBar(this);
        tailLoadIndicator.setVisibility(View.INVISIBLE);
        loadingTailHelper = new LoadingListTailHelper(listView, tailLoadIndicator) {
            @Override
            public boolean shouldFetch() {
                // More pages exist only while the last load returned a paging key.
                return pagingKey != null;
            }

            @Override
            public void fetchTail() {
                // Later pages reuse the same post id and send the latest paging key.
                feedApiHelper.requestNearbyFeed(postId, pagingKey);
            }
        };

        Amplitude.logEvent("Open nearbyFeed view");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics session covers only the time the screen is in the foreground; onPause ends
        // it.
        Amplitude.startSession();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in onCreate so the bus holds no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on the main thread because it changes adapter data behind the list.
     */
    public void onEventMainThread(CommentPostedEvent commentPostedEvent) {
        adapter.addComment(commentPostedEvent.getPostId(), commentPostedEvent.getComment());
    }

    public void onEvent(SpamReportRequestEvent event) {
        // No dialog is built for an activity that is already finishing.
        if (!isFinishing()) {
            final String postId = event.getPostId();
            new AlertDialog.Builder(this)
                    .setMessage("Report this post as spam?")
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The report is sent only when the user confirms with OK;
                                    // Cancel does nothing.
                                    handleSpamReport(postId);
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    public void onEvent(CommentButtonClickedEvent event) {
        startActivity(CommentsActivity.intentForDetail(this,
                event.getPost()));
    }

    /**
     * Sends the spam report, then removes the post from the list at once without waiting for the
     * reply. Both outcomes are only logged, so the post disappears locally even when the report
     * fails.
     */
    private void handleSpamReport(String postId) {
        OneMinApisUtil.getApisHandler(this).
                spamReport(postId, new retrofit.Callback<Void>() {
                    @Override
                    public void success(Void aVoid, Response response) {
                        Logger.debug(response);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.warn(error);
                    }
                });

        adapter.removePostById(postId);
        adapter.notifyDataSetChanged();
    }

    public void onEvent(NearbyFeedLoadedEvent event) {
        // The centre spinner is hidden on success and on error; an error also shows a toast.
        findViewById(R.id.progress_bar).setVisibility(View.GONE);
        // Example: a page with key "k2" stores "k2" and reports PARTIALLY_LOADED, so scrolling to
        // the tail fetches again. A page with a null key reports COMPLETE_LOADED and stops further
        // fetches. Posts are appended, so pages accumulate in the adapter.
        if (event.getError() == null) {
            pagingKey = event.getPagingKey();

            if (pagingKey == null) {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.COMPLETE_LOADED);
            } else {
                loadingTailHelper.notifyLoadingCompletion(LoadingListTailHelper.LoadingState.PARTIALLY_LOADED);
            }

            adapter.addPosts(event.getPosts());
            adapter.notifyDataSetChanged();

        } else {
            // On error the paging key and the posts already shown stay as they were.
            Toast.makeText(this, R.string.feed_load_failed_message,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a progress dialog, then after 20 ms on the main thread renders the root view through
     * its drawing cache into a bitmap and hands it to ShareUtils. The bitmap is built before
     * caching is switched off again, and the dialog is dismissed once the share call returns.
     */
    private void share() {
        final ProgressDialog dlg = ShareUtils.showProgressDialog(this);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                View rootView = findViewById(R.id.RootView);
                rootView.setDrawingCacheEnabled(true);
                Bitmap bm = Bitmap.createBitmap(rootView.getDrawingCache());
                rootView.setDrawingCacheEnabled(false);
                ShareUtils.saveBitmapAndShare(NearbyFeedActivity.this, bm);
                dlg.dismiss();
            }
        }, 20);
    }
}
