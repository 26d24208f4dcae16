/*
 * Backs a list of user notifications, where each row shows an icon picked by the notification's
 * tag, a description that is quoted for comment tags, and a remote image loaded with Picasso.
 * Callers must call init with the screen width before rows are drawn, because getView sizes every
 * image from the width and height set there; until then both are zero. addNotifications appends
 * rows and clear drops them, and both refresh the list.
 */
package elritec.apps.oneminute.notification;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.UserNotification;
import elritec.apps.oneminute.util.PhotoHeightUtils;

public class NotificationAdapter extends BaseAdapter {

    /**
     * Rows in display order; the list's positions index straight into it.
     */
    private List<UserNotification> notifications = new ArrayList<>();
    private int imageWidth;
    private int imageHeight;

    public NotificationAdapter() {
    }

    public void addNotifications(List<UserNotification> notifications) {
        this.notifications.addAll(notifications);
        notifyDataSetChanged();
    }

    public void init(Context context, int screenWidthPx) {
        // The image width is the screen width less the item margin on both sides. For example, a
        // 1080px screen with a 16px margin gives 1080 - 32 = 1048px, and the height then follows
        // from that width through PhotoHeightUtils.
        this.imageWidth = screenWidthPx - context.getResources().getDimensionPixelOffset(R.dimen.notification_list_item_margin) * 2;
        this.imageHeight = PhotoHeightUtils.getPhotoHeightPx(imageWidth, false);
    }

    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public UserNotification getItem(int position) {
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they come, so every field below is rebound for the new
        // position.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_item, parent, false);
        }
        UserNotification notification = getItem(position);
        ImageView iconImage = (ImageView) convertView.findViewById(R.id.icon);
        iconImage.setImageResource(getIconDrawable(notification));
        TextView text = (TextView) convertView.findViewById(R.id.text);
        text.setText(getDescription(notification));
        ImageView image = (ImageView) convertView.findViewById(R.id.image);
        Picasso.with(parent.getContext()).load(notification.imageUrl).into(image);
        ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
        // A view with no layout params yet gets a fresh set, so the fixed size can still be
        // applied.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        layoutParams.height = imageHeight;
        layoutParams.width = imageWidth;
        image.setLayoutParams(layoutParams);
        return convertView;
    }

    @DrawableRes
    private int getIconDrawable(UserNotification notification) {
        // Tags other than the comment and like tags, including a null tag, fall back to the like
        // icon.
        @DrawableRes int drawable = R.drawable.notif_like;
        String tag = notification.tag;
        if ("comment".equals(tag) || "comment_on_same_post".equals(tag)) {
            drawable = R.drawable.notif_comment;
        } else if ("like".equals(tag)) {
            drawable = R.drawable.notif_like;
        }
        return drawable;
    }

    public void clear() {
        notifications.clear();
        notifyDataSetChanged();
    }

    private String getDescription(UserNotification notification) {
        // A null description becomes empty and any other is trimmed; comment tags then wrap it in
        // double quotes, e.g. "  nice shot " becomes "\"nice shot\"".
        String text = (notification.description == null) ? "" : notification.description.trim();
        if ("comment".equals(notification.tag) || "comment_on_same_post".equals(notification.tag)) {
            text = "\"" + text + "\"";
        }
        return text;
    }
}
