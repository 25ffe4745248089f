// Stand-in for the Maps API Projection: screen points to LatLng in Web-Mercator (256dp tiles), from the camera
// target (the view's centre), the zoom and the map view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize, centerX, centerY;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.width = width;
        this.height = height;
        // Bearing and tilt are not modelled here; the screen is a flat north-up view, while the
        // library's projection follows any rotation or tilt.
        worldSize = 256 * density * Math.pow(2, camera.zoom);
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        centerX = (camera.target.longitude / 360 + 0.5) * worldSize;
        centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (centerX + point.x - width / 2.0) / worldSize;
        double y = (centerY + point.y - height / 2.0) / worldSize;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(nearLeft, fromScreenLocation(new Point(width, height)),
                fromScreenLocation(new Point(0, 0)), farRight, new LatLngBounds(nearLeft, farRight));
    }
}
