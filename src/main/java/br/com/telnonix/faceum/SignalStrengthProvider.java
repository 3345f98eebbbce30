/*
 * Reads the signal strength, in dBm, of the first cell the telephony service reports and hands it
 * to JavaScript through a promise. A value is read only when that cell is registered and is WCDMA,
 * GSM, LTE or CDMA; every other outcome resolves 0. Any exception rejects the promise with
 * "UNKNOWN".
 */
package br.com.telnonix.faceum;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.List;

public class SignalStrengthProvider extends ReactContextBaseJavaModule {
  public SignalStrengthProvider(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    // JavaScript looks the module up by this exact string, spelled as it stands, not by the class
    // name.
    return "SignalStrenghtProvider";
  }

  @ReactMethod
  public void getSignalStrength(Promise promise) {
    // Stays 0 when the list is null or empty, when the first cell is not registered, or when it is
    // of a type not matched below.
    int dbmStrength = 0;
    try {
      TelephonyManager telephonyManager = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
      // Needs location permission on the device, and the call throws without it; that exception
      // reaches the catch below and rejects the promise.
      List<CellInfo> cellInfoList = telephonyManager.getAllCellInfo();
      if (cellInfoList != null && cellInfoList.size() > 0) {
        // Only index 0 is read, even if other entries exist or are registered.
        CellInfo cellInfo = cellInfoList.get(0);
        if (cellInfo.isRegistered()) {
          if (cellInfo instanceof CellInfoWcdma) {
            CellSignalStrengthWcdma signalStrengthWcdma = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
            dbmStrength = signalStrengthWcdma.getDbm();
          } else if (cellInfo instanceof CellInfoGsm) {
            CellSignalStrengthGsm signalStrengthGsm = ((CellInfoGsm) cellInfo).getCellSignalStrength();
            dbmStrength = signalStrengthGsm.getDbm();
          } else if (cellInfo instanceof CellInfoLte) {
            CellSignalStrengthLte signalStrengthLte = ((CellInfoLte) cellInfo).getCellSignalStrength();
            dbmStrength = signalStrengthLte.getDbm();
          } else if (cellInfo instanceof CellInfoCdma) {
            CellSignalStrengthCdma signalStrengthCdma = ((CellInfoCdma) cellInfo).getCellSignalStrength();
            dbmStrength = signalStrengthCdma.getDbm();
          }
        } else {
          dbmStrength = 0;
        }
      }
      // Resolved inside the try, so a promise is settled exactly once, either here or in the
      // catch.
      promise.resolve(dbmStrength);
    } catch (Exception e) {
      promise.reject(new Throwable("UNKNOWN"));
    }
  }
}
