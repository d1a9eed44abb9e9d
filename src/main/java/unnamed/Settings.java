/*
 * Combines a per-widget settings holder with static helpers. The helpers collect widget ids from
 * preference key names, rebuild a 160-byte string from an embedded table, and check a purchase
 * signature against an RSA public key. verifyPurchase rejects empty input, parses the key with
 * parsePublicKey and hands off to verifySignature. verifySignature logs and returns false on each
 * failure it catches.
 */
package unnamed;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Per-widget settings. The defaults are action 1, design 2 and SIM names displayed.
 */
public class Settings {
  /**
   * simSlot has no explicit default, so a new instance holds slot 0.
   */
  int simSlot;
  String name;
  int action = 1;
  int design = 2;
  boolean displaySimName = true;
  
  public int getSimSlot() {
    return this.simSlot;
  }
  
  public void setSimSlot(int slot) {
    this.simSlot = slot;
  }
  
  /**
   * Scans every preference key containing pref_widget_ and takes the third underscore-separated
   * part as the id; for example, pref_widget_42_design yields 42. The deep argument does not
   * change the result.
   */
  public static ArrayList loadWidgetIds(SharedPreferences preferences, boolean deep) {
      Map preferencesAll = preferences.getAll();
      ArrayList ids = new ArrayList();
      Iterator it = preferencesAll.entrySet().iterator();

      while (it.hasNext()) {
          Map.Entry pair = (Map.Entry) it.next();
          String key = pair.getKey().toString();
          if (!key.contains("pref_widget_")) continue;
          // The split counts parts from the start of the key, so the id is the third part only
          // when pref_widget_ begins the key. For example, x_pref_widget_5 yields "widget", which
          // fails to parse and is logged.
          String[] keyArr = key.split("_");
          // A key of exactly pref_widget_ splits into two parts, because trailing empty strings
          // are dropped, so it is skipped here.
          if (keyArr.length <= 2) continue;
          String idText = keyArr[2];
          try {
              // The filter passes negative ids, so pref_widget_-3 adds -3. The contains check
              // boxes id, so the comparison is by Integer value.
              int id = Integer.parseInt(idText);
              // Id 0 and ids at or above MAX_WIDGET_ID are skipped. So are repeats from several
              // keys of one widget.
              if (id != 0 && id < Constants.MAX_WIDGET_ID && !ids.contains(id))
                  ids.add(id);
          } catch (Exception e) {
              // An unparsable id is logged and skipped, and the scan carries on with the next key.
              Log.e("widgets.example", "Can not parse widget id: " + idText);
              Log.e("widgets.example", e.getLocalizedMessage());
          }
      }
      return ids;
  }
  
  public String getName() {
    return this.name;
  }
  
  public void setName(String name) {
    this.name = name;
  }
  
  public int getAction() {
    return this.action;
  }
  
  public void setAction(int action) {
    this.action = action;
  }
  
  public int getDesign() {
    return this.design;
  }
  
  // Each stored byte is one above the character it stands for.
  public static String decodeString() {
      byte[] encoded = {115, 54, 76, 57, 109, 115, 70, 100, 87, 85, 117, 90, 50, 48, 44, 51, 58, 111, 66, 111, 67, 119, 84,
              121, 106, 56, 106, 85, 121, 91, 88, 67, 67, 54, 57, 67, 83, 89, 120, 86, 118, 44, 86, 99, 122, 98, 86,
              48, 75, 67, 70, 100, 75, 51, 116, 58, 99, 74, 73, 88, 120, 115, 113, 74, 67, 83, 66, 57, 98, 79, 102,
              106, 101, 80, 74, 70, 76, 104, 101, 100, 44, 55, 81, 91, 50, 123, 89, 79, 66, 107, 44, 58, 68, 73, 77,
              48, 76, 66, 74, 83, 69, 44, 73, 81, 51, 82, 110, 86, 112, 82, 115, 79, 98, 123, 89, 103, 58, 69, 119,
              101, 103, 109, 80, 74, 72, 111, 101, 90, 81, 120, 110, 122, 58, 111, 123, 86, 112, 58, 79, 58, 104, 58,
              55, 99, 72, 91, 107, 53, 67, 102, 83, 55, 44, 117, 73, 44, 99, 77, 51, 118};
      // The buffer size and the loop bound are both fixed at 160, matching the table, and must
      // change together with it.
      byte[] keyCodes = new byte[160];
      int j = 0;
      for (int i = 0; i < 160; i++) {
          keyCodes[j] = (byte) (encoded[i] - 1);
          j++;
      }
      return new String(keyCodes);
  }
  
  public void setDesign(int design) {
      this.design = design;
  }
  
  public boolean isDisplaySimName() {
      return this.displaySimName;
  }
  
  /**
   * A null or empty argument returns false before any parsing. A non-empty but malformed key still
   * throws IllegalArgumentException out of this method, from Base64 or from parsePublicKey.
   */
  public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
      if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
          Log.e("IABUtil/Security", "Purchase verification failed: missing data.");
          return false;
      }

      PublicKey key = parsePublicKey(base64PublicKey);
      return verifySignature(key, signedData, signature);
  }
  
  public void setDisplaySimName(boolean displaySimName) {
      this.displaySimName = displaySimName;
  }
  
  /**
   * Decodes the key with Base64 default flags and reads it as an X.509-encoded RSA public key. A
   * missing RSA provider becomes a RuntimeException, and an unusable key becomes an
   * IllegalArgumentException.
   */
  public static PublicKey parsePublicKey(String encodedPublicKey) {
      try {
          byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
          KeyFactory keyFactory = KeyFactory.getInstance("RSA");
          return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
      } catch (NoSuchAlgorithmException e) {
          throw new RuntimeException(e);
      } catch (InvalidKeySpecException e) {
          Log.e("IABUtil/Security", "Invalid key specification.");
          throw new IllegalArgumentException(e);
      }
  }
  
  public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;

        try {
            // Bad Base64 in the signature yields a plain false, whereas a bad key throws instead.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.e("IABUtil/Security", "Base64 decoding failed.");
            return false;
        }

        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, so signedData must encode to exactly the
            // bytes that were signed for SHA1withRSA to verify.
            signatureAlgorithm.update(signedData.getBytes());
            if (signatureAlgorithm.verify(signatureBytes)) {
                return true;
            }
            Log.e("IABUtil/Security", "Signature verification failed.");
        } catch (NoSuchAlgorithmException e) {
            Log.e("IABUtil/Security", "NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            Log.e("IABUtil/Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("IABUtil/Security", "Signature exception.");
        }
        // A signature mismatch and each caught exception all end here with false after one log
        // line.
        return false;
    }
}
