/*
 * Holds an input device's id, type, three Int masks for button, touch and analog, and an axis type
 * for each input id, and works out how many input ids have any capability. getCapability packs one
 * input's three mask values into bits, and calCount applies it to ids 0 to 31. An instance is
 * turned into a Bundle through BundleHelper, or rebuilt from one by reflection.
 */
package com.htc.vr.core

import android.os.Bundle

import java.lang.reflect.Field

/*
* This class contains device information.
*
* */
class DeviceInformation() {
    var id = -1
    var axisType: HashMap<Int, Int> = HashMap<Int, Int>()  //key=InputId, value=Axis_Type
    /**
     * This runs during construction, before button, touch and analog are assigned, so it sees them
     * as 0; the secondary constructors recompute count after they set the masks.
     */
    var count = calCount()
    var type = 0
    var button = 0
    var touch = 0
    var analog = 0

    constructor(id:Int, type:Int, button:Int, touch:Int, analog:Int) : this() {
        this.id = id
        this.type = type
        this.button = button
        this.touch = touch
        this.analog = analog
        count = calCount()
    }

    constructor(device: DeviceInformation) : this() {
        this.type = device.type
        this.id = device.id
        this.button = device.button
        this.touch = device.touch
        this.analog = device.analog
        this.count = calCount()
        // Entries are copied into this instance's own map, so later setAxisType calls on either
        // object do not affect the other.
        device.axisType.forEach { (inputId, axisType) -> this.axisType.put(inputId, axisType) }
    }

    fun setAxisType(inputId: Int, type: Int) {
        axisType.put(inputId, type)
    }

    /**
     * The button result goes to bit 0, touch to bit 1 and analog to bit 2; for example, lookups
     * returning 1, 0 and 1 give a capability of 5.
     */
    fun getCapability(inputId:Int): Int {
        return (Utils.getValueInt(button, inputId) shl 0) or
        (Utils.getValueInt(touch, inputId) shl 1) or
        (Utils.getValueInt(analog, inputId) shl 2)
    }

    fun calCount(): Int {
        var cnt: Int = 0
        val srcCap: IntArray = IntArray(32)
        for (i in 0..31) {
            srcCap[i] = getCapability(i)
            if (srcCap[i] != 0)
                cnt++
        }
        return cnt
    }

    override fun toString(): String {
        val str = "(type, button, touch, analog, count) = (" + this.type + ", " +
                this.button + ", " + this.touch + ", " + this.analog + ", " + count + ")\n"
        val sb: StringBuilder = StringBuilder()

        axisType.forEach { (inputId, axisType) ->
            sb.append("  InputId_" + inputId  + " = " + axisType + "\n")
        }

        sb.insert(0, str)

        // header row to indicate inputId
        val title: StringBuilder = StringBuilder()
        // Prints the last digit of each index from 0 to 31, with a space before every group of
        // four, giving " 0123 4567 8901 ...".
        for (i in 0..31) {
            if (i % 4 == 0) title.append(" ")
            title.append((i % 10) .toString())
        }

        sb.append("\n")
        sb.append("Index \t" + title + "\n")
        sb.append("Button\t" + Utils.getBitmaskString(button) + "\n")
        sb.append("Touch \t" + Utils.getBitmaskString(touch) + "\n")
        sb.append("Analog\t" + Utils.getBitmaskString(analog) + "\n")
        return sb.toString()
    }

    fun toBundle(): Bundle {
        return BundleHelper.toBundle(this)
    }

    companion object {
        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun from(bundle: Bundle?): DeviceInformation {
            if (bundle == null) return DeviceInformation()
            val clazz = DeviceInformation::class.java
            // copy each bundle entry into the field of the same name, skipping unknown keys
            return clazz.newInstance().apply {
                bundle.keySet().forEach { key ->
                    val value = bundle.get(key)
                    try {
                        // A key with no matching field throws NoSuchFieldException and is skipped;
                        // count is not recomputed, so it keeps whatever the bundle or the no-arg
                        // constructor set.
                        val field: Field = clazz.getDeclaredField(key)
                        field.isAccessible = true
                        field.set(this, value)
                    } catch (e: NoSuchFieldException) {
                    }
                }
            }
        }
    }
}
