package ec.europa.eu.smartmonitor.common.service;

/**
 * Activities bound to the service should implement this interface, in order to be connected correctly.
 */
public interface IApplicationBindedToService {

    /** retrieves the ServiceManager instance **/
    ServiceManager getServiceManager();

    /** this should call "getServiceManager().bind()" **/
    void initiateConnectionToService();

    /** this should call "getServiceManager().unbind()" **/
    void disconnectFromService();
}
