/*
 * Holds one set of network settings as strings. The constructor sets them once, the getters read
 * them back, and no method changes them afterwards.
 */
package com.pelnono.platform.wifi;

public class NetParams {

	private String address;
	private String broadcast;
	private String domains;
	private String gateway;
	private String nameservers;
	private String netmask;
	
	/**
	 * Parameter order differs from field order: netmask comes second and broadcast last, so
	 * callers must follow this order.
	 */
	public NetParams(String address, String netmask, String nameservers, String gateway, String domains, String broadcast) {
		this.address = address;
		this.broadcast = broadcast;
		this.domains = domains;
		this.gateway = gateway;
		this.nameservers = nameservers;
		this.netmask = netmask;
	}
	
	private NetParams() {
	}

	public String getAddress() {
		return address;
	}

	public String getBroadcast() {
		return broadcast;
	}

	public String getDomains() {
		return domains;
	}

	public String getGateway() {
		return gateway;
	}

	public String getNameservers() {
		return nameservers;
	}

	public String getNetmask() {
		return netmask;
	}
}
