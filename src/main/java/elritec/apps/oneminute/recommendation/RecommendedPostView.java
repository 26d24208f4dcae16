/*
 * Shows one recommended post as a photo, an optional place label with its icon, and a follow
 * toggle icon. These come from recommend_post_item, inflated into this RelativeLayout. setPost
 * rebinds all three so the adapter can reuse the view. onMeasure sets the view to the parent's
 * width and to a height derived from that width.
 */
package elritec.apps.oneminute.recommendation;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import elritec.apps.oneminute.R;
import elritec.apps.oneminute.api.RecommendationResponse;
import elritec.apps.oneminute.util.PhotoHeightUtils;

public class RecommendedPostView extends RelativeLayout {
    private final ImageView photoImage;
    private final TextView placeText;
    private final View placeIcon;
    private final ImageView followToggleButton;

    RecommendedPostView(Context context) {
        super(context);
        // With attachToRoot set to true, the layout's children are added to this view, so rootView
        // is this view and the lookups run on it.
        View rootView = LayoutInflater.from(context).inflate(R.layout.recommend_post_item, this, true);
        photoImage = (ImageView) rootView.findViewById(R.id.photo_image);
        placeText = (TextView) rootView.findViewById(R.id.place_text);
        placeIcon = rootView.findViewById(R.id.place_icon);
        followToggleButton = (ImageView) rootView.findViewById(R.id.follow_toggle_button);
    }

    void setPost(RecommendationResponse.RecommendedPost post, boolean isFollowing) {
        // fit() scales the image to the ImageView's measured size and holds the load until layout.
        // A new load into a reused view replaces any request still pending for that ImageView.
        Picasso.with(getContext()).load(post.url).fit().into(photoImage);
        placeText.setText(post.location);
        // The icon is hidden when the location is null or empty, so a marker never shows without
        // text.
        placeIcon.setVisibility(TextUtils.isEmpty(post.location) ? View.GONE : View.VISIBLE);
        followToggleButton.setImageResource(isFollowing ?
                R.drawable.unfollow_button : R.drawable.follow_button_transparent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The width is taken from the spec whatever its mode, and the photo height comes from
        // PhotoHeightUtils with false as the second argument. Both are then passed on as EXACTLY,
        // so the children lay out in that box.
        int calculatedHeight = PhotoHeightUtils.getPhotoHeightPx(originalWidth, false);
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(calculatedHeight, MeasureSpec.EXACTLY));
    }
}
