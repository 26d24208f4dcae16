/*
 * Holds the photo requests shown by the inbox list and builds one row view per request, with
 * buttons chosen by whether the request is answered, expired or global. setPhotoRequests replaces
 * the whole list. setAnsweredGroupNotification stores one answered group id and sender handle,
 * which is applied again after every replacement. Applying it marks the matching request as
 * answered, or puts a synthetic answered request at the top when none matches. Rows are removed
 * locally by group notification id, and the row's cancel button also tells the server not to ping
 * back.
 */
package elritec.apps.oneminute.inbox;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.OneMinApis;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.api.PhotoRequest;
import elritec.apps.oneminute.util.Logger;

public class PhotoRequestsAdapter extends BaseAdapter {

    private List<PhotoRequest> photoRequests = new ArrayList<>();
    private OneMinApis apiHelper;

    // Group notification Id that was recently answered by the user; also its owner (Sender handle)
    @Nullable
    private Long answeredGroupNotificationId;
    @Nullable
    private String answeredHandle;

    public PhotoRequestsAdapter(Context ctx) {
        apiHelper = OneMinApisUtil.getApisHandler(ctx);
    }

    /**
     * Clears the old rows before adding the new ones, then applies the stored answered pair again,
     * so a synthetic answered row stays across reloads until the pair is set to null.
     */
    public void setPhotoRequests(List<PhotoRequest> requests) {
        photoRequests.clear();
        photoRequests.addAll(requests);
        updateAnsweredGroupNotification();
        notifyDataSetChanged();
    }

    public void setAnsweredGroupNotification(@Nullable Long groupNotificationId, @Nullable String senderHandle) {
        answeredGroupNotificationId = groupNotificationId;
        answeredHandle = senderHandle;
        // With no rows yet, the pair is only stored; setPhotoRequests applies it once data
        // arrives.
        if (!photoRequests.isEmpty()) {
            updateAnsweredGroupNotification();
            notifyDataSetChanged();
        }
    }

    /**
     * Removes every row with this group id, including a synthetic answered row. Removal goes
     * through the iterator, so the loop is not broken by changing the list. Rows without a group
     * id are kept.
     */
    public void removeCellWithGroupNotificationId(long groupNotificationId) {
        for (Iterator<PhotoRequest> iterator = photoRequests.iterator(); iterator.hasNext(); ) {
            PhotoRequest photoRequest = iterator.next();
            if (photoRequest.groupNotificationId != null && photoRequest.groupNotificationId.equals(groupNotificationId)) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return photoRequests.size();
    }

    @Override
    public PhotoRequest getItem(int position) {
        return photoRequests.get(position);
    }

    @Override
    public long getItemId(int position) {
        final PhotoRequest request = getItem(position);
        // Onboarding rows use id 0, global rows their notificationId and group rows their
        // groupNotificationId.
        return request.isOnboarding ? 0 : (request.isGlobal() ? request.notificationId : request.groupNotificationId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_request_item, parent, false);
            // The listener is attached once per inflated view and reads the tag at click time, so
            // a recycled view acts on the row it currently shows.
            convertView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // First instantly remove the Photo Request from the list
                    removeCellWithGroupNotificationId((Long) v.getTag());
                    // Then notify the server to not ping back
                    apiHelper.chooseNotToPingBack((Long) v.getTag(), new Callback<Void>() {
                        @Override
                        public void success(Void aVoid, Response response) {
                            Logger.debug("not to ping back to " + v.getTag());
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Logger.warn("fail to ignore ping-back", error);
                        }
                    });


                }
            });
        }

        final View cancelButton = convertView.findViewById(R.id.cancel_button);
        final View pingButton = convertView.findViewById(R.id.ping_button);
        final View responseButton = convertView.findViewById(R.id.response_button);
        final TextView subText = (TextView) convertView.findViewById(R.id.subtext);

        PhotoRequest photoRequest = getItem(position);

        // Rows without a group id get tag 0, so the cancel handler always finds a Long.
        cancelButton.setTag(photoRequest.groupNotificationId == null ? 0 : photoRequest.groupNotificationId);

        ((TextView) convertView.findViewById(R.id.requester)).setText(photoRequest.isGlobal() ?
                convertView.getContext().getString(R.string.world_title) : photoRequest.senderHandle);

        // Answered or expired group rows show cancel and ping buttons, while global ones show
        // neither. The sub text appears only for expired group rows; for example, an answered
        // global row shows only its title.
        if (photoRequest.isAnswered || photoRequest.isExpired()) {
            cancelButton.setVisibility(photoRequest.isGlobal() ? View.GONE : View.VISIBLE);
            pingButton.setVisibility(photoRequest.isGlobal() ? View.GONE : View.VISIBLE);
            responseButton.setVisibility(View.GONE);
            subText.setVisibility(!photoRequest.isExpired() || photoRequest.isGlobal() ? View.GONE : View.VISIBLE);
            subText.setText(convertView.getResources().getString(R.string.request_subtext_expired_format, photoRequest.senderHandle));
        } else {
            cancelButton.setVisibility(View.GONE);
            pingButton.setVisibility(View.GONE);
            responseButton.setVisibility(View.VISIBLE);
            subText.setVisibility(View.VISIBLE);
            subText.setText(R.string.request_subtext);
        }

        return convertView;
    }

    /**
     * Needs both id and handle set. Only the first request with the same group id is marked. If
     * none matches, for example id 42 in a list of three rows without it, a fourth synthetic row
     * for 42 is put at index 0.
     */
    private void updateAnsweredGroupNotification() {
        if (answeredGroupNotificationId == null || answeredHandle == null || photoRequests == null) return;

        for (PhotoRequest req : photoRequests) {
            if (answeredGroupNotificationId.equals(req.groupNotificationId)) {
                req.isAnswered = true;
                return;
            }
        }
        // Didn't find the push in the photoRequests, add manually
        photoRequests.add(0, PhotoRequest.createForRespondedGroupPush(answeredGroupNotificationId, answeredHandle));
    }
}
