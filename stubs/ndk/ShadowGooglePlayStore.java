package ndk;

import com.dravaren.sparkpromo.google.store.GooglePlayStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native side, which the NDK host app defines and which is not rebuilt. As a
 * Robolectric shadow it receives each of GooglePlayStore's native notify* calls and records it, with
 * its arguments, as one line such as "notifyConsumeSucceeded(gem, gem)".
 */
@Implements(GooglePlayStore.class)
public class ShadowGooglePlayStore {

    public final List<String> received = new ArrayList<>();

    private void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            line.append(i == 0 ? "" : ", ").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
        }
        received.add(line.append(')').toString());
    }

    @Implementation
    protected void notifyConsumeFailed(Object consumeToken, String productId, int errorCode, String errorMessage) {
        record("notifyConsumeFailed", consumeToken, productId, errorCode, errorMessage);
    }

    @Implementation
    protected void notifyConsumeSucceeded(Object consumeToken, String productId) {
        record("notifyConsumeSucceeded", consumeToken, productId);
    }

    @Implementation
    protected void notifyPurchaseCancelled(Object purchaseToken, String productId) {
        record("notifyPurchaseCancelled", purchaseToken, productId);
    }

    @Implementation
    protected void notifyPurchaseDetailsFailed(Object purchaseDetailsToken, String productId, int errorCode, String message) {
        record("notifyPurchaseDetailsFailed", purchaseDetailsToken, productId, errorCode, message);
    }

    @Implementation
    protected void notifyPurchaseDetailsSucceeded(Object purchaseDetailsToken, String productId, String purchaseData,
                                                  String purchaseSignature) {
        record("notifyPurchaseDetailsSucceeded", purchaseDetailsToken, productId, purchaseData, purchaseSignature);
    }

    @Implementation
    protected void notifyPurchaseFailed(Object purchaseToken, String productId, int errorCode, String errorMessage) {
        record("notifyPurchaseFailed", purchaseToken, productId, errorCode, errorMessage);
    }

    @Implementation
    protected void notifyPurchaseRestored(Object purchaseToken, String productId) {
        record("notifyPurchaseRestored", purchaseToken, productId);
    }

    @Implementation
    protected void notifyPurchaseSucceeded(Object purchaseToken, String productId, String purchaseData, String purchaseSignature) {
        record("notifyPurchaseSucceeded", purchaseToken, productId, purchaseData, purchaseSignature);
    }

    @Implementation
    protected void notifyQueryFailed(Object queryToken, int errorCode, String errorMessage) {
        record("notifyQueryFailed", queryToken, errorCode, errorMessage);
    }

    @Implementation
    protected void notifyQuerySucceeded(Object queryToken, String[] productsList) {
        record("notifyQuerySucceeded", queryToken, productsList);
    }

    @Implementation
    protected void notifyRestoreFailed(Object restoreToken, int errorCode, String errorMessage) {
        record("notifyRestoreFailed", restoreToken, errorCode, errorMessage);
    }

    @Implementation
    protected void notifyRestoreProduct(Object restoreToken, String productId) {
        record("notifyRestoreProduct", restoreToken, productId);
    }

    @Implementation
    protected void notifyRestoreSucceeded(Object restoreToken) {
        record("notifyRestoreSucceeded", restoreToken);
    }

    @Implementation
    protected void notifyServiceNotReady() {
        record("notifyServiceNotReady");
    }

    @Implementation
    protected void notifyServiceNotSupported(int errorCode, String message) {
        record("notifyServiceNotSupported", errorCode, message);
    }

    @Implementation
    protected void notifyServiceReady() {
        record("notifyServiceReady");
    }
}
