/*
 * Binds the user's own posts into a list and keeps it in step with events. The constructor
 * registers the adapter on the default EventBus, so a successful load event appends posts and
 * refreshes the list, and a deletion event removes the post with that id. Each row is a
 * MyPostListItemView; getView stamps the row's tall-photo flag and a day string taken from the
 * post's creation time. The overridden creation, initialisation and reset hooks build that view
 * type and keep the tall-photo divider's visibility matching the post.
 */
package elritec.apps.oneminute;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.events.MyFeedLoadedEvent;
import elritec.apps.oneminute.events.PostDeletedEvent;
import elritec.apps.oneminute.util.CalendarFormatUtils;

public class MyFeedPostAdapter extends BasePostAdapter {
    public MyFeedPostAdapter() {
        EventBus.getDefault().register(this);
    }

    /**
     * A load event that carries an error is ignored, so the posts already shown stay as they are.
     */
    public void onEvent(MyFeedLoadedEvent event) {
        if(event.getError() == null) {
            addPosts(event.getPosts());
            notifyDataSetChanged();
        }
    }

    public void onEvent(PostDeletedEvent event) {
        removePostById(event.getPostId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = super.getView(position, convertView, parent);

        // The flag is set on every bind because MyPostListItemView reads it in onMeasure to pick
        // the row height. The cast holds only because createView builds that type.
        HomeFeedItem item = getItem(position);
        ((MyPostListItemView) itemView).setHasTallPhoto(item.hasTallPhoto);

        TextView timeText = (TextView) itemView.findViewById(R.id.time_text);

        // The calendar uses the device's default time zone, so the day string follows local time.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(item.createdAtMillis);
        timeText.setText(CalendarFormatUtils.getDayString(cal));

        return itemView;
    }

    @Override
    protected View createView(Context context) {
        return new MyPostListItemView(context);
    }

    @Override
    protected void initView(View view, int position) {
        super.initView(view, position);

        View dividerView = view.findViewById(R.id.tall_photo_divider);
        initDividerView(dividerView);
        // Visibility is set in both initView and resetView so that a recycled row never keeps the
        // divider state of the post it showed before.
        dividerView.setVisibility(getItem(position).hasTallPhoto ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void resetView(View view, int position) {
        super.resetView(view, position);

        view.findViewById(R.id.tall_photo_divider).setVisibility(getItem(position).hasTallPhoto ? View.VISIBLE : View.GONE);
    }
}
