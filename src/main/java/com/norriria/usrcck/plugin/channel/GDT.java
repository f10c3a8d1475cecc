/*
 * Forwards game SDK events to the GDTAction/ActionUtils tracking library. init must run first: it
 * sets isInit and starts the library with the app id, key and promote id, and activate then calls
 * GDTAction.start. Every report method returns early with an error log while isInit is false, and
 * otherwise maps its event to one ActionUtils call. Register and login then report a callback
 * result to the base class. payReport instead asks the base class to start an advertising callback
 * and only fires onPurchase once that callback hands back an id.
 */
package com.norriria.usrcck.plugin.channel;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.norriria.proxy.ProxyRole;
import com.norriria.usrcck.plugin.BasePlugin;
import com.norriria.usrcck.plugin.PluginManager;
import com.norriria.usrcck.plugin.SDKParams;
import com.norriria.usrcck.units.BstLog;
import com.qq.gdt.action.ActionUtils;
import com.qq.gdt.action.ChannelType;
import com.qq.gdt.action.GDTAction;

import org.json.JSONObject;

//广点通
public class GDT extends BasePlugin {

    /**
     * Platform label passed with every callback report so the base class can tell which platform
     * produced it.
     */
    private String adplatform = "腾讯广点通";

    public GDT(SDKParams sdkParams) {
        super(sdkParams);
    }

    @Override
    public void init(Application application) {
        // Every report method checks this flag, so reports sent before init are logged and
        // dropped.
        isInit = true;
        GDTAction.init(application, sdkParams.appId, sdkParams.appKey, ChannelType.CHANNEL_TENCENT, PluginManager.getInstance().getPromoteId());
    }

    @Override
    public void activate(Activity activity) {
        super.activate(activity);
        GDTAction.start();
    }

    @Override
    public void registerReport(String advertisingid, String userid) {
        try {
            if (!isInit) {
                BstLog.e(TAG, "The registerReport event requires the sdk to be initialized first");
                return;
            }
            BstLog.i("gdt registerReport default");
            // A null or empty userid is reported as "default", e.g. "" becomes "default".
            ActionUtils.onRegister(TextUtils.isEmpty(userid)?"default":userid, true);
        } catch (Exception e) {
            BstLog.e(TAG, "registerReport error", e);
            // Returning here means the register callback result is only reported when onRegister
            // did not throw.
            return;
        }
        try {
            // Errors from the callback report are swallowed so they never reach the caller.
            reportRegisterCallbackResult(advertisingid, adplatform);
        } catch (Exception e) {

        }
    }

    @Override
    public void loginReport(String advertisingid) {
        try {
            if (!isInit) {
                BstLog.e(TAG, "The loginReport event requires the sdk to be initialized first");
                return;
            }
            BstLog.i("gdt loginReport default");
            // The login event always uses "default"; advertisingid is only used for the callback
            // report below.
            ActionUtils.onLogin("default", true);
        } catch (Exception e) {
            BstLog.e(TAG, "loginReport error", e);
            return;
        }
        try {
            reportLoginCallbackResult(advertisingid, adplatform);
        } catch (Exception e) {

        }
    }

    @Override
    public void roleInfoReport(ProxyRole proxyRoleData) {
        try {
            if (!isInit) {
                BstLog.e(TAG, "The roleInfoReport event requires the sdk to be initialized first");
                return;
            }
            String eventname = proxyRoleData.getEventname();
            if (TextUtils.isEmpty(eventname))
                return;
            // The level branch is tested first, so an event name holding both kinds of character,
            // such as "创建升级", counts as a level update. Names matching neither branch are ignored.
            if (eventname.contains("级") || eventname.contains("升") || eventname.equals("3")) {
                // Falls back to 1 when rolelevel is missing or not an integer, e.g. "abc" gives 1.
                int level = 1;
                try {
                    level = Integer.parseInt(proxyRoleData.getRolelevel());
                } catch (Exception e) {

                }
                BstLog.i("gdt roleInfoReport onUpdateLevel:" + level);
                ActionUtils.onUpdateLevel(level);
            } else if (eventname.contains("注") || eventname.contains("建") || eventname.contains("创") || eventname.equals("2")) {
                BstLog.i("gdt roleInfoReport onCreateRole:" + proxyRoleData.getRolename());
                ActionUtils.onCreateRole(proxyRoleData.getRolename());
            }
        } catch (Exception e) {
            BstLog.e(TAG, "roleInfoReport error", e);
        }
    }

    @Override
    public void createOrderReport(String orderid, String goodsid, String goodsname, String goodsinfo, double price, String backurl, String extstr) {
        try {
            if (!isInit) {
                BstLog.e(TAG, "The createOrderReport event requires the sdk to be initialized first");
                return;
            }
            //下单
            BstLog.i("gdt createOrderReport onCheckout - goodsName:" + goodsname + " -- goodsID:" + goodsid);
            // goodsname fills both of the first two arguments and the quantity is fixed at 1;
            // price and orderid are not sent.
            ActionUtils.onCheckout(goodsname, goodsname, goodsid, 1, false, "", "CNY", true);
        } catch (Exception e) {
            BstLog.e(TAG, "createOrderReport error", e);
        }
    }

    @Override
    public void payReport(boolean ispaysuccess, String orderid, String goodsid, String goodsname, String goodsinfo, double price, String backurl, String extstr) {
        try {
            if (!isInit) {
                BstLog.e(TAG, "The payReport event requires the sdk to be initialized first");
                return;
            }
            // Converts yuan to whole cents with rounding: 9.99 * 100 is 998.9999… in double, which
            // rounds to 999 where a plain cast would give 998.
            final int money = (int) Math.round(price * 100);
            BstLog.i("gdt payReport onPurchase - goodsName:" + goodsname + " -- goodsID:" + goodsid + " -- money:" + money);
            JSONObject extjsonobj = new JSONObject();
            extjsonobj.put("type", goodsname);
            extjsonobj.put("name", goodsname);
            extjsonobj.put("id", goodsid);
            extjsonobj.put("number", 1);
            extjsonobj.put("channel", "平台");
            extjsonobj.put("currency", "CNY");
            // The JSON amount uses the base class's yuan formatting, while onPurchase below
            // receives money in cents.
            extjsonobj.put("amount", formatAmountYuan(price));
            extjsonobj.put("success", ispaysuccess);
            // onPurchase runs only if the base class invokes onCallbackStart.
            reportAdvertisingCallbackStart(backurl, adplatform, extjsonobj.toString(), new AdvertisingCallbackStartListener() {
                @Override
                public void onCallbackStart(String callbackId) {
                    try {
                        //支付结果
                        ActionUtils.onPurchase(goodsname, goodsname, goodsid, 1, "平台", "CNY", money, ispaysuccess);
                        //广点通转化完成返回广告回调成功
                        reportAdvertisingCallbackResult(callbackId, 1, "");
                    } catch (Exception e) {
                        //广点通转化完成返回广告回调失败
                        reportAdvertisingCallbackResult(callbackId, 2, "");
                        // Reports status 1 after a successful onPurchase and status 2 when it
                        // throws, both with the same callback id.
                        BstLog.e(TAG, "payReport callback error", e);
                    }
                }
            });
        } catch (Exception e) {
            BstLog.e(TAG, "payReport error", e);
        }
    }

}
