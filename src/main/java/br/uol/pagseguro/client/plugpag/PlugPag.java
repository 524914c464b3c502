/*
 * Java side of a native payment library. The constructor loads the native library named PlugPag,
 * and the native methods set up a connection, register an app name and version, run, query or
 * cancel a transaction, and report the library version. The int-returning calls give status codes
 * that match the constants below, with RET_OK as 0. The result fields have getters, but no Java
 * method here assigns them, so the getters only return whatever the fields currently hold.
 */
package br.uol.pagseguro.client.plugpag;

import java.io.UnsupportedEncodingException;

public class PlugPag {
  
  /**
   * Error codes count down from this base: BUFF_SIZE is -1000 - 1 = -1001, and
   * SHARE_MODE_NOT_ALLOWED is -1020.
   */
  private static final int ERR_BASE = -1000;

  public static final int RET_OK = 0;
  public static final int BUFF_SIZE = ERR_BASE - 1;
  public static final int NULL_PTR = ERR_BASE - 2;
  public static final int POS_NOT_READY = ERR_BASE - 3;
  public static final int TRANS_DENIED = ERR_BASE - 4;
  public static final int DATA_INV_RESULT_MESSAGE = ERR_BASE - 5;
  public static final int INV_AMOUNT_PARAM = ERR_BASE - 6;
  public static final int INV_TOT_AMOUNT_PARAM = ERR_BASE - 7;
  public static final int INV_USER_REF_PARAM = ERR_BASE - 8;
  public static final int INV_TRS_RESULT_PARAM = ERR_BASE - 9;
  public static final int DRIVER_NOT_FOUND = ERR_BASE - 10;
  public static final int DRIVER_FUNCTION_ERROR = ERR_BASE - 11;
  public static final int INV_FORMAT_AMOUNT_PARAM = ERR_BASE - 12;
  public static final int INV_LEN_USER_REF_PARAM = ERR_BASE - 13;
  public static final int INVALID_BUFFER = ERR_BASE - 14;
  public static final int INV_APP_NAME_PARAM = ERR_BASE - 15;
  public static final int INV_APP_VERSION_PARAM = ERR_BASE - 16;
  public static final int APP_NAME_VERSION_NOT_SET = ERR_BASE - 17;
  /**
   * COMMUNICATION_ERROR (-1019) and TRANS_NODATA (-1018) are listed out of numeric order, so
   * callers must compare by value, not by position in this list.
   */
  public static final int COMMUNICATION_ERROR = ERR_BASE - 19;
  public static final int TRANS_NODATA = ERR_BASE - 18;
  public static final int SHARE_MODE_NOT_ALLOWED = ERR_BASE - 20;
  /**
   * At -3000 this sits outside the -1001 to -1020 range, so it cannot clash with the ERR_BASE
   * codes.
   */
  public static final int JNI_EXIT_EXCEPTION = -3000;
  /**
   * A_VISTA and CREDIT share 1, and PARC_VENDEDOR and DEBIT share 2, so a raw value alone does not
   * say which constant was meant.
   */
  public static final int A_VISTA = 1;
  public static final int PARC_VENDEDOR = 2;
  public static final int CREDIT = 1;
  public static final int DEBIT = 2;

  private byte rawBuffer[];
  private byte message[]; 
  private String transactionCode;
  private String hostNsu;
  private String cardBrand;
  private String bin;
  private String date;
  private String time;
  private String holder;  
  private String userReference;
  private String terminalSerialNumber;

  public PlugPag() {
    // Every new instance loads the native library, and the native methods below throw
    // UnsatisfiedLinkError if it has not been loaded.
    System.loadLibrary("PlugPag");
  }
  
  public byte[] getRawBuffer() {
    return rawBuffer;
  }

  public String getMessage() {
    try {
      // ISO-8859-1 maps each byte to exactly one char, so every byte value decodes without loss.
      // Java platforms must support this charset, so the fallback to the default charset is not
      // expected to run.
      return new String(message, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      return new String(message);
    }
  }

  public String getTransactionCode() {
    return transactionCode;
  }

  public String getHostNsu() {
    return hostNsu;
  }

  public String getCardBrand() {
    return cardBrand;
  }

  public String getBin() {
    return bin;
  }
  
  public String getDate() {
    return date;
  }
  
  public String getTime() {
    return time;
  }
  
  public String getHolder() {
    return holder;
  }
  
  public String getUserReference() {
    return userReference;
  }
  
  public String getTerminalSerialNumber() {
    return terminalSerialNumber;
  }

  public native void InitDummyConnection();
  public native void InitBTConnection();
  public native int InitBTConnection(String btaddr);
  public native void UnloadDriverConnection();
  public native int SetVersionName(String AppName, String AppVersion);
  public native int SimplePaymentTransaction(int amount, int paymentType, int installmentType, String installments, String userReference);
  public native int GetLastApprovedTransactionStatus();
  public native String GetVersionLib();
  public native int CancelTransaction();

}
