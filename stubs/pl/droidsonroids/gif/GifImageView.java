// Stand-in for android-gif-drawable's GifImageView: the real library decodes through native code built
// only for Android's ABIs, which cannot load in the JVM host. This is a plain ImageView with the
// constructor that the layout inflater calls; it shows still images only.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
