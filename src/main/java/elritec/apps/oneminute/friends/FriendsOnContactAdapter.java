package elritec.apps.oneminute.friends;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.datastore.UsersOnContacts;

/**
 * Rows of app users found among the device contacts: the name on the contact, the handle and a
 * follow toggle. The filter keeps the rows whose contact name or handle contains the query; the
 * last query also applies to lists given later through setContacts.
 */
public class FriendsOnContactAdapter extends BaseAdapter implements Filterable {
    private List<UsersOnContacts.UserOnContact> allContacts = Collections.emptyList();
    private List<UsersOnContacts.UserOnContact> contacts = Collections.emptyList();
    private CharSequence lastQuery = "";
    private final ContactFilter filter = new ContactFilter();
    private OnFollowButtonClickListener onFollowButtonClickListener;

    /**
     * The rows shown change at once, filtered by the last query.
     */
    public void setContacts(List<UsersOnContacts.UserOnContact> contacts) {
        allContacts = contacts;
        this.contacts = match(allContacts, lastQuery);
        notifyDataSetChanged();
    }

    public void setOnFollowButtonClickListener(OnFollowButtonClickListener onFollowButtonClickListener) {
        this.onFollowButtonClickListener = onFollowButtonClickListener;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public UsersOnContacts.UserOnContact getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.friends_on_contact_list_item, parent, false);
        final UsersOnContacts.UserOnContact contact = getItem(position);
        String name = contact.getNameOnContact();
        ((TextView) convertView.findViewById(R.id.name_text)).setText(
                TextUtils.isEmpty(name) ? contact.getHandle() : name);
        ((TextView) convertView.findViewById(R.id.handle_text)).setText(contact.getHandle());
        ImageButton followButton = (ImageButton) convertView.findViewById(R.id.follow_toggle_button);
        followButton.setImageResource(contact.isFollowed()
                ? R.drawable.unfollow_button
                : R.drawable.follow_button);
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle asks for the opposite state; the list changes when the caller reloads
                // it with the server's answer.
                if (onFollowButtonClickListener != null) {
                    onFollowButtonClickListener.onClick(contact.getHandle(),
                            Long.parseLong(contact.getId()), !contact.isFollowed());
                }
            }
        });
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Case-insensitive "contains" on the name on the contact or the handle; an empty query keeps
     * every row.
     */
    private static List<UsersOnContacts.UserOnContact> match(
            List<UsersOnContacts.UserOnContact> source, CharSequence query) {
        if (TextUtils.isEmpty(query)) {
            return source;
        }
        String needle = query.toString().toLowerCase(Locale.getDefault());
        List<UsersOnContacts.UserOnContact> matches = new ArrayList<>();
        for (UsersOnContacts.UserOnContact contact : source) {
            if (contains(contact.getNameOnContact(), needle) || contains(contact.getHandle(), needle)) {
                matches.add(contact);
            }
        }
        return matches;
    }

    private static boolean contains(String text, String needle) {
        return text != null && text.toLowerCase(Locale.getDefault()).contains(needle);
    }

    public interface OnFollowButtonClickListener {
        void onClick(String handle, long userId, boolean newState);
    }

    /**
     * The rows are few, so they are matched in publishResults, on the UI thread, against the list
     * setContacts gave last.
     */
    private class ContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            return new FilterResults();
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            lastQuery = constraint != null ? constraint.toString() : "";
            contacts = match(allContacts, lastQuery);
            notifyDataSetChanged();
        }
    }
}
