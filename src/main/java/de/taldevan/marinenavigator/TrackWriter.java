/*
 * Writes GpsPosition lists as a GPX 1.1 document through an XmlSerializer bound to a
 * BufferedWriter over the target file. writeGpx emits a document from a label and three lists, and
 * writeTrackDirectory reads every file of a directory with TrackReader and joins their track
 * points into one track. Both write the same gpx root and share writePoint for a point's
 * attributes and children. If the constructor fails, writer stays null and both write methods
 * return at once; close() releases the file afterwards.
 */
package de.taldevan.marinenavigator;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * @brief A GPX writer using a XML serializer
 */
public class TrackWriter
{
    private static final String TAG = TrackWriter.class.getName();

    /**
     * Static like TrackReader's, so each new TrackWriter replaces the shared formatter; times are
     * written in UTC with whole seconds and a literal Z.
     */
    private static SimpleDateFormat timeFormat;

    private BufferedWriter writer;
    private XmlSerializer serializer;

    public TrackWriter(File file) {
        timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        
        try {
            // The implementation class name comes from the XmlPullParserFactory system property,
            // and null is passed when that property is unset.
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance(
                    System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);
            serializer = factory.newSerializer();
            // FileWriter truncates an existing file and encodes with the platform default charset.
            writer = new BufferedWriter(new FileWriter(file));
            serializer.setOutput(writer);
        } catch (XmlPullParserException e) {
            Log.w(TAG, e);
        } catch (IOException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Must be called right after the point's start tag and before any child, because a serializer
     * accepts attributes only there. ele and time are always written, even for a point that never
     * had them.
     */
    private void writePoint(GpsPosition point) throws IOException {
    	serializer.attribute(null, "lat", String.valueOf(point.getLatitude()));
        serializer.attribute(null, "lon", String.valueOf(point.getLongitude()));
        serializer.startTag(null, "ele");
        serializer.text(String.valueOf(point.getAltitude()));
        serializer.endTag(null, "ele");
        serializer.startTag(null, "time");
        serializer.text(timeFormat.format(new Date(point.getTime())));
        serializer.endTag(null, "time");
        
        Bundle bundle = point.getExtras();
        if (bundle != null) {
            String string;
            if ((string = bundle.getString("Name")) != null) {
                serializer.startTag(null, "name");
                serializer.text(string);
                serializer.endTag(null, "name");
            }
            if ((string = bundle.getString("Comment")) != null) {
                serializer.startTag(null, "cmt");
                serializer.text(string);
                serializer.endTag(null, "cmt");
            }
            if ((string = bundle.getString("Description")) != null) {
                serializer.startTag(null, "desc");
                serializer.text(string);
                serializer.endTag(null, "desc");
            }
            if ((string = bundle.getString("Symbol")) != null) {
                serializer.startTag(null, "sym");
                serializer.text(string);
                serializer.endTag(null, "sym");
            }
            // The label element declares the overlay namespace itself as a plain xmlns attribute,
            // because its tag is started without a namespace.
            if ((string = bundle.getString("Label")) != null) {
                serializer.startTag(null, "extensions");
                serializer.startTag(null, "label");
                serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/gpx_overlay/0/3");
                serializer.startTag(null, "label_text");
                serializer.text(string);                    
                serializer.endTag(null, "label_text");
                serializer.endTag(null, "label");
                serializer.endTag(null, "extensions");
            }
        }
    }
    
    public void close() {
        try {
            if (writer != null)
                writer.close();
        } catch (IOException e) {
            Log.e(TAG, "Cannot close resources");
        }
        writer = null;
    }
    
    public void writeGpx(TimestampedLabel track, ArrayList<GpsPosition> waypoints, 
            ArrayList<GpsPosition> routes, ArrayList<GpsPosition> tracks) {
        // writer is null after a failed constructor or after close().
        if (writer == null)
            return;

        try {
            // With null encoding and standalone, the XML declaration carries neither.
            serializer.startDocument(null, null);
            // Binding xsi before the gpx start tag puts its declaration on the root, so
            // schemaLocation below is written with the xsi prefix.
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag(null, "gpx");
            serializer.attribute(null, "version", "1.1");
            serializer.attribute(null, "creator", "Marine Navigator");
            // The default namespace is written as an ordinary attribute because the gpx tag is
            // started with a null namespace.
            serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
            serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", 
                    "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd " + 
                    "http://www.topografix.com/GPX/gpx_overlay/0/3 " + 
                    "http://www.topografix.com/GPX/gpx_overlay/0/3/gpx_overlay.xsd");
            
            // metadata
            if (track != null) {
	            serializer.startTag(null, "metadata");
	            if (track.name != null) {
		            serializer.startTag(null, "name");
		            serializer.text(track.name);
		            serializer.endTag(null, "name");
	            }
                if (track.time != null)
                {
	            	serializer.startTag(null, "time");
		            serializer.text(timeFormat.format(track.time));
		            serializer.endTag(null, "time");
                }
	            serializer.endTag(null, "metadata");
            }
            
            // waypoints
            if (waypoints != null) {
	            for (GpsPosition wpt : waypoints) {
		            serializer.startTag(null, "wpt");
		            writePoint(wpt);
		            serializer.endTag(null, "wpt");
	            }
            }

            // routes
            if (routes != null) {
            	// All route points go into one rte, matching TrackReader, which joins every route
            	// of a file into one list.
            	serializer.startTag(null, "rte");
            	for (GpsPosition rpt : routes) {
                    serializer.startTag(null, "rtept");
                    writePoint(rpt);
                    serializer.endTag(null, "rtept");
            	}
            	serializer.endTag(null, "rte");
            }
            
            // tracks
            if (tracks != null)
            {
            	// Each null entry closes the open trkseg and opens another; e.g. [null, A, B,
            	// null, C] from TrackReader writes an empty trkseg, then one with A and B, then
            	// one with C.
            	serializer.startTag(null, "trk");
            	serializer.startTag(null, "trkseg");
            	for (GpsPosition tpt : tracks) {
            		if (tpt == null) {
                    	serializer.endTag(null, "trkseg");
                    	serializer.startTag(null, "trkseg");
            		}
            		else {
	                    serializer.startTag(null, "trkpt");
	                    writePoint(tpt);
	                    serializer.endTag(null, "trkpt");
            		}
            	}
            	serializer.endTag(null, "trkseg");
            	serializer.endTag(null, "trk");
            }
            
            serializer.endTag(null, "gpx");

            serializer.endDocument();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
    
    /**
     * @brief Writes a GPX file which includes the tracks of all files in the given directory.
     */
    public void writeTrackDirectory(File rootDir) {
        if (writer == null)
            return;

        try {
            serializer.startDocument(null, null);
            serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
            serializer.startTag(null, "gpx");
            serializer.attribute(null, "version", "1.1");
            serializer.attribute(null, "creator", "Marine Navigator");
            serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
            serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation", 
                    "http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd " + 
                    "http://www.topografix.com/GPX/gpx_overlay/0/3 " + 
                    "http://www.topografix.com/GPX/gpx_overlay/0/3/gpx_overlay.xsd");
            
            // metadata
            serializer.startTag(null, "metadata");
            // The metadata carries only the current time and no name.
            serializer.startTag(null, "time");
            serializer.text(timeFormat.format(new Date()));
            serializer.endTag(null, "time");
            serializer.endTag(null, "metadata");

            // tracks
            serializer.startTag(null, "trk");
            // One trk and one open trkseg hold all files; each file's null markers close the
            // current segment, so the first file's leading null leaves this opening trkseg empty.
            serializer.startTag(null, "trkseg");
            
            ArrayList<File> files = new ArrayList<File>();
            // An unreadable directory, or a null from listFiles, leaves the list empty, and the
            // document then holds only the metadata and an empty segment.
            if (rootDir.canRead()) {
                // Names starting with ~ are skipped; directories pass the filter but yield no
                // points, since TrackReader cannot open them as files.
                File[] list = rootDir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (filename.startsWith("~"))
                            return false;
                        return true;
                    }
                });
                if (list != null) {
                    for (File file: list)
                        files.add(file);
                }
            }
            
            // compare is overridden with a case-insensitive name order, so files are joined
            // alphabetically regardless of case.
            Collections.sort(files, new ChartFileComparator() {
                @Override
                public int compare(File object1, File object2) {
                    return object1.getName().compareToIgnoreCase(object2.getName());
                }
            });
            
            for (File file: files) {
            	TrackReader reader = new TrackReader(file);
            	ArrayList<GpsPosition> tracks = new ArrayList<GpsPosition>();
            	// Only tracks are requested. read() swallows errors, so a file that fails to parse
            	// adds whatever track points were read before the failure, or none.
            	reader.read(null, null, tracks);
            	reader.close();
            	
                for (GpsPosition tpt: tracks) {
                	if (tpt == null) {
                    	serializer.endTag(null, "trkseg");
                    	serializer.startTag(null, "trkseg");
            		}
                	else {
	                    serializer.startTag(null, "trkpt");
	                    writePoint(tpt);
	                    serializer.endTag(null, "trkpt");
                	}
                }
            }
            
            serializer.endTag(null, "trkseg");
            serializer.endTag(null, "trk");
        	
            serializer.endTag(null, "gpx");

            // endDocument closes any tags still open and flushes the serializer; the file itself
            // is closed only by close().
            serializer.endDocument();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
