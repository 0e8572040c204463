package codec;

import Z7.h_2;
import b8.f;
import codec.d_2;
import savedstate.e;

/**
 * Writing counterpart of Decoder. Before a nullable value, encodeNotNullMark or encodeNull is
 * written, and beginCollection takes the element count up front.
 */
public interface Encoder {

    d_2 beginCollection(f descriptor, int size);

    d_2 beginStructure(f descriptor);

    void encodeBoolean(boolean value);

    void encodeByte(byte value);

    void encodeChar(char value);

    void encodeDouble(double value);

    void encodeEnum(f descriptor, int index);

    void encodeFloat(float value);

    Encoder encodeInline(f descriptor);

    void encodeInt(int value);

    void encodeLong(long value);

    void encodeNotNullMark();

    void encodeNull();

    void encodeSerializableValue(h_2 serializer, Object value);

    void encodeShort(short value);

    void encodeString(String value);

    e getSerializersModule();
}
