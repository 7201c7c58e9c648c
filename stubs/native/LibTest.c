/*
 * Stand-in for the game's native engine, libLibTest.so. The engine itself is not rebuilt: each
 * JNI function that the Java side declares logs its call and its arguments through
 * android.util.Log with the tag "LibTest", so that a run or a test sees what reached the engine,
 * and returns a neutral value (mainRend 60 frames a second, WebViewSelectLink false: the engine
 * takes no link). A byte array is logged as its length and its first bytes as text.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define MSG_MAX 8192
#define TEXT_MAX 2048
#define BYTES_MAX 64

/* Appends at most max bytes of text, cut on a UTF-8 character boundary. */
static void append(char *msg, size_t *len, const char *text, size_t max)
{
    size_t n = strlen(text);
    if (n > max) {
        n = max;
        while (n > 0 && (text[n] & 0xC0) == 0x80) n--;
    }
    if (*len + n >= MSG_MAX) return;
    memcpy(msg + *len, text, n);
    *len += n;
    msg[*len] = 0;
}

/* Logs name(arg, ...); types holds one letter an argument: i int, z boolean, s String, b byte[]. */
static void logcall(JNIEnv *env, const char *name, const char *types, ...)
{
    char msg[MSG_MAX] = "";
    char num[32];
    size_t len = 0;
    va_list ap;
    va_start(ap, types);
    append(msg, &len, name, TEXT_MAX);
    append(msg, &len, "(", 1);
    for (const char *t = types; *t; t++) {
        if (t != types) append(msg, &len, ", ", 2);
        if (*t == 'i') {
            snprintf(num, sizeof num, "%d", va_arg(ap, jint));
            append(msg, &len, num, sizeof num);
        } else if (*t == 'z') {
            append(msg, &len, va_arg(ap, int) ? "true" : "false", 5);
        } else if (*t == 's') {
            jstring s = va_arg(ap, jstring);
            if (s == NULL) {
                append(msg, &len, "null", 4);
            } else {
                const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
                append(msg, &len, chars, TEXT_MAX);
                (*env)->ReleaseStringUTFChars(env, s, chars);
            }
        } else if (*t == 'b') {
            jbyteArray a = va_arg(ap, jbyteArray);
            if (a == NULL) {
                append(msg, &len, "null", 4);
            } else {
                jsize size = (*env)->GetArrayLength(env, a);
                char text[BYTES_MAX + 1];
                jsize shown = size < BYTES_MAX ? size : BYTES_MAX;
                (*env)->GetByteArrayRegion(env, a, 0, shown, (jbyte *) text);
                for (jsize k = 0; k < shown; k++) {
                    if (text[k] < 0x20 || text[k] > 0x7E) text[k] = '.';
                }
                text[shown] = 0;
                snprintf(num, sizeof num, "[%d]", (int) size);
                append(msg, &len, num, sizeof num);
                append(msg, &len, text, BYTES_MAX);
            }
        }
    }
    va_end(ap);
    append(msg, &len, ")", 1);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "LibTest");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* jp.daldabex.ActivityGroupActivity */
