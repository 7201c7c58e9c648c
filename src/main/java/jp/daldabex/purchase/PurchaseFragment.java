/*
 * Bridges in-app billing and native code: the native side registers products, then asks for the
 * store inventory, starts purchases and resends stored receipts through execute, and results go
 * back through native methods. An inventory request sets up the IabHelper, queries product
 * details, consumes any owned purchases and reports each product's store title, description and
 * price. A purchase runs the billing flow on the UI thread; on success the purchase is consumed,
 * its receipt is saved to SharedPreferences and then passed to native code, and the saved copy
 * stays until deleteReceipt clears it. State is shared through the static instance and product
 * list and through buy_index, which links a purchase to its product entry.
 */
package jp.daldabex.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.daldabex.ActivityGroupActivity;
import jp.daldabex.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseFragment extends Fragment
{
    // ログ出力のタグとフラグ
    private static final String TAG = "Purchase";
    private final Boolean ENABLE_DEBUG_LOGGING = false;
    /**
     * Passed to IabHelper only when CreateHelper builds it, so SetEncodePublicKey has an effect
     * only if called before that, or after clearProducts has dropped the helper.
     */
    private String base64EncodedPublicKey = "";

    /**
     * Set by the first constructed instance only; onIabResponseString calls through it, so it must
     * be set before that static method runs or a NullPointerException follows.
     */
    public static PurchaseFragment m_Instance = null;

    public PurchaseFragment()
    {
        super();

        // Instanceが設定済みの場合は処理しない
        if (m_Instance != null)
        {
            // A later instance returns here without registering itself, so m_Instance and the
            // native registration stay bound to the first instance.
            return;
        }

        m_Instance = this;

        base64EncodedPublicKey = "";

        SetPurchaseGatewayJavaObject();

        DebugLog.v("PurchaseFragment", "PurchaseFragment Create");
    }

    /**
     * Created lazily by CreateHelper and set to null by clearProducts; the listeners test it for
     * null because a callback can arrive after clearProducts has disposed it.
     */
    IabHelper mHelper;


    // 【リクエストコード】
    static final int RC_REQUEST = 22221;

    // productidに設定された商品数
    final int productCount = 1;
    final String productCurrency = "JPY";

    // JSONキー「商品名」（レシート用）
    private static final String PRODUCT_ID = "product_id";
    //　JSONキーのarry
    private static ArrayList<HashMap> _productList = new ArrayList<HashMap>();

    /**
     * Name of the SharedPreferences file that holds at most one pending receipt, under the five
     * keys that follow.
     */
    private static final String REMAIN_PRODUCT_RECEIPT = "remain_product_receipt";
    private static final String RECEIPT_DATA_JSON_KEY = "receipt_data";
    private static final String ORDER_ID_JSON_KEY = "order_id";
    private static final String PRICE_JSON_KEY = "price";
    private static final String TITLE_JSON_KEY = "title";
    private static final String DESC_JSON_KEY = "desc";
    private static final String SIGNATURE_JSON_KEY = "signature";
    private static final String PAYLOAD_JSON_KEY = "developerPayload";
    private static final String ITEM_COUNT = "itemCount";
    private static final String ITEM_PRICE = "price";

    // payload
    private String mPayload = "";
    /**
     * Payload supplied through SetPayLoad; buy uses it only when it has at least two characters.
     */
    private String m_SetPayLoad = null;

    Inventory myInventory;
    /**
     * Index into _productList of the product last passed to execute("buy"); getJsonPurchaseResult
     * reads its price and then resets it to 0.
     */
    private int buy_index = 0;
    private boolean isBuyEnd = false;

    /**
     * Builds the helper once, from the current key and the Activity in ActivityGroupActivity, with
     * helper debug logging following DebugLog.isDebug. Returns true at once when a helper already
     * exists, so a second call neither rebuilds it nor picks up a new key; startSetup is not
     * called here but by getInventry.
     */
    protected boolean CreateHelper()
    {
        // すでに作成済みの場合は作成しない。
        if (mHelper != null)
        {
            return true;
        }

        mHelper = new IabHelper(ActivityGroupActivity.m_Instance, base64EncodedPublicKey);
        if (null == mHelper)
        {
            DebugLog.v(TAG, "Purchase Helper Create Miss");
            return false;
        }

        if (DebugLog.isDebug)
        {
            mHelper.enableDebugLogging(true);
        }
        else
        {
            mHelper.enableDebugLogging(false);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        DebugLog.d(TAG, "onActivityResult Call[" + requestCode + "][" + resultCode + "]");

        // When no helper exists the result is dropped, and the superclass is not called either.
        if ( mHelper == null ) return;
        // IABに関するレスポンスチェック 無関係のイベントならFalse
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            DebugLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    public boolean IsSupported()
    {
        // Returns false only when no helper could be created; otherwise the answer is the helper's
        // own.
        if (!CreateHelper()) return false;

        return mHelper.subscriptionsSupported();
    }


    public void SetPayLoad(String payload)
    {
        m_SetPayLoad = payload;
    }

    public void SetEncodePublicKey(String key)
    {
        base64EncodedPublicKey = key;
    }

    /**
     * Dispatches a command string from native code. Returns false only for an unknown action; a
     * known action returns true even when it threw IllegalStateException, which is shown in an
     * alert whose OK button then runs execute("purchaseError", 0). count is used only by buy, as
     * an index into _productList, and by purchaseError, as the response code passed on.
     */
    public boolean execute(String action, int count)
    {
        Boolean b = true;
        try
        {
            if ("clearProducts".equals(action))
            {
                DebugLog.d(TAG, "execute === clearPruducts");
                clearProducts();
            }
            else if("getInventry".equals(action))
            {
                DebugLog.d(TAG, "execute === getInventory");
                getInventry();
            }
            else if("getInventryEnd".equals(action))
            {
                DebugLog.d(TAG, "execute === getInventoryEnd");
                getInventryEnd();
            }
            else if ("checkReceipt".equals(action))
            {
                DebugLog.d(TAG, "execute === checkReeipt");
                checkReceipts();
            }
            else if ("deleteReceipt".equals(action))
            {
                DebugLog.d(TAG, "execute === deleteReeipt");
                deleteReceipt();
            }
            else if ("buy".equals(action))
            {
                // count must be a valid index: after three setProduct calls only 0 to 2 work, and
                // a larger value throws IndexOutOfBoundsException, which the IllegalStateException
                // handler below does not catch.
                buy_index = count;
                final String product_id = (String)_productList.get(count).get(PRODUCT_ID);

                DebugLog.d(TAG, "execute === buy:" + product_id);
                // launchPurchaseFlow starts an Activity, so buy runs on the UI thread; execute
                // returns before the purchase has begun.
                ActivityGroupActivity.m_Instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 商品名
                        buy(product_id);
                    }}
                );

            }
            else if ("purchaseCancel".equals(action))
            {
                purchaseCancel();
            }
            else if ("alreadyOwnd".equals(action))
            {
                purchaseOwnedError();
            }
            else if ("purchaseError".equals(action))
            {
                purchaseError(count);
            }
            else
            {
                b = false;
            }
        }
        catch (IllegalStateException e)
        {
            final String msg = e.getMessage();
            alert(msg);
        }
        return b;
    }

    /**
     * Drops all products and disposes the helper, so the next getInventry builds and sets up a
     * fresh one with the current key.
     */
    public void clearProducts()
    {
        _productList.clear();
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;


    }

    //=========================================
    //未処理のレシート送信確認
    //  無かった場合JS側にも通知を行う
    public void checkReceipts()
    {
        boolean bExecSendRemainReceipt = false;

        // Only a non-empty receipt_data value counts as a pending receipt; then all five stored
        // strings go to sendRemainReceiptToGameserver, otherwise checkReceiptEnd reports that
        // nothing is pending. The stored copy stays in place until deleteReceipt removes it.
        SharedPreferences prefs = ActivityGroupActivity.m_Instance.getSharedPreferences(REMAIN_PRODUCT_RECEIPT, Activity.MODE_PRIVATE);
        // 保存されているレシートがあれば、ゲームサーバに送付する
        if (!prefs.getString(RECEIPT_DATA_JSON_KEY, "").equals(""))
        {

            sendRemainReceiptToGameserver (
                    prefs.getString(RECEIPT_DATA_JSON_KEY, ""),
                    prefs.getString(ORDER_ID_JSON_KEY, ""),
                    prefs.getString(PRICE_JSON_KEY, ""),
                    prefs.getString(SIGNATURE_JSON_KEY, ""),
                    prefs.getString(PAYLOAD_JSON_KEY, ""));

            bExecSendRemainReceipt = true;
        }

        // SendReceiptが走らなかった場合はJS側にCheckをBackしてあげる
        if (!bExecSendRemainReceipt)
            checkReceiptEnd();
    }

    public void deleteReceipt()
    {
        SharedPreferences prefs = ActivityGroupActivity.m_Instance.getSharedPreferences(REMAIN_PRODUCT_RECEIPT, Activity.MODE_PRIVATE);

        // SharedPreferenceからレシートを削除する。
        // これはレシートの正当性チェックが終わった後に実行される
        prefs.edit().clear().commit();
    }

    // ====================================　JS側から実行　ここから　=================================================
    public void setProduct( String product_id,
                            int itemCount,
                            int price)
    {
        // Counts and prices are stored as decimal strings, e.g. setProduct("a", 5, 120) stores
        // itemCount "5" and price "120"; pushInventryData parses itemCount back and
        // getJsonPurchaseResult sends price as the receipt price.
        HashMap<String,String> var  = new HashMap<String,String>();
        var.put(PRODUCT_ID, product_id);
        var.put(ITEM_COUNT, String.valueOf(itemCount));
        var.put(ITEM_PRICE, String.valueOf(price));
        // 商品リストに追加
        _productList.add(var);
    }

    /**
     * Starts the asynchronous chain: helper setup, then queryInventoryAsync, then
     * mGotInventoryListener. Products must be registered with setProduct before setup finishes,
     * because the SKU list is read inside the setup callback.
     */
    public void getInventry()
    {
        // 作成できなかった場合は失敗とする
        if ( !CreateHelper() )
        {
            // Reports failure with response 1 on the UI thread, the same code the inventory
            // listener uses for a failed query.
            ActivityGroupActivity.m_Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    purchaseError(1);
                }}
            );

            return;
        }

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult account)
            {
                DebugLog.d(TAG, "Purchase===================account=:" + account);

                if (!account.isSuccess())
                {
                    DebugLog.d(TAG, "getInventry failed:" + account.getResponse());
                    purchaseError(account.getResponse());
                    return;
                }
                if (account.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE)
                {
                    purchaseError(account.getResponse());
                    return;
                }

                // clearProducts may have disposed the helper while setup was pending; the query is
                // then abandoned with response 0 after an alert.
                if (mHelper == null)
                {
                    alert("The billing helper has been disposed");
                    purchaseError(0);
                    return;
                }

                List<String> productIDList = new ArrayList();

                for(HashMap m : _productList)
                {
                    DebugLog.d(TAG, "PRODUCT_LIST:" + (String)m.get(PRODUCT_ID));
                    productIDList.add((String) m.get(PRODUCT_ID));
                }

                // The true argument asks for SKU details as well as owned purchases, which
                // pushInventryData needs for titles and prices.
                mHelper.queryInventoryAsync(true, productIDList, mGotInventoryListener);
            }
        });
    }

    /**
     * Returns false with an alert when getInventry has not created the helper; the payload is
     * chosen before that check. With SetPayLoad("ab") the payload is "ab", while null or a
     * one-character value gives a fresh random UUID string.
     */
    public boolean buy(String sku)
    {
        mPayload = "";

        if (m_SetPayLoad != null && m_SetPayLoad.length() >= 2 )
        {
            mPayload = m_SetPayLoad;
        }
        else
        {
            mPayload = UUID.randomUUID().toString();
        }

        if (mHelper == null)
        {
            alert("Billing plugin was not initialized");
            return false;
        }

        mHelper.launchPurchaseFlow(ActivityGroupActivity.m_Instance, sku, RC_REQUEST, mPurchaseFinishedListener, mPayload);

        return true;
    }

    // ===========================以下内部処理===========================


    private void pushInventryData(Inventory inventory)
    {
        // Walks products in registration order and sends each one the store returned details for
        // to addInventryData, with the store's formatted price, title, description, micro-unit
        // amount and currency. bLast is true for the final list index, e.g. index 2 of three
        // products. A product without details, or one that throws (such as a non-numeric
        // itemCount), is skipped, and getInventryEnd is signalled after the loop in every case.
        for(int i = 0; i < _productList.size(); i++)
        {
            HashMap m = _productList.get(i);
            String product_id = (String)m.get(PRODUCT_ID);

            try
            {
                if(inventory.hasDetails(product_id) == true)
                {
                    int count = Integer.parseInt((String)m.get(ITEM_COUNT));
                    final String price = inventory.getSkuDetails(product_id).getPrice();
                    final String title = inventory.getSkuDetails(product_id).getTitle();
                    final String desc = inventory.getSkuDetails(product_id).getDescription();

                    final String priceAmountMicros = inventory.getSkuDetails(product_id).getPriceAmountMicros();
                    final String priceCurrencyCode = inventory.getSkuDetails(product_id).getPriceCurrencyCode();

                    DebugLog.d("List", "product_id=" + product_id);
                    DebugLog.d("List", "price=" + price);
                    DebugLog.d("List", "count=" + count);
                    DebugLog.d("List", "title=" + title);
                    DebugLog.d("List", "desc=" + desc);
                    DebugLog.d("List", "price_amount_micros=" + priceAmountMicros);
                    DebugLog.d("List", "price_currency_code=" + priceCurrencyCode);

                    //サーバに送信する内容、この商品までのINDEX　かつ　最後の商品の場合は最終フラグを設置
                    boolean bLast = false;
                    if (i == _productList.size()-1) bLast = true;

                    addInventryData(product_id, title, desc, price, bLast, priceAmountMicros, priceCurrencyCode);
                }
            }
            catch (Exception e)
            {
                DebugLog.d(TAG, "PushInventoryData Error has occered    ====== ===== ");
            }

        }

        execute("getInventryEnd",0);

    }

    // リスナー定義
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        // Runs after queryInventoryAsync. A failed result reports response 1 and stops;
        // hasErrorsAndUpdateInventory then stores the inventory. Owned purchases go to
        // checkPurchase first, then initializeInventryData is called before pushInventryData adds
        // the entries.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            DebugLog.d(TAG, "onQueryInventoryFinished Result:" + result.getMessage());

            // 失敗時の対処
            if (result.isSuccess() == false)
            {
                purchaseError(1);
                return;
            }

            if (hasErrorsAndUpdateInventory(result, inventory) == true)
            {
                // Reached only when clearProducts disposed the helper before this callback, since
                // a failed result has already returned above; the alert's OK button then reports
                // purchaseError(0).
                alert("Inventory get error");
            }
            else
            {
                //ここに購入とかの処理を行なう。
                List allPurchases = inventory.getAllPurchases();

                DebugLog.d(TAG, "consume=:" + inventory.getAllOwnedSkus("inapp").toString());
                DebugLog.d(TAG, "purchase=:" + allPurchases.toString());

                checkPurchase(inventory);

                // 正常終了時にだけ初期化し、データを入れに行く。
                initializeInventryData();
                pushInventryData(inventory);

            }
        }
    };


    /**
     * For each owned in-app SKU, tells native code about the purchase through purchaseWait and
     * then starts consuming it, so its receipt is later saved and sent by
     * mConsumeFinishedListener. Exceptions are caught per SKU, so one failing purchase does not
     * stop the loop; a JSON error skips only purchaseWait, not the consume.
     */
    private void checkPurchase(Inventory myInventory)
    {
        List<String> lis = myInventory.getAllOwnedSkus("inapp");
        Purchase purchase = null;
        for (String sku : lis)
        {
            try
            {
                purchase = myInventory.getPurchase(sku);

                // 購入済
                if (purchase != null)
                {

                    if (mHelper != null)
                    {
                        //一度サーバに保持させる
                        JSONObject jsonPurchaseResult = getJsonPurchaseResult(purchase);
                        try
                        {
                            purchaseWait(jsonPurchaseResult.getString(RECEIPT_DATA_JSON_KEY),
                                    jsonPurchaseResult.getString(SIGNATURE_JSON_KEY),
                                    purchase.getDeveloperPayload());

                        }catch (JSONException e)
                        {
                        }
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns true after an alert on failure or when the helper is gone; only on success is the
     * inventory kept in myInventory, which getJsonPurchaseResult needs before it fills in a price.
     */
    private Boolean hasErrorsAndUpdateInventory(IabResult result, Inventory inv)
    {
        if (result.isFailure())
        {
            alert("Failed to query inventory: " + result);
            return true;
        }
        if (mHelper == null) {
            alert("The billing helper has been disposed");
            return true;
        }
        myInventory = inv;

        return false;
    }

    /******************************************************
     *                         購入時の処理                  *
     *                                                    *
     ******************************************************/

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        // Three outcomes: an already-owned response is reported as alreadyOwnd, a null purchase or
        // a failed payload check as a cancel, and anything else as success. verifyDeveloperPayload
        // returns true for every purchase, so the cancel branch turns on a null purchase.
        public void onIabPurchaseFinished(IabResult result,
                                          com.android.vending.util.Purchase purchase)
        {
            DebugLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            DebugLog.d(TAG, "onIabPurchaseFinished");
            if(result.getResponse()==IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
            {
                //既に所持済
                execute("alreadyOwnd", 0);
            }
            else if (purchase==null || !verifyDeveloperPayload(purchase))
            {
                //マケプレ停止ダイアログ離脱
                //キャンセルボタンタップ避けられる処理がこれ
                //キャンセル時nullのためエラーフラグはたたない
                execute("purchaseCancel",0);
            }
            else
            {
                DebugLog.d(TAG, "Purchase successful.");
                //消費
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                //とりあえず購入したという情報をJS側にも送る
                purchaseSuccessful();
            }
        }
    };

    /***************** 消費処理。マケプレ等の実装を継承 *****************/

    // 消費終了時のコールバック
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        // Runs after each consumeAsync, from a new purchase or from checkPurchase. The receipt is
        // sent whatever the consume result, unless clearProducts has already dropped the helper.
        public void onConsumeFinished(
                com.android.vending.util.Purchase purchase,
                com.android.vending.util.IabResult result)
        {
            DebugLog.d(TAG, "Consume finished. Purchase: " + purchase + ", result: " + result);

            if (mHelper == null) return;

            // データをJSに送る形に成形
            // purchase通知JS側へ購入完了通知を行う

            sendReceipt(purchase);
            DebugLog.d(TAG, "End consumption flow.");
        }
    };

    /***************** レシート関連の処理。マケプレ等の実装を継承 *****************/
    // レシートをサーバに送る処理。マケプレも共通で処理する
    private void sendReceipt(Purchase purchase)
    {
        // The receipt is saved before it is sent, so if sending does not complete it stays in the
        // preferences for checkReceipts to resend; it remains there until deleteReceipt.
        JSONObject jsonPurchaseResult = getJsonPurchaseResult(purchase);

        try
        {
            DebugLog.d(TAG,"sendReceiptToGameserver");
            saveReceipt(jsonPurchaseResult);

            DebugLog.d(TAG,"sendReceipt JsonChack:");
            DebugLog.d(TAG,"sendReceipt JsonChack RECEIPT_DATA_JSON_KEY:" + jsonPurchaseResult.getString(RECEIPT_DATA_JSON_KEY));
            DebugLog.d(TAG,"sendReceipt JsonChack ORDER_ID_JSON_KEY:" + jsonPurchaseResult.getString(ORDER_ID_JSON_KEY));
            DebugLog.d(TAG,"sendReceipt JsonChack PRICE_JSON_KEY:" + jsonPurchaseResult.getString(PRICE_JSON_KEY));
            DebugLog.d(TAG,"sendReceipt JsonChack SIGNATURE_JSON_KEY:" + jsonPurchaseResult.getString(SIGNATURE_JSON_KEY));
            DebugLog.d(TAG,"sendReceipt JsonChack PAYLOAD_JSON_KEY:" + jsonPurchaseResult.getString(PAYLOAD_JSON_KEY));

            sendReceiptToGameserver(
                    jsonPurchaseResult.getString(RECEIPT_DATA_JSON_KEY),
                    jsonPurchaseResult.getString(ORDER_ID_JSON_KEY),
                    jsonPurchaseResult.getString(PRICE_JSON_KEY),
                    jsonPurchaseResult.getString(SIGNATURE_JSON_KEY),
                    jsonPurchaseResult.getString(PAYLOAD_JSON_KEY));

            purchase.getSku();
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // レシート保存。マケプレ等の実装を継承 （事後対処用の保存院処理）
    // できなかった場合、次回起動時に送付
    private void saveReceipt(JSONObject jsonPurchaseResult)
    {
        // Overwrites the five keys, so only the latest receipt is kept; if any key is missing the
        // exception is caught before commit and nothing is written.
        try
        {
            SharedPreferences prefs = ActivityGroupActivity.m_Instance.getSharedPreferences(REMAIN_PRODUCT_RECEIPT, Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(RECEIPT_DATA_JSON_KEY, jsonPurchaseResult.getString(RECEIPT_DATA_JSON_KEY));
            editor.putString(ORDER_ID_JSON_KEY, jsonPurchaseResult.getString(ORDER_ID_JSON_KEY));
            editor.putString(PRICE_JSON_KEY, jsonPurchaseResult.getString(PRICE_JSON_KEY));
            editor.putString(SIGNATURE_JSON_KEY, jsonPurchaseResult.getString(SIGNATURE_JSON_KEY));
            editor.putString(PAYLOAD_JSON_KEY, jsonPurchaseResult.getString(PAYLOAD_JSON_KEY));
            editor.commit();
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    // purchaseからJSONに成形。これは全マーケ共通。マケプレだけ例外現象
    // 理由はマケプレがフォーマット外のデータを採用しているから
    // 暗号化するときは成形するところをマーケ別に設定すれば良いはず
    private JSONObject getJsonPurchaseResult(Purchase purchase)
    {
        // Builds the record used for saving and sending: the raw purchase JSON as receipt_data
        // plus order ID, signature, payload and the SKU under product_id. Price is filled only
        // once an inventory has been stored and is the price given to setProduct for the product
        // at buy_index, e.g. "120" after setProduct("a", 5, 120); otherwise it stays empty. Any
        // exception, such as an empty product list, makes it return null.
        try
        {
            String receiptData = purchase.getOriginalJson();
            String order_id = purchase.getOrderId();
            String product_id = purchase.getSku();

            String price = "";
            if(myInventory != null)
            {
                // 購入時に指定された商品の価格を使用する
                price = String.valueOf(_productList.get(buy_index).get(ITEM_PRICE));
                buy_index = 0;
            }


            String signature = purchase.getSignature();
            String developerPayload = purchase.getDeveloperPayload();

            JSONObject jsonPurchaseResult = new JSONObject();
            jsonPurchaseResult.put(PRODUCT_ID, product_id); // for debug
            jsonPurchaseResult.put(RECEIPT_DATA_JSON_KEY, receiptData);
            jsonPurchaseResult.put(ORDER_ID_JSON_KEY, order_id);
            jsonPurchaseResult.put(PRICE_JSON_KEY, price);
            jsonPurchaseResult.put(SIGNATURE_JSON_KEY, signature);
            jsonPurchaseResult.put(PAYLOAD_JSON_KEY, developerPayload);
            return jsonPurchaseResult;

        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Logs the payload this instance sent and the one the purchase carries, and returns true
     * whatever they hold.
     */
    boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();

        /*
         * TODO: verify that the developer payload of the purchase is correct.
         * It will be the same one that you sent when initiating the purchase.
         *
         * WARNING: Locally generating a random string when starting a purchase
         * and verifying it here might seem like a good approach, but this will
         * fail in the case where the user purchases an item on one device and
         * then uses your app on a different device, because on the other device
         * you will not have access to the random string you originally generated.
         *
         * So a good developer payload has these characteristics:
         *
         * 1. If two different users purchase an item, the payload is different
         *    between them, so that one user's purchase can't be replayed to
         *    another user.
         *
         * 2. The payload must be such that you can verify it even when the app
         *    wasn't the one who initiated the purchase flow (so that items
         *    purchased by the user on one device work on other devices owned by
         *    the user).
         *
         * Using your own server to store and verify developer payloads across
         * app installations is recommended.
         */
        DebugLog.d(TAG, "payload check  mPayload ====" + mPayload );
        DebugLog.d(TAG, "payload check  payload ====" + payload );

        return true;
    }

    //setJavaObjectされたところからコールバックされます
    private native void SetPurchaseGatewayJavaObject();

    // サーバ受領済のシーケンス
    private native void checkReceiptEnd();
    // サーバに送ったシーケンス
    private native void sendReceiptToGameserver(String receiptData, String orderId, String price, String signature, String developerPayload);
    // 購入済みで処理できず、事後対処したシーケンス
    private native void sendRemainReceiptToGameserver(String receiptData, String orderId, String price, String signature, String developerPayload);
    // 購入シーケンス終了後にJSに最終結果を受け取る部分
    private native void purchaseData(int response, String str, String signature, String developerPayload);
    // 未消費の購入済みデータをサーバに保持させる
    private native void purchaseWait(String str, String signature, String developerPayload);
    // 購入終了時のエラーや離脱時に使用する処理
    private native void purchaseError(int response);
    // 所有済エラー
    private native void purchaseOwnedError();
    // 購入キャンセル
    private native void purchaseCancel();
    // 購入成功
    private native void purchaseSuccessful();

    /**
     * Native side of the inventory steps: initializeInventryData, then addInventryData once per
     * product, then getInventryEnd.
     */
    private native void getInventryEnd();
    private native void initializeInventryData();
    /**
     * strPriceAmountMicros carries the price in millionths of the currency unit, e.g. "120000000"
     * for 120.
     */
    private native void addInventryData(String product_id, String title, String desc, String price, boolean bLast, String strPriceAmountMicros, String strPriceCurrencyCode);

    /**
     * Posts an alert dialog to the UI thread from any thread, reading the Activity before posting.
     * Pressing OK runs execute("purchaseError", 0), so each alert also ends with a
     * purchaseError(0) report.
     */
    private void alert(String msg)
    {
        // 事前にContextを取得
        final Activity _Instance = ActivityGroupActivity.m_Instance;

        ActivityGroupActivity.m_Instance.runOnUiThread(new Runnable()
        {
            public void run()
            {
                /* show Alert dialog
                 * this code must be on main ui process for woking properly
                */
                AlertDialog.Builder builder = new AlertDialog.Builder(_Instance);

                builder.setMessage(msg);
                //使用不可の時、JSにエラーの受け取り処理を行う
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        execute("purchaseError", 0);
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Keeps only the digits of a string and parses them: "JPY 1,200" gives 1200. The pattern also
     * matches empty runs, which add nothing. No digits gives 0; more digits than an int holds,
     * such as "9999999999", throw NumberFormatException.
     */
    private int toMatchInt(String string)
    {
        int result = 0;
        Pattern p = Pattern.compile("([0-9]*)");
        Matcher matcher = p.matcher(string);
        String retString = "";
        while (matcher.find())
        {
            retString = retString + "" + matcher.group().toString();
        }
        if(isEmpty(retString) == false)
        {
            result = Integer.parseInt(retString) ;
        }
        return result;
    }

    public static boolean isEmpty(String str)
    {
        return null == str || 0 == str.length();
    }

    /**
     * Static entry that forwards a billing response to native purchaseData through m_Instance,
     * turning null strings into empty ones; a null purchase gives an empty payload.
     */
    public static void onIabResponseString(int response, String result, String signature, Purchase purchase)
    {
        if (null == result) result = "";
        if (null == signature) signature = "";
        String developerPayload = "";
        if (null != purchase)
        {
            developerPayload = purchase.getDeveloperPayload();
        }

        m_Instance.purchaseData(response, result, signature, developerPayload);
    }
}
