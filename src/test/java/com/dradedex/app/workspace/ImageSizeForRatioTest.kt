package com.dradedex.app.workspace

import com.dradedex.app.imageSizeForRatio
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The image panel's ratios become sizes of about 512×512 pixels with sides of 64-pixel steps. */
class ImageSizeForRatioTest {
    @Test
    fun ratiosKeepTheAreaAndTheSixtyFourPixelSteps() {
        assertEquals(512 to 512, imageSizeForRatio("1:1"))
        assertEquals(448 to 576, imageSizeForRatio("3:4"))
        assertEquals(704 to 384, imageSizeForRatio(" 16 : 9 "))
        assertNull(imageSizeForRatio("16:0"))
        assertNull(imageSizeForRatio("方形"))
    }
}
