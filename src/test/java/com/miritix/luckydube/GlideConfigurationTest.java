/*
 * Checks that the Glide instance the test application gets from Glide.get decodes images as
 * PREFER_ARGB_8888, reading the setting from Glide's private decodeFormat field by reflection.
 */
package com.miritix.luckydube;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Glide finds the app's module in the manifest when it starts. */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideStartedByTheAppDecodesArgb8888() throws ReflectiveOperationException {
        Field format = Glide.class.getDeclaredField("decodeFormat");
        // setAccessible lets the test read the private field.
        format.setAccessible(true);

        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
