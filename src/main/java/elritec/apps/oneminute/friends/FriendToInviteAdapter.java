/*
 * Lists address-book contacts with an invite button. The visible rows come from NameFilter, which
 * holds the full list set through setContacts. Its results are published unchanged, whatever the
 * constraint. The visible list changes only when getFilter().filter(...) runs after setContacts.
 * Clicking the button on a row that is not yet invited reports the contact id to the listener.
 */
package elritec.apps.oneminute.friends;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.util.Preferences;

public class FriendToInviteAdapter extends BaseAdapter implements Filterable {
    /**
     * The rows currently shown, replaced only in NameFilter.publishResults.
     */
    private List<ContactToInvite> contactsToInvite = Collections.emptyList();
    private NameFilter filter = new NameFilter();
    private OnInviteButtonClickedListener onInviteButtonClickedListener;


    /**
     * Only hands the list to the filter, so the notify call alone leaves the displayed rows
     * unchanged.
     */
    public void setContacts(List<ContactToInvite> contactsToInvite) {
        filter.setContactsToInvite(contactsToInvite);
        notifyDataSetChanged();
    }

    public void setOnInviteButtonClickedListener(OnInviteButtonClickedListener onInviteButtonClickedListener) {
        this.onInviteButtonClickedListener = onInviteButtonClickedListener;
    }

    @Override
    public int getCount() {
        return contactsToInvite.size();
    }

    @Override
    public ContactToInvite getItem(int position) {
        return contactsToInvite.get(position);
    }

    @Override
    public long getItemId(int position) {
        return contactsToInvite.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = convertView != null ? convertView : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_friend_list_item, parent, false);
        final ContactToInvite contactToInvite = getItem(position);
        long id = contactToInvite.getId();
        String name = contactToInvite.getName();
        boolean invited = contactToInvite.isInvited();

        ((TextView) convertView.findViewById(R.id.name_text)).setText(name);
        final ImageView inviteButton = (ImageView) convertView.findViewById(R.id.invite_button);
        // The tag is reset on every bind, so a recycled view reports the id of the row it now
        // shows.
        inviteButton.setTag(id);
        // Invited rows get no click listener, so a second tap does nothing.
        if (invited) {
            inviteButton.setOnClickListener(null);
        } else {
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String userName = Preferences.getString(v.getContext(), "userName", "");
                    // A row is marked invited straight away only when a user name is stored.
                    // Otherwise it stays uninvited while the listener still fires, so the caller
                    // can ask for a name first.
                    if (!TextUtils.isEmpty(userName)) {
                        contactToInvite.setInvited(true);
                        inviteButton.setOnClickListener(null);
                        inviteButton.setImageResource(R.drawable.invited_inline_button);
                    }
                    if (onInviteButtonClickedListener != null) {
                        onInviteButtonClickedListener.onInviteButtonClicked((Long) inviteButton.getTag());
                    }
                }
            });
        }
        // The icon is set on every bind because recycled views may still show another row's state.
        inviteButton.setImageResource(invited ? R.drawable.invited_inline_button : R.drawable
                .invite_inline_button);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public interface OnInviteButtonClickedListener {
        void onInviteButtonClicked(long id);
    }



    public static class ContactToInvite {
        private long mId;
        private String mName;
        private boolean mInvited;

        public long getId() {
            return mId;
        }

        public void setId(long mId) {
            this.mId = mId;
        }

        public String getName() {
            return mName;
        }

        public void setName(String mName) {
            this.mName = mName;
        }

        public boolean isInvited() {
            return mInvited;
        }

        public void setInvited(boolean mInvited) {
            this.mInvited = mInvited;
        }
    }

    /**
     * Passes the full list through untouched: performFiltering runs off the UI thread and returns
     * it, and publishResults swaps it in on the UI thread.
     */
    private class NameFilter extends Filter {

        private List<ContactToInvite> unfilteredContactsToInvite = Collections
                .emptyList();

        public void setContactsToInvite(List<ContactToInvite> contactsToInvite) {
            this.unfilteredContactsToInvite = contactsToInvite;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = unfilteredContactsToInvite.size();
            results.values = unfilteredContactsToInvite;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            contactsToInvite = (List<ContactToInvite>) results.values;
            notifyDataSetChanged();
        }
    }
}
