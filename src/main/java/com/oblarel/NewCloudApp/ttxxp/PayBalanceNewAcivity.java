/*
 * Shows a payment screen for one order, asks the server which payment methods the order supports,
 * and starts the chosen payment. onCreate reads the order id, pay type and amount from the Intent,
 * builds the static Handler h, then calls getpaydata, whose worker thread fetches the options and
 * posts them back to h. initdata then reveals the supported rows, the row listener records the
 * choice in choice_pay_name, and gotopay starts an Alipay task, a WeChat request or an
 * account-balance request. Outcomes return to h and end the activity with result 1, while closing
 * or pressing back ends it with result 0.
 */
package com.oblarel.NewCloudApp.ttxxp;

import Plugclass.HttpConn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.wmr.aplipay.AplipayConfig;
import com.wmr.aplipay.PayResult;

import java.util.ArrayList;
import java.util.Collections;

import myapp.MyApp;
import myapp.Mylog;
import myapp.Util;

import org.json.JSONException;
import org.json.JSONObject;

import util.SystemStatusManager;

@SuppressLint("HandlerLeak")
public class PayBalanceNewAcivity extends Activity {

    /**
     * Every background thread and dialog in this class uses this as its context, so it must be set
     * before h is created and before getpaydata starts.
     */
    private Context context;//上下文
    private ImageView closebtn;//关闭按钮
    private ImageView alipay_choose_icon;
    private ImageView acount_choose_icon;
    private ImageView weixin_choose_icon;
    private TextView chongTv;//充值页显示
    private LinearLayout alipaylay;//支付宝支付
    private LinearLayout weixinpaylay;//微信支付
    private LinearLayout acoutpaylay;//账户支付
    private TextView tv_acount_cost;//账户余额
    private LinearLayout ll;
    private TextView tv_order_money;//订单金额
    private TextView tv_also_pay_money;//结算价格
    private TextView tv_sure_pay;//确定支付
    /**
     * The "alipay" object from the server reply; initdata fills it and the Alipay branch of
     * gotopay reads its keys and RSA fields.
     */
    private JSONObject taodata;
    /**
     * The "weixin" object from the server reply; gotopay copies its fields into a WeChat PayReq.
     */
    private JSONObject weixindata;
    /**
     * The "plate" (account balance) object; initdata reads its "support" and "acountcost" keys.
     */
    private JSONObject acountdata;
    private String order_id;//订单id
    private String paytype;//支付类型
    private String waitpay_cost;//待支付总额
    /**
     * Holds "", "alipay", "weixinpay" or "acountpay"; gotopay branches on it, and "" means nothing
     * has been picked yet.
     */
    private String choice_pay_name;//选择支付方式的名称
    private MyApp m;
    private ArrayList<Activity> activities;
    /**
     * Sent as msg.arg1 by the Alipay thread so that h can tell Alipay result strings apart from
     * server replies.
     */
    public static final int aplipay_flag = 99;//支付宝支付结果标志
    IWXAPI api;//微信api
    private String chong;//充值页显示
    /**
     * Sent as msg.arg1 by aouctpay so that h passes the raw reply to acoutpayback.
     */
    public static final int acoutpay_flag = 100;//账号余额支付
    String color;
    private String colorname;

    /**
     * Static, so each new instance replaces the handler of the one before; worker threads read it
     * at the moment they post.
     */
    public static Handler h;

