/*
 * Shows one or more posts full screen in a swipeable pager, with one PostDetailsFragment per page.
 * The launching intent picks the source: a parcelled list with a starting index is shown at once,
 * while a user ID or a post ID is first fetched through OneMinApis and wrapped into a one-item
 * list. Each successful path ends in initPager, which filters the list, attaches the adapter and
 * hides the loading indicator. The adapter reads the shared posts field on every call, so posts
 * must be set before the adapter is attached.
 */
package elritec.apps.oneminute.fullphoto;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import com.amplitude.api.Amplitude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.home.HomeActivity;

public class FullScreenPhotosActivity extends AppCompatActivity {
    /**
     * onCreate checks EXTRA_POSTS first, then EXTRA_USER_ID, and treats any other launch as a
     * post-ID launch.
     */
    private static final String EXTRA_POSTS = "fullScreenPhotosActivity:posts";
    private static final String EXTRA_POST_INDEX = "fullScreenPhotosActivity:postIndex";
    private static final String EXTRA_POST_ID = "fullScreenPhotosActivity:postId";
    private static final String EXTRA_USER_ID = "extra.user.id";
    private static final String ACTION_SUBSCRIPTION_PUSH =
            FullScreenPhotosActivity.class.getName() + ".SUBSCRIPTION_PUSH";

    private ViewPager pager;
    private PagerAdapter pagerAdapter;
    private View loadingIndicator;

    /**
     * Null until onCreate or a fetch callback fills it; after that the adapter reads it for every
     * page and for the page count.
     */
    private List<HomeFeedItem> posts;


    /**
     * onCreate sees the user ID extra and fetches that user's latest post with getLatestPost.
     */
    public static Intent createIntentForUser(Context context, String userId) {
        Intent intent = new Intent(context, FullScreenPhotosActivity.class)
                .putExtra(EXTRA_USER_ID, userId)
                .setAction(ACTION_SUBSCRIPTION_PUSH);

        // Each PostDetailsFragment reads this flag from the activity's intent; it is set only when
        // the caller is a HomeActivity.
        if (context instanceof HomeActivity) {
            intent.putExtra(PostDetailsFragment.EXTRA_KEY_CALLED_FROM_HOME, true);
        }
        return intent;
    }

    /**
     * postIndex picks the first page shown, and initPager shifts it if posts before it are
     * dropped.
     */
    public static Intent createIntent(Context context, ArrayList<HomeFeedItem> posts, int postIndex) {
        Intent intent = new Intent(context, FullScreenPhotosActivity.class)
                .putParcelableArrayListExtra(EXTRA_POSTS, posts)
                .putExtra(EXTRA_POST_INDEX, postIndex);

        if (context instanceof HomeActivity) {
            intent.putExtra(PostDetailsFragment.EXTRA_KEY_CALLED_FROM_HOME, true);
        }
        return intent;
    }

    /**
     * This launch carries only the post ID, with no called-from-home flag and no index, so the
     * fetched post opens at index 0.
     */
    public static Intent createIntent(Context context, long postId) {
        return new Intent(context, FullScreenPhotosActivity.class)
                .putExtra(EXTRA_POST_ID, postId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_photos_activity);
        pager = (ViewPager) findViewById(R.id.pager);
        loadingIndicator = findViewById(R.id.progress_bar);

        if (getIntent().hasExtra(EXTRA_POSTS)) {
            posts = getIntent().getParcelableArrayListExtra(EXTRA_POSTS);
            initPager();
        } else if (getIntent().hasExtra(EXTRA_USER_ID)) {

            OneMinApis caller = OneMinApisUtil.getApisHandler(this);
            caller.getLatestPost(getIntent().getStringExtra(EXTRA_USER_ID), new Callback<HomeFeedItem>() {
                @Override
                public void success(HomeFeedItem homeFeedItem, Response response) {
                    // Wrapped in a mutable ArrayList because initPager removes items through an
                    // iterator, which a singleton list would reject.
                    posts = new ArrayList<>(Collections.singletonList(homeFeedItem));
                    initPager();
                }

                @Override
                public void failure(RetrofitError error) {
                    // No post could be loaded, so the dialog's OK closes the screen instead of
                    // leaving an empty pager. A screen the user has left shows no dialog.
                    if (isFinishing()) {
                        return;
                    }
                    new AlertDialog.Builder(FullScreenPhotosActivity.this)
                            .setMessage(R.string.generic_error)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            });
        } else {
            OneMinApis caller = OneMinApisUtil.getApisHandler(this);
            // A missing ID extra reads as 0, so the request asks for post "0".
            caller.getPostById(Long.toString(getIntent().getLongExtra(EXTRA_POST_ID, 0)), true, new Callback<HomeFeedItem>() {
                @Override
                public void success(HomeFeedItem homeFeedItem, Response response) {
                    // Copied into an ArrayList because the fixed-size list from Arrays.asList
                    // cannot have items removed in initPager.
                    posts = new ArrayList<>(Arrays.asList(homeFeedItem));
                    initPager();
                }

                @Override
                public void failure(RetrofitError error) {
                    if (isFinishing()) {
                        return;
                    }
                    new AlertDialog.Builder(FullScreenPhotosActivity.this)
                            .setMessage(R.string.generic_error)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Amplitude session spans the time the screen is in front: it starts in onResume and
        // ends in onPause, before super.
        Amplitude.startSession();
    }

    @Override
    protected void onPause() {
        Amplitude.endSession();
        super.onPause();
    }

    private void initPager() {
        // User-based and ID-based launches carry no index extra, so they start at 0.
        int postIndex = getIntent().getIntExtra(EXTRA_POST_INDEX, 0);

        // Drop posts with empty IDs, keeping the selected index on the same post.
        int iteratedPostCount = 0;
        // iteratedPostCount counts the kept posts seen so far. Example: IDs [a, "", b, c] with
        // index 2 (b): a is kept (count 1), the empty one is removed and 1 < 2 lowers the index to
        // 1, so b stays selected. If the selected post itself has an empty ID, the index is left
        // as it is and lands on the next kept post.
        Iterator<HomeFeedItem> iterator = posts.iterator();
        while(iterator.hasNext()) {
            if (TextUtils.isEmpty(iterator.next().id)) {
                iterator.remove();
                if (iteratedPostCount < postIndex) {
                    postIndex--;
                }
            } else {
                iteratedPostCount++;
            }
        }

        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The pager has pages to move to only once the adapter is attached, so this follows
        // setAdapter.
        pager.setCurrentItem(postIndex);

        // The indicator is hidden only here, so it stays visible while a fetch is pending and
        // after a failed fetch.
        loadingIndicator.setVisibility(View.GONE);
    }

    /**
     * FragmentStatePagerAdapter saves and drops off-screen fragments, so a page that comes back is
     * rebuilt from posts through newInstance.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PostDetailsFragment.newInstance(posts.get(position));
        }

        @Override
        public int getCount() {
            return posts.size();
        }
    }
}
