/*
 * Serializable request call data that RequestFragment saves in its Bundle and RequestAdapter
 * matches by callID; the four flags choose which info icons are shown.
 */
package lt.ralbenix.taxiinphone.data;

import java.io.Serializable;
import java.util.Date;

public class RequestCall implements Serializable{
	private static final long serialVersionUID = 3033500692287236575L;
	
	public Date delayedCallTime;
	public int callID;

	public Location startLocation;
	public Location finishLocation;

	public String dispatchName;
	public String comment;
	/**
	 * Optional intermediate stops; null hides the between row in RequestFragment.
	 */
	public Location[] midLocations;
	public String passengerMessage;

	/**
	 * Absolute expiry moment that RequestFragment counts down to.
	 */
	public Date expireTime;
	
	public boolean fitForInvalids;
	public boolean roundAbout;
	public boolean extraSeats;
	public boolean fitForAnimals;

}
