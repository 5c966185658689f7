package de.taldevan.marinenavigator;

import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The BSB chart info record as in the header of the BSB format charts
 *
 */
public class BsbChart
	implements Serializable
{

	private static final String TAG = BsbChart.class.getName();

	/**
	 * Date format in BSB File Info Line
	 */
	private transient SimpleDateFormat	dateFormat;

	/**
	 * Is the chart usable (scale and at least two reference points)?
	 */
	public Boolean						valid;

	/**
	 * Name of the chart NA=
	 */
	public String						name;

	/**
	 * Database chart ID
	 */
	public long							chartId;

	/**
	 * Raster size RA=
	 */
	public CursorState					rasterSize;

	/**
	 * Chart number NU=
	 */
	public int							chartNumber;

	/**
	 * Source edition number SE=
	 */
	public int							sourceEdition;

	/**
	 * Raster edition number RE=
	 */
	public int							rasterEdition;

	/**
	 * Edition number NE=
	 */
	public int							editionNumber;

	/**
	 * Update number, second part of NE=
	 */
	public int							updateNumber;

	/**
	 * Date of edition ED= or ND=
	 */
	public Date							editionDate;

	/**
	 * Chart scale SC=
	 */
	public float						scale		= 0;

	/**
	 * Output scale of the raster: OST=
	 */

	public int							outputScale;

	/**
	 * Image format IFM=
	 */
	public transient byte				imageFormat;

	public Date							expiryDate;

	/**
	 * Palette (color table) from the RGB= entries
	 */
	public transient int				palette[]	= new int[128];

	/**
	 * The datum shift DTM= in arc seconds
	 */
	public class Datum implements Serializable
	{
		/**
		 * Shifting on the longitude
		 */
		double longitudeShift = 0;

		/**
		 * Shifting on the latitude
		 */
		double latitudeShift = 0;
	}

	/**
	 * List of reference points
	 */
	public transient ArrayList<PersistedPosition> refPoints;

	/**
	 * The reference point with the highest latitude
	 */
	public PersistedPosition northRef;

	/**
	 * The reference point with the lowest latitude
	 */
	public PersistedPosition southRef;

	/**
	 * The reference point with the highest x * cos(rotation) + y * sin(rotation)
	 */
	public PersistedPosition maxRef;

	/**
	 * The reference point with the lowest x * cos(rotation) + y * sin(rotation)
	 */
	public PersistedPosition minRef;

	/**
	 * The polygon points
	 */
	public ArrayList<GpsPosition>		polygon;

	public double						rotation;

	/**
	 * The datum corrections
	 */
	public Datum						datum;

	/**
	 * Units
	 */
	public String						units;

	/**
	 * Projection PR=
	 */
	public String						projection;

	/**
	 * Longitude polynomial coefficients
	 */
	public PolynomialFit				wpX, wpY;

	/**
	 * Latitude polynomial coefficients
	 */
	public PolynomialFit				pwX, pwY;

	/**
	 * Reads the header line by line until CTRL-Z (0x1A) or end of stream. It always returns TRUE.
	 * Any exception stops reading the rest of the header, but what was parsed so far is kept and
	 * the validity check still runs.
	 */
	private Boolean parse(BufferedReader	bin)
	{

		String infoLine = "";

		try
		{
			// remember the position so that the first byte of each line can be read again
			bin.mark(2);

			int nextByte;

			double	latMin	= 90.0;
			double	latMax	= -90;
			double	cosRy	= 1;
			// Start values ensure that the first REF point sets all four markers. Later points
			// replace a marker only when strictly beyond it, so on ties the first point wins.
			double	xMax	= -Double.MAX_VALUE;
			double	xMin	= Double.MAX_VALUE;
			double	sinRy	= 0;

			/*
			 * Reference points are ranked by x * cos(rotation) + y * sin(rotation) of their image
			 * coordinates: the lowest one becomes minRef, the highest one maxRef.
			 */

			// iterate header lines until CTRL-Z or the end of the stream is reached
			while (bin.read() != 0x1A)
			{
				// Undo the one-character lookahead made by the loop condition, so readLine() gets
				// the whole line.
				bin.reset();

				infoLine = bin.readLine();
				if (infoLine == null)
				{
					break;
				}

				// skip blank lines
				if (infoLine.length() == 0)
				{
					bin.mark(2);

					continue;
				}
				// skip lines beginning with a '!'
				else if (infoLine.charAt(0) == '!')
				{
					bin.mark(2);

					continue;
				}

				// lines beginning with a space continue the current entry
				bin.mark(2);
				nextByte = bin.read();
				while (nextByte == ' ')
				{
					// Together with the space already read, this drops a 4-character indent. The
					// continuation is joined with ",", so "REF/1,10,20" followed by "
					// 54.1,10.2" becomes "REF/1,10,20,54.1,10.2".
					bin.skip(3);
					infoLine = infoLine + "," + bin.readLine();
					bin.mark(2);
					nextByte = bin.read();
				}
				// At end of stream there is no reset. The next loop read also sees -1, and
				// readLine() returns null and ends the loop.
				if (nextByte != -1)
				{
					bin.reset();
				}

				// Only the text before the first '/' is the key; later slashes stay in the value.
				String[] entry = infoLine.trim().split("/", 2);

				if (entry[0].equals("BSB"))
				{
					// Split only at commas followed by two capitals and '=', so commas inside a
					// value survive. "NA=Foo, Bar,NU=12" gives "NA=Foo, Bar" and "NU=12".
					String[] params = entry[1].split(",(?=\\p{Upper}{2}=)");
					for (String param : params)
					{
						String[] keyValue = param.split("=", 2);
						if (keyValue[0].equals("NA"))
						{
							name = keyValue[1];
						}
						else if (keyValue[0].equals("RA"))
						{
							String[] size = keyValue[1].split(",");
							rasterSize.width = Integer.parseInt(size[0].trim());
							rasterSize.height = Integer.parseInt(size[1].trim());
						}
						else if (keyValue[0].equals("NU"))
						{
							try
							{
								chartNumber = Integer.parseInt(keyValue[1].trim());
							}
							catch (Exception e)
							{
								chartNumber = 0;
							}
						}
					}
				}
				else if (entry[0].equals("KNP"))
				{
					String[] params = entry[1].split(",(?=\\p{Upper}{2}=)");
					for (String param : params)
					{
						String[] keyValue = param.split("=", 2);
						if (keyValue[0].equals("SC"))
						{
							scale = Float.parseFloat(keyValue[1].trim());
						}
						else if (keyValue[0].equals("SK"))
						{
							// SK is in degrees. REF lines read before this entry were ranked with
							// rotation 0.
							rotation = Double.parseDouble(keyValue[1].trim());
							cosRy = Math.cos(rotation / 180.0 * Math.PI);
							sinRy = Math.sin(rotation / 180.0 * Math.PI);
						}
						else if (keyValue[0].equals("PR"))
						{
							projection = keyValue[1].trim().toUpperCase();
						}
						else if (keyValue[0].equals("UN"))
						{
							units = keyValue[1].trim().toUpperCase();
						}
					}
				}
				else if (entry[0].equals("OST"))
				{
					outputScale = Integer.parseInt(entry[1].trim());
				}
				else if (entry[0].equals("IFM"))
				{
					imageFormat = Byte.parseByte(entry[1].trim());
				}
				else if (entry[0].equals("RGB"))
				{
					String[] values = entry[1].split(",");
					// Opaque ARGB from R,G,B. "RGB/1,255,0,0" stores 0xFFFF0000 at palette[1]. An
					// index outside 0..127 throws and ends header parsing.
					int color = Integer.parseInt(values[1].trim()) << 16 | 0xff000000
						| Integer.parseInt(values[2].trim()) << 8
						| Integer.parseInt(values[3].trim());
					palette[Integer.parseInt(values[0].trim())] = color;
				}
				else if (entry[0].equals("REF"))
				{
					// values[0] is the point number and is ignored. Fields 1-2 are pixel x,y and
					// 3-4 are latitude, longitude.
					String[] values = entry[1].split(",");
					PersistedPosition ref = new PersistedPosition();
					ref.position.x = Integer.parseInt(values[1].trim());
					ref.position.y = Integer.parseInt(values[2].trim());
					ref.location.setLatitude(Double.parseDouble(values[3].trim()));
					ref.location.setLongitude(Double.parseDouble(values[4].trim()));
					this.refPoints.add(ref);

					/* Find the references with min (South) and max (North) latitude */
					double latitude = ref.location.getLatitude();
					if (latitude < latMin)
					{
						southRef = ref;
						latMin = latitude;
					}
					if (latitude > latMax)
					{
						northRef = ref;
						latMax = latitude;
					}

					// Position along the rotated x axis. With rotation 0 this is just x; with 90
					// it is y.
					double xy = ref.position.x * cosRy + ref.position.y * sinRy;
					if (xy < xMin)
					{
						minRef = ref;
						xMin = xy;
					}
					if (xy > xMax)
					{
						maxRef = ref;
						xMax = xy;
					}
				}
				else if (entry[0].equals("PLY"))
				{
					String[] values = entry[1].split(",");
					// Expects exactly number, latitude, longitude. Other counts or bad numbers are
					// logged and skipped.
					if (values.length == 3)
					{
						try
						{
							GpsPosition point = new GpsPosition();
							point.setLatitude(Double.parseDouble(values[1].trim()));
							point.setLongitude(Double.parseDouble(values[2].trim()));
							polygon.add(point);
						}
						catch (NumberFormatException e)
						{
							Log.i(TAG, String.format("polygon point couldn't be converted: "
								+ values[1] + "," + values[2]));
						}
					}
					else
					{
						Log.i(TAG, String.format("polygon point with invalid numbers of parameters: "
							+ entry[1]));
					}
				}
				else if (entry[0].equals("CED"))
				{
					String[] params = entry[1].split(",(?=\\p{Upper}{2}=)");
					for (String param : params)
					{
						String[] keyValue = param.split("=", 2);
						if (keyValue[0].equals("SE"))
						{
							try
							{
								sourceEdition = Integer.parseInt(keyValue[1].trim());
							}
							catch (NumberFormatException e)
							{
								Log.i(TAG, String.format("source edition couldn't be converted: "
									+ keyValue[1]));
							}
						}
						else if (keyValue[0].equals("RE"))
						{
							try
							{
								rasterEdition = Integer.parseInt(keyValue[1].trim());
							}
							catch (NumberFormatException e)
							{
								Log.i(TAG, String.format("rastern edition couldn't be converted: "
									+ keyValue[1]));
							}
						}
						else if (keyValue[0].equals("ED"))
						{
							try
							{
								editionDate = dateFormat.parse(keyValue[1]);
							}
							catch (ParseException e)
							{
								Log.i(TAG, String.format("edition date couldn't be converted: "
									+ keyValue[1]));
							}
						}
					}
				}
				else if (entry[0].equals("NTM"))
				{
					String[] params = entry[1].split(",(?=\\p{Upper}{2}=)");
					for (String param : params)
					{
						String[] keyValue = param.split("=", 2);
						if (keyValue[0].equals("NE"))
						{
							// edition and optional update number, separated by a dot
							String[] edition = keyValue[1].split("\\.");
							try
							{
								if (edition.length == 2)
								{
									editionNumber = Integer.parseInt(edition[0].trim());
									updateNumber = Integer.parseInt(edition[1].trim());
								}
								else if (edition.length == 1)
								{
									editionNumber = Integer.parseInt(edition[0].trim());
								}
								else
								{
									Log.i(TAG, "invalid parameter NE (NTM edition)");
								}
							}
							catch (NumberFormatException e)
							{
								// -1 is the same value used when NE is absent.
								editionNumber = -1;
								Log.i(TAG, String.format("rastern edition couldn't be converted: "
									+ keyValue[1]));
							}
						}
						else if (keyValue[0].equals("ND"))
						{
							try
							{
								editionDate = dateFormat.parse(keyValue[1]);
							}
							catch (ParseException e)
							{
								Log.i(TAG, String.format("ntm date couldn't be converted: "
									+ keyValue[1]));
							}
						}
					}
				}
				else if (entry[0].equals("DTM"))
				{
					String[] values = entry[1].split(",");
					datum = new Datum();
					// Latitude comes first, then longitude, both in arc seconds.
					datum.latitudeShift = Double.parseDouble(values[0].trim());
					datum.longitudeShift = Double.parseDouble(values[1].trim());
				}
				else if (entry[0].equals("WPX"))
				{
					String[] values = entry[1].split(",");
					// The first value is handed to the PolynomialFit constructor. A failed
					// coefficient parse leaves the field null.
					wpX = new PolynomialFit(Integer.parseInt(values[0].trim()));
					if (!wpX.parseCoefficients(values, -1.0))
					{
						wpX = null;
					}
				}
				else if (entry[0].equals("WPY"))
				{
					String[] values = entry[1].split(",");
					wpY = new PolynomialFit(Integer.parseInt(values[0].trim()));
					if (!wpY.parseCoefficients(values, -1.0))
					{
						wpY = null;
					}
				}
				else if (entry[0].equals("PWX"))
				{
					String[] values = entry[1].split(",");
					pwX = new PolynomialFit(Integer.parseInt(values[0].trim()));
					if (!pwX.parseCoefficients(values, -1.0))
					{
						pwX = null;
					}
				}
				else if (entry[0].equals("PWY"))
				{
					String[] values = entry[1].split(",");
					pwY = new PolynomialFit(Integer.parseInt(values[0].trim()));
					if (!pwY.parseCoefficients(values, -1.0))
					{
						pwY = null;
					}
				}

				bin.mark(2);
			}

			// Closing the reader also closes the underlying stream; the catch closes it after an
			// exception.
			bin.close();

			/* The floating point datum corrections */

			if ((datum != null) && ((datum.longitudeShift != 0.0) || (datum.latitudeShift != 0.0)))
			{

				for (Location iter : polygon)
				{
					// Arc seconds to degrees: 36" becomes 0.01 degree. Only the polygon points are
					// shifted, not the reference points.
					iter.setLongitude(iter.getLongitude() + datum.longitudeShift / 3600);
					iter.setLatitude(iter.getLatitude() + datum.latitudeShift / 3600);
				}

			}
		}
		catch (Exception e)
		{
			// reading BSB header failed
			Log.i(TAG, "invalid BSB header");
			try
			{
				bin.close();
			}
			catch (IOException e2)
			{
				// the header is already given up as invalid
			}
		}

		/* The chart is usable with a scale and at least two reference points */
		if (scale != 0 && this.refPoints.size() >= 2)
			valid = Boolean.TRUE;

		return Boolean.TRUE;
	}

	protected Boolean load(InputStream file)
	{
		

		InputStreamReader reader;
		try
		{
			 // Header text is read as ISO-8859-1. The platform default is used only if that
			 // charset cannot be created.
			 reader = new InputStreamReader(file,"ISO-8859-1"); 
		}
		catch (Exception e )
		{
			reader=new InputStreamReader(file);
		}
	
		BufferedReader bin = new BufferedReader( reader);


		return parse(bin);

	}
	
	
	/**
	 * Returns FALSE when there is no AssetManager or the asset cannot be opened. Otherwise it
	 * returns the result of parse.
	 */
	protected Boolean	loadAsset(String filename)
	{
		if (MarineNavigator.getAssetManager() == null)
		{
			// if there is no AssetManager reference we just can't continue!
			return Boolean.FALSE;
		}

		// first try to load chart file
		try     {
			InputStreamReader reader;
			InputStream infile=MarineNavigator.getAssetManager().open(filename);
			
			try
			{
				 reader = new InputStreamReader(infile,"ISO-8859-1"); 
			}
			catch (UnsupportedEncodingException e )
			{
				reader=new InputStreamReader(infile);
			}
		
			BufferedReader bin = new BufferedReader( reader);

			return parse(bin);

		}
		catch (IOException e)
		{
			Log.i(TAG, String.format("Cannot open asset %s", filename));

			return Boolean.FALSE;
		}
	} 
	public BsbChart(File file)
	{
		

		this.datum = new BsbChart.Datum();

		this.rasterSize = new CursorState();
		
		// -1 until assigned elsewhere; parse never sets it.
		chartId = -1;

		scale = 0;

		rotation = 0;

		// dateFormat is transient, so a constructor must set it before parse uses it for ED= and
		// ND=.
		dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		/* palette will be read from charts */
		palette = new int[128];

		refPoints = new ArrayList<PersistedPosition>();

		/* Max markers not yet set */
		maxRef = minRef = null;

		valid = false;

		/* REF and PLY info initially seen as optional */
		polygon = new ArrayList<GpsPosition>();

		// -1 marks a field that the header did not supply, since parse only overwrites what it
		// finds.
		sourceEdition = rasterEdition = editionNumber = updateNumber = -1;

		/* read chart information header */
		try
		{

			FileInputStream infile = new FileInputStream(file);

			try
			{
				this.load(infile);

			}
			catch (Exception e)
			{
				Log.i(TAG, "invalid BSB header");
			}

		}
		catch (Exception e)  { Log.i(TAG, "invalid BSB header");}
	}

	protected BsbChart()
	{
		this.datum = new BsbChart.Datum();
		this.rasterSize = new CursorState();
		chartId = -1;
		scale = 0;
		rotation = 0;
		dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

		/* palette will be read from charts */
		palette = new int[128];

		refPoints = new ArrayList<PersistedPosition>();

		valid = false;

		/* REF and PLY info initially seen as optional */
		polygon = new ArrayList<GpsPosition>();

		/* Max markers not yet set */
		maxRef = minRef = null;

		sourceEdition = rasterEdition = editionNumber = updateNumber = -1;

	}


	public BsbChart(InputStream infile)
	{
		
		scale = 0;

		rotation = 0;
		
		this.datum = new BsbChart.Datum();
		this.rasterSize = new CursorState();

		chartId = -1;

		dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		

		/* palette will be read from charts */
		palette = new int[128];

		refPoints = new ArrayList<PersistedPosition>();

		valid = false;

		/* REF and PLY info initially seen as optional */
		polygon = new ArrayList<GpsPosition>();

		sourceEdition = rasterEdition = editionNumber = updateNumber = -1;

		/* read chart information header */
		this.load(infile);
		
	}
}
