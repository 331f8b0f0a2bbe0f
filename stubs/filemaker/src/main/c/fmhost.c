/* Stands in for ScriptMaster's native part in FileMaker Pro (ScriptMaster.fmx): each JNI native that the plug-in's jobs reach
   only hands its arguments to a static method of the FileMaker stand-in: filemaker.FileMakerHost for PluginBridge and
   PluginContext, filemaker.Data for FMData, FMText, FMBinary and FMCharacterStyle. Overloaded natives carry JNI long names. */
#include <jni.h>

#define HOST "filemaker/FileMakerHost"
#define DATA "filemaker/Data"
#define TO(T, C, m, sig, ...) (*e)->CallStatic##T##Method(e, (*e)->FindClass(e, C), \
        (*e)->GetStaticMethodID(e, (*e)->FindClass(e, C), m, sig), ##__VA_ARGS__)
#define NATIVE(ret, cls, name) JNIEXPORT ret JNICALL Java_com_nortetix_fmkit_##cls##_##name
#define S "Ljava/lang/String;"

/* PluginBridge */
NATIVE(void, PluginBridge, _1registerFunction__Ljava_lang_String_2SLjava_lang_String_2Ljava_lang_String_2III)(JNIEnv *e,
        jobject o, jstring plugin, jshort id, jstring name, jstring prototype, jint min, jint max, jint flags)
{ TO(Void, HOST, "registerFunction", "(" S "S" S S "III)V", plugin, id, name, prototype, min, max, flags); }
NATIVE(void, PluginBridge, _1unregisterFunction)(JNIEnv *e, jobject o, jstring plugin, jshort id)
{ TO(Void, HOST, "unregisterFunction", "(" S "S)V", plugin, id); }
NATIVE(jintArray, PluginBridge, _1getAllClipboardFormatsWin)(JNIEnv *e, jclass c, jshort version)
{ return (jintArray) TO(Object, HOST, "getAllClipboardFormatsWin", "(S)[I", version); }
NATIVE(jintArray, PluginBridge, _1getClipboardFormatsWin)(JNIEnv *e, jclass c)
{ return (jintArray) TO(Object, HOST, "getClipboardFormatsWin", "()[I"); }
NATIVE(jbyteArray, PluginBridge, _1getClipboardData)(JNIEnv *e, jclass c, jint format)
{ return (jbyteArray) TO(Object, HOST, "getClipboardData", "(I)[B", format); }
NATIVE(void, PluginBridge, _1setClipboardData)(JNIEnv *e, jclass c, jint format, jbyteArray data, jboolean clear)
{ TO(Void, HOST, "setClipboardData", "(I[BZ)V", format, data, clear); }
NATIVE(jlong, PluginBridge, _1getFrontWindowReference)(JNIEnv *e, jclass c)
{ return TO(Long, HOST, "getFrontWindowReference", "()J"); }
NATIVE(jlong, PluginBridge, _1getThreadWindowReference)(JNIEnv *e, jclass c)
{ return TO(Long, HOST, "getThreadWindowReference", "()J"); }
NATIVE(void, PluginBridge, _1enableWindow)(JNIEnv *e, jclass c, jlong window, jboolean enable)
{ TO(Void, HOST, "enableWindow", "(JZ)V", window, enable); }
NATIVE(jboolean, PluginBridge, _1setForegroundWindow)(JNIEnv *e, jclass c, jlong window)
{ return TO(Boolean, HOST, "setForegroundWindow", "(J)Z", window); }
NATIVE(jstring, PluginBridge, _1getWindowTitle)(JNIEnv *e, jclass c, jlong window)
{ return (jstring) TO(Object, HOST, "getWindowTitle", "(J)" S, window); }
NATIVE(jlong, PluginBridge, _1getWindowThreadId)(JNIEnv *e, jclass c, jlong window)
{ return TO(Long, HOST, "getWindowThreadId", "(J)J", window); }
NATIVE(jboolean, PluginBridge, _1isChildWindow)(JNIEnv *e, jclass c, jlong window)
{ return TO(Boolean, HOST, "isChildWindow", "(J)Z", window); }
NATIVE(void, PluginBridge, _1startEventLoop__J)(JNIEnv *e, jclass c, jlong window)
{ TO(Void, HOST, "startEventLoop", "(J)V", window); }
NATIVE(void, PluginBridge, _1stopEventLoop__J)(JNIEnv *e, jclass c, jlong window)
{ TO(Void, HOST, "stopEventLoop", "(J)V", window); }
NATIVE(void, PluginBridge, _1clearMemory)(JNIEnv *e, jclass c)
{ TO(Void, HOST, "clearMemory", "()V"); }

