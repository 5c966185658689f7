/*
 * Holds a raster chart's header and its georeference, and imports charts into per-chart-set
 * folders on the device's storage. A two-way pixel/position mapping is fitted from the chart's
 * reference points: either a rotated Mercator model or four two-dimensional polynomial fits. That
 * mapping is kept in projection2, and the public conversion methods wrap it with a datum shift in
 * arc seconds. Importing either decodes the run-length-encoded raster rows into 240x320 tiles or
 * extracts pre-built tiles from an MNX archive. Either path stores the tiles in stored
 * (uncompressed) zip files named 1, 2, 4 and 8, one per zoom level, and then writes the .mnx
 * header beside them. Progress goes to the import task's Handler, and the task's cancellation flag
 * is checked after every tile or zoom level.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Chart header plus the fitted projection and the file locations used once the chart is installed;
 * fields marked transient are filled in again after the header is read back.
 */
public class ChartInfo extends BsbChart implements Serializable {

    /**
     * Two-way mapping between raster pixels and geographic positions, plus the local north
     * bearing, the scale and the worst fit residual. Implementations are Serializable so the
     * projection can be persisted with the chart.
     */
    public interface Projection extends Serializable {
        double bearingAt(ScreenPoint p, double rotation);

        double scaleAt(GpsPosition p, double rotation);

        GpsPosition pixelToLatLon(ScreenPoint pos);

        ScreenPoint latLonToPixel(GpsPosition pos);

        double maxResidual();
    }

    /**
     * Mercator model: x is longitude in radians times xScale, and y is yScale times the Mercator
     * ordinate ln((1+sin lat)/(1-sin lat))/2. Each has an offset subtracted, and the result is
     * rotated by the chart rotation.
     */
    public static class MercatorProjection implements Projection {
        public double xScale;
        public double yScale;
        public double centerLon;
        public double centerLat;
        public double xOffset;
        public double yOffset;
        /**
         * Largest residuals found by fitFromPoints, in pixels for X/Y and in degrees for Lon/Lat;
         * maxResidual reports only the pixel pair.
         */
        public double maxErrorX = 0;
        public double maxErrorY = 0;
        public double maxErrorLon = 0;
        public double maxErrorLat = 0;
        /**
         * Cached by the constructor so every conversion reuses the same rotation.
         */
        double cosRot;
        double sinRot;
        /**
         * When set, negative longitudes are moved up by 360 so a chart spanning 180 degrees has
         * one continuous longitude range; for example, -179 becomes 181.
         */
        private boolean wrapLongitude;

        /**
         * Rotation arrives in degrees and is stored only as its cosine and sine; 90 degrees gives
         * cosRot near 0 and sinRot 1.
         */
        public MercatorProjection(double chartRotation, boolean crossesDateLine) {
            this.wrapLongitude = crossesDateLine;
            chartRotation = chartRotation / 180 * Math.PI;
            cosRot = Math.cos(chartRotation);
            sinRot = Math.sin(chartRotation);
        }

        @Override
        public double bearingAt(ScreenPoint p, double rotation) {
            return 0;
        }

        /**
         * Pixels per arc minute: xScale times pi/10800 gives pixels per arc minute of longitude,
         * and dividing by cos(latitude) applies the Mercator stretch. For example, xScale 10000 at
         * 60 degrees gives 2.909/0.5, about 5.82.
         */
        @Override
        public double scaleAt(GpsPosition p, double rotation) {
            return xScale * Math.PI / 180 / 60 / Math.cos(p.getLatitude() / 180 * Math.PI);
        }

        /**
         * Undoes latLonToPixel step by step: inverse rotation, then the longitude and Mercator
         * steps reversed.
         */
        @Override
        public GpsPosition pixelToLatLon(ScreenPoint pos) {
            GpsPosition target = new GpsPosition("gps");

            double x, y;
            // Transposed rotation matrix, the inverse of the rotation applied at the end of
            // latLonToPixel.
            x = cosRot * pos.x + sinRot * pos.y;
            y = -sinRot * pos.x + cosRot * pos.y;

            // x/xScale in degrees plus centerLon equals (x + xOffset)/xScale, because
            // fitFromPoints sets xOffset to centerLon expressed in pixels.
            x = x / xScale / Math.PI * 180;
            x += centerLon;
            // Wrapped longitudes above 180 are folded back, so 181 is returned as -179.
            target.setLongitude(x > 180 ? x - 360 : x);

            y = y + yOffset;
            y = y / yScale;
            // atan(sinh(m)) is the inverse of the Mercator ordinate formula and turns m back into
            // a latitude.
            y = Math.sinh(y);
            target.setLatitude(Math.atan(y) / Math.PI * 180);

            return target;
        }

        /**
         * Forward mapping. A latitude of 0 gives a Mercator ordinate of 0, so it lands on pixel y
         * = -yOffset before rotation. The position's bearing is copied into the result.
         */
        @Override
        public ScreenPoint latLonToPixel(GpsPosition position) {
            ScreenPoint a = new ScreenPoint();
            double x, y;

            x = position.getLongitude();
            if (wrapLongitude && x < 0) {
                x += 360;
            }
            y = position.getLatitude();

            x = x / 180 * Math.PI;
            x *= xScale;
            x -= xOffset;
            // The ratio inside the log grows without bound toward the poles; the natural log
            // halved gives the Mercator ordinate.
            y = (1 + Math.sin(y / 180 * Math.PI)) / (1 - Math.sin(y / 180 * Math.PI));
            y = Math.log(y) / 2;
            y *= yScale;
            y -= yOffset;

            // Forward rotation; pixelToLatLon applies the transpose of this matrix.
            a.x = (float) (cosRot * x - sinRot * y);
            a.y = (float) (sinRot * x + cosRot * y);
            a.bearing = (float) position.getBearing();

            return a;
        }

        /**
         * Stays 0 until fitFromPoints or setParameters stores residuals; load passes zeros.
         */
        @Override
        public double maxResidual() {
            return Math.max(maxErrorX, maxErrorY);
        }

        /**
         * Restores a stored fit without refitting; load passes projA..projF in the order xScale,
         * yScale, centerLon, centerLat, xOffset, yOffset.
         */
        public void setParameters(double xScale, double yScale, double centerLon, double centerLat,
                                  double xOffset, double yOffset, double maxErrorX, double maxErrorY,
                                  double maxErrorLon, double maxErrorLat) {
            this.xScale = xScale;
            this.yScale = yScale;
            this.centerLon = centerLon;
            this.centerLat = centerLat;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
            this.maxErrorX = maxErrorX;
            this.maxErrorY = maxErrorY;
            this.maxErrorLon = maxErrorLon;
            this.maxErrorLat = maxErrorLat;
        }

