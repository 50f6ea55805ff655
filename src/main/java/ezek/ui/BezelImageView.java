package ezek.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The ImageView the pin layouts inflate for their circle and direction images.
 */
public class BezelImageView extends ImageView {

  public BezelImageView(Context context) {
    super(context);
  }

  public BezelImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
