/*
 * Throughput result; boxed fields left null are left out of the JSON by a default Gson.
 */
package ec.europa.eu.smartmonitor.rest.gson;

public class DownloadUploadTestResultRequest {
    public Integer bytes, speed, threads;
    public Long nanosec, res_memory_available, res_memory_total, res_netuse_rx, res_netuse_tx;
}
