/*
 * Checks that VRClientConfiguration and a data class holding an array of lists survive Bundle
 * serialization, and that InputAttribute equality depends on id alone.
 */
package com.htc.vr.core

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VRClientConfigurationTest {
    @Test
    fun roundTripsThroughBundle() {
        val configuration = VRClientConfiguration(useRemoteCompositor = true, useRemoteCamera = false)
        val bundle = configuration.toBundle()

        // The Bundle key is the property name.
        assertEquals(true, bundle.getBoolean("useRemoteCompositor"))
        assertEquals(configuration, VRClientConfiguration.from(bundle))
        assertEquals(VRClientConfiguration(), VRClientConfiguration.from(null))
    }

    /**
     * Array equality is by identity, so the test compares the lists through toList rather than
     * comparing two Lists objects.
     */
    data class Lists(val lists: Array<List<Int>> = arrayOf())

    @Test
    fun anArrayOfListsRoundTripsThroughBundle() {
        val back = BundleHelper.deserialize<Lists>(BundleHelper.serialize(Lists(arrayOf(listOf(1, 2), listOf(3)))))

        assertEquals(listOf(listOf(1, 2), listOf(3)), back.lists.toList())
    }

    @Test
    fun inputAttributesWithOneIdAreOneSetEntry() {
        // Two attributes with the same id and different capabilities count as one set entry, so
        // their hashing and equality ignore capability.
        assertEquals(1, hashSetOf(InputAttribute(id = 1, capability = 2), InputAttribute(id = 1, capability = 3)).size)
    }
}
