package com.galdara.taxi.fragments;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.View;

import com.galdara.taxi.R;
import com.galdara.taxi.common.location.LocationProvider;
import com.galdara.taxi.common.utils.Flavour;
import com.galdara.taxi.models.DriverInfo;
import com.galdara.taxi.models.Enums;
import com.galdara.taxi.models.UserInfo;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Keeps route, position markers and nearby drivers as options objects and redraws them all on each
 * updateMap call, because clear() wipes everything from the map.
 */
public class RouteMapFragment extends SupportMapFragment{
	private GoogleMap mMap;
	private PolylineOptions mPolyLine;
	private CircleOptions mStart, mFinish;
	private MarkerOptions mMyMarker, mDriverMarker;
	private DriverInfo[] drivers = new DriverInfo[0];
	private View myLocBtn, driverLocBtn;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mMap = getMap();
		if (mMap != null) {
			MapsInitializer.initialize(getActivity());
            mMap.getUiSettings().setCompassEnabled(false);
			mMap.setMyLocationEnabled(false);
			mMap.getUiSettings().setMyLocationButtonEnabled(true);
		}
	}

	/**
	 * Set polyline and start circle position to know that it is route map
	 * 
	 * @param points - basic points for polyline
	 */
	public void setRoute(final LatLng[] points) {
		// An empty array is ignored and leaves any earlier route in place; a null array throws
		// here.
		if (mMap != null && points.length != 0) {

            mPolyLine = new PolylineOptions().add(points);
            mPolyLine.color(Flavour.getBuildType() == Flavour.Type.SIMPLE ? Color.parseColor("#fd2a26") : Color.BLACK);

			mPolyLine.width(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
											getActivity().getResources().getDisplayMetrics()));
			mStart = new CircleOptions().center(points[0]).fillColor(Color.GREEN);
			// A single point gives a start circle only, and no finish from an earlier, longer route.
			if(points.length > 1) {
				mFinish = new CircleOptions().center(points[points.length-1]).fillColor(Color.RED);
			} else {
				mFinish = null;
			}
		}
	}

	/**
	 * Set your MarkerOption position. Also this flag show you that it is My Position map
	 */
	public void setMyPosition() {
		if (mMap != null) {
			Location lastKnownLocation = LocationProvider.getCurrentLocation();
			if (lastKnownLocation != null) {
				LatLng myPosition = new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
				if (mMyMarker == null) {
					mMyMarker = new MarkerOptions();
				}
				mMyMarker.position(myPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.user_map_pin));
				// setButtons must run before this, or myLocBtn is still null and this line throws.
				myLocBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Set driver position
	 * 
	 * @param driverPosition position of driver
	 */
	public void setDriverPosition(final LatLng driverPosition) {
		if (mMap != null) {
			if (mDriverMarker == null) {
				mDriverMarker = new MarkerOptions();
			}
			mDriverMarker.position(driverPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.driver_map_pin));
			// Needs setButtons first, same as setMyPosition.
			driverLocBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Change screen camera
	 */
	private void updateBounds() {
		if (mMap != null) {
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			if (mPolyLine != null) {
				// Only the first and last route points are taken, so a route that bends outside
				// them can be cut off by the camera.
				builder.include(mPolyLine.getPoints().get(0));
				builder.include(mPolyLine.getPoints().get(mPolyLine.getPoints().size() - 1));
			} else {
				if (mMyMarker != null) {
					builder.include(mMyMarker.getPosition());
				}
				if (mDriverMarker != null) {
					builder.include(mDriverMarker.getPosition());
				}
			}
			// With only my position there is nothing to span, so it centres at a fixed zoom of 15
			// instead.
			if (mPolyLine == null && mDriverMarker == null && mMyMarker != null) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMyMarker.getPosition(), 15f));
			} else {
				try {
					// build() throws when nothing was included, for example with no route and no
					// markers, as getView() does once the view is gone; the empty catch then leaves
					// the camera where it was.
					final LatLngBounds bounds = builder.build();
					// The bounds are fitted, with 100 px padding, into the map view's own size.
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, getView().getWidth(), getView().getHeight(), 100));
					// A one-point route gives zero-size bounds, so zoom is set to 17 afterwards.
					if (mPolyLine != null && mPolyLine.getPoints().size() == 1){
						mMap.moveCamera(CameraUpdateFactory.zoomTo(17f));
					}
				} catch (Exception e){

				}
			}
		}
	}

	/**
	 * Draws the route polyline and markers onto the google map's surface
	 * @param needBounds is camera moves to basic bounds or not
	 */
	public void updateMap(final boolean needBounds) {
		if (mMap != null) {
			// Everything added below is redrawn from the stored options, so the order of these
			// calls decides what draws on top.
			mMap.clear();
			if (mMyMarker != null) {
				mMap.addMarker(mMyMarker);
			}
			if (mDriverMarker != null) {
				mMap.addMarker(mDriverMarker);
			}
			// Bounds come from stored options only; they are fitted once the map's view is laid
			// out and its size is known.
			if(needBounds) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						updateBounds();
					}
				});
			}
			if (mPolyLine != null) {
				mMap.addPolyline(mPolyLine);
				mMap.addCircle(mStart);
				mMap.addMarker(new MarkerOptions().position(mStart.getCenter()).title("Start").icon(BitmapDescriptorFactory.fromResource(R.drawable.start_map_pin2)));

				//display car pins on googlemap only while the order is not yet in progress
				if(UserInfo.getInstance(getActivity()).getOrder().getOrderStt().ordinal() < Enums.OrderStt.InProgress.ordinal()) {
					// Nearby cars are only drawn when a route is set.
					for (DriverInfo info : drivers) {
						mMap.addMarker(new MarkerOptions().position(new LatLng(info.GPSLat, info.GPSLon)).icon(BitmapDescriptorFactory.fromResource(R.drawable.car_black)));
					}
				}

				if(mFinish != null) {
					mMap.addMarker(new MarkerOptions().position(mFinish.getCenter()).title("Finish").icon(BitmapDescriptorFactory.fromResource(R.drawable.finish_map_pin2)));
					mMap.addCircle(mFinish);
				}
			}
		}
	}

	/**
	 * set location of drivers around the order
	 *
	 * @param drivers driver list
	 */
	public void setDrivers(final DriverInfo[] drivers) {
		this.drivers = drivers;
	}

	public void setButtons(final View driver, final View my) {
		myLocBtn = my;
		driverLocBtn = driver;
		myLocBtn.setOnClickListener(new Clicker());
		driverLocBtn.setOnClickListener(new Clicker());
	}

	private class Clicker implements View.OnClickListener {

		@Override
		public void onClick(final View view) {
			switch (view.getId()) {
				case R.id.to_my_loc:
					// The marker is null until setMyPosition or setDriverPosition has run; the
					// buttons stay hidden until then.
					getMap().moveCamera(CameraUpdateFactory.newLatLng(mMyMarker.getPosition()));
					break;
				case R.id.to_dr_loc:
					getMap().moveCamera(CameraUpdateFactory.newLatLng(mDriverMarker.getPosition()));
					break;
			}
		}
	}
}
