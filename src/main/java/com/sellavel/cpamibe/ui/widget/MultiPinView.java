/*
 * Draws every MapPin passed to setPins over a zoomable image as a numbered marker with a direction
 * arrow, and keeps each marker's on-screen box so a touch point can be mapped back to a pin index.
 * For each pin onDraw fills an inflated layout, renders it into a bitmap, scales that by screen
 * density and centres it on the pin's view position, then places the arrow at an offset from the
 * marker's corner. Once a pass draws pins, isDraw turns true and later passes draw only the image
 * until setDraw(false).
 */
package com.sellavel.cpamibe.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sellavel.cpamibe.R;

import ezek.tool.ShareTool;
import ezek.ui.BezelImageView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Display multiple numbered pin points with their direction markers.
 * use boolean <b>isDraw</b> to draw the pins only once until it is reset
 */

public class MultiPinView  extends SubsamplingScaleImageView {
    
    // Bitmap of pin point and direction
    private Bitmap pin;
    // The pin point position
    private PointF sPin;
    private final Paint paint = new Paint();
    private final PointF vPin = new PointF();
    private int mPos = 0; // position of MapPin
    private Context mContext;
    ArrayList<DrawPin> drawnPins;

    ArrayList<MapPin> mapPins;
    private boolean isDraw = false;

    /**
     * initialise creates the empty box list here, so getPinIdByPoint returns -1 before any pins
     * are set.
     */
    public MultiPinView(Context context, AttributeSet attr) {
        super(context, attr);
        mContext = context;
        initialise();
    }

    public MultiPinView(Context context) {
        this(context, null);
        mContext = context;
    }
    
    public boolean isDraw() {
        return isDraw;
    }

    public void setDraw(boolean draw) {
        isDraw = draw;
    }

    /**
     * The box list is replaced with an empty one but isDraw is left as it is, so once pins have
     * been drawn they stay off until setDraw(false).
     */
    public void setPins(ArrayList<MapPin> mapPins) {
        this.mapPins = mapPins;
        initialise();
        invalidate();
    }

    public void setPin(PointF sPin, int position) {
        this.sPin = sPin;
        mPos = position;
    }

    private void initialise() {
        drawnPins = new ArrayList<>();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Before the image has loaded there is no scale for mapping source points to the view, so
        // nothing is drawn and isDraw stays false.
        if (!isReady()) {
            return;
        }
        
        paint.setAntiAlias(true);

        float density = getResources().getDisplayMetrics().densityDpi;
        
        // Both layouts are inflated once per frame and reused for every pin; only the label text
        // and the arrow image change between pins.
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = new RelativeLayout(mContext);
        mInflater.inflate(R.layout.floor_pic_position, view, true);
        TextView tv = (TextView) view.findViewById(R.id.floorPicText);

        RelativeLayout viewD = new RelativeLayout(mContext);
        mInflater.inflate(R.layout.floor_pic_direction, viewD, true);
        BezelImageView floorPicTriangle = (BezelImageView) viewD.findViewById(R.id.floorPicTriangle);
        // Filled from the window's display by casting mContext to Activity, so this view needs an
        // Activity context.
        DisplayMetrics displayMetrics = new DisplayMetrics();

        if (mapPins != null && !isDraw) {
            // Cleared first so the boxes match only the pins of this pass.
            drawnPins.clear();

        	for(int i=0;i<mapPins.size();i++){
        		MapPin mPin = mapPins.get(i);
        		// Labels are 1-based: the pin at index 0 shows 1.
        		tv.setText(String.valueOf(i + 1));
        		
            ((Activity)mContext).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The raw pixel counts serve as measure specs; at these sizes their mode bits are
                // zero (UNSPECIFIED), so the captured bitmap takes the layout's own measured size.
                view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
                view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
                view.buildDrawingCache();
                Bitmap bmpPin = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888 );
                Canvas pinCanvas = new Canvas(bmpPin);
                view.draw(pinCanvas);

            // scale relative to a 420 dpi reference density
            float w = (density / 420.0f) * bmpPin.getWidth();
            // At 280 dpi the factor is 2/3, so a 120x150 capture becomes 80x100; the int cast
            // drops any fraction.
            float h = (density / 420.0f) * bmpPin.getHeight();
            bmpPin = Bitmap.createScaledBitmap(bmpPin, (int)w, (int)h, true);

            PointF vPin = sourceToViewCoord(mPin.getPoint());
            // Centres the marker on the pin: a pin at view (500, 300) with an 80x100 bitmap gets
            // its top-left at (460, 250).
            float vX = vPin.x - (bmpPin.getWidth()/2);
            float vY = vPin.y - (bmpPin.getHeight()/2);
            canvas.drawBitmap(bmpPin, vX, vY, paint);
            // the pin's box, found again by getPinIdByPoint
            drawnPins.add(new DrawPin(i, vX, vY, vX + bmpPin.getWidth(), vY + bmpPin.getHeight()));

			// direction
			floorPicTriangle.setImageDrawable(ShareTool.getMarkDirectionDrawable(mContext, mPin.getDirectionType()));
			viewD.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
			viewD.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
			viewD.buildDrawingCache();

			Bitmap bmpDirection = Bitmap.createBitmap(viewD.getMeasuredWidth(), viewD.getMeasuredHeight(),Bitmap.Config.ARGB_8888);
			Canvas directionCanvas = new Canvas(bmpDirection);
			viewD.draw(directionCanvas);

			w = bmpDirection.getWidth() * (density / 420.0f);
			h = (density / 420.0f) * bmpDirection.getHeight();
			Bitmap scaledDirection = Bitmap.createScaledBitmap(bmpDirection, (int) w, (int) h, true);

			// The offset depends on the scaled arrow size and the pin's direction type, and is
			// added to the marker's top-left corner rather than its centre.
			HashMap<String, Integer> offset = ShareTool.getDirectionOffset(scaledDirection.getWidth(), scaledDirection.getHeight(),mPin.getDirectionType());
			vX += offset.get("x");
			vY += offset.get("y");
			canvas.drawBitmap(scaledDirection, vX, vY, paint);
        	}
            isDraw = true;
        }


    }

    /**
     * The search runs from the end, so the last pin wins where boxes overlap. Box edges count as
     * hits. The id is the pin's index in the list given to setPins, and -1 means no box contains
     * the point.
     */
    public int getPinIdByPoint(PointF point) {
        // Boxes are in view pixels from the last pass that drew pins, so the point must be a view
        // coordinate under that same zoom and pan.
        for (int i = drawnPins.size() - 1; i >= 0; i--) {
            DrawPin dPin = drawnPins.get(i);
            if (point.x >= dPin.getStartX() && point.x <= dPin.getEndX()
                    && (point.y >= dPin.getStartY() && point.y <= dPin.getEndY())) {
                return dPin.getId();
            }
        }
        return -1;
    }
}
