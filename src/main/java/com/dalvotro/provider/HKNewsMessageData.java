/*
 * Plain holder for one message row: its ids, text, image links and local paths, week day,
 * timestamp and priority. Text fields start as "" and numbers as 0, so a getter returns null only
 * if a setter was given null, since setters store their argument as it is. Nothing here checks or
 * links one field to another.
 */
package com.dalvotro.provider;

/**
 * One row of the message table (HKNewsMessage.NewsMessageColumns). Unset text reads "".
 */
public class HKNewsMessageData {
	/**
	 * serverId and timestamp are the only 64-bit fields; the other ids and priority are int.
	 */
	private long serverId;
	private int categoryId;
	private int typeId;
	private int actionId;
	private String title = "";
	private String name = "";
	private String summary = "";
	private String source = "";
	private String url = "";
	/**
	 * Images come in two slots, 1 and 2, each with a link and a path, but not every one of them
	 * has a setter here.
	 */
	private String thumbUrl1 = "";
	private String thumbUrl2 = "";
	private String thumbPath1 = "";
	private String thumbPath2 = "";
	private String imageUrl1 = "";
	private String imageUrl2 = "";
	private String imagePath1 = "";
	private String imagePath2 = "";
	private String weekDay = "";
	private long timestamp;
	private int priority;
	private String data0 = "";
	private String data1 = "";
	private String data2 = "";

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	/**
	 * typeId, weekDay and the data fields are read-only in this class and keep their starting
	 * values.
	 */
	public int getTypeId() {
		return typeId;
	}

	public int getActionId() {
		return actionId;
	}

	public void setActionId(int actionId) {
		this.actionId = actionId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbUrl1() {
		return thumbUrl1;
	}

	public void setThumbUrl1(String thumbUrl1) {
		this.thumbUrl1 = thumbUrl1;
	}

	public String getThumbUrl2() {
		return thumbUrl2;
	}

	public void setThumbUrl2(String thumbUrl2) {
		this.thumbUrl2 = thumbUrl2;
	}

	public String getThumbPath1() {
		return thumbPath1;
	}

	public String getThumbPath2() {
		return thumbPath2;
	}

	public String getImageUrl1() {
		return imageUrl1;
	}

	public String getImageUrl2() {
		return imageUrl2;
	}

	public void setImageUrl2(String imageUrl2) {
		this.imageUrl2 = imageUrl2;
	}

	public String getImagePath1() {
		return imagePath1;
	}

	public String getImagePath2() {
		return imagePath2;
	}

	public String getWeekDay() {
		return weekDay;
	}

	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Stored as given; nothing here converts or checks its unit.
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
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
