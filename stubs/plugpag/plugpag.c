/*
 * Stand-in for the PagSeguro terminal driver libPlugPag, which can't be had: it gives PlugPag's
 * native methods, talks to the card terminal through BTSerial's static methods as the real
 * driver does, and fills the result fields that PlugPag's getters read.
 * Line protocol with the terminal: the driver writes
 *   PAGAR;<amount in cents>;<payment type>;<installment type>;<installments>;<user reference>\n
 * and the terminal answers, within 5 s,
 *   APROVADA;<transaction code>;<host nsu>;<card brand>;<bin>;<holder>;<terminal serial>\n
 * Anything else, or no answer, is a declined payment. Each payment first clears the last one's
 * results, so a refused one leaves none.
 * UnloadDriverConnection forgets the version name, as a driver loaded anew.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define RET_OK 0
#define TRANS_DENIED (-1004)
#define INV_AMOUNT_PARAM (-1006)
#define INV_LEN_USER_REF_PARAM (-1013)
#define INV_APP_NAME_PARAM (-1015)
#define INV_APP_VERSION_PARAM (-1016)
#define APP_NAME_VERSION_NOT_SET (-1017)
#define TRANS_NODATA (-1018)
#define COMMUNICATION_ERROR (-1019)

static int versaoDefinida = 0;
static int ultimaAprovada = TRANS_NODATA;

static jclass serial(JNIEnv *env) {
    return (*env)->FindClass(env, "br/uol/pagseguro/client/btserial/BTSerial");
}

static jint serialOpen(JNIEnv *env) {
    jclass c = serial(env);
    return (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "SerialPortOpen", "()I"));
}

static void setString(JNIEnv *env, jobject obj, const char *campo, const char *valor) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jfieldID f = (*env)->GetFieldID(env, c, campo, "Ljava/lang/String;");
    (*env)->SetObjectField(env, obj, f, valor ? (*env)->NewStringUTF(env, valor) : NULL);
}

static void setBytes(JNIEnv *env, jobject obj, const char *campo, const char *valor, int n) {
    jclass c = (*env)->GetObjectClass(env, obj);
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) valor);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, c, campo, "[B"), a);
}

/* A refusal: its code, with the message saying why. */
static jint recusa(JNIEnv *env, jobject obj, jint ret, const char *mensagem) {
    setBytes(env, obj, "message", mensagem, strlen(mensagem));
    return ret;
}

JNIEXPORT void JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_InitDummyConnection(JNIEnv *env, jobject obj) {
}

JNIEXPORT void JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_InitBTConnection__(JNIEnv *env, jobject obj) {
    serialOpen(env);
}

JNIEXPORT jint JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_InitBTConnection__Ljava_lang_String_2(
        JNIEnv *env, jobject obj, jstring btaddr) {
    jclass c = serial(env);
    (*env)->CallStaticVoidMethod(env, c, (*env)->GetStaticMethodID(env, c, "setMacAddress", "(Ljava/lang/String;)V"), btaddr);
    return serialOpen(env);
}

JNIEXPORT void JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_UnloadDriverConnection(JNIEnv *env, jobject obj) {
    jclass c = serial(env);
    (*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "SerialPortClose", "()I"));
    versaoDefinida = 0;
}

JNIEXPORT jint JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_SetVersionName(JNIEnv *env, jobject obj, jstring nome, jstring versao) {
    if (nome == NULL || (*env)->GetStringUTFLength(env, nome) == 0) return INV_APP_NAME_PARAM;
    if (versao == NULL || (*env)->GetStringUTFLength(env, versao) == 0) return INV_APP_VERSION_PARAM;
    versaoDefinida = 1;
    return RET_OK;
}

