/*
 * A SwipeLayout that inflates post_list_item as its content and forces its own measured size. The
 * width is taken from the parent's spec, and the height is computed by PhotoHeightUtils from that
 * width and the tall-photo flag, which must be set before measuring.
 */
package elritec.apps.oneminute;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.daimajia.swipe.SwipeLayout;

import elritec.apps.oneminute.util.PhotoHeightUtils;

public class PostListItemView extends SwipeLayout {
    /**
     * Read only in onMeasure; it defaults to false until setHasTallPhoto is called.
     */
    private boolean hasTallPhoto;

    public PostListItemView(Context context) {
        this(context, null);
    }

    public PostListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.post_list_item, this, true);
    }

    public void setHasTallPhoto(boolean hasTallPhoto) {
        this.hasTallPhoto = hasTallPhoto;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The parent's height spec is discarded entirely, so the row height depends only on width
        // and the flag.
        int height = PhotoHeightUtils.getPhotoHeightPx(width, hasTallPhoto);

        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        // Passing exact specs to SwipeLayout means its own measuring sees a fixed row size.
        super.onMeasure(widthSpec, heightSpec);
    }
}
