package ec.europa.eu.smartmonitor.imlib.net;

/**
 * A discovered host, the progress type of NetworkDiscoveryAbstract (whose discovery does nothing).
 */
public class HostParcellable {
}
