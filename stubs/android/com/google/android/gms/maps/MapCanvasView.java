// Part of the stand-in for Google Maps' SupportMapFragment (the real library cannot be had here):
// the fragment's plain view. It draws each marker's icon on a light background at the view's
// centre offset by the marker's position relative to the camera, drags the draggable marker with
// the finger and reports taps on markers.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class MapCanvasView extends View {

    private final GoogleMap map;
    private final Paint fallbackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float fallbackRadius;
    /**
     * Loaded icons by resource id; a null value means the resource could not be loaded.
     */
    private final Map<Integer, Drawable> icons = new HashMap<>();

    private float downX, downY;
    private Marker tappedMarker;
    private Marker dragMarker;
    private LatLng dragStart;
    private boolean dragging;

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setBackgroundColor(Color.rgb(0xF2, 0xEF, 0xE9));
        fallbackPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        fallbackRadius = 12 * getResources().getDisplayMetrics().density;
    }

    /**
     * Degrees of latitude or longitude that one pixel covers at the camera's zoom.
     */
    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, map.cameraZoom));
    }

    private float screenX(LatLng position) {
        return getWidth() / 2f + (float) ((position.longitude - map.cameraTarget.longitude) / degreesPerPixel());
    }

    private float screenY(LatLng position) {
        return getHeight() / 2f - (float) ((position.latitude - map.cameraTarget.latitude) / degreesPerPixel());
    }

    private Drawable icon(BitmapDescriptor descriptor) {
        if (descriptor == null) {
            return null;
        }
        int id = descriptor.getResourceId();
        if (!icons.containsKey(id)) {
            Drawable drawable = null;
            try {
                drawable = ContextCompat.getDrawable(getContext(), id);
            } catch (RuntimeException e) {
                // Not a loadable drawable: the marker is drawn as a circle instead.
            }
            icons.put(id, drawable);
        }
        return icons.get(id);
    }

    private float halfWidth(Drawable icon) {
        return icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() / 2f : fallbackRadius;
    }

    private float halfHeight(Drawable icon) {
        return icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() / 2f : fallbackRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Map.Entry<Marker, BitmapDescriptor> entry : map.markers.entrySet()) {
            float x = screenX(entry.getKey().getPosition());
            float y = screenY(entry.getKey().getPosition());
            Drawable icon = icon(entry.getValue());
            if (icon == null) {
                canvas.drawCircle(x, y, fallbackRadius, fallbackPaint);
            } else {
                float hw = halfWidth(icon);
                float hh = halfHeight(icon);
                icon.setBounds(Math.round(x - hw), Math.round(y - hh), Math.round(x + hw), Math.round(y + hh));
                icon.draw(canvas);
            }
        }
    }

    /**
     * The topmost marker whose icon (at least a fallback-circle-sized box) holds the point, or null.
     */
    private Marker markerAt(float x, float y) {
        List<Marker> markers = new ArrayList<>(map.markers.keySet());
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            Drawable icon = icon(map.markers.get(marker));
            if (Math.abs(x - screenX(marker.getPosition())) <= Math.max(halfWidth(icon), fallbackRadius)
                    && Math.abs(y - screenY(marker.getPosition())) <= Math.max(halfHeight(icon), fallbackRadius)) {
                return marker;
            }
        }
        return null;
    }

    private Marker firstDraggable() {
        for (Marker marker : map.markers.keySet()) {
            if (marker.isDraggable()) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Moves the dragged marker by the finger's offset from where it went down.
     */
    private void dragTo(float x, float y) {
        double step = degreesPerPixel();
        dragMarker.setPosition(new LatLng(dragStart.latitude - (y - downY) * step,
                dragStart.longitude + (x - downX) * step));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        GoogleMap.OnMarkerDragListener dragListener = map.markerDragListener;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tappedMarker = markerAt(downX, downY);
                // The touched marker if it can be dragged, else the map's draggable marker.
                dragMarker = tappedMarker != null && tappedMarker.isDraggable() ? tappedMarker : firstDraggable();
                dragStart = dragMarker == null ? null : dragMarker.getPosition();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragMarker == null || (!dragging && event.getX() == downX && event.getY() == downY)) {
                    return true;
                }
                dragTo(event.getX(), event.getY());
                if (!dragging) {
                    dragging = true;
                    if (dragListener != null) {
                        dragListener.onMarkerDragStart(dragMarker);
                    }
                }
                if (dragListener != null) {
                    dragListener.onMarkerDrag(dragMarker);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        dragTo(event.getX(), event.getY());
                    }
                    if (dragListener != null) {
                        dragListener.onMarkerDragEnd(dragMarker);
                    }
                } else if (tappedMarker != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(tappedMarker);
                }
                tappedMarker = null;
                dragMarker = null;
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void tap(Marker marker) {
        GoogleMap.OnMarkerClickListener clickListener = map.markerClickListener;
        if (clickListener == null || !clickListener.onMarkerClick(marker)) {
            // The default for an unhandled click: centre the camera on the marker.
            map.cameraTarget = marker.getPosition();
            invalidate();
        }
    }
}
