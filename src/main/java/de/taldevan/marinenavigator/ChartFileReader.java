/*
 * Parses the compact chart-index XML into ChartInfo objects with an XmlPullParser that reads
 * through an encoding-detecting buffered reader. Both constructors set up the parser and reader
 * through openStream. read returns the last bc element found anywhere in the document. readAll
 * walks every bc inside bcl and stores each chart in a caller's map, with progress and
 * cancellation callbacks. readChart walks the chart's child elements strictly in order, hands
 * bounding points to readGeoPoint and polynomial blocks to readCalibration, and each helper leaves
 * the parser where the next step expects it.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ChartFileReader {

    private static final String TAG = ChartFileReader.class.getName();

    /**
     * Created in openStream. It stays null when the file cannot be opened; read and readAll then
     * hit a runtime exception, which they catch and log.
     */
    private XmlPullParser parser;
    private BufferedReader reader = null;
    /**
     * Set only by the File constructor. It gives the directory that chart names are resolved
     * against and the length used for progress, so charts read from a bare stream get no mnxFile
     * or rasterDataDir.
     */
    private File file = null;
    /**
     * Parses the ed and nd dates as month/day/year in the US locale, the same pattern
     * ChartFileWriter formats with.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    /**
     * Callback for readAll. isCancelled is polled after each stored chart, and onProgress
     * receives a whole percentage from 0 to 100.
     */
    public interface ProgressListener {
        boolean isCancelled();
        void onProgress(float progress);
    }

    /**
     * A missing file is only logged, leaving parser and reader null.
     */
    public ChartFileReader(File file) {
        this.file = file;
        try {
            openStream(new FileInputStream(file));
        }
        catch (FileNotFoundException e) {
            Log.w(TAG, e);
        }
    }

    public ChartFileReader(InputStream inputStream) {
        openStream(inputStream);
    }

    /**
     * The root element carries a default namespace, but every require call passes null as the
     * namespace, so only local tag names are checked.
     */
    private void openStream(InputStream inputStream) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            reader = new BufferedReader(new EncodingDetectingReader(inputStream, null));
            parser.setInput(reader);
        }
        catch (XmlPullParserException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Called with the parser on a bc start tag; returns with it on the matching bc end tag. Each
     * nextText leaves the parser on that element's end tag, and the following next() must land
     * directly on the next start tag, so elements may not be separated by whitespace. Any element
     * that is missing or out of order makes require throw XmlPullParserException, and malformed
     * numbers throw NumberFormatException.
     */
    private ChartInfo readChart() throws IOException, XmlPullParserException {
        ChartInfo chart = new ChartInfo();

        int eventType;

        // chart file name
        parser.require(XmlPullParser.START_TAG, null, "bc");
        if (file != null) {
            // Attribute 0 is the chart's file name, resolved against the index file's directory.
            // The raster directory is that path without its extension, e.g. /charts/a.mnx gives
            // /charts/a. A name without a dot makes substring throw.
            chart.mnxFile = new File(file.getParent(), parser.getAttributeValue(0));
            chart.rasterDataDir = new File(chart.mnxFile.getPath().substring(0,chart.mnxFile.getPath().lastIndexOf('.')));
        }
        parser.next();

        // chart name
        parser.require(XmlPullParser.START_TAG, null, "na");
        chart.name = parser.nextText();
        parser.next();

        // chart id
        parser.require(XmlPullParser.START_TAG, null, "crc");
        chart.chartId = Long.parseLong(parser.nextText());
        parser.next();

        // raster raw image size
        parser.require(XmlPullParser.START_TAG, null, "sz");
        // Steps from the sz start tag onto its x child.
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "x");
        chart.rasterSize.width = Integer.parseInt(parser.nextText());
        parser.next();

        parser.require(XmlPullParser.START_TAG, null, "y");
        chart.rasterSize.height = Integer.parseInt(parser.nextText());
        parser.next();

        // Moves from the sz end tag to the sc start tag.
        parser.next();

        // raster scale
        parser.require(XmlPullParser.START_TAG, null, "sc");
        chart.scale = Float.parseFloat(parser.nextText());
        parser.next();

        // rotation
        parser.require(XmlPullParser.START_TAG, null, "sk");
        chart.rotation = Double.parseDouble(parser.nextText());
        parser.next();

        // chart number
        parser.require(XmlPullParser.START_TAG, null, "nu");
        chart.chartNumber = Integer.parseInt(parser.nextText());
        parser.next();

        // output chart scale
        parser.require(XmlPullParser.START_TAG, null, "os");
        chart.outputScale = Integer.parseInt(parser.nextText());
        parser.next();

        parser.require(XmlPullParser.START_TAG, null, "hld");
        chart.valid = Boolean.parseBoolean(parser.nextText());

        // A valid chart is followed either by four bounding points (xlat, nlat, xlon, nlon) or by
        // a single dlc flag; an invalid chart has neither.
        if (chart.valid) {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("xlat")) {
                // bounding points; only the longitude bounds are evaluated
                readGeoPoint();
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "nlat");
                readGeoPoint();
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "xlon");
                PersistedPosition ppLonMax = readGeoPoint();
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "nlon");
                PersistedPosition ppLonMin = readGeoPoint();
                // A maximum longitude smaller than the minimum means the chart wraps across 180
                // degrees, e.g. xlon -170 with nlon 170. Only the true case is assigned here, and
                // ChartFileWriter saves the result as dlc rather than as bounding points.
                if (ppLonMax.location.getLongitude() < ppLonMin.location.getLongitude())
                    chart.crossesDateLine = true;
            }
            else {
                // date line crossing
                parser.require(XmlPullParser.START_TAG, null, "dlc");
                chart.crossesDateLine = Boolean.parseBoolean(parser.nextText());
            }
        }
        // Whichever branch ran, the parser is on the hld, nlon or dlc end tag, so one next()
        // reaches plg.
        parser.next();

        // chart outline polygon
        parser.require(XmlPullParser.START_TAG, null, "plg");
        eventType = parser.next();
        // Each pass starts on an ml start tag and ends on the ml end tag; the loop's next() then
        // yields another ml or the plg end tag. An empty plg ends the loop at once and leaves the
        // polygon empty.
        for (; eventType != XmlPullParser.END_TAG || !parser.getName().equals("plg"); eventType = parser.next()) {
            parser.require(XmlPullParser.START_TAG, null, "ml");

            GpsPosition point = new GpsPosition();
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "lon");
            point.setLongitude(Double.parseDouble(parser.nextText()));
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "lat");
            point.setLatitude(Double.parseDouble(parser.nextText()));

            chart.polygon.add(point);
            parser.next();
        }

        // From the plg end tag to se.
        parser.next();

        // source edition number
        parser.require(XmlPullParser.START_TAG, null, "se");
        chart.sourceEdition = Integer.parseInt(parser.nextText());
        parser.next();
        // raster edition number
        parser.require(XmlPullParser.START_TAG, null, "re");
        chart.rasterEdition = Integer.parseInt(parser.nextText());
        parser.next();
        // edition date
        parser.require(XmlPullParser.START_TAG, null, "ed");
        String s = parser.nextText();
        // An empty ed element leaves editionDate unset. An unparseable one is only logged.
        if (s.length() != 0) {
            try {
                chart.editionDate = new Date(dateFormat.parse(s).getTime());
            } catch (ParseException e) {
                Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", s, parser.getLineNumber(), parser.getColumnNumber()));
            }
        }

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "nae");
        chart.editionNumber = Integer.parseInt(parser.nextText());
        parser.next();
        // update number
        parser.require(XmlPullParser.START_TAG, null, "nie");
        chart.updateNumber = Integer.parseInt(parser.nextText());
        parser.next();
        // update date
        parser.require(XmlPullParser.START_TAG, null, "nd");
        s = parser.nextText();
        if (s.length() != 0) {
            try {
                // The nd date is also stored in editionDate, replacing the ed value when both
                // parse; ChartFileWriter writes editionDate into both elements.
                chart.editionDate = new Date(dateFormat.parse(s).getTime());
            } catch (ParseException e) {
                Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", s, parser.getLineNumber(), parser.getColumnNumber()));
            }
        }

        // The Mercator block is optional; without it the parser is already on ie.
        eventType = parser.next();

        // Mercator projection parameters
        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("xpr")) {
            Double xPixelsPerMeter, yPixelsPerMeter, longitudeBase, latitudeBase, xOriginPixels, yOriginPixels;
            // The four error bounds stay 0 when the errx group is absent.
            Double maxXPixelError = 0.0, maxYPixelError = 0.0;
            Double maxLongitudeError = 0.0, maxLatitudeError = 0.0;

            xPixelsPerMeter = Double.parseDouble(parser.nextText());
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "ypr");
            yPixelsPerMeter = Double.parseDouble(parser.nextText());
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "lonb");
            longitudeBase = Double.parseDouble(parser.nextText());
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "latb");
            latitudeBase = Double.parseDouble(parser.nextText());
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "xb");
            xOriginPixels = Double.parseDouble(parser.nextText());
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "yb");
            yOriginPixels = Double.parseDouble(parser.nextText());

            // After yb comes either the errx..errlat group or ie directly.
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("errx")) {
                maxXPixelError = Double.parseDouble(parser.nextText());
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "erry");
                maxYPixelError = Double.parseDouble(parser.nextText());
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "errlon");
                maxLongitudeError = Double.parseDouble(parser.nextText());
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "errlat");
                maxLatitudeError = Double.parseDouble(parser.nextText());
                eventType = parser.next();
            }
            // Uses rotation and crossesDateLine, which were parsed earlier in this method, so
            // those elements have to come before xpr.
            chart.projection2 = new ChartInfo.MercatorProjection(chart.rotation, chart.crossesDateLine);
            ((ChartInfo.MercatorProjection)chart.projection2).setParameters(xPixelsPerMeter, yPixelsPerMeter, longitudeBase, latitudeBase, xOriginPixels, yOriginPixels, maxXPixelError, maxYPixelError, maxLongitudeError, maxLatitudeError);
        }

        // isPending
        parser.require(XmlPullParser.START_TAG, null, "ie");
        chart.pending = Boolean.parseBoolean(parser.nextText());
        parser.next();

        // header name
        parser.require(XmlPullParser.START_TAG, null, "csn");
        // An empty csn keeps headerName at its default.
        String value = parser.nextText();
        if (value.length() != 0)
            chart.headerName = value;

        eventType = parser.next();
        // Any start tag after csn must be pr followed by un; ChartFileWriter always writes both,
        // even when empty. Otherwise the parser is on the bc end tag and the optional groups below
        // are skipped.
        if (eventType == XmlPullParser.START_TAG) {
            // projection
            parser.require(XmlPullParser.START_TAG, null, "pr");
            value = parser.nextText();
            if (value.length() != 0)
                chart.projection = value;
            parser.next();
            // units
            parser.require(XmlPullParser.START_TAG, null, "un");
            value = parser.nextText();
            if (value.length() != 0)
                chart.units = value;
            eventType = parser.next();
        }

        // static datum shift
        if(eventType == XmlPullParser.START_TAG && parser.getName().equals("dtm")) {
            // Inside dtm, dlon comes before dlat. The last two next() calls pass the dlat and dtm
            // end tags and land on wpx or the bc end tag.
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "dlon");
            chart.datum.longitudeShift = Double.parseDouble(parser.nextText());
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "dlat");
            chart.datum.latitudeShift = Double.parseDouble(parser.nextText());
            parser.next();
            eventType = parser.next();
        }

        // The calibrations must appear in the fixed order wpx, wpy, pwx, pwy, and each
        // readCalibration call returns on its element's end tag. The PolynomialProjection created
        // here replaces any Mercator projection read above.
        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("wpx")) {
            // polynomial projection parameters
            PolynomialFit wpx = readCalibration();
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "wpy");
            PolynomialFit wpy = readCalibration();
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "pwx");
            PolynomialFit pwx = readCalibration();
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "pwy");
            PolynomialFit pwy = readCalibration();
            parser.next();
            chart.projection2 = new ChartInfo.PolynomialProjection(chart.crossesDateLine);
            ((ChartInfo.PolynomialProjection)chart.projection2).setPolynomials(wpx, wpy, pwx, pwy);
        }
        // On every path the parser is now on the bc end tag, which the callers' following next()
        // relies on.
        return chart;
    }

    /**
     * Counts the coefficient groups present: a-c gives order 1 (3 values), adding d-f gives order
     * 2 (6), adding g-j gives order 3 (10). The order is then put first, so an order-2 block
     * becomes ["2", a, b, c, d, e, f] before parseCoefficients receives it together with err; a
     * false result returns null. Called on the calibration's start tag, it returns on that
     * element's end tag.
     */
    private PolynomialFit readCalibration() throws IOException, XmlPullParserException {
        int order = 1;
        List<String> list = new  ArrayList<String>();

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "a");
        list.add(parser.nextText());
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "b");
        list.add(parser.nextText());
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "c");
        list.add(parser.nextText());
        // Without d, the parser is already on err.
        int eventType = parser.next();
        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("d")) {
            order++;
            list.add(parser.nextText());
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "e");
            list.add(parser.nextText());
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "f");
            list.add(parser.nextText());
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("g")) {
                order++;
                list.add(parser.nextText());
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "h");
                list.add(parser.nextText());
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "i");
                list.add(parser.nextText());
                parser.next();
                parser.require(XmlPullParser.START_TAG, null, "j");
                list.add(parser.nextText());
                // Moves from the j end tag to err.
                parser.next();
            }
        }

        parser.require(XmlPullParser.START_TAG, null, "err");
        double error = Double.parseDouble(parser.nextText());
        parser.next();
        list.add(0, Integer.toString(order));

        PolynomialFit pf = new PolynomialFit(order);
        if (!pf.parseCoefficients(list.toArray(new String[0]), error))
            return null;
        return pf;
    }

    /**
     * Called on a bounding element's start tag. It reads x and y into the pixel position and lon
     * and lat into the location, checks each end tag, and returns on the enclosing element's end
     * tag.
     */
    private PersistedPosition readGeoPoint()
            throws IOException, XmlPullParserException {
        PersistedPosition geoPoint = new PersistedPosition();

        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "x");
        geoPoint.position.x = Float.parseFloat(parser.nextText());
        parser.require(XmlPullParser.END_TAG, null, "x");
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "y");
        geoPoint.position.y = Float.parseFloat(parser.nextText());
        parser.require(XmlPullParser.END_TAG, null, "y");
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "lon");
        geoPoint.location.setLongitude(Double.parseDouble(parser.nextText()));
        parser.require(XmlPullParser.END_TAG, null, "lon");
        parser.next();
        parser.require(XmlPullParser.START_TAG, null, "lat");
        geoPoint.location.setLatitude(Double.parseDouble(parser.nextText()));
        parser.require(XmlPullParser.END_TAG, null, "lat");
        parser.next();
        return geoPoint;
    }

    /**
     * Clearing reader makes a second call do nothing.
     */
    public void close() {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException ioe) {
            Log.e(TAG, "Cannot close resources");
        }
        reader = null;
    }

    // reads single chart
    public ChartInfo read() {
        // Scans the whole document and keeps the last bc chart found at any depth. Parse, I/O and
        // runtime errors, such as a bad number or a failed require, are logged and end the scan,
        // which then returns the last chart finished before the error, or null.
        ChartInfo chart = null;
        try {
            parser.getEventType();
            // This require passes only before any next() call, so a second read or readAll on the
            // same instance fails and is logged.
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("bc"))
                    chart = readChart();
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e) {
            Log.w(TAG, e);
        }
        catch (IOException e) {
            Log.w(TAG, e);
        }
        catch (RuntimeException e) {
            Log.w(TAG, e);
        }
        return chart;
    }

    // reads all charts and fills the given chart map
    public void readAll(ConcurrentHashMap<String, ChartInfo> charts, ProgressListener progressListener) {
        try {
            // Progress is reported only for readers built from a File, because its length is the
            // denominator.
            long tNext = 0, tNow, lastProgress = 0, fileLength = -1;
            if (file != null) {
                tNext = System.currentTimeMillis();
                fileLength = file.length();
            }
            parser.getEventType();
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            int eventType = parser.next();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && parser.getName().equals("bcl")) {
                    parser.require(XmlPullParser.START_TAG, null, "bcl");
                    eventType = parser.next();
                    while (eventType != XmlPullParser.END_TAG || !parser.getName().equals("bcl")) {
                        ChartInfo chart = readChart();
                        // put replaces an earlier chart with the same file name. Holding the map's
                        // monitor makes the put one step for other code that also synchronizes on
                        // this map.
                        synchronized (charts) {
                            charts.put(chart.mnxFile.getName(), chart);
                        }
                        // Cancelling returns at once and keeps the charts already stored.
                        if (progressListener.isCancelled())
                            return;

                        tNow = System.currentTimeMillis();
                        // At most one report per 200 ms, starting 200 ms after the read begins.
                        // The parser's column number divided by the file length gives the
                        // percentage, e.g. column 50000 in a 200000-byte file gives
                        // 50000*100/200000 = 25.
                        if (fileLength > 0 && tNow - tNext > 200) {
                            lastProgress = parser.getColumnNumber() * 100 / fileLength;
                            tNext = tNow;
                            progressListener.onProgress(lastProgress);
                        }
                        // From the bc end tag to the next bc or the bcl end tag.
                        eventType = parser.next();
                    }
                }
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e) {
            Log.w(TAG, e);
        }
        catch (IOException e) {
            Log.w(TAG, e);
        }
        catch (RuntimeException e) {
            Log.w(TAG, e);
        }
    }
}
