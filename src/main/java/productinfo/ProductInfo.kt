package productinfo

import product.ProductParam
import product.SuiteInfo

/**
 * Product information read for the About screen: the suite in holder and its products in params.
 * infoType tells where it came from (0 none, 1 the line format, 2 the product version XML).
 */
class ProductInfo(var infoType: Int) {
    val holder: Any = SuiteInfo()
    val params: ArrayList<ProductParam> = ArrayList()

    fun hasHeader(productType: String): Boolean = params.any { it.productType.equals(productType, ignoreCase = true) }

    fun findHeader(productType: String): ProductParam =
        params.first { it.productType.equals(productType, ignoreCase = true) }
}
