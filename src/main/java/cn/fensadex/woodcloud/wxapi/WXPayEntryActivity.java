package cn.fensadex.woodcloud.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

/** 如果您的项目中有继承于WXPayEntryActivity的子类，请按如下修改：
 *  1. 请将您的项目中的“extends WXPayEntryActivity”修改为“extends AbsWXPayCallbackActivity”
 *  2. 删除您的项目中父类WXPayEntryActivity所对应的的包名节点,也就是“wxapi”文件夹。
 */
public class WXPayEntryActivity extends AbsWXPayCallbackActivity{
}
