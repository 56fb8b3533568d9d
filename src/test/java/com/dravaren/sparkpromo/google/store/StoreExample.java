/*
 * Drives one GooglePlayStore through connect, product query, purchase, purchase details, consume
 * and restore, then prints what the shadow recorded. It drains the main looper after each step, so
 * the stub's posted answers arrive before the next request.
 */
package com.dravaren.sparkpromo.google.store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import ndk.ShadowGooglePlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * The host app's part, once: offers the ids of -Dproducts, runs each job and prints each line that
 * the native side received. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreExample {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() {
        // With -Dproducts unset the ids are gem and gold, and products[0] is the id bought, read
        // and consumed; an empty value gives one empty id.
        String[] products = System.getProperty("products", "gem,gold").split(",");
        BillingClient.offer(products);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        GooglePlayStore store = new GooglePlayStore(activity);
        idle();
        store.getProductDetails(products);
        idle();
        store.purchase(products[0]);
        idle();
        store.getPurchaseDetails(products[0]);
        idle();
        store.consume(products[0]);
        idle();
        store.restoreProducts();
        idle();
        // pause and resume only log, so they add no printed line.
        store.pause();
        store.resume();

        for (String line : ((ShadowGooglePlayStore) Shadow.extract(store)).received) {
            System.out.println(line);
        }
    }
}
