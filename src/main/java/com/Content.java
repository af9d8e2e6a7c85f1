package com;

import java.io.Serializable;

/**
 * 一条帖子（段子、图片、动图），字段与服务器返回的JSON一致
 */
public class Content implements Serializable {
	private static final long serialVersionUID = 1L;
	private long bid;
	private long uid;
	private String userName;
	private String userIcon;
	private int gender;
	private int supposeNum;
	private int opposeNum;
	private String title;
	private String details;
	private String img;
	private String vidioString;
	private int commentNum;
	private int create_timestamp;
	private int blog_type;

	public Content(long bid, long uid, String userName, String userIcon,
			int gender, int supposeNum, int opposeNum, String title,
			String details, String img, String vidioString, int commentNum,
			int create_timestamp, int blog_type) {
		this.bid = bid;
		this.uid = uid;
		this.userName = userName;
		this.userIcon = userIcon;
		this.gender = gender;
		this.supposeNum = supposeNum;
		this.opposeNum = opposeNum;
		this.title = title;
		this.details = details;
		this.img = img;
		this.vidioString = vidioString;
		this.commentNum = commentNum;
		this.create_timestamp = create_timestamp;
		this.blog_type = blog_type;
	}

	public long getBid() {
		return bid;
	}

	public long getUid() {
		return uid;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserIcon() {
		return userIcon;
	}

	public int getGender() {
		return gender;
	}

	public int getSupposeNum() {
		return supposeNum;
	}

	public int getOpposeNum() {
		return opposeNum;
	}

	public String getTitle() {
		return title;
	}

	public String getDetails() {
		return details;
	}

	public String getImg() {
		return img;
	}

	public String getVidioString() {
		return vidioString;
	}

	public int getCommentNum() {
		return commentNum;
	}

	public int getCreate_timestamp() {
		return create_timestamp;
	}

	public int getBlog_type() {
		return blog_type;
	}
}
