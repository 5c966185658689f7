/*
 * Reads a GPX document into lists of GpsPosition supplied by the caller, and returns the metadata
 * name and time as a TimestampedLabel. The constructor builds a namespace-aware pull parser over
 * the file, decoded by EncodingDetectingReader. read() stores the three lists in fields and walks
 * the document: readGpx takes the metadata and dispatches wpt, rte and trk elements, readRoute,
 * readTrack and readTrackSegment descend to their points, and readPoint parses one point and
 * appends it to the list it is handed. Each routine starts on its own start tag and returns on its
 * matching end tag or at the end of the document, so the caller's loop resumes just after it.
 */
package de.taldevan.marinenavigator;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @brief A cheap GPX track reader using a XML pull parser
 */
public class TrackReader
{
    private static final String TAG = TrackReader.class.getName();

    /**
     * Static, so each constructor call replaces the formatter that every TrackReader shares. The
     * pattern accepts only whole seconds in UTC with a literal Z, so fractional seconds or a
     * numeric offset make parse fail.
     */
    private static SimpleDateFormat timeFormat;

    private String fileName;
    private BufferedReader reader;
    private XmlPullParser parser;

    private ArrayList<GpsPosition> routes;
    private ArrayList<GpsPosition> tracks;
    private ArrayList<GpsPosition> waypoints;
    
    /**
     * Counts the points of this reader that had no name, across all three lists, to number the
     * names readPoint makes up.
     */
    int nameIndex = 0;

    /**
     * Failures here are only logged. read() then catches the exception that follows and returns an
     * empty label.
     */
    public TrackReader(File file) {
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        fileName = file.getName();
        
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            // With a null fallback the platform default charset is used when the file has no byte
            // order mark.
            reader = new BufferedReader(new EncodingDetectingReader(
                    new FileInputStream(file), null));
            parser.setInput(reader);
        } catch (XmlPullParserException e) {
            Log.w(TAG, e);
        } catch (FileNotFoundException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Expects the parser on the gpx start tag and stops at the matching end tag. Metadata is
     * recognised only as the first child element, and only its own name and time are read, not
     * those nested deeper (an author's name). Other elements are read only when their target list
     * was given to read().
     */
    private TimestampedLabel readGpx() throws IOException, XmlPullParserException {
        TimestampedLabel track = new TimestampedLabel();
        int eventType;

        parser.require(XmlPullParser.START_TAG, null, "gpx");
        // nextTag skips whitespace, so eventType holds either the first child's start tag or, for
        // an empty gpx, its end tag; non-whitespace text here throws and read() returns an empty
        // label.
        eventType = parser.nextTag();

        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("metadata")) {
            int childDepth = parser.getDepth() + 1;
            for (eventType = parser.next(); eventType != XmlPullParser.END_TAG ||
                    !parser.getName().equals("metadata"); eventType = parser.next()) {
                if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
                if (eventType == XmlPullParser.START_TAG && parser.getDepth() == childDepth) {
                    String tag = parser.getName();
                    if (tag.equals("name"))
                        track.name = parser.nextText();
                    else if (tag.equals("time")) {
                        String time = parser.nextText();
                        // Surrounding whitespace is trimmed before parsing; a failure is only
                        // logged and leaves track.time as constructed.
                        time = time.trim();
                        try {
                            track.time = new Date(timeFormat.parse(time).getTime());
                        } catch (ParseException e) {
                            Log.i(TAG, String.format("time couldn't be converted " +
                                    "\"%S\"@%d:%d", time, parser.getLineNumber(),
                                    parser.getColumnNumber()));
                        }
                    }
                }
            }
            // After this step both branches enter the loop below with eventType on an event not
            // yet handled, because that loop has no initialiser.
            eventType = parser.next();
        }

        // With no initialiser, a wpt, rte or trk that is the first child of gpx, already held in
        // eventType, is still dispatched.
        for (; eventType != XmlPullParser.END_TAG || !parser.getName().equals("gpx");
                eventType = parser.next()) {
            if (eventType == XmlPullParser.END_DOCUMENT)
                break;
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                // The children of a skipped element are still visited here, but only wpt, rte and
                // trk are acted on, so points inside a skipped rte or trk are not picked up.
                if (tag.equals("wpt") && waypoints != null)
                    readPoint(tag, waypoints);
                else if (tag.equals("rte") && routes != null)
                    readRoute();
                else if (tag.equals("trk") && tracks != null)
                    readTrack();
            }
        }
        return track;
    }

