/*
 * Turns JSON array text into lists of posts (Content) and comments (CommentContent). Each method
 * reads fixed keys from every array element and builds one object per element. It then sorts posts
 * by bid from largest to smallest and comments by floor from smallest to largest. Parse errors are
 * printed rather than thrown, so callers always get a list, possibly empty or partial.
 */
package com;

import dataObj.CommentContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 笑话模块，解析JSON文件“，为jsonObject格式或JSONArray格式
 */
public class AnalysisJSON {
	public static List<Content> getContents(String jsonString) {
		List<Content> lsContent = new ArrayList<Content>();
		JSONArray jsonArray = null;
		try {
			// Text that is not a JSON array throws here, and the method returns an empty list.
			jsonArray = new JSONArray(jsonString);
			int jsonObjectListSize = jsonArray.length();
			for (int i = 0; i < jsonObjectListSize; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// A missing key or a value of the wrong type throws and ends the loop. Elements
				// already parsed are kept, so a failure on the third element returns the first
				// two, still sorted.
				long jsonID = jsonObject.getLong("bid");
				long jsonUid = jsonObject.getLong("uid");
				// get(...).toString() accepts any value type for nickname, title and content and
				// turns it into text.
				String jsonNickName = jsonObject.get("nickname").toString();
				String jsonIconUrl = jsonObject.getString("icon");
				int jsonGender = jsonObject.getInt("gender");
				int jsonFavourite = jsonObject.getInt("favourite");
				int jsonBoring = jsonObject.getInt("boring");
				String jsonTitle = jsonObject.get("title").toString();
				String jsonContent = jsonObject.get("content").toString();
				String jsonImage = jsonObject.getString("image");
				String jsonVideo = jsonObject.getString("video");
				int jsonCriticismNum = jsonObject.getInt("criticism_num");
				int jsonCreateTimestamp = jsonObject.getInt("create_timestamp");
				int jsonBlogType = jsonObject.getInt("blog_type");
				Content content = new Content(jsonID, jsonUid, jsonNickName,
						jsonIconUrl, jsonGender, jsonFavourite, jsonBoring,
						jsonTitle, jsonContent, jsonImage, jsonVideo,
						jsonCriticismNum, jsonCreateTimestamp,
						jsonBlogType);
				lsContent.add(content);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null != lsContent && !lsContent.isEmpty()) {
			Collections.sort(lsContent, new Comparator<Content>() {
				@Override
				public int compare(Content lhs, Content rhs) {
					// rhs is compared with lhs, which reverses the order: bids 5, 9, 7 come out as
					// 9, 7, 5.
					return Long.valueOf(rhs.getBid()).compareTo(
							Long.valueOf(lhs.getBid()));
				}
			});
		}
		return lsContent;
	}
	/**
	 *解析评论JSON，lsCommentContent 代表评论列表，按楼层排序
	 */
	public static List<CommentContent> getCommentContents(String jsonString){
		List<CommentContent> lsCommentContent=new ArrayList<CommentContent>();
		JSONArray jsonArray=null;
		try {
			// As in getContents, a parse failure keeps the comments read so far and returns them
			// sorted.
			jsonArray = new JSONArray(jsonString);
			int jsonSizeLength=jsonArray.length();
			for (int i = 0; i < jsonSizeLength; i++) {
				JSONObject jsonData	=jsonArray.getJSONObject(i);
				long jsonCid=jsonData.getLong("cid");
				long jsonBid=jsonData.getLong("bid");
				int jsonFloor=jsonData.getInt("floor");
				String jsonDisContent=jsonData.getString("content");
				long jsonUid=jsonData.getLong("uid");
				String jsonNickName=jsonData.getString("nickname");
				String jsonIcon=jsonData.getString("icon");
				int jsonGender=jsonData.getInt("gender");
				int jsonFavourite=jsonData.getInt("favourite");
				int jsonBoring=jsonData.getInt("boring");
				int jsonCreateTimestamp=jsonData.getInt("create_timestamp");
				CommentContent commentContent=new CommentContent(jsonCid, jsonBid, jsonFloor,
						jsonDisContent, jsonUid, jsonNickName, jsonIcon, jsonGender, jsonFavourite,
						jsonBoring, jsonCreateTimestamp);
				lsCommentContent.add(commentContent);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (null != lsCommentContent && !lsCommentContent.isEmpty()) {
            Collections.sort(lsCommentContent, new Comparator<CommentContent> () {
                        public int compare(CommentContent lhs,CommentContent rhs) {
                                // Subtracting floors gives ascending order: floors 3, 1, 2 come
                                // out as 1, 2, 3.
                                return lhs.getFloor()-rhs.getFloor();
                        }
                });
		}
		return lsCommentContent;
	}
}
