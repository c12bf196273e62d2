package net.caldetra.mea.model.entity.beacon;

/**
 * One beacon event TrackingRequest reports: what happened (e.g. "enter" or "exit" of a region)
 * and the beacon region's id.
 */
public class BeaconTracking {

    private final String mTrackingType;
    private final String mRegionID;

    public BeaconTracking(String trackingType, String regionID) {
        mTrackingType = trackingType;
        mRegionID = regionID;
    }

    public String getTrackingType() {
        return mTrackingType;
    }

    public String getRegionID() {
        return mRegionID;
    }
}
