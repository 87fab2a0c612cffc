/*
 * Plain holder for one category row, filled through its setters and read through its getters; text
 * fields start as "" and numbers as 0, and setters store their argument as it is.
 */
package com.dalvotro.provider;

/**
 * One row of the category table (HKNewsCategory.NewsCategoryColumns). Unset text reads "".
 */
public class HKNewsCategoryData {
	private int categoryId;
	private String name = "";
	private String iconUrl = "";
	private String iconPath = "";
	private int status;
	private int orderNum;
	private String data0 = "";
	private String data1 = "";
	private String data2 = "";

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * iconPath, status and the data fields have no setter in this class, so through it they keep
	 * those starting values.
	 */
	public String getIconPath() {
		return iconPath;
	}

	public int getStatus() {
		return status;
	}

	public int getOrderNum() {
		return orderNum;
	}

	public void setOrderNum(int orderNum) {
		this.orderNum = orderNum;
	}

	public String getData0() {
		return data0;
	}

	public String getData1() {
		return data1;
	}

	public String getData2() {
		return data2;
	}
}