    /**
     * Steps run in a fixed order: the colours are read before initView uses them, and h exists
     * before getpaydata's thread can post to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("Activity:", getClass().getName());
        setContentView(R.layout.activity_balance_addnew);
        m = (MyApp) getApplicationContext();
        SharedPreferences pref = getSharedPreferences("colors",MODE_PRIVATE);
        color = pref.getString("color", "#ff6e6e");
        colorname = pref.getString("colorName","");
        setTranslucentStatus();
        activities = m.getActivity();
        // Adds this activity to the list that MyApp keeps.
        activities.add(this);
        context = this;
        Intent intent = getIntent();
        order_id = intent.getStringExtra("orderid");
        paytype = intent.getStringExtra("paytype");
        waitpay_cost = intent.getStringExtra("waitpay_cost");
        initView();
        onClickListener();
        choice_pay_name = "";
        h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Dispatches on msg.arg1, not msg.what; each worker in this class stores its code
                // there.
                switch (msg.arg1) {
                    case 1:
                        // Code 1 carries the server's error text; "nologin" is replaced with a
                        // fixed not-logged-in message.
                        if (msg.obj.toString().equals("nologin")) {
                            Util.alertdialog(context, "提示信息", "未登录");
                        } else {
                            Util.alertdialog(context, "提示信息", msg.obj.toString());
                        }
                        break;
                    case 2:
                        // Code 2 shows a fixed empty-result message and ignores msg.obj, even when
                        // getpaydata set it after a parse failure.
                        Util.alertdialog(context, "信息获取结果", "返回结果为空");
                        break;
                    case 3:
                        Mylog.d("PayBalanceACtivity", "重新加载数据");
                        // Code 3 carries the server's "msg" value, which initdata parses again as
                        // a JSON object.
                        initdata(msg.obj.toString());
                        break;
                    case aplipay_flag:
                        PayResult payResult = new PayResult((String) msg.obj);
                        String resultStatus = payResult.getResultStatus();
                        // Status "9000" counts as success and status "8000" only shows a pending
                        // toast, leaving the screen open. Any other status is a failure, yet it
                        // still sets result 1 and finishes.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(PayBalanceNewAcivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                            Intent it = new Intent();
                            setResult(1, it);
                            finish();
                        } else {
                            if (TextUtils.equals(resultStatus, "8000")) {
                                Toast.makeText(PayBalanceNewAcivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(PayBalanceNewAcivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                                Intent it = new Intent();
                                setResult(1, it);
                                finish();
                            }
                        }
                        break;
                    case acoutpay_flag:
                        acoutpayback(msg.obj.toString());
                        break;
                    // Codes 88 and 89 are handled here but not posted by any method of this class;
                    // 88 closes with result 1, and 89 closes from the dialog without setting a
                    // result.
                    case 88:
                        Intent it1 = new Intent();
                        setResult(1, it1);
                        finish();
                        break;
                    case 89://微信发起支付失败
                        AlertDialog.Builder build = new AlertDialog.Builder(PayBalanceNewAcivity.this.context);
                        build.setTitle("提示");
                        build.setMessage("微信支付失败");
                        build.setPositiveButton("确定",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        build.show();
                        break;
                    default:
                        break;
                }
            }
        };
        getpaydata();
    }

    /**
     * 初始化控件
     */
    @SuppressWarnings("deprecation")
    private void initView() {
        // All three payment rows start hidden, and only initdata makes the supported ones visible.
        // The theme colour from the "colors" preferences tints the top bar and the amount due.
        closebtn = (ImageView) findViewById(R.id.closebtn);

        alipay_choose_icon = (ImageView) findViewById(R.id.alipay_choose_icon);
        acount_choose_icon = (ImageView) findViewById(R.id.acount_choose_icon);
        weixin_choose_icon = (ImageView) findViewById(R.id.weixin_choose_icon);
        chongTv = (TextView) findViewById(R.id.chong);
        alipaylay = (LinearLayout) findViewById(R.id.alipaylay);
        weixinpaylay = (LinearLayout) findViewById(R.id.weixinpaylay);
        acoutpaylay = (LinearLayout) findViewById(R.id.acoutpaylay);
        ll = (LinearLayout) findViewById(R.id.ll);
        alipaylay.setOnClickListener(new selectOnclistener());
        weixinpaylay.setOnClickListener(new selectOnclistener());
        acoutpaylay.setOnClickListener(new selectOnclistener());
        tv_order_money = (TextView) findViewById(R.id.tv_order_money);
        tv_also_pay_money = (TextView) findViewById(R.id.tv_also_pay_money);
        tv_sure_pay = (TextView) findViewById(R.id.tv_sure_pay);
        tv_acount_cost = (TextView) findViewById(R.id.aouct_cost);
        tv_sure_pay.setOnClickListener(new mOnclistener());
        alipaylay.setVisibility(View.GONE);
        weixinpaylay.setVisibility(View.GONE);
        acoutpaylay.setVisibility(View.GONE);
        LinearLayout top = (LinearLayout)findViewById(R.id.top);
        top.setBackgroundColor(Color.parseColor(color));
        tv_also_pay_money.setTextColor(Color.parseColor(color));
        // Only "_green" and "_yellow" change the background of ll; with the default "" from
        // preferences neither branch runs.
        if (colorname != null) {
            if (colorname.equals("_green")) {
                ll.setBackgroundResource(R.drawable.line5_green);
            }else if(colorname.equals("_yellow")){
                ll.setBackgroundResource(R.drawable.line5_orange);
            }
        }else{
            ll.setBackgroundResource(R.drawable.line5);
        }
    }

