package parsing

/**
 * Where a decoder stands in a bit stream and which encoding it reads: 1 numeric, 2 alphanumeric,
 * 3 ISO/IEC 646.
 */
class ParsingState(@JvmField var encoding: Int) {
    @JvmField var position: Int = 0
}
