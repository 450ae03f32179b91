package com.melvoto.blacklibraryaudio.api;

import com.melvoto.blacklibraryaudio.TestSupport;
import com.melvoto.blacklibraryaudio.models.collections.ProductCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugTdataTest {
    @Test
    public void debug() throws Exception {
        System.out.println("server " + TestSupport.SERVER.getBaseUrl());
        Throwable[] failure = new Throwable[1];
        ProductsManagerKt.getLiveProducts(t -> { failure[0] = t; t.printStackTrace(); });
        ProductCollection products = new ProductCollection();
        for (int i = 0; i < 100; i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
            if (!products.get().isEmpty() || failure[0] != null) break;
        }
        System.out.println("products " + products.get().size() + " failure " + failure[0]);
    }
}
