package login;

public class PlatformData {
	public static String qqOpenId = "";//用户openid
	public static String qqNickName = "";//用户昵称
	public static String qqIcon = "";//用户头像
	public static String weiboOpenId = "";//用户openid
	public static String weiboNickName = "";//用户昵称
	public static String weiboIcon = "";//用户头像
}
