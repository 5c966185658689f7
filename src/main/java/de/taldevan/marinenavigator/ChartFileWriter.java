/*
 * Serializes ChartInfo objects into the chart-index XML that ChartFileReader parses, writing to a
 * file through an XmlSerializer over a buffered file writer created in the constructor. write
 * produces a document holding one bare bc element, and writeAll produces a bcl list of the charts
 * stored in the target file's directory. Both pass each chart to writeChart, which uses
 * writeCalibration for polynomial data. No indentation is configured, and the element order
 * matches the reader's strict sequence of require calls. Each instance writes one document and
 * must then be closed to release the file.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ChartFileWriter {

    private static final String TAG = ChartFileWriter.class.getName();

    private XmlSerializer serializer;
    private BufferedWriter writer;
    /**
     * Same month/day/year pattern the reader parses; used for ed, nd and the metadata time.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
    /**
     * Its parent directory decides which charts writeAll includes.
     */
    private File file;

    /**
     * The factory comes from the XmlPullParserFactory system property, and a null property uses
     * the default lookup. FileWriter truncates an existing file and uses the platform default
     * charset. After a failure writer may stay null, and write and writeAll then do nothing.
     */
    public ChartFileWriter(File file) {
        this.file = file;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance(System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
            serializer = factory.newSerializer();
            writer = new BufferedWriter(new FileWriter(file));
            serializer.setOutput(writer);
        }
        catch (XmlPullParserException e) {
            Log.w(TAG, e);
        }
        catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Writes elements in exactly the order readChart requires. mnxFile must be set, since its name
     * becomes the single cn attribute, which the reader takes as attribute 0.
     */
    private void writeChart(ChartInfo chart)
            throws IOException {
        serializer.startTag(null, "bc");
        serializer.attribute(null, "cn", chart.mnxFile.getName());
        serializer.startTag(null, "na");
        serializer.text(chart.name);
        serializer.endTag(null, "na");
        serializer.startTag(null, "crc");
        serializer.text(Long.toString(chart.chartId));
        serializer.endTag(null, "crc");
        serializer.startTag(null, "sz");
        serializer.startTag(null, "x");
        serializer.text(Integer.toString(chart.rasterSize.width));
        serializer.endTag(null, "x");
        serializer.startTag(null, "y");
        serializer.text(Integer.toString(chart.rasterSize.height));
        serializer.endTag(null, "y");
        serializer.endTag(null, "sz");
        serializer.startTag(null, "sc");
        // Whole scales are written without a fraction: 25000.0 becomes 25000, while 0.5 stays 0.5.
        // The reader parses both as float.
        serializer.text(chart.scale != (long) chart.scale ? Float.toString(chart.scale) : Long.toString((long) chart.scale));
        serializer.endTag(null, "sc");
        serializer.startTag(null, "sk");
        serializer.text(Double.toString(chart.rotation));
        serializer.endTag(null, "sk");
        serializer.startTag(null, "nu");
        serializer.text(Integer.toString(chart.chartNumber));
        serializer.endTag(null, "nu");
        serializer.startTag(null, "os");
        serializer.text(Integer.toString(chart.outputScale));
        serializer.endTag(null, "os");
        serializer.startTag(null, "hld");
        serializer.text(Boolean.toString(chart.valid));
        serializer.endTag(null, "hld");
        // Validity is recorded as dlc and never as the four bounding points, so a chart that is
        // written and read back carries only the flag.
        if (chart.valid) {
            serializer.startTag(null, "dlc");
            serializer.text(Boolean.toString(chart.crossesDateLine));
            serializer.endTag(null, "dlc");
        }
        // plg is always written, even when empty.
        serializer.startTag(null, "plg");
        for (GpsPosition point : chart.polygon) {
            serializer.startTag(null, "ml");
            serializer.startTag(null, "lon");
            serializer.text(Double.toString(point.getLongitude()));
            serializer.endTag(null, "lon");
            serializer.startTag(null, "lat");
            serializer.text(Double.toString(point.getLatitude()));
            serializer.endTag(null, "lat");
            serializer.endTag(null, "ml");
        }
        serializer.endTag(null, "plg");
        serializer.startTag(null, "se");
        serializer.text(Integer.toString(chart.sourceEdition));
        serializer.endTag(null, "se");
        serializer.startTag(null, "re");
        serializer.text(Integer.toString(chart.rasterEdition));
        serializer.endTag(null, "re");
        // editionDate fills both ed and nd. A null date leaves both elements empty, which the
        // reader skips.
        serializer.startTag(null, "ed");
        if (chart.editionDate != null)
            serializer.text(dateFormat.format(chart.editionDate));
        serializer.endTag(null, "ed");
        serializer.startTag(null, "nae");
        serializer.text(Integer.toString(chart.editionNumber));
        serializer.endTag(null, "nae");
        serializer.startTag(null, "nie");
        serializer.text(Integer.toString(chart.updateNumber));
        serializer.endTag(null, "nie");
        serializer.startTag(null, "nd");
        if (chart.editionDate != null)
            serializer.text(dateFormat.format(chart.editionDate));
        serializer.endTag(null, "nd");
        // All ten Mercator values are written, error bounds included, so the reader always finds
        // its optional errx group here.
        if (chart.projection2 instanceof ChartInfo.MercatorProjection) {
            serializer.startTag(null, "xpr");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).xScale));
            serializer.endTag(null, "xpr");
            serializer.startTag(null, "ypr");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).yScale));
            serializer.endTag(null, "ypr");
            serializer.startTag(null, "lonb");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).centerLon));
            serializer.endTag(null, "lonb");
            serializer.startTag(null, "latb");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).centerLat));
            serializer.endTag(null, "latb");
            serializer.startTag(null, "xb");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).xOffset));
            serializer.endTag(null, "xb");
            serializer.startTag(null, "yb");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).yOffset));
            serializer.endTag(null, "yb");
            serializer.startTag(null, "errx");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).maxErrorX));
            serializer.endTag(null, "errx");
            serializer.startTag(null, "erry");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).maxErrorY));
            serializer.endTag(null, "erry");
            serializer.startTag(null, "errlon");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).maxErrorLon));
            serializer.endTag(null, "errlon");
            serializer.startTag(null, "errlat");
            serializer.text(Double.toString(((ChartInfo.MercatorProjection) chart.projection2).maxErrorLat));
            serializer.endTag(null, "errlat");
        }
        serializer.startTag(null, "ie");
        serializer.text(Boolean.toString(chart.pending));
        serializer.endTag(null, "ie");
        // csn, pr and un are written even when empty, so the reader's start-tag check after csn
        // always finds pr.
        serializer.startTag(null, "csn");
        if (chart.headerName != null)
            serializer.text(chart.headerName);
        serializer.endTag(null, "csn");
        serializer.startTag(null, "pr");
        if (chart.projection != null)
            serializer.text(chart.projection);
        serializer.endTag(null, "pr");
        serializer.startTag(null, "un");
        if (chart.units != null)
            serializer.text(chart.units);
        serializer.endTag(null, "un");
        // When both shifts are zero, dtm is omitted and the reader leaves datum as constructed.
        if (chart.datum.longitudeShift != 0 || chart.datum.latitudeShift != 0) {
            serializer.startTag(null, "dtm");
            serializer.startTag(null, "dlon");
            serializer.text(Double.toString(chart.datum.longitudeShift));
            serializer.endTag(null, "dlon");
            serializer.startTag(null, "dlat");
            serializer.text(Double.toString(chart.datum.latitudeShift));
            serializer.endTag(null, "dlat");
            serializer.endTag(null, "dtm");
        }
        // The four calibrations go out in the order the reader requires.
        if (chart.projection2 instanceof ChartInfo.PolynomialProjection) {
            writeCalibration("wpx", ((ChartInfo.PolynomialProjection) chart.projection2).forwardX);
            writeCalibration("wpy", ((ChartInfo.PolynomialProjection) chart.projection2).forwardY);
            writeCalibration("pwx", ((ChartInfo.PolynomialProjection) chart.projection2).inverseLon);
            writeCalibration("pwy", ((ChartInfo.PolynomialProjection) chart.projection2).inverseLat);
        }
        serializer.endTag(null, "bc");
    }

    /**
     * Order 1 writes coefficients 0-2 as a-c, order 2 adds 3-5 as d-f, and order 3 adds 6-9 as
     * g-j, followed by err holding bestError; this mirrors readCalibration's group counting. An
     * order below 1 writes only err.
     */
    private void writeCalibration(String tag, PolynomialFit pf) throws IOException {
        serializer.startTag(null, tag);
        int order = pf.getOrder();
        // orders above 3 are written as an empty element
        if (order <= 3) {
            if (order >= 1) {
                serializer.startTag(null, "a");
                serializer.text(Double.toString(pf.coefficients[0]));
                serializer.endTag(null, "a");
                serializer.startTag(null, "b");
                serializer.text(Double.toString(pf.coefficients[1]));
                serializer.endTag(null, "b");
                serializer.startTag(null, "c");
                serializer.text(Double.toString(pf.coefficients[2]));
                serializer.endTag(null, "c");
            }
            if (order >= 2) {
                serializer.startTag(null, "d");
                serializer.text(Double.toString(pf.coefficients[3]));
                serializer.endTag(null, "d");
                serializer.startTag(null, "e");
                serializer.text(Double.toString(pf.coefficients[4]));
                serializer.endTag(null, "e");
                serializer.startTag(null, "f");
                serializer.text(Double.toString(pf.coefficients[5]));
                serializer.endTag(null, "f");
            }
            if (order == 3) {
                serializer.startTag(null, "g");
                serializer.text(Double.toString(pf.coefficients[6]));
                serializer.endTag(null, "g");
                serializer.startTag(null, "h");
                serializer.text(Double.toString(pf.coefficients[7]));
                serializer.endTag(null, "h");
                serializer.startTag(null, "i");
                serializer.text(Double.toString(pf.coefficients[8]));
                serializer.endTag(null, "i");
                serializer.startTag(null, "j");
                serializer.text(Double.toString(pf.coefficients[9]));
                serializer.endTag(null, "j");
            }
            serializer.startTag(null, "err");
            serializer.text(Double.toString(pf.bestError));
            serializer.endTag(null, "err");
        }
        serializer.endTag(null, tag);
    }

    /**
     * Closing flushes the buffered writer and releases the file. Clearing writer makes a second
     * call do nothing.
     */
    public void close() {
        try {
            if (writer != null)
                writer.close();
        }
        catch (IOException ioe) {
            Log.e(TAG, "Cannot close resources");
        }
        writer = null;
    }

    /**
     * Produces a single-chart document without a bcl wrapper, which ChartFileReader.read still
     * finds because it looks for bc at any depth. A chart without mnxFile yields a document with
     * only metadata. Any exception, runtime ones included, is logged and leaves the output
     * incomplete.
     */
    public void write(ChartInfo chart) {
        if (writer != null) {
            try {
                serializer.startDocument(null, null);
                // Declares the xsi prefix on the root element; the default namespace is written as
                // a plain xmlns attribute.
                serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
                serializer.startTag(null, "mnx");
                serializer.attribute(null, "version", "1");
                serializer.attribute(null, "creator", "Marine Navigator");
                serializer.attribute(null, "xmlns", "http://www.taldevan.de/MNX/1");

                serializer.startTag(null, "metadata");
                serializer.startTag(null, "time");
                // The current date in month/day/year form. Neither read nor readAll looks at
                // metadata.
                serializer.text(dateFormat.format(new Date()));
                serializer.endTag(null, "time");
                serializer.endTag(null, "metadata");

                if (chart.mnxFile != null)
                    writeChart(chart);

                serializer.endTag(null, "mnx");
                serializer.endDocument();
            }
            catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Only charts whose mnxFile directory matches the target file's directory, ignoring case, are
     * written. For example, target /sd/charts/list.mnx includes /SD/Charts/a.mnx but not
     * /sd/other/b.mnx. The reader resolves names against its own file's directory, so only such
     * names point at real files. A null map gives an empty bcl, and chart order follows the map's
     * iteration, which ConcurrentHashMap leaves undefined.
     */
    public void writeAll(ConcurrentHashMap<String, ChartInfo> map) {
        if (writer != null) {
            try {
                serializer.startDocument(null, null);
                serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
                serializer.startTag(null, "mnx");
                serializer.attribute(null, "version", "1");
                serializer.attribute(null, "creator", "Marine Navigator");
                serializer.attribute(null, "xmlns", "http://www.taldevan.de/MNX/1");

                serializer.startTag(null, "metadata");
                serializer.startTag(null, "time");
                serializer.text(dateFormat.format(new Date()));
                serializer.endTag(null, "time");
                serializer.endTag(null, "metadata");

                serializer.startTag(null, "bcl");
                if (map != null) {
                    for (ChartInfo chart : map.values()) {
                        if (chart.mnxFile != null && chart.mnxFile.getParent().equalsIgnoreCase(file.getParent()))
                            writeChart(chart);
                    }
                }
                serializer.endTag(null, "bcl");

                serializer.endTag(null, "mnx");
                serializer.endDocument();
            }
            catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }
}
