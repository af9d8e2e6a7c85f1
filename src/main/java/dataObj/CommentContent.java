/*
 * Serializable value holder for one comment, identified by cid, tied to bid, with author details,
 * floor, like and complaint counts and a creation timestamp, exposed through plain getters,
 * setters and one all-field constructor.
 */
package dataObj;

import java.io.Serializable;

public class CommentContent implements Serializable {
	/**
	 * A fixed serial version keeps serialized instances readable as long as the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 2L;
	
	/**
	 * cid, bid and uid are boxed Long, so they can be null, and getters return them as stored.
	 */
	private Long cid;
	private Long bid; 
	private int floor; // 楼层
	private String contentString; // 评论内容
	private Long uid; // 用户id
	private String nickName;
	private String userIcon;
	private int gender; // 性别
	private int favourite; // 点赞数量
	private int boring; // 吐槽数量
	/**
	 * Held as an int, so it cannot exceed 2147483647.
	 */
	private int create_timestamp; // 评论时间
	
	public Long getCid() {
		return cid;
	}
	public void setCid(Long cid) {
		this.cid = cid;
	}
	public Long getBid() {
		return bid;
	}
	public void setBid(Long bid) {
		this.bid = bid;
	}
	public int getFloor() {
		return floor;
	}
	public void setFloor(int floor) {
		this.floor = floor;
	}
	public String getContentString() {
		return contentString;
	}
	public void setContentString(String contentString) {
		this.contentString = contentString;
	}
	public Long getUid() {
		return uid;
	}
	public void setUid(Long uid) {
		this.uid = uid;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getUserIcon() {
		return userIcon;
	}
	public void setUserIcon(String userIcon) {
		this.userIcon = userIcon;
	}
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	public int getFavourite() {
		return favourite;
	}
	public void setFavourite(int favourite) {
		this.favourite = favourite;
	}
	public int getBoring() {
		return boring;
	}
	public void setBoring(int boring) {
		this.boring = boring;
	}
	public int getCreate_timestamp() {
		return create_timestamp;
	}
	public void setCreate_timestamp(int create_timestamp) {
		this.create_timestamp = create_timestamp;
	}
	
	/**
	 * Arguments follow field declaration order; declaring this constructor removes the implicit
	 * no-argument one, so every instance is built through it.
	 */
	public CommentContent(Long cid, Long bid, int floor, String contentString,
			Long uid, String nickName, String userIcon, int gender,
			int favourite, int boring, int create_timestamp) {
		super();
		this.cid = cid;
		this.bid = bid;
		this.floor = floor;
		this.contentString = contentString;
		this.uid = uid;
		this.nickName = nickName;
		this.userIcon = userIcon;
		this.gender = gender;
		this.favourite = favourite;
		this.boring = boring;
		this.create_timestamp = create_timestamp;
	}
}
