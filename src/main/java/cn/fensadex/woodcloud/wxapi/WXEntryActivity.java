package cn.fensadex.woodcloud.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

/** 如果您的项目中有继承于WXEntryActivity的子类，请按如下修改：
 *  1. 请将您的项目中的“extends WXEntryActivity”修改为“extends AbsWXCallbackActivity”
 *  2. 删除您的项目中父类WXEntryActivity所对应的包名节点,也就是“wxapi”文件夹
 * 
 */
public class WXEntryActivity extends AbsWXCallbackActivity{
}