JNIEXPORT jint JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_SimplePaymentTransaction(JNIEnv *env, jobject obj,
        jint amount, jint paymentType, jint installmentType, jstring installments, jstring userReference) {
    const char *resultados[] = {"transactionCode", "hostNsu", "cardBrand", "bin", "holder", "terminalSerialNumber"};
    for (int i = 0; i < 6; i++) setString(env, obj, resultados[i], NULL);
    if (!versaoDefinida) return recusa(env, obj, APP_NAME_VERSION_NOT_SET, "VERSAO DO APLICATIVO NAO DEFINIDA");
    if (amount <= 0) return recusa(env, obj, INV_AMOUNT_PARAM, "VALOR INVALIDO");
    const char *ref = userReference ? (*env)->GetStringUTFChars(env, userReference, NULL) : NULL;
    const char *parcelas = installments ? (*env)->GetStringUTFChars(env, installments, NULL) : NULL;
    if (ref == NULL || strlen(ref) > 10) {
        if (ref) (*env)->ReleaseStringUTFChars(env, userReference, ref);
        if (parcelas) (*env)->ReleaseStringUTFChars(env, installments, parcelas);
        return recusa(env, obj, INV_LEN_USER_REF_PARAM, ref ? "REFERENCIA COM MAIS DE 10 CARACTERES" : "SEM REFERENCIA");
    }
    char pedido[128];
    int n = snprintf(pedido, sizeof pedido, "PAGAR;%d;%d;%d;%s;%s\n", amount, paymentType, installmentType,
                     parcelas ? parcelas : "", ref);
    setString(env, obj, "userReference", ref);
    (*env)->ReleaseStringUTFChars(env, userReference, ref);
    if (parcelas) (*env)->ReleaseStringUTFChars(env, installments, parcelas);

    jclass c = serial(env);
    jbyteArray buffer = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (const jbyte *) pedido);
    if ((*env)->CallStaticIntMethod(env, c, (*env)->GetStaticMethodID(env, c, "SerialPortWrite", "([BI)I"), buffer, n) != n) {
        setBytes(env, obj, "message", "FALHA DE COMUNICACAO", 20);
        return COMMUNICATION_ERROR;
    }

    char resposta[256];
    int lido = 0;
    jmethodID ler = (*env)->GetStaticMethodID(env, c, "SerialPortRead", "([BII)I");
    jbyteArray parte = (*env)->NewByteArray(env, sizeof resposta - 1);
    while (lido < (int) sizeof resposta - 1 && (lido == 0 || resposta[lido - 1] != '\n')) {
        int r = (*env)->CallStaticIntMethod(env, c, ler, parte, (jint) (sizeof resposta - 1 - lido), 5000);
        if (r <= 0) break;
        (*env)->GetByteArrayRegion(env, parte, 0, r, (jbyte *) resposta + lido);
        lido += r;
    }
    resposta[lido] = 0;
    setBytes(env, obj, "rawBuffer", resposta, lido);

    char *campos[7] = {0};
    int k = 0;
    for (char *p = strtok(resposta, ";\r\n"); p && k < 7; p = strtok(NULL, ";\r\n")) campos[k++] = p;
    if (k < 7 || strcmp(campos[0], "APROVADA") != 0) {
        setBytes(env, obj, "message", "TRANSACAO NEGADA", 16);
        return TRANS_DENIED;
    }
    setBytes(env, obj, "message", "TRANSACAO APROVADA", 18);
    setString(env, obj, "transactionCode", campos[1]);
    setString(env, obj, "hostNsu", campos[2]);
    setString(env, obj, "cardBrand", campos[3]);
    setString(env, obj, "bin", campos[4]);
    setString(env, obj, "holder", campos[5]);
    setString(env, obj, "terminalSerialNumber", campos[6]);
    ultimaAprovada = RET_OK;
    return RET_OK;
}

JNIEXPORT jint JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_GetLastApprovedTransactionStatus(JNIEnv *env, jobject obj) {
    return ultimaAprovada;
}

JNIEXPORT jstring JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_GetVersionLib(JNIEnv *env, jobject obj) {
    return (*env)->NewStringUTF(env, "stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_br_uol_pagseguro_client_plugpag_PlugPag_CancelTransaction(JNIEnv *env, jobject obj) {
    return TRANS_NODATA;
}
