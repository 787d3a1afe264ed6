/*
 * Tracks how far a set of locations spreads from the first non-null one. Each location is mapped
 * to Earth-centred Cartesian coordinates on a sphere, and the largest straight-line distance from
 * the origin is kept as the radius.
 */
package com.cyvotor.igo.javaclient.matek;

import android.location.Location;

public class GeoArea {
	
	private Location origin;
	private float[] metric_origin;
	private float maxDistance;
	
	private static double metric_R = 6366197.7236758135;
	
	public GeoArea(Location location) {
		this.origin = location;
		if ( this.origin != null ) {
			this.metric_origin = getMetricLocation(origin);
		}
		
		maxDistance=0;
	}
	
	public void extend(Location l) {
		// Without an origin, the first non-null location becomes it and the radius stays 0.
		if ( this.origin == null ) {
			this.origin = l;
			if ( this.origin!=null ) {
				this.metric_origin = getMetricLocation(origin);
			}
		} else {
			if ( l != null ) {
				float[] m = getMetricLocation(l);
				float diff = metricLocationDiff(m,metric_origin);
				
				maxDistance = Math.max(maxDistance, diff);
			}
		}
	}

	public static float metricLocationDiff(float[] m1, float[] m2) {
		float dx = m1[0]-m2[0];
		float dy = m1[1]-m2[1];
		float dz = m1[2]-m2[2];
		return (float) Math.sqrt(dx*dx+dy*dy+dz*dz);
	}
	
	public double metricRadius() {
		return maxDistance;
	}
	
	public static float[] getMetricLocation(Location l) {
		// Altitude is added to the sphere radius. Example: latitude 0, longitude 0 maps to (R, 0,
		// 0). Coordinates are stored as float, which gives steps of 0.5 m at this magnitude.
		double R = metric_R+l.getAltitude();
		
		double rad_phi = l.getLatitude()*Math.PI/180;
		
		double sinz = R*Math.sin(rad_phi);
		double cosz = R*Math.cos(rad_phi);
		
		double rad_lambda = l.getLongitude()*Math.PI/180;
		
		double siny = Math.sin(rad_lambda)*cosz;
		
		double cosx = Math.cos(rad_lambda)*cosz;
		
		float result[] = new float[3];
		
		result[0] = (float)cosx;
		result[1] = (float)siny;
		result[2] = (float)sinz;
		
		return result;
	}
}
