/*
 * Backs a ListView of users: each row shows the handle and a toggle whose image follows
 * isFollowing, and a press hands that row's User to the one registered
 * OnFollowButtonClickListener. The adapter keeps its own ArrayList, replaced whole by setUsers or
 * pruned by remove, and both notify the list afterwards. It never changes a user's following state
 * itself; the listener must update the User and call notifyDataSetChanged for the button to
 * change.
 */
package elritec.apps.oneminute.friends;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.User;

/**
 * Rows of users, each with the handle and a follow toggle showing the user's following state.
 * The lists it is given are copied, so they may be immutable.
 */
public class UsersAdapter extends BaseAdapter {
    private List<User> users;
    private OnFollowButtonClickListener onFollowButtonClickListener;

    public UsersAdapter(List<User> users) {
        this.users = new ArrayList<>(users);
    }

    public void setUsers(List<User> users) {
        this.users = new ArrayList<>(users);
        notifyDataSetChanged();
    }

    /**
     * Drops the rows of this user. Ids are decimal strings.
     */
    public void remove(long userId) {
        // Matched as strings: user 42 matches id "42" but not "042". Every matching row is
        // removed, not just the first.
        String id = String.valueOf(userId);
        for (Iterator<User> iterator = users.iterator(); iterator.hasNext();) {
            if (id.equals(iterator.next().getId())) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    public void setOnFollowButtonClickListener(OnFollowButtonClickListener onFollowButtonClickListener) {
        this.onFollowButtonClickListener = onFollowButtonClickListener;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across setUsers or remove.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the text, image and listener are set on every call.
        convertView = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.users_list_item, parent, false);
        final User user = getItem(position);
        ((TextView) convertView.findViewById(R.id.name_text)).setText(user.getHandle());
        ImageButton followButton = (ImageButton) convertView.findViewById(R.id.follow_toggle_button);
        // The image shows the action a press would take: a followed user shows the unfollow image.
        followButton.setImageResource(user.isFollowing()
                ? R.drawable.unfollow_button
                : R.drawable.follow_button);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set after rows are drawn; with
                // none set a press does nothing.
                if (onFollowButtonClickListener != null) {
                    onFollowButtonClickListener.onClick(user);
                }
            }
        });
        return convertView;
    }

    public interface OnFollowButtonClickListener {
        void onClick(User user);
    }
}