    private void readPoint(String endTag, ArrayList<GpsPosition> points)
            throws IOException, XmlPullParserException {
        // endTag is both the element required here and the tag that ends the loop, so the same
        // code reads wpt, rtept and trkpt.
        parser.require(XmlPullParser.START_TAG, null, endTag);

        GpsPosition point = new GpsPosition();
        int eventType;
        String errorMsg = null;

        // Only the last lat or lon conversion failure is kept, and any such failure drops the
        // whole point below. A missing attribute is not an error.
        for (int index = 0; index < parser.getAttributeCount(); ++index) {
            if (parser.getAttributeName(index).equals("lat")) {
                try {
                    point.setLatitude(Double.parseDouble(parser.getAttributeValue(index)));
                } catch (NumberFormatException e) {
                    errorMsg = String.format("latitude couldn't be converted \"%S\"@%d:%d",
                            parser.getAttributeValue(index), parser.getLineNumber(),
                            parser.getColumnNumber());
                }
            } else if (parser.getAttributeName(index).equals("lon")) {
                try {
                    point.setLongitude(Double.parseDouble(parser.getAttributeValue(index)));
                } catch (NumberFormatException e) {
                    errorMsg = String.format("longitude couldn't be converted \"%S\"@%d:%d",
                            parser.getAttributeValue(index), parser.getLineNumber(),
                            parser.getColumnNumber());
                }
            }
        }

        eventType = parser.next();
        Bundle bundle = new Bundle();

        for (; eventType != XmlPullParser.END_TAG || !parser.getName().equals(endTag);
                eventType = parser.next()) {
            if (eventType == XmlPullParser.END_DOCUMENT)
                break;
            if (eventType == XmlPullParser.START_TAG) {
                String time;
                String tag = parser.getName();
                if (tag.equals("ele")) {
                    String ele = parser.nextText();
                    try {
                        point.setAltitude(Double.parseDouble(ele));
                    } catch (NumberFormatException e) {
                        Log.i(TAG, String.format("elevation couldn't be converted \"%S\"@%d:%d",
                                ele, parser.getLineNumber(),
                                parser.getColumnNumber()));
                    }
                    // nextText leaves the parser on the ele end tag; require checks that before
                    // the loop's next() moves on.
                    parser.require(XmlPullParser.END_TAG, null, "ele");
                } else if (tag.equals("time")) {
                    // The text is parsed as it stands; a failure is only logged, and the point is
                    // still kept without a time being set.
                    time = parser.nextText();
                    try {
                        point.setTime(timeFormat.parse(time).getTime());
                    } catch (ParseException e) {
                        Log.i(TAG, String.format("time couldn't be converted \"%S\"@%d:%d", time,
                                parser.getLineNumber(), parser.getColumnNumber()));
                    }
                }
                else if (tag.equals("name")) {
                    // The bundle keys Name, Comment, Description, Symbol and Label are the ones
                    // TrackWriter.writePoint writes back out.
                    bundle.putString("Name", parser.nextText());
                    parser.require(XmlPullParser.END_TAG, null, "name");
                }
                else if (tag.equals("cmt")) {
                    bundle.putString("Comment", parser.nextText());
                    parser.require(XmlPullParser.END_TAG, null, "cmt");
                }
                else if (tag.equals("desc")) {
                    bundle.putString("Description", parser.nextText());
                    parser.require(XmlPullParser.END_TAG, null, "desc");
                }
                else if (tag.equals("sym")) {
                    bundle.putString("Symbol", parser.nextText());
                    parser.require(XmlPullParser.END_TAG, null, "sym");
                }
                else if (tag.equals("extensions")) {
                    // Only extensions/label/label_text is taken, as the Label extra; any other
                    // extension content is stepped over event by event.
                    for (eventType = parser.next(); eventType != XmlPullParser.END_TAG ||
                            !parser.getName().equals("extensions"); eventType = parser.next()) {
                        if (eventType == XmlPullParser.END_DOCUMENT)
                            break;
                        if (eventType == XmlPullParser.START_TAG && parser.getName().equals("label")) {
                            for (eventType = parser.next(); eventType != XmlPullParser.END_TAG ||
                                    !parser.getName().equals("label"); eventType = parser.next()) {
                                if (eventType == XmlPullParser.END_DOCUMENT)
                                    break;
                                if (eventType == XmlPullParser.START_TAG &&
                                        parser.getName().equals("label_text")) {
                                    bundle.putString("Label", parser.nextText());
                                    parser.require(XmlPullParser.END_TAG, null, "label_text");
                                }
                            }
                        }
                    }
                }
            }
        }

        if (errorMsg == null) {
            if (bundle.getString("Name") == null) {
                // The name is the file name up to its last dot plus a four-digit counter; e.g. the
                // third unnamed point of "log.gpx" becomes "log-0002". A file name without a dot
                // leaves the point unnamed.
                if (fileName != null && fileName.contains("."))
                    bundle.putString("Name", String.format("%s-%04d", fileName.substring(0,
                        fileName.lastIndexOf(".")), nameIndex++));
            }

            // The bundle is attached only when some key was set, so a point without any name, text
            // or label gets no extras.
            if (!bundle.isEmpty())
                point.setExtras(bundle);
            points.add(point);
        }
        else
            Log.i(TAG, errorMsg);
    }

