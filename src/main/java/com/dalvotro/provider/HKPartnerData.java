/*
 * Plain holder for one partner entry filled by setters; partnerId and rank can only be set, as
 * they have no getter here, and text fields start as "".
 */
package com.dalvotro.provider;

/**
 * One partner entry of the server's list, with the fields of HKPartner.PartnerColumns. It is
 * shown, not stored.
 */
public class HKPartnerData {
	private int partnerId;
	private String name = "";
	private String actionUrl = "";
	private String iconUrl = "";
	private int rank;

	public void setPartnerId(int partnerId) {
		this.partnerId = partnerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