JNIEXPORT void JNICALL Java_jp_daldabex_ActivityGroupActivity_OnResume(JNIEnv *env, jobject self)
{ logcall(env, "OnResume", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_ActivityGroupActivity_OnSuspend(JNIEnv *env, jobject self)
{ logcall(env, "OnSuspend", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_ActivityGroupActivity_setTouch(JNIEnv *env, jobject self, jint finger, jint action, jint x, jint y)
{ logcall(env, "setTouch", "iiii", finger, action, x, y); }
JNIEXPORT void JNICALL Java_jp_daldabex_ActivityGroupActivity_SetMainTouchOn(JNIEnv *env, jobject self)
{ logcall(env, "SetMainTouchOn", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_ActivityGroupActivity_PushBackKey(JNIEnv *env, jobject self, jint button)
{ logcall(env, "PushBackKey", "i", button); }
JNIEXPORT void JNICALL Java_jp_daldabex_ActivityGroupActivity_SetActivityJavaObject(JNIEnv *env, jobject self)
{ logcall(env, "SetActivityJavaObject", ""); }

/* jp.daldabex.GLRenderer */
JNIEXPORT void JNICALL Java_jp_daldabex_GLRenderer_mainInit(JNIEnv *env, jobject self, jint width, jint height)
{ logcall(env, "mainInit", "ii", width, height); }
JNIEXPORT jfloat JNICALL Java_jp_daldabex_GLRenderer_mainRend(JNIEnv *env, jobject self)
{ logcall(env, "mainRend", ""); return 60.0f; }

/* jp.daldabex.MainFragment */
JNIEXPORT void JNICALL Java_jp_daldabex_MainFragment_SetDeviceData(JNIEnv *env, jobject self, jstring deviceName, jstring OsVer, jstring deviceBrand, jstring deviceScreenSize, jstring dpi, jstring orientation)
{ logcall(env, "SetDeviceData", "ssssss", deviceName, OsVer, deviceBrand, deviceScreenSize, dpi, orientation); }
JNIEXPORT void JNICALL Java_jp_daldabex_MainFragment_SetFileDir(JNIEnv *env, jobject self, jstring Data, jstring ExtraData, jstring Tmp, jstring Caches, jstring db)
{ logcall(env, "SetFileDir", "sssss", Data, ExtraData, Tmp, Caches, db); }
JNIEXPORT void JNICALL Java_jp_daldabex_MainFragment_mainTerm(JNIEnv *env, jobject self)
{ logcall(env, "mainTerm", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_MainFragment_setTouch(JNIEnv *env, jobject self, jint action, jint id, jint x, jint y)
{ logcall(env, "setTouch", "iiii", action, id, x, y); }
JNIEXPORT void JNICALL Java_jp_daldabex_MainFragment_SetActivityJavaObject(JNIEnv *env, jobject self)
{ logcall(env, "SetActivityJavaObject", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_MainFragment_SetAdIdData(JNIEnv *env, jobject self, jstring adId, jint isOptOut)
{ logcall(env, "SetAdIdData", "si", adId, isOptOut); }

/* jp.daldabex.PostFragment */
JNIEXPORT void JNICALL Java_jp_daldabex_PostFragment_SetPostJavaObject(JNIEnv *env, jobject self)
{ logcall(env, "SetPostJavaObject", ""); }

/* jp.daldabex.SubViewFragment */
JNIEXPORT void JNICALL Java_jp_daldabex_SubViewFragment_TextViewEdit(JNIEnv *env, jobject self, jint id, jstring strComment, jboolean changed)
{ logcall(env, "TextViewEdit", "isz", id, strComment, changed); }
JNIEXPORT void JNICALL Java_jp_daldabex_SubViewFragment_SetViewActivityJavaObject(JNIEnv *env, jobject self)
{ logcall(env, "SetViewActivityJavaObject", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_SubViewFragment_setTouch(JNIEnv *env, jobject self, jint kind, jint action, jint power)
{ logcall(env, "setTouch", "iii", kind, action, power); }
JNIEXPORT void JNICALL Java_jp_daldabex_SubViewFragment_OnWebViewCancel(JNIEnv *env, jobject self)
{ logcall(env, "OnWebViewCancel", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_SubViewFragment_LobiReturn(JNIEnv *env, jobject self)
{ logcall(env, "LobiReturn", ""); }
JNIEXPORT jboolean JNICALL Java_jp_daldabex_SubViewFragment_WebViewSelectLink(JNIEnv *env, jobject self, jstring call_num, jboolean _call)
{ logcall(env, "WebViewSelectLink", "sz", call_num, _call); return JNI_FALSE; }

/* jp.daldabex.network.DownloadProgressBroadcastReceiver */
JNIEXPORT void JNICALL Java_jp_daldabex_network_DownloadProgressBroadcastReceiver_FileReciveProgress(JNIEnv *env, jobject self, jint percent, jint readByte, jint totalByte, jint sendID, jint read)
{ logcall(env, "FileReciveProgress", "iiiii", percent, readByte, totalByte, sendID, read); }
JNIEXPORT void JNICALL Java_jp_daldabex_network_DownloadProgressBroadcastReceiver_FileReciveComplete(JNIEnv *env, jobject self, jint sendID, jint totalByte)
{ logcall(env, "FileReciveComplete", "ii", sendID, totalByte); }

/* jp.daldabex.network.DownloadService */
JNIEXPORT void JNICALL Java_jp_daldabex_network_DownloadService_FileReciveError(JNIEnv *env, jobject self, jint sendID, jint errorType)
{ logcall(env, "FileReciveError", "ii", sendID, errorType); }

/* jp.daldabex.network.HTTPConnectFragment */
JNIEXPORT void JNICALL Java_jp_daldabex_network_HTTPConnectFragment_PostRequestEnd(JNIEnv *env, jobject self, jint errorType, jstring mess, jint sendID, jint statusCoad, jbyteArray http_ret_data, jint http_ret_size)
{ logcall(env, "PostRequestEnd", "isiibi", errorType, mess, sendID, statusCoad, http_ret_data, http_ret_size); }
JNIEXPORT void JNICALL Java_jp_daldabex_network_HTTPConnectFragment_GetRequestEnd(JNIEnv *env, jobject self, jint errorType, jstring mess, jint sendID, jint statusCoad, jbyteArray http_ret_data, jint http_ret_size)
{ logcall(env, "GetRequestEnd", "isiibi", errorType, mess, sendID, statusCoad, http_ret_data, http_ret_size); }
JNIEXPORT void JNICALL Java_jp_daldabex_network_HTTPConnectFragment_FileReciveError(JNIEnv *env, jobject self, jint sendID, jint errorCoad)
{ logcall(env, "FileReciveError", "ii", sendID, errorCoad); }
JNIEXPORT void JNICALL Java_jp_daldabex_network_HTTPConnectFragment_FileReciveProgress(JNIEnv *env, jobject self, jint progress, jint fileSize, jint ret_size, jint sendID, jint errorCoad)
{ logcall(env, "FileReciveProgress", "iiiii", progress, fileSize, ret_size, sendID, errorCoad); }
JNIEXPORT void JNICALL Java_jp_daldabex_network_HTTPConnectFragment_FileReciveComplete(JNIEnv *env, jobject self, jint sendID, jint ret_size)
{ logcall(env, "FileReciveComplete", "ii", sendID, ret_size); }
JNIEXPORT void JNICALL Java_jp_daldabex_network_HTTPConnectFragment_SetNetworkJavaObject(JNIEnv *env, jobject self)
{ logcall(env, "SetNetworkJavaObject", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_network_HTTPConnectFragment_setTouch(JNIEnv *env, jobject self, jint x, jint y, jint type)
{ logcall(env, "setTouch", "iii", x, y, type); }

/* jp.daldabex.purchase.PurchaseFragment */
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_SetPurchaseGatewayJavaObject(JNIEnv *env, jobject self)
{ logcall(env, "SetPurchaseGatewayJavaObject", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_checkReceiptEnd(JNIEnv *env, jobject self)
{ logcall(env, "checkReceiptEnd", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_sendReceiptToGameserver(JNIEnv *env, jobject self, jstring receiptData, jstring orderId, jstring price, jstring signature, jstring developerPayload)
{ logcall(env, "sendReceiptToGameserver", "sssss", receiptData, orderId, price, signature, developerPayload); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_sendRemainReceiptToGameserver(JNIEnv *env, jobject self, jstring receiptData, jstring orderId, jstring price, jstring signature, jstring developerPayload)
{ logcall(env, "sendRemainReceiptToGameserver", "sssss", receiptData, orderId, price, signature, developerPayload); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_purchaseData(JNIEnv *env, jobject self, jint response, jstring str, jstring signature, jstring developerPayload)
{ logcall(env, "purchaseData", "isss", response, str, signature, developerPayload); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_purchaseWait(JNIEnv *env, jobject self, jstring str, jstring signature, jstring developerPayload)
{ logcall(env, "purchaseWait", "sss", str, signature, developerPayload); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_purchaseError(JNIEnv *env, jobject self, jint response)
{ logcall(env, "purchaseError", "i", response); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_purchaseOwnedError(JNIEnv *env, jobject self)
{ logcall(env, "purchaseOwnedError", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_purchaseCancel(JNIEnv *env, jobject self)
{ logcall(env, "purchaseCancel", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_purchaseSuccessful(JNIEnv *env, jobject self)
{ logcall(env, "purchaseSuccessful", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_getInventryEnd(JNIEnv *env, jobject self)
{ logcall(env, "getInventryEnd", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_initializeInventryData(JNIEnv *env, jobject self)
{ logcall(env, "initializeInventryData", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_purchase_PurchaseFragment_addInventryData(JNIEnv *env, jobject self, jstring product_id, jstring title, jstring desc, jstring price, jboolean bLast, jstring strPriceAmountMicros, jstring strPriceCurrencyCode)
{ logcall(env, "addInventryData", "sssszss", product_id, title, desc, price, bLast, strPriceAmountMicros, strPriceCurrencyCode); }

/* jp.daldabex.sound.SoundFragment */
JNIEXPORT void JNICALL Java_jp_daldabex_sound_SoundFragment_PlayMovieEnd(JNIEnv *env, jobject self)
{ logcall(env, "PlayMovieEnd", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_sound_SoundFragment_SetSoundActivityJavaObject(JNIEnv *env, jobject self)
{ logcall(env, "SetSoundActivityJavaObject", ""); }
JNIEXPORT void JNICALL Java_jp_daldabex_sound_SoundFragment_setTouch(JNIEnv *env, jobject self, jint x, jint y, jint action)
{ logcall(env, "setTouch", "iii", x, y, action); }
