/* Stand-in for the unavailable native vision engine (libadvision_jni): a thin JNI shim. Every
 * external of com.obveno.vision.internal.BoardJni is forwarded to the static method of the same
 * name and signature in de.eldatro.stubs.engine.EngineStandIn (stubs/engine/EngineStandIn.kt),
 * which holds the stand-in's state. Built by the pom into target/native/libadvision_jni.so. */
#include <jni.h>

static jclass standIn;

/* FindClass in JNI_OnLoad resolves through the class loader of BoardJni, which loads the library. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    jclass found;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    found = (*env)->FindClass(env, "de/eldatro/stubs/engine/EngineStandIn");
    if (found == NULL) return JNI_ERR;
    standIn = (*env)->NewGlobalRef(env, found);
    return JNI_VERSION_1_6;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_obveno_vision_internal_BoardJni_##name
#define E JNIEnv *env, jobject self
/* Looks the method up once; a missing one leaves NoSuchMethodError pending and returns fail. */
#define M(name, sig, fail) static jmethodID m; \
    if (m == NULL && (m = (*env)->GetStaticMethodID(env, standIn, #name, sig)) == NULL) return fail
#define CALL(kind, ...) (*env)->CallStatic##kind##Method(env, standIn, m, ##__VA_ARGS__)
#define S "Ljava/lang/String;"
#define O "Ljava/lang/Object;"

FN(jint, appSourceOf)(E, jstring selector) { M(appSourceOf, "(" S ")I", 0); return CALL(Int, selector); }
FN(void, installCloudTransport)(E, jobject transport) { M(installCloudTransport, "(" O ")V", ); CALL(Void, transport); }
FN(void, setEthernetNetwork)(E, jobject network) { M(setEthernetNetwork, "(" O ")V", ); CALL(Void, network); }
FN(void, setUserAgentApp)(E, jstring product, jstring version) { M(setUserAgentApp, "(" S S ")V", ); CALL(Void, product, version); }
FN(void, setBackgrounded)(E, jboolean backgrounded) { M(setBackgrounded, "(Z)V", ); CALL(Void, backgrounded); }

FN(void, releaseIdleModels)(E) { M(releaseIdleModels, "()V", ); CALL(Void); }
FN(jlong, modelCreate)(E, jstring path, jint backend, jint accelerator, jintArray err) { M(modelCreate, "(" S "II[I)J", 0); return CALL(Long, path, backend, accelerator, err); }
FN(jint, modelLoad)(E, jlong model) { M(modelLoad, "(J)I", 0); return CALL(Int, model); }
FN(jint, modelUnload)(E, jlong model) { M(modelUnload, "(J)I", 0); return CALL(Int, model); }
FN(void, modelDestroy)(E, jlong model) { M(modelDestroy, "(J)V", ); CALL(Void, model); }
FN(void, setModelKeys)(E, jobject hooks, jstring cachePath) { M(setModelKeys, "(" O S ")V", ); CALL(Void, hooks, cachePath); }

FN(void, setTelemetryExporter)(E) { M(setTelemetryExporter, "()V", ); CALL(Void); }
FN(void, setConsoleLevel)(E, jint level) { M(setConsoleLevel, "(I)V", ); CALL(Void, level); }

FN(jlong, vantageBase)(E, jlong board) { M(vantageBase, "(J)J", 0); return CALL(Long, board); }
FN(jlong, lensBase)(E, jlong board) { M(lensBase, "(J)J", 0); return CALL(Long, board); }
FN(jobject, lensPicture)(E, jlong board, jint kind, jint input, jintArray err) { M(lensPicture, "(JII[I)[B", NULL); return CALL(Object, board, kind, input, err); }

FN(jlong, accountOpen)(E, jstring clientId, jstring redirectUri, jstring tokenPath, jobject listener, jintArray err) { M(accountOpen, "(" S S S O "[I)J", 0); return CALL(Long, clientId, redirectUri, tokenPath, listener, err); }
FN(void, accountClose)(E, jlong account) { M(accountClose, "(J)V", ); CALL(Void, account); }
FN(jobject, accountCreateBoard)(E, jlong account, jint kind, jstring name, jintArray err) { M(accountCreateBoard, "(JI" S "[I)[B", NULL); return CALL(Object, account, kind, name, err); }
FN(jobject, accountClaimBoard)(E, jlong account, jint kind, jstring boardId, jstring name, jintArray err) { M(accountClaimBoard, "(JI" S S "[I)[B", NULL); return CALL(Object, account, kind, boardId, name, err); }
FN(jint, accountKeepBoard)(E, jlong account, jint kind, jstring boardId, jstring apiKey, jstring name) { M(accountKeepBoard, "(JI" S S S ")I", 0); return CALL(Int, account, kind, boardId, apiKey, name); }
FN(jint, accountForgetBoard)(E, jlong account, jint kind) { M(accountForgetBoard, "(JI)I", 0); return CALL(Int, account, kind); }
FN(jobject, accountUser)(E, jlong account) { M(accountUser, "(J)[B", NULL); return CALL(Object, account); }
FN(jobject, accountBoard)(E, jlong account, jint kind) { M(accountBoard, "(JI)[B", NULL); return CALL(Object, account, kind); }
FN(jobject, accountBoards)(E, jlong account, jint kind, jintArray err) { M(accountBoards, "(JI[I)[B", NULL); return CALL(Object, account, kind, err); }
FN(jint, accountLogout)(E, jlong account) { M(accountLogout, "(J)I", 0); return CALL(Int, account); }
FN(jint, accountLoginLink)(E, jlong account, jstring url) { M(accountLoginLink, "(J" S ")I", 0); return CALL(Int, account, url); }
FN(jobject, accountLoginRedirect)(E, jlong account, jstring provider) { M(accountLoginRedirect, "(J" S ")" S, NULL); return CALL(Object, account, provider); }
FN(jobject, accountRenameBoard)(E, jlong account, jint kind, jstring name, jintArray err) { M(accountRenameBoard, "(JI" S "[I)[B", NULL); return CALL(Object, account, kind, name, err); }

FN(jlong, linkBrowserOpen)(E, jint kind, jobject listener) { M(linkBrowserOpen, "(I" O ")J", 0); return CALL(Long, kind, listener); }
FN(void, linkBrowserClose)(E, jlong browser) { M(linkBrowserClose, "(J)V", ); CALL(Void, browser); }
FN(jobject, linkBrowserDevices)(E, jlong browser) { M(linkBrowserDevices, "(J)[B", NULL); return CALL(Object, browser); }
FN(jobject, linkBoardHealth)(E, jbyteArray facts) { M(linkBoardHealth, "([B)[B", NULL); return CALL(Object, facts); }
FN(jobject, linkBoardActivity)(E, jbyteArray facts) { M(linkBoardActivity, "([B)[B", NULL); return CALL(Object, facts); }

FN(jobject, errorName)(E, jint rc) { M(errorName, "(I)" S, NULL); return CALL(Object, rc); }
FN(jint, open)(E, jlong base) { M(open, "(J)I", 0); return CALL(Int, base); }
FN(jint, close)(E, jlong base) { M(close, "(J)I", 0); return CALL(Int, base); }
FN(void, destroy)(E, jlong base) { M(destroy, "(J)V", ); CALL(Void, base); }
FN(jlong, subscribe)(E, jlong base) { M(subscribe, "(J)J", 0); return CALL(Long, base); }
FN(void, readerClose)(E, jlong reader) { M(readerClose, "(J)V", ); CALL(Void, reader); }
FN(jobject, next)(E, jlong reader, jint timeoutMs, jintArray out, jlongArray id) { M(next, "(JI[I[J)[B", NULL); return CALL(Object, reader, timeoutMs, out, id); }
FN(jlong, send)(E, jint type, jlong board, jlong reader, jstring name, jbyteArray arguments) { M(send, "(IJJ" S "[B)J", 0); return CALL(Long, type, board, reader, name, arguments); }
FN(jobject, vantagePicture)(E, jlong board, jint kind, jint camera, jboolean warped, jint index, jintArray err) { M(vantagePicture, "(JIIZI[I)[B", NULL); return CALL(Object, board, kind, camera, warped, index, err); }

FN(jint, setCredentials)(E, jlong base, jstring boardId, jstring apiKey) { M(setCredentials, "(J" S S ")I", 0); return CALL(Int, base, boardId, apiKey); }
FN(jint, setTraceParent)(E, jlong base, jstring traceparent) { M(setTraceParent, "(J" S ")I", 0); return CALL(Int, base, traceparent); }
FN(jint, setGrants)(E, jlong base, jint grants) { M(setGrants, "(JI)I", 0); return CALL(Int, base, grants); }
FN(jint, setCapture)(E, jlong base, jdouble zoom, jstring camera) { M(setCapture, "(JD" S ")I", 0); return CALL(Int, base, zoom, camera); }

FN(jint, pushFrame)(E, jlong base, jint input, jint format, jint width, jint height, jobjectArray planes, jintArray rowStrides, jintArray pixelStrides) { M(pushFrame, "(JIIII[Ljava/nio/ByteBuffer;[I[I)I", 0); return CALL(Int, base, input, format, width, height, planes, rowStrides, pixelStrides); }
FN(jint, pushEncoded)(E, jlong base, jint input, jint format, jbyteArray data, jint width, jint height) { M(pushEncoded, "(JII[BII)I", 0); return CALL(Int, base, input, format, data, width, height); }
FN(jlong, createVantage)(E, jstring dataDir, jint appSources, jint width, jint height, jint fps, jboolean startImmediately, jint apiPort, jstring name, jstring appVersion, jlong account, jint usbCameras, jlong model, jintArray err) { M(createVantage, "(" S "IIIIZI" S S "JIJ[I)J", 0); return CALL(Long, dataDir, appSources, width, height, fps, startImmediately, apiPort, name, appVersion, account, usbCameras, model, err); }
FN(jlong, createLens)(E, jstring dataDir, jint appSources, jint width, jint height, jint fps, jboolean startImmediately, jint apiPort, jstring name, jstring appVersion, jlong account, jint usbCameras, jlong model, jintArray err) { M(createLens, "(" S "IIIIZI" S S "JIJ[I)J", 0); return CALL(Long, dataDir, appSources, width, height, fps, startImmediately, apiPort, name, appVersion, account, usbCameras, model, err); }

FN(jobject, telemetryMetrics)(E) { M(telemetryMetrics, "()[B", NULL); return CALL(Object); }
FN(jint, telemetryEmit)(E, jstring event, jstring attributes, jstring errorCode, jstring detail) { M(telemetryEmit, "(" S S S S ")I", 0); return CALL(Int, event, attributes, errorCode, detail); }
FN(void, telemetryDebug)(E, jstring tag, jstring message) { M(telemetryDebug, "(" S S ")V", ); CALL(Void, tag, message); }
FN(jint, usbCameraAttached)(E, jstring device, jint fd, jint vendorId, jint productId, jstring serial, jstring name) { M(usbCameraAttached, "(" S "III" S S ")I", 0); return CALL(Int, device, fd, vendorId, productId, serial, name); }
FN(jint, usbCameraDetached)(E, jstring device) { M(usbCameraDetached, "(" S ")I", 0); return CALL(Int, device); }
FN(jobject, camOverlay)(E, jbyteArray camCalibration) { M(camOverlay, "([B)[B", NULL); return CALL(Object, camCalibration); }
