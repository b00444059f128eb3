/*
 * Plain holder of a server's address, ports, protocol, zone and clock, each kept as a string.
 */
package com.zalvonor.tv.model;

public class ServerInfo {
    public String url;
    public String port;
    public String https_port;
    public String server_protocol;
    public String rtmp_port;
    public String timezone;
    public String timestamp_now;
    public String time_now;
}
