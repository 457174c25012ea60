package ec.europa.eu.smartmonitor.rest.gson;

/** Counts of one device (devicehash null: all devices) over one period (mode null: all time). */
public class AvatarStat {
    public String devicehash, mode;
    public int cell, wifi, tests, points;
}
