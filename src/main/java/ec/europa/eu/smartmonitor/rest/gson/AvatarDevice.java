/*
 * One device of an avatar, identified by hash, with OS and hardware text.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class AvatarDevice {
    public String hash, osname, osversion, model, hardware;
}
