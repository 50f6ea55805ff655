/*
 * Draws one numbered pin with its direction arrow over a zoomable image and, by pattern, the
 * previous entry of the global photo list as a second pin and arrow. setPin stores the source
 * point, number, pattern and map pin, picks the direction type, rebuilds every bitmap in
 * initialise and requests a redraw; onDraw only positions those bitmaps. The previous entry is
 * read at index mPos - 1 both when building and when drawing, so any pattern other than NO_LAST
 * needs mPos from 1 to the list size.
 */
package com.sellavel.cpamibe.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sellavel.cpamibe.R;
import com.sellavel.cpamibe.pubVar.GlobalVar;

import ezek.tool.ShareTool;
import ezek.ui.BezelImageView;

import java.util.HashMap;

/**
 * Custom implementation of the {@link SubsamplingScaleImageView} widget that overlays pins on top of the image.
 */

public class PinView extends SubsamplingScaleImageView {

    // Pin and Direction
    public static final int NO_LAST = 0;
    /**
     * With NO_LAST only the current pin is drawn, with ONLY_LAST only the previous entry, and with
     * SHOW_ALL both, the current one last so it sits on top.
     */
    public static final int ONLY_LAST = 1;
    public static final int SHOW_ALL = 2;
	private Bitmap pin, direction;
    private int directionType;

    private final Paint paint = new Paint();
    private final PointF vPin = new PointF();
    private PointF sPin, sLastPin;
    // History pin and direction
    private Bitmap lastPin, lastDirection;
    /**
     * mPos is the number shown on the pins and, minus one, the index of the previous entry in the
     * global photo list.
     */
    private int mPos = 0, mPattern = NO_LAST; // position of MapPin
    private MapPin mMapPin;
    private Context mContext;



    /**
     * initialise runs here with number 0, pattern NO_LAST and direction type 0, but sPin is still
     * null, so onDraw draws no pin until setPin is called.
     */
    public PinView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        initialise();
    }

    public PinView(Context context) {
        this(context, null);
        mContext = context;
    }

    public void setPin(PointF sPin, int position, int pattern, MapPin mapPin) {
        this.sPin = sPin;
        mPos = position;
        mPattern = pattern;
        mMapPin = mapPin;
        // Without a map pin the global direction type is used.
        directionType = (mMapPin != null)? mMapPin.getDirectionType() : GlobalVar.getInstance().getDirectionType();
        initialise();
        invalidate();
    }

    private void initialise() {
        float density = getResources().getDisplayMetrics().densityDpi;

        // Build current pin
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = new RelativeLayout(mContext);
        mInflater.inflate(R.layout.floor_pic_position, view, true);
        BezelImageView floorPicCircle = (BezelImageView) view.findViewById(R.id.floorPicCircle);
        TextView tv = (TextView) view.findViewById(R.id.floorPicText);
        // The label shows mPos as given, with no offset.
        tv.setText(String.valueOf(mPos));
        pin = ShareTool.createBitmapFromView(mContext, view);
        // scale relative to a 420 dpi reference density
        float w = (density / 420.0f) * pin.getWidth();
        // At 280 dpi a 120x150 capture becomes 80x100; the int cast drops any fraction.
        float h = (density / 420.0f) * pin.getHeight();
        pin = Bitmap.createScaledBitmap(pin, (int)w, (int)h, true);

        // Build current direction
        RelativeLayout viewD = new RelativeLayout(mContext);
        mInflater.inflate(R.layout.floor_pic_direction, viewD, true);
        BezelImageView floorPicTriangle = (BezelImageView) viewD.findViewById(R.id.floorPicTriangle);
        Drawable mdDrawable = ShareTool.getMarkDirectionDrawable(mContext, directionType);
        floorPicTriangle.setImageDrawable(mdDrawable);
        direction = ShareTool.createBitmapFromView(mContext, viewD);
        w = (density / 420.0f) * direction.getWidth();
        h = (density / 420.0f) * direction.getHeight();
        direction = Bitmap.createScaledBitmap(direction, (int)w, (int)h, true);

        // Build last pin if exist
        if (mPattern != NO_LAST) {
            // The previous point comes from the entry's photoXpt and photoYpt values as text;
            // Float.parseFloat throws NumberFormatException if either is not a number.
            sLastPin = new PointF(Float.parseFloat(
                    GlobalVar.getInstance().getgPicList().get(mPos - 1).get("photoXpt").toString()),
                    Float.parseFloat(GlobalVar.getInstance().getgPicList().get(mPos - 1).get("photoYpt").toString()));
            // The same inflated views are reused: swapping the circle drawable and capturing again
            // makes the previous pin differ from the current one in its circle, while its label
            // keeps the same number.
            floorPicCircle.setImageDrawable(getResources().getDrawable(R.drawable.circle_now_position));
            tv.setText(String.valueOf(mPos));
            lastPin = ShareTool.createBitmapFromView(mContext, view);
            w = (density / 420.0f) * lastPin.getWidth();
            h = (density / 420.0f) * lastPin.getHeight();
            lastPin = Bitmap.createScaledBitmap(lastPin, (int)w, (int)h, true);

            // Build last direction
            mdDrawable = ShareTool.getNowDirectionDrawable(mContext, (Integer)
                    GlobalVar.getInstance().getgPicList().get(mPos - 1).get("photoDType"));
            // The arrow image is swapped for the one matching the previous entry's photoDType,
            // then captured as the previous arrow.
            floorPicTriangle.setImageDrawable(mdDrawable);
            lastDirection = ShareTool.createBitmapFromView(mContext, viewD);
            w = (density / 420.0f) * lastDirection.getWidth();
            h = (density / 420.0f) * lastDirection.getHeight();
            lastDirection = Bitmap.createScaledBitmap(lastDirection, (int)w, (int)h, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!isReady()) {
            return;
        }
        
        paint.setAntiAlias(true);

        // Draw Pin point
        if (sPin != null && pin != null) {
            // Draw last point
            if (mPattern != NO_LAST) {
                // Writes into the vPin field, so no point is allocated per frame.
                sourceToViewCoord(sLastPin, vPin);
                // A previous point at view (500, 300) with an 80x100 bitmap is drawn with its
                // top-left at (460, 250); the arrow is then offset from that corner.
                float vX = vPin.x - (lastPin.getWidth() / 2);
                float vY = vPin.y - (lastPin.getHeight() / 2);
                canvas.drawBitmap(lastPin, vX, vY, paint);
                // Draw last direction
                // The offset uses the current arrow bitmap's size with the previous entry's
                // direction type. lastDirection is drawn at that spot.
                HashMap<String, Integer> offset = ShareTool.getDirectionOffset(direction.getWidth(), direction.getHeight(),
                        (Integer)GlobalVar.getInstance().getgPicList().get(mPos - 1).get("photoDType"));
                vX += offset.get("x");
                vY += offset.get("y");
                canvas.drawBitmap(lastDirection, vX, vY, paint);
            }
            // Draw current point if not only last
            if (mPattern != ONLY_LAST) {
                // Drawn after the previous pin, so the current pin covers it where the two
                // overlap.
                sourceToViewCoord(sPin, vPin);
                float vX = vPin.x - (pin.getWidth() / 2);
                float vY = vPin.y - (pin.getHeight() / 2);
                canvas.drawBitmap(pin, vX, vY, paint);
                // Draw direction
                HashMap<String, Integer> offset = ShareTool.getDirectionOffset(direction.getWidth(), direction.getHeight(), directionType);
                vX += offset.get("x");
                vY += offset.get("y");
                canvas.drawBitmap(direction, vX, vY, paint);
            }
        }
    }
}