        /**
         * Fits the model from four extreme reference points: the lowest and highest latitude, and
         * the smallest and largest rotated x. Pixel spread over longitude span gives xScale, and
         * pixel spread over Mercator-ordinate span gives yScale. It needs reference points
         * differing in both longitude and latitude, otherwise a span is zero and the scales are
         * not finite. A second loop then measures how well every reference point fits.
         */
        public void fitFromPoints(ArrayList<PersistedPosition> refPoints) {
            double xMin, xMax, yMin, yMax;
            PersistedPosition xMinRef = null, xMaxRef = null, yMinRef = null, yMaxRef = null;
            double x, y;
            Double lat;

            xMin = Double.MAX_VALUE;
            xMax = -Double.MAX_VALUE;
            // The latitude search starts at the valid bounds, so any latitude inside plus or minus
            // 90 replaces them.
            yMin = 90;
            yMax = -90;

            for (PersistedPosition ref : refPoints) {
                lat = ref.location.getLatitude();
                if (lat < yMin) {
                    yMinRef = ref;
                    yMin = lat;
                }

                if (lat > yMax) {
                    yMaxRef = ref;
                    yMax = lat;
                }

                // Rotated x, the same rotation that pixelToLatLon applies before scaling.
                x = ref.position.x * cosRot + ref.position.y * sinRot;
                if (x < xMin) {
                    xMinRef = ref;
                    xMin = x;
                }

                if (x > xMax) {
                    xMaxRef = ref;
                    xMax = x;
                }
            }

            Double maxLon;
            // With the date line inside the chart, the eastern extreme has a negative longitude.
            // Adding 360 keeps the span positive: a west point at 178 and an east point at -178
            // give 182 - 178 = 4 degrees.
            maxLon = xMaxRef.location.getLongitude();
            if (wrapLongitude) {
                maxLon += 360;
            }

            // x and y are reused here: x holds the rotated x of the eastern point and y that of
            // the western point.
            x = xMaxRef.position.x * cosRot + xMaxRef.position.y * sinRot;
            y = xMinRef.position.x * cosRot + xMinRef.position.y * sinRot;

            double y2max, x2min;
            // Both values are the negated rotated y, of the southernmost and the northernmost
            // point respectively. The negation is needed because pixel rows count downward while
            // latitude grows northward.
            x2min = yMinRef.position.x * sinRot - yMinRef.position.y * cosRot;
            y2max = yMaxRef.position.x * sinRot - yMaxRef.position.y * cosRot;

            // (x-y)/xScale=(maxLon-minLon)
            xScale = (x - y) / ((maxLon - xMinRef.location.getLongitude()) / 180 * Math.PI);
            // yMin and yMax are reused to hold the Mercator ordinates of the two latitude
            // extremes.
            yMin = Math.log((1 + Math.sin(yMinRef.location.getLatitude() / 180 * Math.PI)) /
                    (1 - Math.sin(yMinRef.location.getLatitude() / 180 * Math.PI))) / 2;
            yMax = Math.log((1 + Math.sin(yMaxRef.location.getLatitude() / 180 * Math.PI)) /
                    (1 - Math.sin(yMaxRef.location.getLatitude() / 180 * Math.PI))) / 2;
            // If north lies toward row 0, the northern point's rotated y is the smaller one, so
            // yScale comes out negative.
            yScale = (x2min - y2max) / (yMax - yMin);

            // centerLon is the longitude at rotated x = 0. For example, a west point at rotated x
            // 100 and 10 degrees, with 100 px per degree, gives 9 degrees and an xOffset of 900
            // px.
            centerLon = xMinRef.location.getLongitude() - y / xScale * 180 / Math.PI;
            xOffset = centerLon / 180 * Math.PI * xScale;
            // Chosen so latLonToPixel maps the northern point onto its own rotated y: yScale*yMax
            // - yOffset = -y2max. centerLat is then the latitude at rotated y = 0.
            yOffset = y2max + yScale * yMax;
            y = yOffset / yScale;
            y = Math.sinh(y);
            centerLat = Math.atan(y) / Math.PI * 180;

            // test how well we fit
            for (PersistedPosition ref : refPoints) {
                // Each reference point is mapped both ways; the worst absolute deviations are kept
                // per axis.
                ScreenPoint p = latLonToPixel(new GpsPosition(ref.location));
                GpsPosition p2 = pixelToLatLon(ref.position);

                x = Math.abs(p.x - ref.position.x);
                if (x > maxErrorX) {
                    maxErrorX = x;
                }
                y = Math.abs(p.y - ref.position.y);
                if (y > maxErrorY) {
                    maxErrorY = y;
                }

                // The shorter way round the globe is used, so a difference of 359.9 degrees counts
                // as 0.1.
                x = Math.abs(p2.getLongitude() - ref.location.getLongitude());
                y = 360 - x; // when wrapping around the date line
                if (y < x) {
                    x = y;
                }
                if (x > maxErrorLon) {
                    maxErrorLon = x;
                }

                x = Math.abs(p2.getLatitude() - ref.location.getLatitude());
                if (x > maxErrorLat) {
                    maxErrorLat = x;
                }
            }
        }
    }

    /**
     * Four separately fitted polynomials: forwardX and forwardY take (longitude, latitude) to
     * pixel x and y, while inverseLon and inverseLat take (x, y) back to degrees. Longitudes are
     * wrapped the same way in fitting and in prediction.
     */
    public static class PolynomialProjection implements Projection {

        /**
         * Same date-line rule as in MercatorProjection, applied before every forward prediction
         * and when fitting.
         */
        private boolean wrapLongitude;
        public PolynomialFit forwardX;
        public PolynomialFit forwardY;
        public PolynomialFit inverseLon;
        public PolynomialFit inverseLat;

        public PolynomialProjection(boolean crossesDateLine) {
            this.wrapLongitude = crossesDateLine;
        }

        /**
         * Numerical north direction: the pixel is mapped to a position, and that position and one
         * 0.01 degree further north are mapped back to pixels. The angle of that step from the
         * vertical is added to the rotation. For example, a step of dx 1 and dy -10 gives
         * atan(-0.1), about -5.7 degrees.
         */
        @Override
        public double bearingAt(ScreenPoint p, double rotation) {
            Location l = pixelToLatLon(p);
            PlanarPoint p2 = latLonToPixel(new GpsPosition(l.getLongitude(), l.getLatitude()));
            ScreenPoint p3 = latLonToPixel(new GpsPosition(l.getLongitude(), l.getLatitude() + 0.01));

            // A purely horizontal step has no defined tangent, so it is reported as plus or minus
            // 90 by the sign of dx.
            if (p3.y != p2.y) {
                return rotation + Math.atan((p3.x - p2.x) / (p3.y - p2.y)) * 180 / Math.PI;
            } else {
                return rotation + (p3.x > p2.x ? 90 : -90);
            }
        }

        /**
         * Pixels per arc minute of latitude, measured between points half a minute north and half
         * a minute south. The y difference is divided by cos(rotation), so at rotation 60 a y
         * difference of 2.5 gives 5.
         */
        @Override
        public double scaleAt(GpsPosition p, double rotation) {
            GpsPosition p2 = new GpsPosition(p.getLongitude(), p.getLatitude() + 0.5 / 60);
            GpsPosition p3 = new GpsPosition(p.getLongitude(), p.getLatitude() - 0.5 / 60);
            double bearing = rotation * Math.PI / 180;

            // Near a rotation of plus or minus 90 the cosine vanishes and north runs along x, so
            // the x difference is used directly.
            if (Math.cos(bearing) > 0.00000001) {
                return Math.abs((latLonToPixel(p2).y - latLonToPixel(p3).y) / Math.cos(bearing));
            } else {
                return Math.abs(latLonToPixel(p2).x - latLonToPixel(p3).x);
            }
        }

        /**
         * Inverse polynomials give degrees directly; wrapped longitudes above 180 are folded back
         * into the -180..180 range.
         */
        @Override
        public GpsPosition pixelToLatLon(ScreenPoint pos) {
            double x = inverseLon.predict(pos.x, pos.y);
            if (x > 180) {
                x -= 360;
            }
            GpsPosition p = new GpsPosition("gps");
            p.setLongitude(x);
            p.setLatitude(inverseLat.predict(pos.x, pos.y));
            return p;
        }

        /**
         * Longitude is wrapped exactly as in fitPolynomials, so predictions use the same domain
         * the polynomials were fitted on.
         */
        @Override
        public ScreenPoint latLonToPixel(GpsPosition position) {
            double x, y;
            x = position.getLongitude();
            if (wrapLongitude && x < 0) {
                x += 360;
            }
            y = position.getLatitude();
            ScreenPoint p = new ScreenPoint((float) forwardX.predict(x, y), (float) forwardY.predict(x, y));
            p.bearing = position.getBearing();
            return p;
        }

        /**
         * Only the forward (pixel) errors count; the result is 0 while either forward polynomial
         * is missing.
         */
        @Override
        public double maxResidual() {
            double error = 0;
            if (forwardX != null && forwardY != null) {
                error = Math.max(forwardX.bestError, forwardY.bestError);
            }
            return error;
        }

        /**
         * Installs fits that are already computed, without refitting; buildProjection uses it for
         * the polynomials stored with the chart.
         */
        public void setPolynomials(PolynomialFit fwX, PolynomialFit fwY, PolynomialFit invX, PolynomialFit invY) {
            forwardX = fwX;
            forwardY = fwY;
            inverseLon = invX;
            inverseLat = invY;
        }

