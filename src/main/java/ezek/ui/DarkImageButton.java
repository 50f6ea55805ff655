package ezek.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An ImageButton whose image turns darker while it is pressed.
 */
public class DarkImageButton extends ImageButton {

  public DarkImageButton(Context context) {
    super(context);
  }

  public DarkImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DarkImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    if (isPressed()) {
      // Multiplying by grey keeps the hue and halves the brightness.
      setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
    } else {
      clearColorFilter();
    }
  }
}
