/*
 * Builds the library's endpoint URLs from format templates. Every template starts with SERVER,
 * whose %1$s is filled with the help address of the saved UserInfo, so each getter needs init to
 * have saved a UserInfo first. Templates with %2$s also take the getter's own argument, such as a
 * ticket, post, forum or category id or a search keyword. Each getter only returns a string, and
 * NetCloud and CYVELIXConfig add any query and send the request.
 */
package com.cyvelix.internet;

import android.content.Context;

import com.cyvelix.utils.SDKPreference;

public class NewSDKInterface {
    /**
     * Only the scheme and host come from SERVER and each path is appended after it, so %1$s is
     * always the host and %2$s, where present, is the getter's second value.
     */
    private static final  String SERVER = "https://%1$s";
    /**
     * Templates ending in '?' carry no query of their own; the caller appends pairs, as
     * getCustomField does with appid=...&jwttoken=... after USER_CUSTOMER_FIELD.
     */
    private static final  String ORDER_LIST = SERVER+"/sdkmobile/requests/list?";
    private static final  String CREATE_ORDER = SERVER+"/sdkmobile/requests/create";
    private static final  String REPLY_ORDER = SERVER+"/sdkmobile/requests/update";
    /**
     * %2$s takes the search keyword, so keyword abc makes the URL end in query=abc.
     */
    private static final  String SEARCH_ORDER = SERVER+"/sdkmobile/requests/search?query=%2$s";
    private static final  String REPLY_DETAIL_LIST = SERVER+"/sdkmobile/requests/comments?ticket_id=%2$s";
    private static final  String ORDER_CATEGORIES = SERVER+"/sdkmobile/categories/list?";
    private static final  String ORDER_FORUMS = SERVER+"/sdkmobile/forums/list?";
    private static final  String ORDER_FORUMS_WITH_ID = SERVER+"/sdkmobile/categories/forums?category_id=%2$s";
    private static final  String ORDER_POSTS_WITH_ID =SERVER+ "/sdkmobile/forums/posts?forum_id=%2$s";
    //前台取得帖子的列表
    private static final  String POSTS_LIST= SERVER +"/sdkmobile/posts/list?";
    private static final  String POST_DETAIL = SERVER +"/sdkmobile/posts/view?post_id=%2$s";

    private static final  String UPLOAD_ATTACHMENT = SERVER+"/sdkmobile/attachments/create";
    private static final String USER = SERVER+"/sdkmobile/init/user";
    private static final String LOGIN_WITHOUT_PW = SERVER+"/sdkmobile/init/UserWithoutPassword";
    private static final String USER_SETTING = SERVER+"/sdkmobile/init/setting";
    private static final String DOUCUMENT_SEARCH = SERVER+"/sdkmobile/posts/search?query=%2$s";
    private static final String SAVE_TOKEN = SERVER+"/sdkmobile/init/EndUserSaveToken";
    private static final String DELETE_TOKEN = SERVER+"/sdkmobile/init/EndUserDelToken";
    private static final String USER_CUSTOMER_FIELD = SERVER+"/sdkmobile/ticketFields/active?";

    private static final  String ORDER_ATTRIBUTE= SERVER +"/sdkmobile/requests/view?ticket_id=%2$s";


    public static final String getOrderAttribute(Context context,String ticket_id){
        return String.format(ORDER_ATTRIBUTE,SDKPreference.getUserInfo(context).getHelpAddress(),ticket_id);
    }
    public static final String getCustomerField(Context context){
        // This returns the URL ending in '?', ready for the appid and jwttoken pair that callers
        // append.
        return String.format(USER_CUSTOMER_FIELD,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static String saveToken(Context context){
        // This is the endpoint NetCloud.savePushToken posts to, while deleteToken below serves
        // deletePushToken.
        return String.format(SAVE_TOKEN,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static String deleteToken(Context context){
        return String.format(DELETE_TOKEN,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    /**
     * Argument order differs between getters: the search and id getters take the value first and
     * the Context second, while getOrderAttribute takes the Context first.
     */
    public static String getSearchDocument(String keyword,Context context){
        return String.format(DOUCUMENT_SEARCH,SDKPreference.getUserInfo(context).getHelpAddress(),keyword);
    }
    public static String getOrderList(Context context){
        return String.format(ORDER_LIST,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static String createOrder(Context context){
        return String.format(CREATE_ORDER,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static String replyOrder(Context context){
        return String.format(REPLY_ORDER,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static String searchOrder(String keyword,Context context){
        return String.format(SEARCH_ORDER,SDKPreference.getUserInfo(context).getHelpAddress(),keyword);
    }
    public static String getOrderReplyDetail(String ticket_id,Context context){
        return String.format(REPLY_DETAIL_LIST,SDKPreference.getUserInfo(context).getHelpAddress(),ticket_id);
    }
    public static String getOrderCategoriesList(Context context){
        return String.format(ORDER_CATEGORIES,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static String getOrderForumsList(Context context){
        return String.format(ORDER_FORUMS,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static String getOrderForumsById(String category_id,Context context){
        return String.format(ORDER_FORUMS_WITH_ID,SDKPreference.getUserInfo(context).getHelpAddress(),category_id);
    }
    public static String getOrderPostById(String forum_id,Context context){
        return String.format(ORDER_POSTS_WITH_ID,SDKPreference.getUserInfo(context).getHelpAddress(),forum_id);
    }
    public static String getAllPostsList(Context context){
        return String.format(POSTS_LIST,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static String getPostDetail(String post_id,Context context){
        return String.format(POST_DETAIL,SDKPreference.getUserInfo(context).getHelpAddress(),post_id);
    }
    public static String uploadAttachment(Context context){
        return String.format(UPLOAD_ATTACHMENT,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static final String getUser(Context context){
        // getUser and getUserWithOutPW are the two login endpoints, and NetCloud.getUserInfo picks
        // between them by whether a non-blank password is saved.
        return String.format(USER,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static final String getUserSetting(Context context){
        // This is the settings endpoint that NetCloud.getTitle posts to.
        return String.format(USER_SETTING,SDKPreference.getUserInfo(context).getHelpAddress());
    }
    public static final String getUserWithOutPW(Context context){
        return String.format(LOGIN_WITHOUT_PW,SDKPreference.getUserInfo(context).getHelpAddress());
    }

}