        /**
         * Polynomial order follows the number of reference points: fewer than 12 gives order 1, 12
         * to 19 gives order 2, and 20 or more gives order 3. For example, 15 points give order 2.
         * Returns false if any of the four fits fails.
         */
        public boolean fitPolynomials(ArrayList<PersistedPosition> refPoints) {
            double pixelX[], pixelY[], lat[], lon[]; // pixel or geo coordinates
            int polyOrder, refCount = refPoints.size();

            if (12 > refCount) {
                polyOrder = 1;
            } else if (20 > refCount) {
                polyOrder = 2;
            } else {
                polyOrder = 3;
            }

            pixelX = new double[refCount];
            pixelY = new double[refCount];
            lon = new double[refCount];
            lat = new double[refCount];
            for (int i = 0; i < refCount; i++) {
                pixelX[i] = refPoints.get(i).position.x;
                pixelY[i] = refPoints.get(i).position.y;
                lon[i] = refPoints.get(i).location.getLongitude();
                if (wrapLongitude && lon[i] < 0) {
                    lon[i] += 360;
                }
                lat[i] = refPoints.get(i).location.getLatitude();
            }

            forwardX = new PolynomialFit(polyOrder);
            forwardY = new PolynomialFit(polyOrder);
            inverseLon = new PolynomialFit(polyOrder);
            inverseLat = new PolynomialFit(polyOrder);

            // Short-circuit order: the first fit that fails skips the remaining ones.
            if (forwardX.fit(lon, lat, pixelX)
                    && forwardY.fit(lon, lat, pixelY)
                    && inverseLon.fit(pixelX, pixelY, lon)
                    && inverseLat.fit(pixelX, pixelY, lat)) {
                return true;
            } else {
                // fit failed...
                inverseLat = inverseLon = forwardY = forwardX = null;
                return false;
            }
        }
    }

    /**
     * Log tag for all messages from this class.
     */
    private static final String TAG = ChartInfo.class.getName();
    /**
     * Set by buildProjection and load when the max reference longitude is below the min one. It is
     * passed to each projection to switch on longitude wrapping.
     */
    boolean crossesDateLine = false;
    /**
     * Stored Mercator parameters; load feeds them, in this order, into
     * MercatorProjection.setParameters.
     */
    public double projA, projB, projC, projD, projE, projF;
    /**
     * Active projection. All four public conversion methods return neutral defaults while it is
     * null or the chart is not valid.
     */
    public Projection projection2;
    // files managed
    public File mnxFile;
    /**
     * Folder named after the .mnx file without its extension, holding the zoom-level zip files 1,
     * 2, 4 and 8; it is transient, so it is reattached after every read.
     */
    public transient File rasterDataDir;
    /**
     * Staging folder rasterDataTmp in the chart set folder; tiles are written here and renamed
     * into rasterDataDir only after all levels succeed.
     */
    public transient File tempRasterDir;
    // temporary properties
    public transient ChartStatus status = ChartStatus.UNSPECIFIED;
    boolean pending = false;
    /**
     * Must be a plain name: importChartArchive rejects any other value and uses it as the chart
     * set folder and as the .hdx file name.
     */
    public String headerName = null; // alternative header name for ChartSet
    /**
     * Running tile count across every zoom level, sent as the progress value.
     */
    private transient int progressCount;

    /**
     * Chooses and fits the projection for a valid chart, in this order. A projection named
     * MERCATOR always gets a Mercator fit. Otherwise the four stored polynomials are used if all
     * are present. Otherwise, with at least three reference points, new polynomials are fitted,
     * falling back to Mercator on failure. In any remaining case Mercator is used. It then creates
     * a four-corner boundary if the chart has fewer than three.
     */
    private void buildProjection() {
        if (valid) {
            // A max reference longitude below the min one means the chart spans the 180 degree
            // meridian.
            if (maxRef.location.getLongitude() < minRef.location.getLongitude()) {
                crossesDateLine = true;
            }
            // Replacing a missing name makes the equals call below safe to evaluate.
            if (projection == null) {
                projection = "UNKNOWN";
            }
            if (projection.equals("MERCATOR")) {
                MercatorProjection p;
                projection2 = p = new MercatorProjection(rotation, crossesDateLine);
                p.fitFromPoints(refPoints);
            } else if (wpX != null && wpY != null && pwX != null && pwY != null) {
                double pixelX[], pixelY[], lat[], lon[]; // pixel or geo coordinates
                pixelX = new double[refPoints.size()];
                pixelY = new double[refPoints.size()];
                lat = new double[refPoints.size()];
                lon = new double[refPoints.size()];
                for (int i = 0; i < refPoints.size(); i++) {
                    pixelX[i] = refPoints.get(i).position.x;
                    pixelY[i] = refPoints.get(i).position.y;
                    lat[i] = refPoints.get(i).location.getLatitude();
                    lon[i] = refPoints.get(i).location.getLongitude();
                    // wrapped as latLonToPixel and fitPolynomials wrap them
                    if (crossesDateLine && lon[i] < 0) {
                        lon[i] += 360;
                    }
                }

                // Each stored fit's bestError is refreshed against the current reference points,
                // so maxResidual reports the present fit quality.
                this.wpX.bestError = wpX.computeError(lon, lat, pixelX);
                this.wpY.bestError = wpY.computeError(lon, lat, pixelY);
                this.pwX.bestError = pwX.computeError(pixelX, pixelY, lon);
                this.pwY.bestError = pwY.computeError(pixelX, pixelY, lat);
                PolynomialProjection p;
                projection2 = p = new PolynomialProjection(crossesDateLine);
                p.setPolynomials(wpX, wpY, pwX, pwY);
            } else if (refPoints.size() >= 3) {
                PolynomialProjection p;
                projection2 = p = new PolynomialProjection(crossesDateLine);
                if (!p.fitPolynomials(refPoints)) {
                    // fallback to Mercator
                    MercatorProjection p2;
                    projection2 = p2 = new MercatorProjection(rotation, crossesDateLine);
                    p2.fitFromPoints(refPoints);
                }
            } else {
                MercatorProjection p;
                projection2 = p = new MercatorProjection(rotation, crossesDateLine);
                p.fitFromPoints(refPoints);
            }

            // create initial chart boundary if none
            if (polygon.size() < 3) {
                // Corners in the order top-left, top-right, bottom-right, bottom-left, using the
                // last pixel index (width - 1, height - 1); pixelToLatLon applies the datum shift.
                polygon.add(new GpsPosition(pixelToLatLon(new ScreenPoint(0, 0))));
                polygon.add(new GpsPosition(pixelToLatLon(new ScreenPoint(rasterSize.width - 1, 0))));
                polygon.add(new GpsPosition(pixelToLatLon(new ScreenPoint(rasterSize.width - 1, rasterSize.height - 1))));
                polygon.add(new GpsPosition(pixelToLatLon(new ScreenPoint(0, rasterSize.height - 1))));
            }
        }
    }