    /**
     * 解析支付页面的数据并显示可用的支付方式
     *
     * @param s 获取的数据
     * @access public
     */
    public void initdata(String s) {
        // Expects alipay, weixin and plate objects, each with a "support" string, plus "allcost"
        // and "titlename". For example, alipay support "1", weixin "0", plate "1" with acountcost
        // "12.5" and allcost "30" shows the Alipay and account rows, the text "账号余额:"+sign+"12.5",
        // and sign+"30" in both amount views. A missing key throws, and the catch keeps whatever
        // visibility was already set.
        Log.i("返回数据", hidePrivateKey(s));
        try {
            JSONObject jsonObject = new JSONObject(s);
            taodata = jsonObject.getJSONObject("alipay");
            weixindata = jsonObject.getJSONObject("weixin");
            acountdata = jsonObject.getJSONObject("plate");


            if (taodata.getString("support").equals("1")) {
                alipaylay.setVisibility(View.VISIBLE);
            }
            if (acountdata.getString("support").equals("1")) {
                float cost = Float.valueOf(jsonObject.getString("allcost")).floatValue();
                float acount_cost = Float.valueOf(acountdata.getString("acountcost")).floatValue();
                acoutpaylay.setVisibility(View.VISIBLE);
                tv_acount_cost.setText("账号余额:" + m.getMoneysign() + acountdata.getString("acountcost"));
            }
            if (weixindata.getString("support").equals("1")) {
                weixinpaylay.setVisibility(View.VISIBLE);
            }


            tv_order_money.setText(m.getMoneysign() + jsonObject.getString("allcost"));
            tv_also_pay_money.setText(m.getMoneysign() + jsonObject.getString("allcost"));
            TextView dordertitle = (TextView) findViewById(R.id.dordertitle);
            dordertitle.setText(jsonObject.getString("titlename"));
            Log.d("返回数据", hidePrivateKey(s));
        } catch (JSONException e) {
            e.printStackTrace();

        }
    }

    /**
     * Handles both the close button (result 0) and the confirm button, telling them apart by view
     * id.
     */
    private class mOnclistener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.closebtn:
                    Intent intent = new Intent();
                    setResult(0, intent);
                    finish();
                    break;
                case R.id.tv_sure_pay:
                    gotopay();
                    break;