/* PluginContext */
NATIVE(jshort, PluginContext, _1triggerScript)(JNIEnv *e, jobject o, jstring file, jstring script, jint control,
        jlong parameter, jlong startScript)
{ return TO(Short, HOST, "triggerScript", "(" S S "IJJ)S", file, script, control, parameter, startScript); }
NATIVE(jshort, PluginContext, _1evaluateExpression)(JNIEnv *e, jobject o, jstring calc, jlong env, jlong callback,
        jboolean noEnv)
{ return TO(Short, HOST, "evaluateExpression", "(" S "JJZ)S", calc, env, callback, noEnv); }
NATIVE(jlong, PluginContext, _1getExpressionResult)(JNIEnv *e, jobject o)
{ return TO(Long, HOST, "getExpressionResult", "()J"); }
NATIVE(jshort, PluginContext, _1executeSql)(JNIEnv *e, jclass c, jstring sql, jchar column, jchar row, jlong env,
        jlong callback, jboolean noEnv)
{ return TO(Short, HOST, "executeSql", "(" S "CCJJZ)S", sql, column, row, env, callback, noEnv); }
NATIVE(jlong, PluginContext, _1getSqlResult)(JNIEnv *e, jclass c)
{ return TO(Long, HOST, "getSqlResult", "()J"); }

/* FMData */
NATIVE(jlong, types_FMData, _1createEmptyData)(JNIEnv *e, jobject o)
{ return TO(Long, DATA, "createEmptyData", "()J"); }
NATIVE(jlong, types_FMData, _1getLongData)(JNIEnv *e, jobject o, jlong t)
{ return TO(Long, DATA, "getLongData", "(J)J", t); }
NATIVE(jdouble, types_FMData, _1getDoubleData)(JNIEnv *e, jobject o, jlong t)
{ return TO(Double, DATA, "getDoubleData", "(J)D", t); }
NATIVE(void, types_FMData, _1setStringData)(JNIEnv *e, jobject o, jlong t, jstring s)
{ TO(Void, DATA, "setStringData", "(J" S ")V", t, s); }
NATIVE(jstring, types_FMData, _1getStringData)(JNIEnv *e, jobject o, jlong t)
{ return (jstring) TO(Object, DATA, "getStringData", "(J)" S, t); }
NATIVE(jlong, types_FMData, _1getDateTimeValue)(JNIEnv *e, jobject o, jlong t)
{ return TO(Long, DATA, "getDateTimeValue", "(J)J", t); }
NATIVE(void, types_FMData, _1setDateValue)(JNIEnv *e, jobject o, jlong t, jint year, jint month, jint day, jint hour,
        jint minute, jint second)
{ TO(Void, DATA, "setDateValue", "(JIIIIII)V", t, year, month, day, hour, minute, second); }
NATIVE(jlong, types_FMData, _1getFMText)(JNIEnv *e, jobject o, jlong t)
{ return TO(Long, DATA, "getFMText", "(J)J", t); }
NATIVE(jlong, types_FMData, _1getFMBinary)(JNIEnv *e, jobject o, jlong t)
{ return TO(Long, DATA, "getFMBinary", "(J)J", t); }
NATIVE(void, types_FMData, _1setFMBinary)(JNIEnv *e, jobject o, jlong t, jlong binary)
{ TO(Void, DATA, "setFMBinary", "(JJ)V", t, binary); }
NATIVE(jboolean, types_FMData, _1isEmpty)(JNIEnv *e, jobject o, jlong t)
{ return TO(Boolean, DATA, "isEmpty", "(J)Z", t); }
NATIVE(jint, types_FMData, _1getNativeType__J)(JNIEnv *e, jobject o, jlong t)
{ return TO(Int, DATA, "getNativeType", "(J)I", t); }