    /**
     * Migrates a header written with Java serialization. Fields that older class versions lacked
     * are filled in, the Mercator model is rebuilt from projA..projF, and the chart is written as
     * a .mnx file beside the original. The original file is deleted only when every step
     * succeeded.
     */
    public static ChartInfo load(File infoFile) {
        FileInputStream fis = null;
        ObjectInputStream inputStream = null;
        ChartInfo a, n = null;

        try {
            // The streams are closed in the finally block, so a failed readObject still releases
            // the file.
            fis = new FileInputStream(infoFile);
            inputStream = new ObjectInputStream(fis);
            a = (ChartInfo) inputStream.readObject();
            n = a;

            // special handling for changing class definitions
            if (a.valid == null) {
                // An old header without the flag counts as valid only with a nonzero scale and two
                // different north and south reference objects.
                if (a.scale != 0 && a.northRef != null && a.southRef != null && a.northRef != a.southRef) {
                    a.valid = true;
                } else {
                    a.valid = false;
                }
            }
            if (a.status == null) {
                a.status = ChartStatus.UNSPECIFIED;
            }

            // Valid charts get a Mercator projection with the stored parameters and zero
            // residuals; the fitted polynomial path is not used during migration.
            if (a.valid) {
                // fix old value
                a.projection = "UNKNOWN";
                if (a.maxRef.location.getLongitude() < a.minRef.location.getLongitude()) {
                    a.crossesDateLine = true;
                }

                MercatorProjection p;
                a.projection2 = p = new MercatorProjection(a.rotation, a.crossesDateLine);
                p.setParameters(a.projA, a.projB, a.projC, a.projD,
                        a.projE, a.projF, 0, 0, 0, 0);
                // A datum must exist before the boundary below calls pixelToLatLon, which reads
                // its shifts; invalid charts never reach that read.
                a.datum = a.new Datum();
            }

            if (a.polygon == null || a.polygon.size() < 3) {
                // a chart needs at least 3 boundary points
                a.polygon = new ArrayList<GpsPosition>();
                // Uses the chart's own conversion, so for an invalid chart all four corners become
                // default positions.
                a.polygon.add(new GpsPosition(a.pixelToLatLon(new ScreenPoint(0, 0))));
                a.polygon.add(new GpsPosition(a.pixelToLatLon(new ScreenPoint(a.rasterSize.width - 1, 0))));
                a.polygon.add(new GpsPosition(a.pixelToLatLon(new ScreenPoint(a.rasterSize.width - 1, a.rasterSize.height - 1))));
                a.polygon.add(new GpsPosition(a.pixelToLatLon(new ScreenPoint(0, a.rasterSize.height - 1))));
            }

            // add missing parts
            n.mnxFile = new File(infoFile.getPath().replaceAll("(\\.kap$|\\.KAP)$", ".mnx"));
            // Strips the extension: a header at charts/Set/abc.mnx gets charts/Set/abc as its
            // raster folder.
            n.rasterDataDir = new File(n.mnxFile.getPath().substring(0, n.mnxFile.getPath().lastIndexOf('.')));
            // The new-format copy is written before the source file is deleted below.
            ChartFileWriter w = new ChartFileWriter(n.mnxFile);
            w.write(n);
            w.close();
            inputStream.close();
            fis.close();
            inputStream = null;
            fis = null;

            // Reached only when no IOException or ClassNotFoundException was thrown earlier in the
            // try block.
            infoFile.delete();
        } catch (IOException e) {
            Log.w(TAG, String.format("Cannot open chart info file %s", infoFile.getPath()));
        } catch (ClassNotFoundException ex) {
            Log.w(TAG, String.format("Incompatible chart info file %s", infoFile.getPath()));
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (fis != null)
                    fis.close();
            } catch (IOException ex) {
                Log.e(TAG, "Cannot close resources");
            }
        }

