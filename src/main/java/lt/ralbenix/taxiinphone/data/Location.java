package lt.ralbenix.taxiinphone.data;

/**
 * Plain holder. The address is the text shown for each stop.
 */
public class Location {
	public double latitude;
	public double longitude;
	public String address;
}