/* FMText */
NATIVE(jlong, types_FMText, _1createEmptyText)(JNIEnv *e, jobject o)
{ return TO(Long, DATA, "createEmptyText", "()J"); }
NATIVE(jlong, types_FMText, _1createText)(JNIEnv *e, jobject o, jstring s)
{ return TO(Long, DATA, "createText", "(" S ")J", s); }
NATIVE(void, types_FMText, _1appendCharArray)(JNIEnv *e, jobject o, jlong t, jcharArray chars, jint offset, jint length)
{ TO(Void, DATA, "appendCharArray", "(J[CII)V", t, chars, offset, length); }
NATIVE(void, types_FMText, _1writeToData)(JNIEnv *e, jobject o, jlong t, jlong data)
{ TO(Void, DATA, "writeToData", "(JJ)V", t, data); }
NATIVE(jlong, types_FMText, _1getTextLength)(JNIEnv *e, jobject o, jlong t)
{ return TO(Long, DATA, "getTextLength", "(J)J", t); }
NATIVE(void, types_FMText, _1getCharArray)(JNIEnv *e, jobject o, jlong t, jlong from, jcharArray buffer, jint offset,
        jint length)
{ TO(Void, DATA, "getCharArray", "(JJ[CII)V", t, from, buffer, offset, length); }
NATIVE(void, types_FMText, jni_1setStyle)(JNIEnv *e, jobject o, jlong t, jlong style, jlong position, jlong length)
{ TO(Void, DATA, "setStyle", "(JJJJ)V", t, style, position, length); }
NATIVE(jlong, types_FMText, jni_1getStyle)(JNIEnv *e, jobject o, jlong t, jlong position)
{ return TO(Long, DATA, "getStyle", "(JJ)J", t, position); }
NATIVE(jlong, types_FMText, jni_1getDefaultStyle)(JNIEnv *e, jobject o, jlong t)
{ return TO(Long, DATA, "getDefaultStyle", "(J)J", t); }

/* FMBinary */
NATIVE(jlong, types_FMBinary, _1createBinary)(JNIEnv *e, jobject o)
{ return TO(Long, DATA, "createBinary", "()J"); }
NATIVE(jint, types_FMBinary, _1getStreamCount)(JNIEnv *e, jobject o, jlong t)
{ return TO(Int, DATA, "getStreamCount", "(J)I", t); }
NATIVE(jlong, types_FMBinary, _1getTotalSize)(JNIEnv *e, jobject o, jlong t)
{ return TO(Long, DATA, "getTotalSize", "(J)J", t); }
NATIVE(jstring, types_FMBinary, _1getTypeForIndex)(JNIEnv *e, jobject o, jlong t, jint index)
{ return (jstring) TO(Object, DATA, "getTypeForIndex", "(JI)" S, t, index); }
NATIVE(jint, types_FMBinary, _1getSize)(JNIEnv *e, jobject o, jlong t, jint index)
{ return TO(Int, DATA, "getSize", "(JI)I", t, index); }
NATIVE(void, types_FMBinary, _1getData)(JNIEnv *e, jobject o, jlong t, jint index, jint offset, jint length, jbyteArray out)
{ TO(Void, DATA, "getData", "(JIII[B)V", t, index, offset, length, out); }
NATIVE(void, types_FMBinary, _1addStream)(JNIEnv *e, jobject o, jlong t, jstring type, jint length, jbyteArray data)
{ TO(Void, DATA, "addStream", "(J" S "I[B)V", t, type, length, data); }
NATIVE(void, types_FMBinary, _1removeStream)(JNIEnv *e, jobject o, jlong t, jstring type)
{ TO(Void, DATA, "removeStream", "(J" S ")V", t, type); }

/* FMCharacterStyle */
NATIVE(jlong, types_FMCharacterStyle, _1createCharacterStyle)(JNIEnv *e, jobject o)
{ return TO(Long, DATA, "createCharacterStyle", "()J"); }
NATIVE(void, types_FMCharacterStyle, jni_1setface)(JNIEnv *e, jobject o, jlong t, jint face)
{ TO(Void, DATA, "setface", "(JI)V", t, face); }
NATIVE(void, types_FMCharacterStyle, jni_1setFontID)(JNIEnv *e, jobject o, jlong t, jint font)
{ TO(Void, DATA, "setFontID", "(JI)V", t, font); }
NATIVE(void, types_FMCharacterStyle, jni_1setFontSize)(JNIEnv *e, jobject o, jlong t, jint size)
{ TO(Void, DATA, "setFontSize", "(JI)V", t, size); }
NATIVE(void, types_FMCharacterStyle, jni_1setColor)(JNIEnv *e, jobject o, jlong t, jint r, jint g, jint b, jint a)
{ TO(Void, DATA, "setColor", "(JIIII)V", t, r, g, b, a); }
NATIVE(jint, types_FMCharacterStyle, jni_1getFace)(JNIEnv *e, jobject o, jlong t)
{ return TO(Int, DATA, "getFace", "(J)I", t); }
NATIVE(jint, types_FMCharacterStyle, jni_1getFontID)(JNIEnv *e, jobject o, jlong t)
{ return TO(Int, DATA, "getFontID", "(J)I", t); }
NATIVE(jint, types_FMCharacterStyle, jni_1getFontSize)(JNIEnv *e, jobject o, jlong t)
{ return TO(Int, DATA, "getFontSize", "(J)I", t); }
