package product

/**
 * Name, version and identification of the installed product suite, as shown on the About screen.
 */
class SuiteInfo {
    var name: String = ""
    var version: String = ""
    var buildDate: String = ""
    var ifuId: String = ""
    var itemNumber: String = ""
    var udi: String = ""
    var value: String = ""
}
