/*
 * Checks that a purchase flag set through one MySession is read back by a new instance, and that
 * an instance without a context reports false.
 */
package com.lorvenia.phonewatermark;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySessionTest {

    @Test
    public void purchaseFlagIsKeptPerContextAndFalseWithoutOne() {
        new MySession(RuntimeEnvironment.getApplication()).setUserPurchased(true);

        // A fresh instance sees true, so the flag is stored outside the object.
        assertTrue(new MySession(RuntimeEnvironment.getApplication()).isUserPurchased());
        assertFalse(new MySession(null).isUserPurchased());
    }
}
