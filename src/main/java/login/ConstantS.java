/*
 * Holds Weibo OAuth settings, namely the redirect address, the requested permission scope and the
 * app key, along with the parameter names used in an authorization request.
 */
package login;

public interface ConstantS {

    String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    /**
     * The permission names are joined with commas into a single scope string.
     */
    String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog,invitation_write";
     String APP_KEY = "YOUR_WEIBO_APP_KEY";
    
    /**
     * 接口参数
     */
    String CLIENT_ID = "client_id";
    String RESPONSE_TYPE = "response_type";
    String USER_REDIRECT_URL = "redirect_uri";
    String DISPLAY = "display";
    String USER_SCOPE = "scope";
    String PACKAGE_NAME = "packagename";
    String KEY_HASH = "key_hash";

}
