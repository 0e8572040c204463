package codec;

import Z7.a_2;
import b8.f;
import codec.c;

/**
 * Pull-style reader of values. decodeNotNullMark reports whether a nullable value follows, and
 * decodeNull consumes the null.
 */
public interface Decoder {

    c beginStructure(f descriptor);

    boolean decodeBoolean();

    byte decodeByte();

    char decodeChar();

    double decodeDouble();

    int decodeEnum(f descriptor);

    float decodeFloat();

    Decoder decodeInline(f descriptor);

    int decodeInt();

    long decodeLong();

    boolean decodeNotNullMark();

    Void decodeNull();

    Object decodeSerializableValue(a_2 deserializer);

    short decodeShort();

    String decodeString();
}