        // n stays null if reading the object fails; if a later step throws, the chart already read
        // is still returned.
        return n;
    }

    private static File resolveChartFile(File source, String entryName, String headerName) {
        File bestPath = null;
        long mostFree = 0;
        String mnx;
        String chartSetName;
        String chartFileName;

        // Three naming cases. A plain KAP file abc.kap goes to set Default as abc.mnx. An MNX
        // entry Set/abc.mnx goes to set Set as abc.mnx. A KAP entry dir/abc.kap in charts.zip goes
        // to set charts as abc.mnx. A non-null headerName always overrides the set name.
        if (entryName == null) {
            chartSetName = headerName != null ? headerName : "Default";
            mnx = source.getName().substring(0, source.getName().lastIndexOf('.')) + ".mnx";
        } else if (entryName.toUpperCase(Locale.US).endsWith(".MNX")) {
            chartSetName = headerName != null ? headerName : entryName.substring(0, entryName.indexOf(File.separator));
            chartFileName = entryName.substring(entryName.lastIndexOf(File.separator) + 1);
            mnx = chartFileName;
        } else {
            chartSetName = headerName != null ? headerName : source.getName().substring(0, source.getName().lastIndexOf('.'));
            chartFileName = entryName.substring(entryName.lastIndexOf(File.separator) + 1, entryName.lastIndexOf('.'));
            mnx = chartFileName + ".mnx";
        }

        // Both names must be single path elements so the target stays inside the charts folder of
        // a storage directory.
        if (!isPlainName(chartSetName) || !isPlainName(mnx)) {
            Log.e(TAG, "Invalid chart set or chart name");
            return null;
        }

        // An existing copy on any storage directory wins at once; otherwise the directory with the
        // most free bytes is chosen. The result is null when no directory qualifies.
        for (File d : NavigatorUtils.getStorageDirectories(MarineNavigator.getAppContext())) {
            if (d != null) {
                File f = new File(d, "charts" + File.separator + chartSetName + File.separator + mnx);
                if (f.exists()) {
                    bestPath = f;
                    break;
                }
                try {
                    StatFs s = new StatFs(d.getPath());
                    // The block count is widened to long before multiplying, so large volumes do
                    // not overflow int.
                    long free = ((long) s.getAvailableBlocks()) * s.getBlockSize();
                    if (mostFree < free) {
                        mostFree = free;
                        bestPath = f;
                    }
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "illegal path: " + d.getPath(), e);
                }
            }
        }
        return bestPath;
    }

    /**
     * Accepts only a non-empty single name: not . or .., and with no forward slash, backslash or
     * platform separator.
     */
    private static boolean isPlainName(String s) {
        return s != null && s.length() > 0 && !s.equals(".") && !s.equals("..")
                && s.indexOf('/') < 0 && s.indexOf('\\') < 0 && s.indexOf(File.separatorChar) < 0;
    }

    /**
     * From Honeycomb on, decoding may reuse the scratch bitmap through inBitmap; such reuse on
     * those releases needs an unscaled decode, hence sample size 1. Every decode may then write
     * into the same bitmap, so each result must be drawn before the next decode.
     */
    @SuppressLint("NewApi")
    private BitmapFactory.Options createDecodeOptions(Bitmap scratch) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inBitmap = scratch;
            options.inSampleSize = 1;
        }
        return options;
    }

    /**
     * Reads a .mnx header from disk; the result is whatever ChartFileReader.read returns.
     */
    public static ChartInfo readFromFile(File file) {
        ChartFileReader reader = new ChartFileReader(file);
        ChartInfo a = reader.read();
        reader.close();
        return a;
    }

    /**
     * Returns null when loadAsset reports failure; otherwise the projection is fitted before the
     * chart is returned.
     */
    public static ChartInfo loadFromPath(String path) {
        ChartInfo chartInfo = new ChartInfo();

        if (!chartInfo.loadAsset(path)) {
            return null;
        }

        chartInfo.buildProjection();
        return chartInfo;
    }

    /**
     * Reads a header from one zip entry; an IOException is logged and yields null.
     */
    public static ChartInfo loadFromZip(ZipFile zipFile, String name) {
        ChartInfo chartInfo = null;
        try {
            InputStream is = zipFile.getInputStream(zipFile.getEntry(name));
            ChartFileReader reader = new ChartFileReader(is);
            chartInfo = reader.read();
            reader.close();
        } catch (IOException e) {
            Log.w(TAG, e);
        }
        return chartInfo;
    }

    /**
     * Import chart from KAP file or ZIP archive
     *
     * @param source  - KAP file or ZIP archive
     * @param name    - chart name within archive or null
     * @param manager - import task receiving progress and cancellation
     * @return ChartInfo if import was successful
     */
    public static ChartInfo importChart(File source, String name, MarineNavigator.ChartRegistry manager) {
        // Import runs in this order. The target .mnx is resolved and its folder is prepared. The
        // header is parsed, and the result is compared with any installed copy to decide what to
        // rewrite. Then the projection is fitted, tiles go through a staging folder and are
        // swapped in by rename, and finally the header is written.
        ChartInfo chartInfo = new ChartInfo();
        ZipFile zip = null;
        // No name means a plain KAP file; otherwise the name is an entry inside a zip archive.
        File mnx = resolveChartFile(source, name, null);
        if (mnx == null) {
            Log.e(TAG, "Storage not available to store charts");
            return null;
        }
        File targetTmp;

        File targetPath = mnx.getParentFile();
        if (!targetPath.exists()) {
            if (!targetPath.mkdirs()) {
                Log.e(TAG, "Could not create destination folder \"" + targetPath.getPath() + "\" to store charts");
                return null;
            }
        } else if (!targetPath.isDirectory() || !targetPath.canWrite()) {
            Log.e(TAG, "Cannot write into folder " + targetPath.getPath());
            return null;
        }

        boolean writeRaster = false;
        boolean writeHeader = false;
        try {
            if (name == null) {
                /* no zip file */
                if (!chartInfo.load(new FileInputStream(source))) {
                    return null;
                }
            } else {
                zip = new ZipFile(source);
                ZipEntry targetEntry = zip.getEntry(name);
                // The entry's CRC serves as chart id, so re-importing the same bytes is
                // recognised; a plain file keeps its default id.
                chartInfo.chartId = targetEntry.getCrc();
                if (!chartInfo.load(zip.getInputStream(targetEntry))) {
                    return null;
                }
            }
            chartInfo.mnxFile = mnx;
            String rasterFileName = mnx.getPath();
            chartInfo.rasterDataDir = new File(rasterFileName.substring(0, rasterFileName.lastIndexOf('.')));
        } catch (FileNotFoundException e) {
            Log.w(TAG, String.format("Cannot find file %s", source.getName()));
            return null;
        } catch (IOException e) {
            Log.w(TAG, String.format("Cannot open zip entry of file %s", source.getName()));
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
        }


        // Rewrite rules. With no previous copy, raster and header are both written. With the same
        // id, the raster is left alone and the header is rewritten only if the
        // force_bsb_header_update preference is on. A newer edition rewrites both, and so does the
        // same edition with a different raster size. An older edition writes nothing but still
        // returns the parsed chart.
        ChartInfo previous = null;
        if (chartInfo.mnxFile.exists()) {
            previous = readFromFile(mnx);
        }
        if (previous == null) {
            writeRaster = true;
            writeHeader = true;
        } else if (chartInfo.chartId != -1 && chartInfo.chartId == previous.chartId) {
            /* same chart: header is only rewritten on user's demand */
            if (MarineNavigator.getAppContext() != null) {
                writeHeader = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext()).getBoolean("force_bsb_header_update", false);
            }
        } else {
            if (isNewerThan(chartInfo, previous)) {
                writeRaster = true;
                writeHeader = true;
            } else if (chartInfo.sourceEdition == previous.sourceEdition && chartInfo.rasterEdition == previous.rasterEdition &&
                    chartInfo.editionNumber == previous.editionNumber && chartInfo.updateNumber == previous.updateNumber) {
                // Same edition numbers but different raster dimensions still count as a changed
                // chart.
                if (chartInfo.rasterSize.width != previous.rasterSize.width || chartInfo.rasterSize.height != previous.rasterSize.height) {
                    writeRaster = true;
                    writeHeader = true;
                }
            }
        }

        // Fitted before writing, so the returned chart and the header written below both carry
        // projection2.
        chartInfo.buildProjection();

        if (writeRaster) {
            // Leftovers of an earlier import are removed first, because mkdirs must create the
            // folder fresh.
            chartInfo.tempRasterDir = new File(targetPath, "rasterDataTmp");
            if (chartInfo.tempRasterDir.exists()) {
                if (!NavigatorUtils.deleteRecursively(chartInfo.tempRasterDir)) {
                    Log.w(TAG, String.format("Cannot delete file %s", chartInfo.tempRasterDir.getName()));
                }
            }
            if (!chartInfo.tempRasterDir.mkdirs()) {
                Log.w(TAG, String.format("Cannot make directory %s", chartInfo.tempRasterDir.getName()));
                return null;
            }
            // When tiling fails, the staging folder is removed and the installed raster folder
            // stays untouched.
            if (!chartInfo.writeRasterTiles(source, name, manager)) {
                if (chartInfo.tempRasterDir.exists()) {
                    Log.w(TAG, "Could not read raster data");

                    if (!NavigatorUtils.deleteRecursively(chartInfo.tempRasterDir)) {
                        Log.w(TAG, String.format("Cannot clean up %s", chartInfo.tempRasterDir.getName()));
                    }
                }
                return null;
            }

            // Swap by rename. The old raster folder moves to a -tmp sibling (abc becomes abc-tmp),
            // the staging folder is renamed into place, and the old folder is restored if that
            // rename fails. The -tmp copy is deleted only after success.
            targetTmp = new File(chartInfo.rasterDataDir.getPath() + "-tmp");
            if (chartInfo.rasterDataDir.exists()) {
                if (targetTmp.exists()) {
                    // let's try to remove them
                    if (!NavigatorUtils.deleteRecursively(targetTmp)) {
                        Log.w(TAG, String.format("Cannot delete existing tmp dir %s", targetTmp.getName()));
                        return null;
                    }
                }
                // rename to -tmp
                if (!chartInfo.rasterDataDir.renameTo(targetTmp)) {
                    Log.w(TAG, String.format("Cannot rename file %s to tmp", chartInfo.rasterDataDir.getName()));
                    return null;
                }
            }
            if (!chartInfo.tempRasterDir.renameTo(chartInfo.rasterDataDir)) {
                Log.w(TAG, String.format("Cannot rename file %s to rasterDataDir", chartInfo.tempRasterDir.getName()));
                if (targetTmp.exists()) {
                    // try to rename targetTmp back
                    if (!targetTmp.renameTo(chartInfo.rasterDataDir)) {
                        Log.w(TAG, String.format("Cannot rename file %s back to rasterDataDir", targetTmp.getName()));
                    }
                }

                if (!NavigatorUtils.deleteRecursively(chartInfo.tempRasterDir)) {
                    Log.w(TAG, String.format("Cannot clean up dir %s", chartInfo.tempRasterDir.getName()));
                }
                return null;
            }
            if (!NavigatorUtils.deleteRecursively(targetTmp)) {
                Log.w(TAG, String.format("Cannot delete tmp dir %s", targetTmp.getName()));
            }
        }

        if (writeHeader) {
            // The cached entry for this file name is dropped before the header is replaced. It is
            // put back only when the chart belongs to the active chart set named in the
            // ChartSetName preference.
            MarineNavigator.getCharts().remove(chartInfo.mnxFile.getName());
            if (chartInfo.mnxFile.exists() && !chartInfo.mnxFile.delete()) {
                Log.w(TAG, String.format("Cannot delete file %s", chartInfo.mnxFile.getName()));
            }
            ChartFileWriter writer = new ChartFileWriter(chartInfo.mnxFile);
            writer.write(chartInfo);
            writer.close();
            if (MarineNavigator.getAppContext() != null) {
                if (PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext()).getString("ChartSetName", "").equals(targetPath.getName())) {
                    MarineNavigator.getCharts().put(chartInfo.mnxFile.getName(), chartInfo);
                }
            }
        }

        return chartInfo;
    }

    /**
     * Import chart from MNX archive
     *
     * @param source  - archive file
     * @param name    - chart name within archive
     * @param manager - import task receiving progress and cancellation
     * @return ChartInfo if import was successful, the installed chart if it is already up-to-date
     */
    public static ChartInfo importChartArchive(File source, String name, MarineNavigator.ChartRegistry manager) {
        // Installs a pre-tiled chart from an MNX archive. The header is validated, the target is
        // resolved (headerName may override the set name), and the installed copy is returned if
        // it is not older. Then the header and the four zoom-level entries are extracted, followed
        // by an optional .hdx set header.
        ChartInfo chartInfo = null;
        File mnxFile = null;
        File rasterDir = null;
        ChartInfo previous = null;

        ZipFile zip = null;
        try {
            zip = new ZipFile(source);
            chartInfo = loadFromZip(zip, name);

            if (chartInfo == null) {
                Log.i(TAG, "Invalid MNX header: " + name);
                return null;
            }
            // Checked before use, because headerName becomes a folder name in resolveChartFile and
            // a file name for the .hdx.
            if (chartInfo.headerName != null && !isPlainName(chartInfo.headerName)) {
                Log.i(TAG, "Invalid MNX header: " + name);
                return null;
            }
            mnxFile = resolveChartFile(source, name, chartInfo.headerName);
            if (mnxFile == null) {
                Log.e(TAG, "Storage not available to store charts");
                return null;
            }

            // The raster folder sits beside the .mnx, named after it without the extension.
            rasterDir = new File(mnxFile.getPath().substring(0, mnxFile.getPath().lastIndexOf('.')));
            if (rasterDir.getParent() == null) {
                Log.e(TAG, "Invalid MNX archive structure");
                return null;
            }
            // Entry name without its extension; for Set/abc.mnx the zoom entries are Set/abc/1,
            // Set/abc/2, Set/abc/4 and Set/abc/8.
            String prefix = name.substring(0, name.lastIndexOf('.'));

            // An installed copy with an equal or higher edition is returned unchanged and nothing
            // is extracted.
            if (mnxFile.exists()) {
                previous = readFromFile(mnxFile);
                if (previous != null) {
                    if (!isNewerThan(chartInfo, previous)) {
                        // nothing to do
                        Log.i(TAG, "chart is already up-to-date: " + name);
                        return previous;
                    }
                }
            }
            /* earlier chart not found or older */
            if (!rasterDir.exists() && !rasterDir.mkdirs()) {
                Log.e(TAG, "Could not create destination folder \"" + rasterDir.getPath() + "\" to store raster data");
                return null;
            }

            // The header is extracted before the tiles; on cancellation both the raster folder and
            // the header are deleted again.
            NavigatorUtils.extractZipEntry(zip, name, mnxFile);
            chartInfo.mnxFile = mnxFile;
            chartInfo.rasterDataDir = rasterDir;
            /* zoom level 1 */
            NavigatorUtils.extractZipEntry(zip, prefix + File.separator + "1", new File(rasterDir, "1"));
            // Progress here is a percentage (75, 86, 96, 100), unlike the tile counts that
            // writeRasterTiles sends.
            sendProgress(manager.getHandler(), 75);
            if (manager.isCancelled())
                throw new Exception("thread cancelled");
            /* zoom level 2 */
            NavigatorUtils.extractZipEntry(zip, prefix + File.separator + "2", new File(rasterDir, "2"));
            sendProgress(manager.getHandler(), 86);
            if (manager.isCancelled())
                throw new Exception("thread cancelled");
            /* zoom level 4 */
            NavigatorUtils.extractZipEntry(zip, prefix + File.separator + "4", new File(rasterDir, "4"));
            sendProgress(manager.getHandler(), 96);
            if (manager.isCancelled())
                throw new Exception("thread cancelled");
            /* zoom level 8 */
            NavigatorUtils.extractZipEntry(zip, prefix + File.separator + "8", new File(rasterDir, "8"));
            sendProgress(manager.getHandler(), 100);
            if (manager.isCancelled())
                throw new Exception("thread cancelled");

            /* import alternative chart set header */
            if (chartInfo != null && chartInfo.headerName != null) {
                // The set header goes to a headers folder in the app's external files directory
                // and is extracted only when no file of that name exists there.
                File hdx = new File(MarineNavigator.getAppContext().getExternalFilesDir(null), "headers");
                File out = new File(hdx, chartInfo.headerName + ".hdx");
                if (!out.exists()) {
                    if (!hdx.exists() && !hdx.mkdirs()) {
                        Log.e(TAG, "Could not create folder \"" + hdx.getPath() + "\" to store " +
                                "chart set header");
                        return null;
                    }
                    // header is in the same folder as the chart
                    String hdxName = name.substring(0, name.lastIndexOf(File.separatorChar)) +
                            File.separator + chartInfo.headerName + ".hdx";
                    if (zip.getEntry(hdxName) != null) {
                        NavigatorUtils.extractZipEntry(zip, hdxName, out);
                    }
                }
            }
        } catch (IOException e) {
            Log.w(TAG, String.format("Cannot open zip entry of file %s", source.getName()));
            return null;
        } catch (Exception ex) {
            // Every exception other than IOException lands here, including the cancellation thrown
            // above.
            Log.w(TAG, String.format("Import Cancelled"));
            /* In case of canceled import, we need to cleanup the files we've possibly copied
            previously to the destination folder. */
            NavigatorUtils.deleteRecursively(rasterDir);
            if (mnxFile != null) {
                mnxFile.delete();
            }
            return null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
        }

        // Only charts of the active chart set, the one named in the ChartSetName preference, are
        // added to the loaded charts.
        if (MarineNavigator.getAppContext() != null) {
            if (PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext()).getString("ChartSetName", "").equals(mnxFile.getParentFile().getName())) {
                MarineNavigator.getCharts().put(chartInfo.mnxFile.getName(), chartInfo);
            }
        }

        return chartInfo;
    }

    /**
     * Lexicographic comparison of (sourceEdition, rasterEdition, editionNumber, updateNumber),
     * true only when testFor is strictly greater or reference is null. For example, (2,1,5,4)
     * beats (2,1,5,3), an equal tuple gives false, and (1,9,9,9) loses to (2,0,0,0).
     */
    private static boolean isNewerThan(ChartInfo testFor, ChartInfo reference) {
        return reference == null || !(testFor.sourceEdition < reference.sourceEdition ||
                testFor.sourceEdition == reference.sourceEdition && testFor.rasterEdition < reference.rasterEdition ||
                testFor.sourceEdition == reference.sourceEdition && testFor.rasterEdition == reference.rasterEdition &&
                        (testFor.editionNumber < reference.editionNumber ||
                                testFor.editionNumber == reference.editionNumber && testFor.updateNumber <= reference.updateNumber));
    }

    /**
     * Decodes the raster into 240x320 tiles for zoom level 1, then builds levels 2, 4 and 8 by
     * halving 2x2 blocks of the level below. Each level is a stored zip in tempRasterDir whose
     * entries are named by their x-y pixel origin. The raster is read in bands of up to 320 rows.
     * Within a band, every row resumes for the next tile column where the previous tile stopped,
     * so the source is read strictly forward. Returns false on any error or cancellation.
     */
    @SuppressLint("NewApi")
    private boolean writeRasterTiles(File source, String name, MarineNavigator.ChartRegistry manager) {
        final int maxWidth = 240;
        final int maxHeight = 320;
        InputStream is = null;
        DataInputStream dis = null;
        ZipFile zip = null;
        FileOutputStream fos = null;
        ZipOutputStream zos = null;
        ByteArrayOutputStream baos = null;

        Bitmap.CompressFormat compressFormat;
        int compressQuality;
        // Without an app context, PNG at quality 50 is used; the preferences store both values as
        // strings.
        if (MarineNavigator.getAppContext() != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());
            compressFormat = Bitmap.CompressFormat.valueOf(preferences.getString("bitmap_compress_format", "PNG"));
            compressQuality = Integer.parseInt(preferences.getString("bitmap_compress_quality", "50"));
        } else {
            compressFormat = Bitmap.CompressFormat.valueOf("PNG");
            compressQuality = 50;
        }

        progressCount = 0;
        try {
            long size;
            // The entry's uncompressed size or the file length is needed to locate the row index
            // table at the end.
            if (name != null) {
                zip = new ZipFile(source);
                ZipEntry zipEntry = zip.getEntry(name);
                size = zipEntry.getSize();
            } else {
                size = source.length();
            }

            // zoom level 1 is cut directly from the raster data
            File outFile = new File(tempRasterDir, String.valueOf(1));
            fos = new FileOutputStream(outFile);
            zos = new ZipOutputStream(new BufferedOutputStream(fos));
            // Level 0 means stored without compression; the tile images are already compressed.
            zos.setLevel(0);
            baos = new ByteArrayOutputStream(307200);
            if (name != null) {
                is = zip.getInputStream(zip.getEntry(name));
            } else {
                is = new FileInputStream(source);
            }
            dis = new DataInputStream(is);

            // read the row index table at the end of the file
            int fileSize = (int) size;
            // One offset per raster row, measured from the start of the file.
            int rowOffsets[] = new int[rasterSize.height];
            // The index table fills the last (height + 1) * 4 bytes, for example 2804 bytes for
            // 700 rows; only the first height big-endian ints are read.
            dis.skipBytes(fileSize - (rasterSize.height + 1) * 4);
            for (int i = 0; i < rasterSize.height; i++) {
                rowOffsets[i] = dis.readInt();
                // An offset at or past the end of the data aborts the whole import.
                if (rowOffsets[i] >= size) {
                    throw new Exception("corrupt file - wrong index table entry");
                }
            }
            dis.close();
            is.close();

            // read image data
            if (name != null) {
                is = zip.getInputStream(zip.getEntry(name));
            } else {
                is = new FileInputStream(source);
            }
            // Reopened from the start, because the index read consumed the stream to its end.
            dis = new DataInputStream(is);

            // One tile's ARGB pixels (240 * 320 = 76800), filled row by row.
            int pixels[] = new int[maxWidth * maxHeight];
            // Each data byte holds a continuation flag in bit 7, then imageFormat color bits, then
            // colorShift run bits. With imageFormat 4: colorShift 3, runMask 0x07, colorMask 0x78.
            int colorShift = 7 - imageFormat;
            int runMask = (1 << colorShift) - 1;
            int colorMask = (1 << imageFormat) - 1 << colorShift;
            // Reused for every level-1 tile; only the part set by setPixels changes between tiles.
            Bitmap tileBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            // Per-row decoder state indexed by row % 320: a run carried into the next tile, its
            // color, and the read position inside data.
            int pendingColor[] = new int[maxHeight];
            int pendingRun[] = new int[maxHeight];
            int linePos[] = new int[maxHeight];
            byte data[];
            // Positions the stream at the first row, so every band read below continues from where
            // the last one ended.
            dis.skip(rowOffsets[0]);
            // The first band covers rows 0..319 if the raster is taller, otherwise every row up to
            // the index table.
            if (rasterSize.height > maxHeight) {
                int length = rowOffsets[maxHeight] - rowOffsets[0];
                data = new byte[length];
                int read;
                for (int pos = 0; length > pos; pos += read) {
                    read = is.read(data, pos, length - pos);
                    if (read < 0) {
                        throw new Exception("unexpected end of file");
                    }
                }
                for (int i = 0; i < maxHeight; i++) {
                    pendingColor[i] = 0;
                    pendingRun[i] = 0;
                    // Positions are relative to the band's first row, because data holds only this
                    // band.
                    linePos[i] = rowOffsets[i] - rowOffsets[0];
                    // skip the row number
                    while ((data[linePos[i]] & 0x80) != 0) {
                        linePos[i]++;
                    }
                    linePos[i]++;
                }
            } else {
                // The last (or only) band runs up to where the index table begins.
                int length = fileSize - (rasterSize.height + 1) * 4 - rowOffsets[0];
                data = new byte[length];
                int read;
                for (int pos = 0; length > pos; pos += read) {
                    read = is.read(data, pos, length - pos);
                    if (read < 0) {
                        throw new Exception("unexpected end of file");
                    }
                }
                for (int i = 0; i < rasterSize.height; i++) {
                    pendingColor[i] = 0;
                    pendingRun[i] = 0;
                    linePos[i] = rowOffsets[i] - rowOffsets[0];
                    // skip the row number
                    while ((data[linePos[i]] & 0x80) != 0) {
                        linePos[i]++;
                    }
                    linePos[i]++;
                }
            }

            // Palette entries are looked up with the color index masked to 7 bits.
            int colors[] = new int[palette.length];
            System.arraycopy(palette, 0, colors, 0, palette.length);
            int row = 0;
            int tileX = 0;
            // Each pass of this loop produces one tile: its rows, then a compressed zip entry.
            while (row < rasterSize.height) {
                int pixel = 0;
                // decode the rows of one tile; each row continues where the tile to its left stopped
                do {
                    // The state slot of this row within the current band.
                    int line = row % maxHeight;
                    // A carried run that covers the whole tile width fills the row without reading
                    // data and keeps the remainder for the next tile.
                    if (pendingRun[line] >= maxWidth) {
                        for (int i = 0; i < maxWidth; i++) {
                            pixels[pixel++] = colors[pendingColor[line] & 0x7f];
                        }
                        pendingRun[line] -= maxWidth;
                        row++;
                    } else {
                        // A shorter carried run first finishes at the start of this tile's row.
                        for (int i = 0; i < pendingRun[line]; i++) {
                            pixels[pixel++] = colors[pendingColor[line] & 0x7f];
                        }
                        int x = pendingRun[line];
                        int next;
                        for (; x < maxWidth; x = next) {
                            // A zero byte ends the row in the data.
                            if (data[linePos[line]] == 0) {
                                // end of row
                                pendingRun[line] = 0;
                                break;
                            }
                            // run length encoded: color bits, then length bits with continuation bytes
                            int color = (data[linePos[line]] & colorMask) >> colorShift;
                            // For example, with imageFormat 4, byte 0x2A is color 5 with run 2, so
                            // 3 pixels. Byte 0x89 followed by 0x05 is color 1 with run 1*128+5 =
                            // 133, so 134 pixels.
                            int run = data[linePos[line]] & runMask;
                            if ((data[linePos[line]++] & 0x80) != 0) {
                                while ((data[linePos[line]] & 0x80) != 0) {
                                    run = run * 128 + (data[linePos[line]++] & 0x7f);
                                }
                                run = run * 128 + data[linePos[line]++];
                            }
                            // The stored value is one less than the pixel count.
                            int count = run + 1;
                            next = x + count;
                            // A run crossing the tile edge fills up to the edge and carries the
                            // rest: at x 230 a count of 25 fills 10 pixels and leaves 15.
                            if (next >= maxWidth) {
                                while (x < maxWidth) {
                                    pixels[pixel] = colors[color & 0x7f];
                                    x++;
                                    pixel++;
                                }
                                // remember the rest of the run for the next tile
                                pendingColor[line] = color;
                                next -= maxWidth;
                                pendingRun[line] = next;
                                x = maxWidth;
                                break;
                            }
                            for (int i = 0; i < count; i++) {
                                pixels[pixel] = colors[color & 0x7f];
                                pixel++;
                            }
                        }
                        // In the last tile column, each row is advanced to the remaining raster
                        // width so rows line up with the stride tileColumns used by setPixels.
                        if (tileX + maxWidth >= rasterSize.width) {
                            pixel += rasterSize.width - (x + tileX);
                        }
                        row++;
                    }
                } while (row % maxHeight != 0 && row < rasterSize.height);

                int tileRows;
                // The last band may be shorter: 700 rows give a final tile height of 700 % 320 =
                // 60.
                if (row == rasterSize.height) {
                    tileRows = rasterSize.height % maxHeight;
                    if (tileRows == 0) {
                        tileRows = maxHeight;
                    }
                    // Bottom tiles start white, so the area below the last raster row compresses
                    // as white.
                    tileBitmap.eraseColor(Color.WHITE);
                } else {
                    tileRows = maxHeight;
                }
                // row has advanced past the tile's rows, so subtracting them gives the tile's top
                // row.
                int tileY = row - tileRows;
                // The entry name is the tile's top-left pixel, for example 480-320.
                String entryName = String.valueOf(tileX) + "-" + String.valueOf(tileY);
                tileX += maxWidth;
                int tileColumns;
                // After the rightmost tile, the next band is loaded and decoding restarts at
                // column 0.
                if (tileX >= rasterSize.width) {
                    tileColumns = rasterSize.width % maxWidth;
                    if (tileColumns == 0) {
                        tileColumns = maxWidth;
                    }
                    tileBitmap.eraseColor(Color.WHITE);
                    // load the rows of the next tile row
                    if (row < rasterSize.height - maxHeight) {
                        // A full next band ends at the first row of the band after it; the stream
                        // is already positioned at its start.
                        int length = rowOffsets[row + maxHeight] - rowOffsets[row];
                        data = new byte[length];
                        int read;
                        for (int pos = 0; length > pos; pos += read) {
                            read = is.read(data, pos, length - pos);
                            if (read < 0) {
                                throw new Exception("unexpected end of file");
                            }
                        }
                        for (int i = 0; i < maxHeight; i++) {
                            pendingColor[i] = 0;
                            pendingRun[i] = 0;
                            linePos[i] = rowOffsets[row + i] - rowOffsets[row];
                            while ((data[linePos[i]] & 0x80) != 0) {
                                linePos[i]++;
                            }
                            linePos[i]++;
                        }
                    } else if (row < rasterSize.height) {
                        // The final partial band reads up to the index table; with 700 rows it
                        // holds rows 640..699.
                        int length = fileSize - (rasterSize.height + 1) * 4 - rowOffsets[row];
                        data = new byte[length];
                        int read;
                        for (int pos = 0; length > pos; pos += read) {
                            read = is.read(data, pos, length - pos);
                            if (read < 0) {
                                throw new Exception("unexpected end of file");
                            }
                        }
                        for (int i = 0; i < rasterSize.height - row; i++) {
                            pendingColor[i] = 0;
                            pendingRun[i] = 0;
                            linePos[i] = rowOffsets[row + i] - rowOffsets[row];
                            while ((data[linePos[i]] & 0x80) != 0) {
                                linePos[i]++;
                            }
                            linePos[i]++;
                        }
                    }
                    // Otherwise the branch below moves to the next column of the same band.
                    tileX = 0;
                } else {
                    // next tile column of the same rows
                    row = tileY;
                    tileColumns = maxWidth;
                }
                // The stride equals the tile width, so narrower right-edge tiles are packed
                // without gaps.
                tileBitmap.setPixels(pixels, 0, tileColumns, 0, 0, tileColumns, tileRows);
                baos.reset();
                // baos is reset for each tile so it holds only this image.
                tileBitmap.compress(compressFormat, compressQuality, baos);
                byte[] t = baos.toByteArray();
                ZipEntry ze = new ZipEntry(entryName);
                // A STORED entry needs its size, compressed size and CRC set before putNextEntry.
                ze.setMethod(ZipEntry.STORED);
                ze.setSize(t.length);
                ze.setCompressedSize(t.length);
                CRC32 crc = new CRC32();
                crc.update(t);
                ze.setCrc(crc.getValue());
                zos.putNextEntry(ze);
                zos.write(t);
                zos.closeEntry();
                // The progress value here is a running tile count, not a percentage.
                sendProgress(manager.getHandler(), ++progressCount);
                if (manager.isCancelled()) {
                    throw new Exception("thread cancelled");
                }
            }

            dis.close();
            is.close();
            zos.close();
            fos.close();

            // zoom levels 2, 4 and 8: combine 2x2 tiles of the previous level into one tile
            BitmapFactory.Options options = createDecodeOptions(Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888));
            // Target tile of the next zoom level, drawn through a half-scale canvas.
            Bitmap zoomed = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(zoomed);
            // At half scale, drawing at (240*i, 320*j) lands in the quadrant at (120*i, 160*j).
            canvas.scale(0.5F, 0.5F);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            int scale = 1;
            while (true) {
                // Each level is built only from the level before it: 1 to 2, 2 to 4, 4 to 8.
                ZipFile previousLevel = new ZipFile(new File(tempRasterDir, String.valueOf(scale)), ZipFile.OPEN_READ);
                scale *= 2;
                fos = new FileOutputStream(new File(tempRasterDir, String.valueOf(scale)));
                zos = new ZipOutputStream(new BufferedOutputStream(fos));
                zos.setLevel(0);
                int x = 0;
                int y = 0;
                while (true) {
                    zoomed.eraseColor(Color.WHITE);
                    for (int j = 0; j < 2; j++) {
                        for (int i = 0; i < 2; i++) {
                            // The four source tiles at (x, y), (x+240, y), (x, y+320) and (x+240,
                            // y+320); missing ones at the edges leave white.
                            ZipEntry entry = previousLevel.getEntry(String.valueOf(i * maxWidth + x) + "-"
                                    + String.valueOf(j * maxHeight + y));
                            if (entry != null) {
                                Bitmap part = BitmapFactory.decodeStream(previousLevel.getInputStream(entry), null, options);
                                if (part != null) {
                                    // Drawn at once, because the next decode may reuse the same
                                    // bitmap.
                                    canvas.drawBitmap(part, zoomed.getWidth() * i, zoomed.getHeight() * j, paint);
                                }
                            }
                        }
                    }
                    baos.reset();
                    zoomed.compress(compressFormat, compressQuality, baos);
                    byte[] t = baos.toByteArray();
                    // Source coordinates are halved, so the names stay pixel origins at the new
                    // level's resolution.
                    ZipEntry ze = new ZipEntry(String.valueOf(x / 2) + "-" + String.valueOf(y / 2));
                    ze.setMethod(ZipEntry.STORED);
                    ze.setSize(t.length);
                    ze.setCompressedSize(t.length);
                    CRC32 crc = new CRC32();
                    crc.update(t);
                    ze.setCrc(crc.getValue());
                    zos.putNextEntry(ze);
                    zos.write(t);
                    zos.closeEntry();
                    sendProgress(manager.getHandler(), ++progressCount);
                    if (manager.isCancelled()) {
                        zos.close();
                        fos.close();
                        previousLevel.close();
                        throw new Exception("thread cancelled");
                    }
                    // Moves two source tiles right. When no tile starts there, it moves two source
                    // bands down to x = 0, and stops when that is missing too.
                    x += 2 * maxWidth;
                    if (previousLevel.getEntry(String.valueOf(x) + "-" + String.valueOf(y)) != null) {
                        continue;
                    }
                    y += 2 * maxHeight;
                    if (previousLevel.getEntry(String.valueOf(0) + "-" + String.valueOf(y)) != null) {
                        x = 0;
                        continue;
                    }
                    break;
                }
                zos.close();
                fos.close();
                previousLevel.close();
                // Level 8 is the last one built.
                if (scale >= 8) {
                    return true;
                }
            }
        } catch (Exception ex) {
            // Every failure, including cancellation, returns false; importChart then removes the
            // staging folder.
            Log.w(TAG, ex);
            return false;
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception ex) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ex) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
        }
    }

    /**
     * Sends message 0 with the value under the key progress; a null handler is ignored.
     */
    private static void sendProgress(Handler handler, int i) {
        if (handler != null) {
            final Message m = handler.obtainMessage(0);

            Bundle b = new Bundle();
            b.putInt("progress", i);

            m.setData(b);
            handler.sendMessage(m);
        }
    }

    /**
     * The projection result is shifted by the datum, which is given in arc seconds; a longitude
     * shift of 3.6 adds 0.001 degrees. Invalid charts get a default position.
     */
    public GpsPosition pixelToLatLon(ScreenPoint pos) {
        Location l;
        if (!valid || projection2 == null) {
            return new GpsPosition("gps");
        }
        l = projection2.pixelToLatLon(pos);
        return new GpsPosition(l.getLongitude() + datum.longitudeShift / 3600.0,
                l.getLatitude() + datum.latitudeShift / 3600.0);
    }

    /**
     * Delegates with the chart's rotation; 0 for an invalid chart or a missing projection.
     */
    public double bearingAt(ScreenPoint pos) {
        if (!valid || projection2 == null) {
            return 0;
        }
        return projection2.bearingAt(pos, rotation);
    }

    /**
     * @param pos - geographical reference point
     * @return chart scale at that point in pixels per arc minute
     */
    public double scaleAt(GpsPosition pos) {
        if (!valid || projection2 == null) {
            return 0;
        }
        return projection2.scaleAt(pos, rotation);
    }

    /**
     * Inverse of pixelToLatLon: the datum shift is subtracted before projecting, and the bearing
     * is passed through to the resulting point.
     */
    public ScreenPoint latLonToPixel(GpsPosition pos) {
        if (!valid || projection2 == null) {
            return new ScreenPoint();
        }
        return projection2.latLonToPixel(new GpsPosition(pos.getLongitude() - datum.longitudeShift / 3600.0,
                pos.getLatitude() - datum.latitudeShift / 3600.0, pos.getBearing()));
    }

    /**
     * Values of the transient status field; load replaces a null status with UNSPECIFIED.
     */
    public enum ChartStatus {
        UNSPECIFIED,
        ACTIVE,
        IN_VIEW,
        OUT_OF_VIEW,
        NO_CHART,
        LOCKED,
        CHART_SET_MISSING
    }

}
