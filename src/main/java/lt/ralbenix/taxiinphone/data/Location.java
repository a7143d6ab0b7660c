/*
 * Serializable point with coordinates and an address, used for request stops.
 */
package lt.ralbenix.taxiinphone.data;

import java.io.Serializable;

public class Location implements Serializable {
	private static final long serialVersionUID = 1L;

	public double latitude;
	public double longitude;
	public String address;
}
