/*
 * Copies a GSM or CDMA cell location into plain ints so it can be carried in a Parcel. The public
 * constructor picks the field group by runtime type. writeToParcel writes a type tag followed by
 * that group only, and the private Parcel constructor reads the same sequence back, so the two
 * must change together. Any tag other than GSM is handled as CDMA on both sides.
 */
package ec.europa.eu.smartmonitor.beans;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Simple class used to hold a snapshot of
 * a CellLocation object
 *
 */
public class ParcelableCellLocation implements Parcelable {

	/**
	 * Android uses this to rebuild instances from a parcel; it hands the parcel to the private
	 * constructor below.
	 */
	public static final Parcelable.Creator<ParcelableCellLocation> CREATOR = new Parcelable.Creator<ParcelableCellLocation>() {
		@Override
		public ParcelableCellLocation createFromParcel(Parcel in) {
			return new ParcelableCellLocation(in);
		}
		
		@Override
		public ParcelableCellLocation[] newArray(int size) {
			return new ParcelableCellLocation[size];
		}
	};
	
	/**
	 * Selects which field group is valid; its default of 0 equals the GSM type.
	 */
	private int locationType;
	
	public final static int PARCELABLECELLLOCATION_TYPE_GSM = 0;
	public final static int PARCELABLECELLLOCATION_TYPE_CDMA = 1;
	
	/**GsmCellLocation*/
	private int cid;
	private int lac;
	private int psc;

	/**CdmaCellLocation*/
	private int baseStationLatitude;
	private int baseStationLongitude;
	private int networkId;
	private int systemId;
	private int baseStationId;
	
	/**
	 * A location that is neither GSM nor CDMA, or null, sets nothing, so the object reads as GSM
	 * with cid, lac and psc all 0.
	 */
	public ParcelableCellLocation(CellLocation location){
				
		if( location instanceof GsmCellLocation){			
			this.setLocationType(PARCELABLECELLLOCATION_TYPE_GSM);			
			this.setCid(((GsmCellLocation)location).getCid());
			this.setLac(((GsmCellLocation)location).getLac());
			this.setPsc(((GsmCellLocation)location).getPsc());
		}else if(location instanceof CdmaCellLocation){
			this.setLocationType(PARCELABLECELLLOCATION_TYPE_CDMA);			
			this.setBaseStationLatitude(((CdmaCellLocation)location).getBaseStationLatitude());
			this.setBaseStationLongitude(((CdmaCellLocation)location).getBaseStationLongitude());
			this.setNetworkId(((CdmaCellLocation)location).getNetworkId());
			this.setSystemId(((CdmaCellLocation)location).getSystemId());
			this.setBaseStationId(((CdmaCellLocation)location).getBaseStationId());
		}
		
	}	
	
	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The tag goes first so the reader knows which group follows: a GSM snapshot writes 4 ints
		// in all, a CDMA snapshot writes 6.
		dest.writeInt(locationType);
		if(locationType == PARCELABLECELLLOCATION_TYPE_GSM){
			dest.writeInt(cid);
			dest.writeInt(lac);
			dest.writeInt(psc);
		}else{
			dest.writeInt(baseStationLatitude);
			dest.writeInt(baseStationLongitude);
			dest.writeInt(networkId);
			dest.writeInt(systemId);
			dest.writeInt(baseStationId);
		}
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes; any mismatch would shift every later value.
	 */
	private ParcelableCellLocation(Parcel in) {
		locationType = in.readInt();
		if(locationType == PARCELABLECELLLOCATION_TYPE_GSM){
			this.setCid(in.readInt());
			this.setLac(in.readInt());
			this.setPsc(in.readInt());
		}else{
			this.setBaseStationLatitude(in.readInt());
			this.setBaseStationLongitude(in.readInt());
			this.setNetworkId(in.readInt());
			this.setSystemId(in.readInt());
			this.setBaseStationId(in.readInt());
		}

	}
	
	public void setLocationType(int locationType) {
		this.locationType = locationType;
	}
	
	public void setCid(int cid) {
		this.cid = cid;
	}

	public void setLac(int lac) {
		this.lac = lac;
	}

	public void setPsc(int psc) {
		this.psc = psc;
	}

	public void setBaseStationLatitude(int baseStationLatitude) {
		this.baseStationLatitude = baseStationLatitude;
	}

	public void setBaseStationLongitude(int baseStationLongitude) {
		this.baseStationLongitude = baseStationLongitude;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public void setSystemId(int systemId) {
		this.systemId = systemId;
	}

	public void setBaseStationId(int baseStationId) {
		this.baseStationId = baseStationId;
	}
	
}
