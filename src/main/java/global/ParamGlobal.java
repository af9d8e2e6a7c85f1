/*
 * Holds app-wide static state and constants: screen sizes, server base addresses, request path
 * names, channel and platform codes, content tags, and flags shared between screens. Most fields
 * are not final, and other classes read and write them directly, so a value assigned on one screen
 * is seen by every later reader. For example, LoginActivity appends LOGIN_STRING to
 * SERVER_ADDRESSString to build its request URL and sets select_platform, while CustomToast sizes
 * its text from PHONEWIDTH and TAB_HEIGHT.
 */
package global;

public class ParamGlobal {
	/**
	 * These are separate fields from PHONEWIDTH and PHONEHEIGHT below; CustomToast reads only
	 * PHONEWIDTH.
	 */
	public static int Phone_width;
	public static int Phone_height;
	/***
	 * 文章标题内容最大显示个数
	 */
	public final static int SHOW_MAX = 30 ;
	
	public final static String SMS_ACTION = "Action_View" ;
	
	
	/*
	 * 主题频道
	 */
	public  final static int channel_cross_talk = 1;//主题
	public  final static int channel_pic = 2;//图参
	public  final static int channel_gif = 3;//动图
	public  final static int channel_daily =4;//每日精选
	
	/**
	 * Defaults to 0 until assigned; CustomToast uses it as the toast text width.
	 */
	public static int PHONEWIDTH = 0;//手机的宽
	public static int  PHONEHEIGHT = 0;//手机的高
	
	/**
	 * Base for request URLs; LoginActivity concatenates LOGIN_STRING directly onto it, so it must
	 * end with a slash.
	 */
	public static String SERVER_ADDRESSString = "http://www.appserver.example:10086/";//txt地址 
	public static String server_pic_small = "http://www.appserver.example/images/small/";//小图地址
	public static String server_pic_big = "http://www.appserver.example/images/big/";//大图地址
	public static String actionUrl = "http://www.appserver.example:80/upload";//服务器
	
	public static long YOUHU_ID = 99999;//友狐平台的id
	public static String versionName = "V1.0";//版本
	
	/**
	 * Request path names; LoginActivity appends LOGIN_STRING to SERVER_ADDRESSString to form the
	 * login URL.
	 */
	public static String USER_FEEDBACK = "user_feedback";
	public static String COLLECT = "collect";//收藏
	public static String GET_COLLECT_BLOG = "get_collect_blog";//拉去收藏头条
	public static String REGISTER_STRING = "create_user";
	public static String LOGIN_STRING = "login";
	public static String SUPPOSE_OPPOSE = "fb";
	public static String CREATE_BLOG = "create_blog";
	public static String CREATE_CRITICISM = "create_criticism";
	public static String GET_CHANNEL = "get_channel";
	public static String GET_CRITICISM = "get_criticism";
	public static String GET_BLOG_HISTORY = "get_blog_history";
	public static String GET_CRITICISM_HISTORY = "get_criticism_history";
	public static String OPEN_LOGIN = "open_login";
	public static String OPEN_BINDING = "open_binding";
	public static int open_bind = 0;//判断是否是绑定页面
	
	public static int channel_select = 0;//选择哪个频道
	public static int child_channel_select = 0;//频道的标签
	public static int request_select = 12;
	public static int DING_POST = 1,DING_CRITICISM = 2;
	public static int SUPPOSE = 1,OPPOSE = 0;
	
	/**
	 * Login-type codes held as strings; after a successful account login, LoginActivity saves
	 * OUR_TYPEString under the "login" preference key.
	 */
	public static String OUR_TYPEString = "1";
	public static String QQ_TYPEString = "2";
	public static String WEIBO_TYPEString = "3";
	
	/**
	 * Codes assigned to select_platform: LoginActivity sets our_platform for account login and
	 * qq_platform when the QQ button is clicked.
	 */
	public static int our_platform = 0;
	public static int sinaWeibo_platform = 1;
	public static int qq_platform = 2;
	public static int qqHome_platform = 3;
	public static int qqWeiBo_platform = 4;
	
	/**
	 * 第三方登陆选择哪个平台
	 * 0--自己平台登陆
	 * 1--sina平台访问
	 * 2--qq平台访问
	 */
	public static int select_platform = 0;
	
	public static Boolean netConnect = false;//网络是否正常的
	
	public static String DUAN_ZI = "DUANZI";//段子
	public static String TU_PIAN = "TUPIAN";//图片
	public static String DONG_TU = "DONGTU";//动态
	public static String ZUI_HUO_RE = "ZUIHUORE";//最火热
	public static String ZUI_XIN_XIAN = "ZUIXINXIAN";//最新鲜
	
	public static Boolean haveSD = false;//是否存在sd卡
	public static int enter_comment_view = 0;//判断何时跳转
	
	/**
	 * Stays 0 until assigned; CustomToast derives the toast text height from TAB_HEIGHT.
	 */
	public static int TAB_HEIGHT = 0;
	public static int TAB_WIDTH = 0;
	
	public static Boolean deleteBool = false;//收藏是否删除了
	public static Boolean exit_Login = false;
	
	public static int is_Wifi = 0;//判断是否是wifi
}
