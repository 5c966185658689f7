/*
 * Dashboard panel that shows the ship's position, course, speed and clock, a waypoint panel, a
 * route-point panel and a satellite signal icon. NavigationListener callbacks push the data in,
 * and each one reads the format, unit and heading preferences at call time, so a changed setting
 * shows on the next update. A null position or a null bearingType hides the matching views rather
 * than clearing their text. Course and bearings are turned from true to magnetic by subtracting
 * the declination when HeadingMode is MAGNETIC.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.taldevan.marinenavigator2serial.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class GpsDashboardView extends FrameLayout implements NavigationListener {
	private SharedPreferences prefs;
	private SimpleDateFormat timeFormat;
	private TextView shipSogView;
	private TextView shipCogView;
	private TextView shipLatView;
	private TextView shipLonView;
	private TextView timeView;
	private ImageView gpsStatusView;
	private View waypointView;
	private TextView markLatView;
	private TextView markLonView;
	private TextView markDisView;
	private TextView markBrgView;
	private TextView markEtaView;
	private View routePointView;
	private TextView rtpLatView;
	private TextView rtpLonView;
	private TextView rteTotalView;
	private TextView rteEtaView;
	private TextView rtpBrgView;
	/**
	 * The smaller screen side sets the icon size, so the icon has the same size in portrait and
	 * landscape.
	 */
	private int minDimension;

	public GpsDashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dash_board_gps, this);
		shipLatView = ((TextView) findViewById(R.id.ship_lat));
		shipLonView = ((TextView) findViewById(R.id.ship_lon));
		shipSogView = ((TextView) findViewById(R.id.ship_sog));
		shipCogView = ((TextView) findViewById(R.id.ship_cog));
		timeView = ((TextView) findViewById(R.id.time));
		gpsStatusView = ((ImageView) findViewById(R.id.ship_gps_status));
		waypointView = findViewById(R.id.waypoint);
		markLatView = ((TextView) findViewById(R.id.mark_lat));
		markLonView = ((TextView) findViewById(R.id.mark_lon));
		markBrgView = ((TextView) findViewById(R.id.mark_brg));
		markDisView = ((TextView) findViewById(R.id.mark_dis));
		markEtaView = ((TextView) findViewById(R.id.mark_eta));
		routePointView = findViewById(R.id.routepoint);
		rtpLatView = ((TextView) findViewById(R.id.rtp_lat));
		rtpLonView = ((TextView) findViewById(R.id.rtp_lon));
		rtpBrgView = ((TextView) findViewById(R.id.rtp_brg));
		rteTotalView = ((TextView) findViewById(R.id.rte_total));
		rteEtaView = ((TextView) findViewById(R.id.rte_eta));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		minDimension = Math.min(metrics.heightPixels, metrics.widthPixels);
	}

	@Override
	public void onPositionChanged(GpsPosition position, float persistentMagDecl) {
		if (position != null) {
			// The preference is stored as a string and must hold an integer, because parseInt
			// throws on any other text.
			int fmt = Integer.parseInt(prefs.getString("position_format", "0"));
			shipLatView.setText(String.format("%s",
					position.formatLatitude(fmt)));
			shipLonView.setText(String.format("%s",
					position.formatLongitude(fmt)));
			timeView.setText(timeFormat.format(new Date(System
					.currentTimeMillis())));
			shipLatView.setVisibility(View.VISIBLE);
			shipLonView.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.VISIBLE);
			boolean isMagnetic = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
			// A declination of 0 keeps the bearing true; otherwise the bearing is moved from true
			// to magnetic.
			float trueOrMagnetic = isMagnetic ? persistentMagDecl : 0.0f;
			// Adding 360 before the modulo keeps negative results in range; for example, bearing 5
			// with declination 10 gives -5 + 360 = 355.
			shipCogView.setText(String.format("%3d\u00b0",
					(Math.round(position.getBearing() - trueOrMagnetic) + 360) % 360));
			// Speed is converted from metres per second: 0, 3 and unknown values give knots (5 m/s
			// gives 9.7 kn), 1 gives km/h and 2 gives mph.
			switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
			case 1:
				shipSogView.setText(String.format("%.1f km/h",
						position.getSpeed() * 3.6d));
				break;
			case 0:
			case 3:
			default:
				shipSogView.setText(String.format("%.1f kn",
						position.getSpeed() * 3600.0F / 1852.0F));
				break;
			case 2:
				shipSogView.setText(String.format("%.1f mph",
						position.getSpeed() * 3600.0F / 1609.344F));
				break;
			}
			shipSogView.setVisibility(View.VISIBLE);
			shipCogView.setVisibility(View.VISIBLE);
		} else {
			shipLatView.setVisibility(View.GONE);
			shipLonView.setVisibility(View.GONE);
			timeView.setVisibility(View.GONE);
			shipSogView.setVisibility(View.GONE);
			shipCogView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onGpsDisabled(String status) {
		setGpsStatus(null);
		shipLatView.setVisibility(View.GONE);
		shipLonView.setVisibility(View.GONE);
		timeView.setVisibility(View.GONE);
		shipCogView.setVisibility(View.GONE);
		shipSogView.setVisibility(View.GONE);
	}

	@Override
	public void onGpsEnabled(String status) {
		setGpsStatus(null);
		shipLatView.setVisibility(View.GONE);
		shipLonView.setVisibility(View.GONE);
		timeView.setVisibility(View.GONE);
		shipCogView.setVisibility(View.GONE);
		shipSogView.setVisibility(View.GONE);
	}

	@Override
	public void onRouteChanged(GpsPosition position, float brg, float persistentMagDecl, float dst, String bearingType, long eta) {
		if (position != null) {
			int fmt = Integer.parseInt(prefs.getString("position_format", "0"));
			rtpLatView.setText(String.format("%s",
					position.formatLatitude(fmt)));
			rtpLonView.setText(String.format("%s",
					position.formatLongitude(fmt)));
			routePointView.setVisibility(View.VISIBLE);
		} else {
			routePointView.setVisibility(View.GONE);
		}
		if (bearingType != null) {
                        boolean isMagnetic = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
                        float trueOrMagnetic = isMagnetic ? persistentMagDecl : 0.0f;
			rtpBrgView.setText(String.format("%3d\u00b0",
					(Math.round(brg - trueOrMagnetic) + 360) % 360));
			float dis;
			String unit;
			// Same unit mapping as the speed: 0, 3 and unknown values give nautical miles, 1 gives
			// kilometres and 2 gives statute miles.
			switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
			case 1:
				dis = dst / 1000.0F;
				unit = "km";
				break;
			case 0:
			case 3:
				dis = dst / 1852.0F;
				unit = "nm";
				break;
			case 2:
				dis = dst / 1609.344F;
				unit = "mi";
				break;
			default:
				dis = dst / 1852.0F;
				unit = "nm";
				break;
			}
			// Fewer decimals as the distance grows keep the field width near five digits; for
			// example, 5556 m gives "3.000 nm" and 250 km gives "135.0 nm".
			if (dis < 10.0F) {
				rteTotalView.setText(String.format("%5.3f %s", dis,
						unit));
			} else if (dis < 100.0F) {
				rteTotalView.setText(String.format("%5.2f %s", dis,
						unit));
			} else if (dis < 1000.0F) {
				rteTotalView.setText(String.format("%5.1f %s", dis,
						unit));
			} else {
				rteTotalView.setText(String.format("%5.0f %s", dis,
						unit));
			}
			// A negative ETA means none is known; otherwise the seconds become milliseconds for
			// Date and show as local HH:mm.
			if (eta < 0L) {
				rteEtaView.setText("--:--");
			} else {
				rteEtaView.setText("" + timeFormat.format(new Date(eta * 1000L)));
			}
			rtpBrgView.setVisibility(View.VISIBLE);
			rteTotalView.setVisibility(View.VISIBLE);
			rteEtaView.setVisibility(View.VISIBLE);
		} else {
			rtpBrgView.setVisibility(View.GONE);
			rteTotalView.setVisibility(View.GONE);
			rteEtaView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onMarkRouteChanged(float brg, float persistentMagDecl, float dst, long eta, String bearingType) {
		if ((bearingType != null)) {
                        boolean isMagnetic = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
                        float trueOrMagnetic = isMagnetic ? persistentMagDecl : 0.0f;
			markBrgView.setText(String.format("%3d\u00b0",
					(Math.round(brg - trueOrMagnetic) + 360) % 360));
			float dis;
			String unit;
			switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
			case 1:
				dis = dst / 1000.0F;
				unit = "km";
				break;
			case 0:
			case 3:
				dis = dst / 1852.0F;
				unit = "nm";
				break;
			case 2:
				dis = dst / 1609.344F;
				unit = "mi";
				break;
			default:
				dis = dst / 1852.0F;
				unit = "nm";
				break;
			}
			if (dis < 10.0F) {
				markDisView.setText(String.format("%5.3f %s", dis,
						unit));
			} else if (dis < 100.0F) {
				markDisView.setText(String.format("%5.2f %s", dis,
						unit));
			} else if (dis < 1000.0F) {
				markDisView.setText(String.format("%5.1f %s", dis,
						unit));
			} else {
				markDisView.setText(String.format("%5.0f %s", dis,
						unit));
			}
			if (eta < 0L) {
				markEtaView.setText("--:--");
			} else {
				markEtaView.setText("" + timeFormat.format(new Date(eta * 1000L)));
			}
			markBrgView.setVisibility(View.VISIBLE);
			markDisView.setVisibility(View.VISIBLE);
			markEtaView.setVisibility(View.VISIBLE);
		} else {
			markBrgView.setVisibility(View.GONE);
			markDisView.setVisibility(View.GONE);
			markEtaView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setGpsStatus(GpsStatus gpsStatus) {
		// For a 720-pixel minimum side the icon is 180 by 72 pixels.
		int iconWidth = minDimension / 4;
		int iconHeight = minDimension / 10;
		Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight,
				Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bitmap);
		Paint p = new Paint();
		p.setStrokeWidth(0.0F);
		// With no status or no satellite slots, the icon shows only the reference lines.
		if ((gpsStatus != null) && (gpsStatus.getMaxSatellites() > 0)) {
			Iterable<GpsSatellite> sats = gpsStatus.getSatellites();
			GpsSatellite[] heard = new GpsSatellite[gpsStatus.getMaxSatellites()];
			int numSats = 0;
			Iterator<GpsSatellite> it = sats.iterator();
			GpsSatellite s;
			while (it.hasNext()) {
				s = it.next();
				// Only satellites with a positive SNR get a bar; the others are left out of the
				// count and the bar width.
				if (s.getSnr() > 0.0F) {
					heard[numSats] = s;
					numSats++;
				}
			}
			if (numSats > 0) {
				int spacing = 4;
				// The bars share the width left after a 2-pixel margin on each side; for example,
				// 8 satellites in 180 pixels give 22 pixels each.
				int barWidth = (iconWidth - spacing) / numSats;
				int x1 = spacing / 2;
				for (int i = 0; i < numSats; i++) {
					float snr = heard[i].getSnr();
					// A satellite used in the fix goes from red to yellow over SNR 0 to 30 and
					// from yellow to green over 30 to 60, and is pure green from 60 up; one not in
					// the fix is grey.
					if (heard[i].usedInFix()) {
						if (snr < 30.0F) {
							p.setARGB(255, 255, (int) (255.0F * snr / 30.0F),
									0);
						} else if (snr < 60.0F) {
							p.setARGB(255, (int) (255.0F * (60.0F - snr)
									/ 30.0F), 255, 0);
						} else {
							p.setARGB(255, 0, 255, 0);
						}
					} else {
						p.setColor(Color.GRAY);
					}
					p.setStyle(Style.FILL);
					int x2 = x1 + barWidth;
					// The bar height scales SNR against 60, and anything at or above 60 fills the
					// icon; for example, SNR 30 on a 72-pixel icon puts the top at y = 36.
					int y1 = snr < 60.0F ? (int) ((60.0F - snr)
							* iconHeight / 60.0F) : 0;
					int y2 = iconHeight - 1;
					c.drawRect(x1, y1, x2, y2, p);
					// Each bar is filled first, then given a black outline in the same rectangle.
					p.setColor(Color.BLACK);
					p.setStyle(Style.STROKE);
					c.drawRect(x1, y1, x2, y2, p);
					x1 = x2;
				}
			}
		}
		c.drawLine(0.0F, iconHeight, iconWidth, iconHeight, p);
		Paint dash = new Paint(p);
		dash.setPathEffect(new DashPathEffect(new float[] { 5.0F, 5.0F }, 0.0F));
		// The dashed lines at two thirds of the height, one third and the top mark SNR 20, 40 and
		// 60 on the bar scale.
		int y1 = iconHeight * 4 / 6;
		c.drawLine(0.0F, y1, iconWidth, y1, dash);
		y1 = iconHeight * 2 / 6;
		c.drawLine(0.0F, y1, iconWidth, y1, dash);
		c.drawLine(0.0F, 0.0F, iconWidth, 0.0F, dash);
		gpsStatusView.setImageBitmap(bitmap);
	}

	@Override
	public void setMarkPosition(GpsPosition gpsPosition) {
		if (gpsPosition != null) {
			int fmt = Integer.parseInt(prefs.getString("position_format", "0"));
			markLatView.setText(String.format("%s",
					gpsPosition.formatLatitude(fmt)));
			markLonView.setText(String.format("%s",
					gpsPosition.formatLongitude(fmt)));
			waypointView.setVisibility(View.VISIBLE);
		} else {
			waypointView.setVisibility(View.GONE);
		}
	}
}
