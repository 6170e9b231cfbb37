package com.lorrarex.pandora.util;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RingUtilTest {

    @Test
    public void everyRingtoneIncludingTheLastCanBePicked() {
        Set<Integer> picked = new TreeSet<>();
        for (int i = 0; i < 500; i++) {
            picked.add(ReflectionHelpers.callInstanceMethod(new RingUtil(), "pickRandomIndex"));
        }
        assertEquals("[0, 1, 2, 3, 4, 5, 6]", picked.toString());
    }
}
