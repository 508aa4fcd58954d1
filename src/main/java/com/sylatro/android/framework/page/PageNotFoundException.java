package com.sylatro.android.framework.page;

/**
 * PageNotFound: 获取页面失败错误
 *
 */
public class PageNotFoundException extends Exception {

}
