// Stands in for Google Play services' com.google.android.gms.maps.MapView: a view without map tiles that draws the
// shapes of its GoogleMap (Web Mercator, as the real one), hands taps to it and shows info windows.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    boolean resumed;
    Marker infoWindowMarker;
    private View infoWindow;
    private float downX;
    private float downY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("mapType")) map.restore(savedInstanceState);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    public void onResume() {
        resumed = true;
        map.updateMyLocation();
    }

    public void onPause() {
        resumed = false;
        map.updateMyLocation();
    }

    public void onDestroy() {
        onPause();
    }

    /**
     * Empty here, whereas the real MapView passes this on so the map can free memory.
     */
    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        map.save(outState);
    }

    void showInfoWindow(Marker marker, View window) {
        if (infoWindow != null) removeView(infoWindow);
        infoWindowMarker = marker;
        infoWindow = window;
        if (window != null) {
            window.setOnClickListener(v -> map.infoWindowClicked(marker));
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoWindow != null) {
            RectF icon = bounds(infoWindowMarker);
            infoWindow.setX(icon.centerX() - infoWindow.getWidth() / 2f);
            infoWindow.setY(icon.top - infoWindow.getHeight());
        }
    }

    /**
     * Only taps are handled: dragging and pinching never move the camera, unlike the real MapView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP
                && Math.hypot(event.getX() - downX, event.getY() - downY) < 24 * density()) {
            performClick();
            Marker hit = null;
            for (Marker marker : map.markers) {
                if (marker.isVisible() && bounds(marker).contains(downX, downY)) hit = marker;
            }
            map.tapped(hit, fromScreen(downX, downY));
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int type = map.getMapType();
        canvas.drawColor(type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID ? 0xff4a5a44
                : type == GoogleMap.MAP_TYPE_TERRAIN ? 0xffe4e8d8 : 0xffeeebe4);
        // Polygons are drawn first, in list order and under every line, and their z-index is never
        // read; Google Maps orders polygons and polylines together by z-index.
        for (Polygon polygon : map.polygons) {
            Path path = path(polygon.getPoints());
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            stroke(canvas, path, polygon.getStrokeColor(), polygon.getStrokeWidth());
        }
        List<Polyline> lines = new ArrayList<>(map.polylines);
        Collections.sort(lines, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Polyline line : lines) {
            if (line.isVisible()) stroke(canvas, path(line.getPoints()), line.getColor(), line.getWidth());
        }
        for (Marker marker : map.markers) {
            if (!marker.isVisible()) continue;
            RectF r = bounds(marker);
            Drawable icon = icon(marker);
            if (icon != null) {
                icon.setBounds((int) r.left, (int) r.top, (int) r.right, (int) r.bottom);
                icon.setAlpha((int) (marker.getAlpha() * 255));
                icon.draw(canvas);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffe53935);
                // With no icon, a red dot stands in for the default red pin of Google Maps.
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 3, paint);
            }
        }
    }

    private void stroke(Canvas canvas, Path path, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawPath(path, paint);
    }

    private Path path(List<LatLng> points) {
        Path path = new Path();
        for (LatLng point : points) {
            float[] p = toScreen(point);
            if (path.isEmpty()) path.moveTo(p[0], p[1]);
            else path.lineTo(p[0], p[1]);
        }
        return path;
    }

    private Drawable icon(Marker marker) {
        return marker.getIcon() != null ? marker.getIcon().getDrawable(getContext()) : null;
    }

    /** Where a marker's icon lies on screen: anchored at the middle of its bottom edge. */
    private RectF bounds(Marker marker) {
        float[] p = toScreen(marker.getPosition());
        Drawable icon = icon(marker);
        float w = icon != null && icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 32 * density();
        float h = icon != null && icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 32 * density();
        return new RectF(p[0] - w / 2, p[1] - h, p[0] + w / 2, p[1]);
    }

    private float density() {
        return getResources().getDisplayMetrics().density;
    }

    private double scale() {
        return 256 * density() * Math.pow(2, map.getCameraPosition().zoom);
    }

    private float[] centre() {
        int[] pad = map.padding;
        return new float[] {(getWidth() + pad[0] - pad[2]) / 2f, (getHeight() + pad[1] - pad[3]) / 2f};
    }

    private static double[] world(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return new double[] {(p.longitude + 180) / 360, 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)};
    }

    /**
     * Camera tilt and bearing are not applied, so the drawn map never rotates or leans as in
     * Google Maps.
     */
    private float[] toScreen(LatLng point) {
        double[] w = world(point);
        double[] c = world(map.getCameraPosition().target);
        float[] centre = centre();
        return new float[] {(float) ((w[0] - c[0]) * scale() + centre[0]), (float) ((w[1] - c[1]) * scale() + centre[1])};
    }

    private LatLng fromScreen(float x, float y) {
        double[] c = world(map.getCameraPosition().target);
        float[] centre = centre();
        double wx = c[0] + (x - centre[0]) / scale();
        double wy = c[1] + (y - centre[1]) / scale();
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy)))), wx * 360 - 180);
    }
}
