/*
 * Checks that a package is one of the AppMode packages and is signed by a single certificate whose
 * SHA-256 digest equals one of two fixed hex constants. getSignatureHash computes the uppercase
 * hex digest, and isTrustedPackage compares it with the constants after confirming the package
 * name appears in AppMode. Neither method throws for an uninstalled package; they fall back to
 * null and false.
 */
package app.settings;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureVerifier {


    /**
     * Returns null when the package is not installed, has zero or several signatures, or SHA-256
     * is unavailable. Otherwise each digest byte becomes two uppercase hex digits, giving 64
     * characters; for example, the byte -1 is appended as "FF".
     */
    public static String getSignatureHash(Context context, String packageName) {
        String signatureHash;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            // A package with more than one signer gets no hash at all rather than being matched on
            // any one of its signers.
            if (packageInfo.signatures.length != 1) {
                return null;
            }
            Signature signature = packageInfo.signatures[0];
            byte[] signatureBytes = signature.toByteArray();
            byte[] digest = null;
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                digest = messageDigest.digest(signatureBytes);
            } catch (NoSuchAlgorithmException ignored) {
            }
            if (digest == null) {
                signatureHash = null;
            } else {
                StringBuilder builder = new StringBuilder();
                for (byte digestByte : digest) {
                    builder.append(String.format("%02X", digestByte));
                }
                signatureHash = builder.toString();
            }
            return signatureHash;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return null;
    }


    /**
     * Returns false for an empty name, a name no AppMode returns from getPackageName, a null
     * context, or a hash matching neither constant.
     */
    public static boolean isTrustedPackage(Context context, String packageName) {
        boolean isSignatureMatched = false;
        if (TextUtils.isEmpty(packageName)) {
            return false;
        } else {
            boolean isPackageOnTheList = false;
            if (!TextUtils.isEmpty(packageName)) {
                AppMode[] appModes;
                int count = (appModes = AppMode.values()).length;

                for (int index = 0; index < count; ++index) {
                    AppMode appMode = appModes[index];
                    if (appMode.getPackageName().equals(packageName)) {
                        isPackageOnTheList = true;
                        break;
                    }
                }
            }

            if (!isPackageOnTheList) {
                return false;
            } else {
                if (context != null && !TextUtils.isEmpty(packageName)) {
                    String trustedPackageSignature = null;
                    // Both lookups run only after the membership check above has passed, so each
                    // constant is always assigned by the time the comparisons below run.
                    AppMode[] firstModes = AppMode.values();
                    for (AppMode appMode : firstModes) {
                        if (appMode.getPackageName().equals(packageName)) {
                            trustedPackageSignature = "18432C0905FBCB556DFB3E3760FF45CCC7649495047A5F8CC9F08BCAD7945121";
                            break;
                        }
                    }
                    String otherTrustedPackageSignature = null;
                    AppMode[] secondModes = AppMode.values();
                    for (AppMode appMode1 : secondModes) {
                        if (appMode1.getPackageName().equals(packageName)) {
                            otherTrustedPackageSignature = "C0FF32A90CF4818779A86EB94F0E8264640644D2B05C505209B682E6D862C048";
                            break;
                        }
                    }
                    String packageSignatureHash = getSignatureHash(context, packageName);
                    // Calling equals on the constant means a null hash from getSignatureHash
                    // yields false instead of throwing.
                    boolean isFirstSignatureMatched = !TextUtils.isEmpty(trustedPackageSignature) && trustedPackageSignature.equals(packageSignatureHash);
                    boolean isSecondSignatureMatched = !TextUtils.isEmpty(otherTrustedPackageSignature) && otherTrustedPackageSignature.equals(packageSignatureHash);
                    if (isFirstSignatureMatched || isSecondSignatureMatched) {
                        isSignatureMatched = true;
                    }
                }
                return isSignatureMatched;
            }
        }
    }
}