    private void readRoute() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "rte");

        int eventType;
        // Every rtept of every rte goes into routes with no separator, so several routes in one
        // file merge into one list.
        for (eventType = parser.next(); eventType != XmlPullParser.END_TAG ||
                !parser.getName().equals("rte"); eventType = parser.next()) {
            if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("rtept"))
                    readPoint(tag, routes);
            }
        }
    }

    private void readTrack() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "trk");

        int eventType;
        for (eventType = parser.next(); eventType != XmlPullParser.END_TAG ||
                !parser.getName().equals("trk"); eventType = parser.next()) {
            if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
            // Only trkseg children are read; a trkpt placed directly under trk is ignored.
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("trkseg"))
                readTrackSegment();
        }
    }

    /**
     * Each call adds one null before its points, so a tracks list holding any segment starts with
     * null, and an empty trkseg still leaves a lone marker.
     */
    private void readTrackSegment() throws IOException, XmlPullParserException {
        // a null entry marks the start of a new track segment
        tracks.add(null);
        parser.require(XmlPullParser.START_TAG, null, "trkseg");

        int eventType;
        for (eventType = parser.next(); eventType != XmlPullParser.END_TAG ||
                !parser.getName().equals("trkseg"); eventType = parser.next()) {
            if (eventType == XmlPullParser.END_DOCUMENT)
                    break;
            if (eventType == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                if (tag.equals("trkpt"))
                    readPoint(tag, tracks);
            }
        }
    }

    /**
     * reader is null after a failed constructor or an earlier close, and then nothing is closed; a
     * close failure is only logged.
     */
    public void close() {
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close resources");
        }
        reader = null;
    }

    /**
     * The given lists are appended to, not cleared, and a null list skips that kind. Points read
     * before an error stay in the lists even though an empty label is then returned. The caller
     * must still call close().
     */
    public TimestampedLabel read(ArrayList<GpsPosition> newWaypoints, 
            ArrayList<GpsPosition> newRoutes, ArrayList<GpsPosition> newTracks) {
        TimestampedLabel track = new TimestampedLabel();
        // Kept in fields because readGpx and the point readers append to them instead of returning
        // points.
        waypoints = newWaypoints;
        routes = newRoutes;
        tracks = newTracks;

        try
        {
            // require fails unless the parser is still at the start of the document, so a second
            // read() on the same reader returns an empty label.
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            int eventType;
            for (eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT;
                    eventType = parser.next()) {
                    // Any gpx start tag triggers readGpx, and the label of the last one is
                    // returned.
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("gpx"))
                        track = readGpx();
            }

        } catch (XmlPullParserException e) {
            Log.w(TAG, e);
        } catch (IOException e) {
            Log.w(TAG, e);
        } catch (RuntimeException e) {
            Log.w(TAG, e);
        }

        return track;
    }
}
