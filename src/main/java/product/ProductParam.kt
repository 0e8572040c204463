package product

/**
 * Version and identification of one product of the suite.
 */
class ProductParam {
    var productType: String = ""
    var name: String = ""
    var version: String = ""
    var buildDate: String = ""
    var ifuId: String = ""
    var itemNumber: String = ""
    var udi: String = ""
}
