/*
 * A RelativeLayout that inflates my_post_list_item into itself and sizes itself exactly. Its width
 * comes from the parent, and its height comes from PhotoHeightUtils for that width and the
 * tall-photo flag the adapter sets before layout.
 */
package elritec.apps.oneminute;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import elritec.apps.oneminute.util.PhotoHeightUtils;

public class MyPostListItemView extends RelativeLayout {
    /**
     * Stays false until setHasTallPhoto is called, so an unbound row measures as a normal photo.
     */
    private boolean hasTallPhoto;

    public MyPostListItemView(Context context) {
        this(context, null);
    }

    public MyPostListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyPostListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = LayoutInflater.from(context);

        inflater.inflate(R.layout.my_post_list_item, this, true);
    }

    public void setHasTallPhoto(boolean hasTallPhoto) {
        this.hasTallPhoto = hasTallPhoto;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getSize ignores the mode, so an unspecified width spec gives whatever size it carries,
        // and the height is worked out from that.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = PhotoHeightUtils.getPhotoHeightPx(width, hasTallPhoto);

        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        // Both specs are EXACTLY, so the children are measured inside a fixed box whatever the
        // parent offered for height.
        super.onMeasure(widthSpec, heightSpec);
    }
}
