/*
 * Builds the screen for finding and adding friends: a single list made of four fixed option rows
 * that open other screens, then a hidden header and a list of people who follow the current user.
 * onCreate wires every row and button, then asks the server for the follower list; the header is
 * shown and the list filled only once the response holds at least one follower with a handle.
 * Tapping a follower's follow button sends a follow request and, if the server confirms, removes
 * that user from the list. onResume shows a spinning phone-verification prompt until the stored
 * verification flag is true.
 */
package elritec.apps.oneminute.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.digits.sdk.android.AuthCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.FollowersResponse;
import elritec.apps.oneminute.api.FollowingState;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.User;
import elritec.apps.oneminute.home.HomeActivity;
import elritec.apps.oneminute.me.MyFeedActivity;
import elritec.apps.oneminute.settings.SettingsActivity;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class AddFriendsActivity extends AppCompatActivity {

  private View setUserNameOnboardingView;
  private AuthCallback authCallback;
  /**
   * Obtained once in onCreate and used by both the follower fetch and the follow requests.
   */
  private OneMinApis apiClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.add_friend_activity);

    apiClient = OneMinApisUtil.getApisHandler(this);

    // Kept as a field because onResume toggles it on every return to this screen, not only on
    // first creation.
    setUserNameOnboardingView = findViewById(R.id.sms_verification_intro_container);

    findViewById(R.id.setting_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(AddFriendsActivity.this, SettingsActivity.class));
      }
    });

    findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // CLEAR_TOP with SINGLE_TOP returns to an existing HomeActivity and drops the activities
        // above it, and finish() then removes this screen as well.
        startActivity(new Intent(AddFriendsActivity.this, HomeActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
      }
    });

    ListView listView = (ListView) findViewById(R.id.list);
    // MergeAdapter joins the single option views and the follower adapter into one ListView, in
    // the order they are added: four options, the header, then the followers.
    MergeAdapter mergeAdapter = new MergeAdapter();
    View whoAddedView = getOptionView(listView, R.drawable.peopleiadded, R.string.people_i_added);
    whoAddedView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(AddFriendsActivity.this, ManageFollowersActivity.class));
      }
    });
    mergeAdapter.addView(whoAddedView);

    View searchView = getOptionView(listView, R.drawable.search_username, R.string.search_by_id);
    searchView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(AddFriendsActivity.this, SearchByUserIdActivity.class));
      }
    });
    mergeAdapter.addView(searchView);

    View findByAddressBookView = getOptionView(listView, R.drawable.search_contacts, R.string.find_by_address_book);
    findByAddressBookView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(AddFriendsActivity.this, FindFriendOnContactsActivity.class));
      }
    });
    mergeAdapter.addView(findByAddressBookView);

    View memoriesView = getOptionView(listView, R.drawable.memories, R.string.memories);
    memoriesView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startActivity(new Intent(AddFriendsActivity.this, MyFeedActivity.class));
      }
    });
    mergeAdapter.addView(memoriesView);

    final View followerHeader = getHeaderView(listView, R.string.people_who_added_me);
    // Hidden so that an empty or failed follower fetch leaves no orphaned heading above an empty
    // section.
    followerHeader.setVisibility(View.GONE); // Don't show by default
    mergeAdapter.addView(followerHeader);
    // Starts empty and is filled by setUsers once the fetch succeeds.
    final UsersAdapter followersAdapter = new UsersAdapter(Collections.<User>emptyList());
    mergeAdapter.addAdapter(followersAdapter);
    followersAdapter.setOnFollowButtonClickListener(
        new UsersAdapter.OnFollowButtonClickListener() {
          @Override
          public void onClick(User user) {
            final String handle = user.getHandle();
            // The id arrives as a string; parseLong throws if it is not a decimal number.
            final long userId = Long.parseLong(user.getId());
            apiClient.updateFollowing(userId, true, new Callback<FollowingState>() {
                  @Override
                  public void success(FollowingState followingState,
                                      Response response) {
                    // The row is removed and the toast shown only when the returned state says
                    // following; if it does not, nothing changes on screen.
                    if (followingState.isFollowing()) {
                      followersAdapter.remove(userId);
                      Toast.makeText(
                          AddFriendsActivity.this,
                          AddFriendsActivity.this.getString(
                              R.string.follow_done_message,
                              handle),
                          Toast.LENGTH_LONG).show();
                    }
                  }

                  @Override
                  public void failure(RetrofitError error) {
                    Logger.error("failed to update following state");
                  }
                });
          }
        }
    );
    final Callback<FollowersResponse> callback = new Callback<FollowersResponse>() {
        @Override
        public void success(FollowersResponse followersResponse, Response response) {
          // Filtering works on a copy, so the response's own list is not modified by the iterator
          // removals.
          List<User> followers = new ArrayList<>(followersResponse.getFollowers());
          for (Iterator<User> userIterator = followers.iterator(); userIterator.hasNext();) {
            // Skip followers without a handle.
            if (TextUtils.isEmpty(userIterator.next().getHandle())) {
              userIterator.remove();
            }
          }
          // If every follower was filtered out, the header stays hidden and the adapter keeps its
          // empty list.
          if (!followers.isEmpty()) {
            followerHeader.setVisibility(View.VISIBLE);
            followersAdapter.setUsers(followers);
          }
        }

        @Override
        public void failure(RetrofitError error) {
          Logger.error("failed to fetch followers list", error);
        }
    };
    // Fetch 'who follows me'.
    apiClient.getMyFollowers(callback);
    // The adapter is attached right away, before the asynchronous response arrives; the callback
    // later updates the header and follower adapter in place.
    listView.setAdapter(mergeAdapter);

    findViewById(R.id.set_username_button).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        startPhoneVerificationFlow();
      }
    });
  }

  @Override
  public void onResume() {
    // Read on every resume, so finishing verification elsewhere hides the prompt when the user
    // comes back.
    final boolean twilioPhoneVerified = Preferences.getBoolean(
        this, "twilioPhoneVerified", false);
    setUserNameOnboardingView.setVisibility(
        twilioPhoneVerified ? View.GONE : View.VISIBLE);
    if (!twilioPhoneVerified) {
      View view = setUserNameOnboardingView.findViewById(R.id.globe_people);
      view.setScaleX(0.9f);
      view.setScaleY(0.9f);
      // Pivots at the view's centre (0.5 of its own width and height), so it spins in place.
      final RotateAnimation rotateAnimation = new RotateAnimation(
          0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      // 15 × 1000 = 15000 ms per full turn, repeated without end at constant speed because of the
      // linear interpolator.
      rotateAnimation.setDuration(15 * 1000);
      rotateAnimation.setRepeatCount(Animation.INFINITE);
      rotateAnimation.setInterpolator(new LinearInterpolator());
      view.setAnimation(rotateAnimation);
    }
    super.onResume();
  }

  private View getHeaderView(ViewGroup viewGroup, @StringRes int text) {
    // Passing the list as parent gives correct layout params, while attachToRoot false leaves the
    // view free for the adapter to place.
    ViewGroup viewHolder = (ViewGroup) LayoutInflater.from(this).inflate(
        R.layout.friend_list_header_text, viewGroup, false);
    final TextView textView = (TextView) viewHolder.findViewById(R.id.text);
    textView.setText(text);
    return viewHolder;
  }

  /**
   * Builds one icon-and-label row; the caller attaches the click listener and adds it to the
   * adapter.
   */
  private View getOptionView(ViewGroup viewGroup, @DrawableRes int icon, @StringRes int text) {
    ViewGroup viewHolder = (ViewGroup) LayoutInflater.from(this).inflate(
        R.layout.add_friend_option_list_item, viewGroup, false);
    final TextView textView = (TextView) viewHolder.findViewById(R.id.text);
    textView.setText(text);
    final ImageView imageView = (ImageView) viewHolder.findViewById(R.id.icon);
    imageView.setImageResource(icon);
    return viewHolder;
  }

  private void startPhoneVerificationFlow() {
    startActivity(new Intent(this, PhoneRegistrationActivity.class));
  }
}