                default:
                    break;
            }

        }

    }

    /**
     * 针对用户点击不同的支付方式做出反映
     *
     * @access public
     */
    private class selectOnclistener implements View.OnClickListener {
        /**
         * Picks the highlight drawable from colorname, then marks the tapped row and resets the
         * other two to new_default. When getAppcolor() is "1", the WeChat and account rows use
         * bluegou instead, but the Alipay row does not. Any tap makes the confirm button clickable
         * again.
         */
        @Override
        public void onClick(View v) {
            Resources res = context.getResources();
            Drawable dw = null;
            dw = res.getDrawable(R.drawable.new_default_choice);
            if (colorname != null) {
                if (colorname.equals("_green")) {
                    dw = res.getDrawable(R.drawable.new_default_choice_green);
                } else if (colorname.equals("_yellow")) {
                    dw = res.getDrawable(R.drawable.new_default_choice_yellow);
                }
            } else {
                dw = res.getDrawable(R.drawable.new_default_choice);
            }
            Drawable another = res.getDrawable(R.drawable.new_default);
            Drawable green = res.getDrawable(R.drawable.bluegou);
            switch (v.getId()) {
                case R.id.alipaylay:
                    tv_sure_pay.setClickable(true);
                    alipay_choose_icon.setImageDrawable(dw);
                    acount_choose_icon.setImageDrawable(another);
                    weixin_choose_icon.setImageDrawable(another);
                    choice_pay_name = "alipay";
                    break;
                case R.id.weixinpaylay:
                    tv_sure_pay.setClickable(true);
                    weixin_choose_icon.setImageDrawable(dw);
                    acount_choose_icon.setImageDrawable(another);
                    alipay_choose_icon.setImageDrawable(another);
                    choice_pay_name = "weixinpay";
                    if(m.getAppcolor().equals("1"))
                        weixin_choose_icon.setImageDrawable(green);
                    break;
                case R.id.acoutpaylay:
                    tv_sure_pay.setClickable(true);
                    acount_choose_icon.setImageDrawable(dw);
                    alipay_choose_icon.setImageDrawable(another);
                    weixin_choose_icon.setImageDrawable(another);
                    choice_pay_name = "acountpay";
                    if(m.getAppcolor().equals("1"))
                        acount_choose_icon.setImageDrawable(green);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 根据用户选择的支付方式给发起支付
     *
     * @access public
     */
    private void gotopay() {
        // The confirm button is disabled first so a second tap cannot start a second payment; only
        // the no-choice case and a WeChat JSON failure enable it again here, and the account path
        // enables it in acoutpayback.
        tv_sure_pay.setClickable(false);
        if (choice_pay_name.equals("")) {
            Util.alertdialog(context, "信息获取结果", "请选择支付方式");
            tv_sure_pay.setClickable(true);
        } else if (choice_pay_name.equals("alipay")) {
            // 支付宝支付
            String orderInfo = "";
            try {
                // Builds the signed order string from the keys and notify URL the server sent in
                // taodata; if a key is missing, the exception is swallowed and orderInfo stays "".
                AplipayConfig aplipayConfig = new AplipayConfig();
                aplipayConfig.setPARTNER(taodata.getString("PARTNER"), taodata.getString("SELLER"), taodata.getString("RSA_PRIVATE"), taodata.getString("RSA_PUBLIC"), taodata.getString("Notify_Url"));
                Mylog.d("支付数据", taodata.getString("wmrid") + "-----" + taodata.getString("paytype") + "-------" + taodata.getString("allcost"));
                orderInfo = aplipayConfig.OrderStr(taodata.getString("wmrid"), taodata.getString("paytype"), taodata.getString("allcost"));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            final String payInfo = orderInfo;
            // PayTask.pay blocks until the Alipay flow returns, so it runs on its own thread and
            // the result string goes to h under aplipay_flag.
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // 构造PayTask 对象
                    PayTask alipay = new PayTask(PayBalanceNewAcivity.this);
                    // 调用支付接口
                    String result = alipay.pay(payInfo, true);
                    Message msg = new Message();
                    msg.arg1 = aplipay_flag;
                    msg.obj = result;
                    h.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        } else if (choice_pay_name.equals("weixinpay")) {
            try {
                // Each PayReq field is copied unchanged from the server's prepay data, including
                // the server-made sign.
                PayReq req = new PayReq();
                req.appId = weixindata.getString("appid");
                req.partnerId = weixindata.getString("partnerid");
                req.prepayId = weixindata.getString("prepayid");
                req.nonceStr = weixindata.getString("noncestr");
                req.timeStamp = weixindata.getString("timestamp");
                req.packageValue = weixindata.getString("package");
                req.sign = weixindata.getString("sign");
                Toast.makeText(this, "正在调起支付...", Toast.LENGTH_SHORT).show();

                // The WeChat outcome does not come back through this method; only a missing JSON
                // key is handled here.
                api = WXAPIFactory.createWXAPI(this, req.appId);
                api.registerApp(req.appId);
                api.sendReq(req);
            } catch (JSONException ex) {
                tv_sure_pay.setClickable(true);
            }
        } else if (choice_pay_name.equals("acountpay")) {
            aouctpay();
        } else {
            Util.alertdialog(context, "信息获取结果", "未定义的支付方式");
        }

    }

    /**
     * 获取支付页面的参数
     *
     * @access public
     */
    public boolean getpaydata() {
        // Sends the user's password as a POST field named "pwd" instead of placing it in the URL.
        // Maps the reply to handler codes: error "true" gives 1, a null msg gives 2, and otherwise
        // 3 with the msg text. A reply that cannot be parsed also gives 2. The return value is
        // always false, because the data arrives later through h.
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                Message msg = new Message();
                SharedPreferences sp = getSharedPreferences("userInfo", 0);
                String uid = sp.getString("uid", "");
                String pwd = sp.getString("pass", "");
                String urlStr = m.getWebConfig() + "/index.php?ctrl=app&action=apppaydata&orderid=" + order_id + "&type=" + paytype + "&cost=" + waitpay_cost + "&uid=" + uid + "&datatype=json";
                // 日志中不输出密码
                Mylog.d("PingACtivity", "getShopSource 获取评价列表" + urlStr.replace("&pwd=" + pwd + "&", "&pwd=***&"));
                String result = HttpConn.postStr(urlStr, Collections.singletonMap("pwd", pwd), m);
                Mylog.d("PayBalanceACtivity", hidePrivateKey(result));
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.getString("error").equals("true")) {//服务器端的错误
                        msg.obj = jsonObject.getString("msg");
                        msg.arg1 = 1;
                    } else {
                        if (jsonObject.isNull("msg")) {
                            msg.arg1 = 2;
                        } else {
                            msg.obj = jsonObject.getString("msg");
                            msg.arg1 = 3;
                        }
                    }
                    h.sendMessage(msg);
                } catch (JSONException e) {
                    e.printStackTrace();
                    msg.obj = "数据获取失败";
                    msg.arg1 = 2;
                    h.sendMessage(msg);
                }
            }

            @Override
            public synchronized void start() {
                super.start();
            }
        };
        thread.start();
        return false;

    }

    /**
     * Asks the server to pay the order from the account balance, using the same parameters as
     * getpaydata, and hands the raw reply to h without parsing it; acoutpayback does the parsing
     * on the main thread.
     */
    public boolean aouctpay() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                super.run();
                Message msg = new Message();
                SharedPreferences sp = getSharedPreferences("userInfo", 0);
                String uid = sp.getString("uid", "");
                String pwd = sp.getString("pass", "");
                String urlStr = m.getWebConfig() + "/index.php?ctrl=app&action=appacoutpay&orderid=" + order_id + "&type=" + paytype + "&cost=" + waitpay_cost + "&uid=" + uid + "&datatype=json";
                // 日志中不输出密码
                Mylog.d("PayBalanceActivity", "acoutpay" + urlStr.replace("&pwd=" + pwd + "&", "&pwd=***&"));
                String result = HttpConn.postStr(urlStr, Collections.singletonMap("pwd", pwd), m);
                msg.obj = result;
                msg.arg1 = acoutpay_flag;
                h.sendMessage(msg);
            }

            @Override
            public synchronized void start() {
                super.start();
            }
        };
        thread.start();
        return false;
    }

    /**
     * 用户账户支付后，用户的回调信息
     *
     * @param result 服务端返回的信息
     * @access public
     */
    public void acoutpayback(String result) {
        // Success needs error not equal to "true" and a non-null msg; for example
        // {"error":"false","msg":"ok"} sets result 1 and finishes. Any other reply, including one
        // that is not JSON, only shows a toast, and the button is enabled again for a retry.
        Mylog.d("PayBalanceACtivity", result);
        tv_sure_pay.setClickable(true);
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getString("error").equals("true")) {
                if (jsonObject.isNull("msg")) {
                    Toast.makeText(PayBalanceNewAcivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PayBalanceNewAcivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (jsonObject.isNull("msg")) {
                    Toast.makeText(PayBalanceNewAcivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PayBalanceNewAcivity.this, "支付成功", Toast.LENGTH_SHORT).show();
                    setResult(1, new Intent());
                    finish();
                }
            }
        } catch (JSONException e1) {
            Toast.makeText(PayBalanceNewAcivity.this, "支付失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 设置关闭按钮的点击事件
     *
     * @access public
     */
    private void onClickListener() {
        // mOnclistener also handles tv_sure_pay, which initView attaches; this method only wires
        // the close button.
        closebtn.setOnClickListener(new mOnclistener());
    }





    /**
     * Only the first back press (repeat count 0) closes with result 0; held repeats and all other
     * keys return false without calling super.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setResult(0, new Intent());
            finish();
            return false;
        }
        return false;
    }

    /**
     * 日志中不输出支付宝私钥
     */
    private static String hidePrivateKey(String s) {
        // Masks the value of any "RSA_PRIVATE":"..." pair before logging; for example
        // {"RSA_PRIVATE":"abc"} becomes {"RSA_PRIVATE":"***"}.
        return s.replaceAll("\"RSA_PRIVATE\":\"[^\"]*\"", "\"RSA_PRIVATE\":\"***\"");
    }

    /**
     * Adds the translucent status flag to the window's existing flags on KitKat and later, then
     * enables the SystemStatusManager tint on every version.
     */
    public void setTranslucentStatus() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            Window window = getWindow();
            WindowManager.LayoutParams winParams = window.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            winParams.flags |= bits;
            window.setAttributes(winParams);
        }
        SystemStatusManager tintManager = new SystemStatusManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(0);
    }
}
