/*
 * Turns kotlinx serializers into Parcel writes and reads with no names or type tags. The encoder
 * writes each primitive as it comes, and class structures add nothing. The decoder must therefore
 * read in exactly the written order. Each nested structure gets a fresh decoder sharing the same
 * parcel, so position advances across nesting.
 */
package com.renbefen.app.core.util

import android.os.Parcel
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

/**
 * Writes @Serializable models into a Parcel and reads them back, field by field in declaration
 * order: null marks and booleans as ints, enums as ordinals, collections as a size followed by
 * their elements.
 */
object Parcelizer {
    fun <T> encodeToParcel(serializer: SerializationStrategy<T>, parcel: Parcel, value: T) {
        serializer.serialize(ParcelEncoder(parcel), value)
    }

    fun <T> decodeFromParcel(deserializer: DeserializationStrategy<T>, parcel: Parcel): T {
        // A top-level decoder starts at element 0.
        return deserializer.deserialize(ParcelDecoder(parcel, 0))
    }

    class ParcelEncoder(private val parcel: Parcel) : AbstractEncoder() {
        override val serializersModule: SerializersModule = EmptySerializersModule()

        /**
         * Together with encodeNotNullMark, a nullable value costs one int, followed by the value
         * only when present.
         */
        override fun encodeNull() = parcel.writeInt(0)
        override fun encodeNotNullMark() = parcel.writeInt(1)
        override fun encodeBoolean(value: Boolean) = parcel.writeInt(if (value) 1 else 0)
        override fun encodeByte(value: Byte) = parcel.writeByte(value)
        /**
         * A short is widened to an int, and decodeShort truncates it back.
         */
        override fun encodeShort(value: Short) = parcel.writeInt(value.toInt())
        override fun encodeInt(value: Int) = parcel.writeInt(value)
        override fun encodeLong(value: Long) = parcel.writeLong(value)
        override fun encodeFloat(value: Float) = parcel.writeFloat(value)
        override fun encodeDouble(value: Double) = parcel.writeDouble(value)
        /**
         * A char is written as its code, so 'A' becomes 65.
         */
        override fun encodeChar(value: Char) = parcel.writeInt(value.code)
        override fun encodeString(value: String) = parcel.writeString(value)
        /**
         * The index is the constant's position in the enum descriptor, so reordering constants
         * changes the meaning of stored values.
         */
        override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = parcel.writeInt(index)

        /**
         * Only the size is written. Classes use the inherited beginStructure, which writes no
         * header. A list of two strings becomes 2, string, string.
         */
        override fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder {
            parcel.writeInt(collectionSize)
            return this
        }
    }

    /** Reads what [ParcelEncoder] wrote; [elementIndex] is the next element of the structure. */
    class ParcelDecoder(private val parcel: Parcel, private var elementIndex: Int) : AbstractDecoder() {
        override val serializersModule: SerializersModule = EmptySerializersModule()

        /**
         * Generated serializers then read elements in order without asking decodeElementIndex.
         * Collections get their length from decodeCollectionSize.
         */
        override fun decodeSequentially() = true

        override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
            // Used when a serializer asks for indices. It returns 0, 1 and so on, then DECODE_DONE
            // once elementsCount is reached.
            return if (elementIndex == descriptor.elementsCount) CompositeDecoder.DECODE_DONE else elementIndex++
        }

        /**
         * Each class or collection gets a new index counter, while reads keep advancing through
         * the same parcel.
         */
        override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder = ParcelDecoder(parcel, 0)

        override fun decodeCollectionSize(descriptor: SerialDescriptor) = parcel.readInt()
        /**
         * Any nonzero int counts as present.
         */
        override fun decodeNotNullMark() = parcel.readInt() != 0
        /**
         * Reads nothing, because the 0 was already consumed by decodeNotNullMark.
         */
        override fun decodeNull(): Nothing? = null
        override fun decodeBoolean() = parcel.readInt() != 0
        override fun decodeByte() = parcel.readByte()
        override fun decodeShort() = parcel.readInt().toShort()
        override fun decodeInt() = parcel.readInt()
        override fun decodeLong() = parcel.readLong()
        override fun decodeFloat() = parcel.readFloat()
        override fun decodeDouble() = parcel.readDouble()
        override fun decodeChar() = parcel.readInt().toChar()
        /**
         * Throws NullPointerException if the parcel holds a null string at this position.
         */
        override fun decodeString() = parcel.readString()!!
        override fun decodeEnum(enumDescriptor: SerialDescriptor) = parcel.readInt()
    }
}
