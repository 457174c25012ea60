package ec.europa.eu.smartmonitor.rest.gson;

/** A device linked to an avatar; the times are ISO 8601 strings, endtime null while linked. */
public class AvatarLink {
    public int deviceid;
    public String devicehash, devicename, starttime, endtime;
}
