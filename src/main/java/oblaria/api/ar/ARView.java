package oblaria.api.ar;

import android.content.Context;
import android.util.AttributeSet;

import oblaria.api.Camera;

/**
 * The view the AR player renders into: a camera preview that the tracked overlays are drawn over.
 */
public class ARView extends Camera.Preview {

    public ARView(final Context context) {
        super(context);
    }

    public ARView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
